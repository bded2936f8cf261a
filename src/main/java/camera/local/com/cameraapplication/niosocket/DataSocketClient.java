/*
 * Keeps one shared TCP connection to the camera and reads payloads from it whose byte counts the
 * caller already knows: a text list of recordings, raw frames, single frames, and chunks of many
 * frames with audio. Each receive method first reads exactly the requested number of bytes and
 * returns false on a short stream or a missing connection. It then parses the bytes and hands the
 * result to a callback registered on CameraApplication. startClientSocket must run before any
 * receive or send, and after stopClientSocket those calls return false or do nothing. The chunk
 * method also feeds audio to the muxer and JPEGs to the native recorder on a worker thread,
 * sharing leftover audio with later chunks through a lock.
 */
package camera.local.com.cameraapplication.niosocket;

import android.util.Log;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.InfoBean.FrameDownEvent;
import camera.local.com.cameraapplication.InfoBean.VideoBean;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.Utils.Utils;
import camera.local.com.cameraapplication.jni.EyemoreJni;
import camera.local.com.cameraapplication.rencoder.MediaMuxerRunnable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DataSocketClient {
    private static DataSocketClient single = null;
    private Socket clientSocket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * The host comes from the camera.host system property when it is set and otherwise falls back
     * to a fixed value; the port is fixed.
     */
    private String ip = System.getProperty("camera.host", "192.168.1.134");
    private int port = 5103;

    /**
     * Holds only the last bean built by receiveRecordInfoData, because each parsed row overwrites
     * it.
     */
    private VideoBean mVideoBean;
    private static String TAG = DataSocketClient.class.getName();

    private DataSocketClient() {
    }

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static DataSocketClient getInstance() {
        if (single == null) single = new DataSocketClient();
        return single;
    }

    /**
     * 开启客户端Socket
     */
    public void startClientSocket() {
        // Any earlier streams and socket are closed first, so calling this again reconnects
        // instead of leaving the old connection open.
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (clientSocket != null) {
                clientSocket.close();
                clientSocket = null;
            }
            clientSocket = new Socket();
            //设定接收端的socket缓冲区的大小
            clientSocket.setReceiveBufferSize(64 * 1024);
            InetSocketAddress remoteaddr = new InetSocketAddress(ip, port);
            // connect has no timeout here, so it blocks until the host answers or the attempt
            // fails; on failure the catch leaves inputStream and outputStream null, and every
            // receive method then returns false.
            clientSocket.connect(remoteaddr);
            inputStream = new DataInputStream(clientSocket.getInputStream());
            outputStream = new DataOutputStream(clientSocket.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * 停止客户端Socket
     */
    public void stopClientSocket() {
        // The receive methods test these fields for null, so after this they return false without
        // touching the socket.
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (clientSocket != null) {
                clientSocket.close();
                clientSocket = null;
            }
            if (clientSocket != null) {
                clientSocket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取录像列表的数据
     *
     * @param ab_size 字节大小
     */
    public boolean receiveRecordInfoData(final int ab_size) {
        // A negative size is rejected. A size of 0 reads nothing and ends with an empty list
        // passed to the callback.
        if (inputStream == null || ab_size < 0) {
            return false;
        }
        List<VideoBean> mmVideoBeans = new ArrayList<>();
        try {
            //录像数据
            byte[] bOptions = new byte[ab_size];
            int bytesCounter = 0;
            int readCounter;
            // read may return fewer bytes than asked for, so this loops until exactly ab_size
            // bytes are in; -1 throws an EOFException, which the IOException handler below turns
            // into false.
            while (bytesCounter < ab_size) {
                readCounter = inputStream.read(bOptions, bytesCounter, ab_size - bytesCounter);
                if (readCounter != -1) {
                    bytesCounter += readCounter;
                } else {
                    // The camera closed the stream before all the bytes came
                    throw new EOFException();
                }
            }
            String videoData = new String(bOptions, "UTF-8");
            final StringBuffer sb = new StringBuffer();
            // Each CRLF becomes == and the text is split there. Example: "HEAD\r\n1,a.mp4,20\r\n"
            // gives ["HEAD", "1,a.mp4,20"]; index 0 is skipped, and the 10-character row is split
            // on commas into a VideoBean.
            String[] contents = videoData.replaceAll("\\r\\n", "==").split("==");
            for (int i = 1; i < contents.length; i++) {
                String item = contents[i];
                // Rows of 7 characters or fewer are dropped, including the empty pieces that blank
                // lines leave behind.
                if (item.length() > 7) {
                    String[] datas = item.split(",");
                    mVideoBean = new VideoBean(datas);
                    LogUtils.d("test", mVideoBean.toString());
                    mmVideoBeans.add(mVideoBean);

                }
            }
            //传递数据到接口
            if (CameraApplication.getVideoReceiveCallBack() != null) {
                CameraApplication.getVideoReceiveCallBack().receiveVideoCallback(mmVideoBeans);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 解析数据
     *
     * @param ab_dataLen     帧大小
     * @param picCtrlValue   控制帧
     * @param mReceVideoBean VideoBean
     */
    public boolean receiveData(int ab_dataLen, int picCtrlValue, VideoBean mReceVideoBean) {
        // Reads exactly ab_dataLen bytes with the same short-read loop and passes the whole
        // buffer, unparsed, to the TCP callback along with the caller's control value and bean.
        if (inputStream == null || ab_dataLen < 0) {
            return false;
        }
        try {
            //帧数据
            byte[] jpegbytes = new byte[ab_dataLen];

            int bytesCounter = 0;
            int readCounter;
            while (bytesCounter < ab_dataLen) {
                readCounter = inputStream.read(jpegbytes, bytesCounter, ab_dataLen - bytesCounter);
                if (readCounter != -1) {
                    bytesCounter += readCounter;
                } else {
                    throw new EOFException();
                }
            }
            LogUtils.d("test", "receiveData---------------------");
            ByteBuffer byteBuffer = ByteBuffer.wrap(jpegbytes);
            //回调数据
            if (CameraApplication.getTcpReceiveCallBack() != null) {
                CameraApplication.getTcpReceiveCallBack().receiveDataCallback(byteBuffer, picCtrlValue, mReceVideoBean);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 第一帧
     */
    public boolean receiveFirstFrameData(int ab_dataLen, int picCtrlValue, VideoBean mReceVideoBean) {
        // A frame needs at least 12 bytes: a 4-byte leading field, a 4-byte JPEG length, and a
        // 4-byte audio length that follows the JPEG.
        if (inputStream == null || ab_dataLen < 12) {
            return false;
        }
        try {
            //帧数据
            byte[] jpegbytes = new byte[ab_dataLen];

            int bytesCounter = 0;
            int readCounter;
            while (bytesCounter < ab_dataLen) {
                readCounter = inputStream.read(jpegbytes, bytesCounter, ab_dataLen - bytesCounter);
                if (readCounter != -1) {
                    bytesCounter += readCounter;
                } else {
                    throw new EOFException();
                }
            }

            // The leading 4 bytes are converted, but the value is not kept.
            byte[] bytes = Utils.subBytes(jpegbytes, 0, 4);

            Utils.bytesToInt(bytes);
            byte[] jpglenByte = Utils.subBytes(jpegbytes, 4, 4);
            int jpegsize = Utils.bytesToInt(jpglenByte);
            // The JPEG length must leave room for the 8 header bytes and the trailing 4-byte audio
            // length. Example: with 1012 bytes read, jpegsize may be at most 1000, which puts the
            // audio length at bytes 1008 to 1011.
            if (jpegsize < 0 || jpegsize > jpegbytes.length - 12) {
                return false;
            }
            byte[] jpegcontent = Utils.subBytes(jpegbytes, 8, jpegsize);
            byte[] audiolenByte = Utils.subBytes(jpegbytes, jpegsize + 8, 4);
            int audiosize = Utils.bytesToInt(audiolenByte);

            // Only the two lengths are recorded, as strings on the caller's bean, so
            // mReceVideoBean must not be null; a NullPointerException here is not caught by the
            // IOException handler. Only the JPEG bytes reach the callback.
            mReceVideoBean.setJpegsize(jpegsize + "");
            mReceVideoBean.setAudiosize(audiosize + "");


            ByteBuffer byteBuffer = ByteBuffer.wrap(jpegcontent);
            //回调数据
            if (CameraApplication.getTcpReceiveCallBack() != null) {
                CameraApplication.getTcpReceiveCallBack().receiveDataCallback(byteBuffer, picCtrlValue, mReceVideoBean);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Lock shared with the worker threads of receiveVedioCutData; each worker holds it for a whole
     * chunk.
     */
    Object mObject = new Object();
    /**
     * True until the worker has handled the first frame of the current chunk, whose audio is split
     * on its own without any leftover.
     */
    boolean isFirst = true;
    boolean isVedioFirst = true;
    /**
     * Audio bytes left over from the previous frame's split, which are merged in front of the next
     * frame's audio.
     */
    final ArrayList<byte[]> temp = new ArrayList<>();
    private byte[] mBytes;

    /**
     * 录像视频数据的拆解
     *
     * @param ab_dataLen 帧字节长度
     */
    public boolean receiveVedioCutData(EyemoreJni instance, final int ab_dataLen, final int ab_num, final int startV) {
        if (inputStream == null || ab_dataLen < 0) {
            return false;
        }
        try {
            //获取对应帧数数据
            final byte[] jpegbytes = new byte[ab_dataLen];
            int bytesCounter = 0;
            int readCounter;
            while (bytesCounter < ab_dataLen) {
                readCounter = inputStream.read(jpegbytes, bytesCounter, ab_dataLen - bytesCounter);
                if (readCounter != -1) {
                    bytesCounter += readCounter;
                } else {
                    throw new EOFException();
                }
            }
            LogUtils.d("test", "receiveVedioCutData---------------------");
            int offset = 0;
            List<Integer> size = new ArrayList<>();
            List<byte[]> picslist = new ArrayList<>();
            List<byte[]> audiolist = new ArrayList<>();
            // Each record is a 4-byte leading field, a 4-byte JPEG length, the JPEG, a 4-byte
            // audio length and the audio, so it spans 12 + jpegsize + audiosize bytes. Example:
            // two records with 1000-byte JPEGs and 200-byte audio in a 2424-byte chunk put the
            // first JPEG at 8, its audio at 1012, and the second record at offset 1212.
            for (int i = 0; i < ab_num; i++) {
                try {
                    // Stops when fewer than 12 bytes remain after offset, which can end parsing
                    // before ab_num records have been read.
                    if (offset < 0 || offset > jpegbytes.length - 12) {
                        break;
                    }
                    byte[] jpglenByte = Utils.subBytes(jpegbytes, offset + 4, 4);
                    int jpegsize = Utils.bytesToInt(jpglenByte);
                    // The JPEG must leave 4 bytes after it for the audio length.
                    if (jpegsize < 0 || jpegsize > jpegbytes.length - 12 - offset) {
                        break;
                    }
                    byte[] jpegcontent = Utils.subBytes(jpegbytes, 8 + offset, jpegsize);
                    size.add(jpegsize);
                    picslist.add(jpegcontent);
                    byte[] audiolenByte = Utils.subBytes(jpegbytes, jpegsize + 8 + offset, 4);
                    int audiosize = Utils.bytesToInt(audiolenByte);
                    // A record that ends right after its audio length field carries no audio.
                    // Every branch below adds exactly one entry, so audiolist stays index-aligned
                    // with picslist and size.
                    if (jpegbytes.length == 12 + jpegsize + offset) {
                        LogUtils.e("test", "############################### byteBuffer.length==12 + jpegsizeInt + frameLength");
                        audiolist.add(new byte[0]);
                    } else {
                        if (audiosize <= 0) {
                            audiolist.add(new byte[0]);
                            LogUtils.e("test", "-----------------------audiosizeInt <= 0: " + audiosize);

                        } else {
                            // Audio longer than the rest of the chunk is replaced by an empty
                            // entry.
                            if (audiosize > jpegbytes.length - 12 - jpegsize - offset) {
                                LogUtils.e("test", "~~~~~~~~~~~~~~~~~~~~~~~~~~~内存溢出");
                                audiolist.add(new byte[0]);
                            } else {
                                byte[] audiocontent = Utils.subBytes(jpegbytes, jpegsize + 12 + offset, audiosize);
                                if (audiocontent == null) {
                                    audiocontent = new byte[0];
                                }
                                audiolist.add(audiocontent);

                            }
                        }
                    }
                    offset += jpegsize + 12 + audiosize;
                } catch (Exception e) {
                    LogUtils.e("reset", "---------------------解析图片 内存溢出： " + e.getMessage() + e.getCause());
                }
            }
            // The worker of the previous chunk uses these under the lock: wait for it to finish
            synchronized (mObject) {
                isFirst = true;
                isVedioFirst = true;
                this.temp.clear();
            }
            // The worker passes the parsed frames to the muxer and the native recorder while this
            // thread returns. It holds mObject for the whole chunk, so the reset above and another
            // chunk's worker cannot touch isFirst or temp while it runs.
            new Thread() {
                private byte[] mCopyAudioBytes;

                @Override
                public void run() {
                    super.run();
                    synchronized (mObject) {
                        for (int i = 0; i < size.size(); i++) {
                            // The first frame's audio is split alone, and every non-empty piece
                            // goes straight to the muxer.
                            if (isFirst) {
                                List<byte[]> streamList = Utils.splitBytes(audiolist.get(i));
                                for (int j = 0; j < streamList.size(); j++) {
                                    if (streamList.get(j).length != 0) {
                                        MediaMuxerRunnable.addAudioFrameData(streamList.get(j));
                                    }
                                }
                                isFirst = false;
                            } else {
                                byte[] streamList = audiolist.get(i);
                                LogUtils.d("audiobytes", "原始数据： audioItemBytes： " + streamList.length);
                                // Later frames append their audio to the leftover, merge it with
                                // Utils.streamCopy and split it again. All pieces but the last go
                                // to the muxer, and the last one, if non-empty, becomes the new
                                // leftover. Example: a merge that splits into three pieces sends
                                // two and keeps the third in temp.
                                DataSocketClient.this.temp.add(streamList);
                                mCopyAudioBytes = Utils.streamCopy(DataSocketClient.this.temp);
                                LogUtils.d("audiobytes", "合并数据： mCopyAudioBytes： " + mCopyAudioBytes.length);

                                List<byte[]> tempStreamList = Utils.splitBytes(mCopyAudioBytes);
                                for (int j = 0; j < tempStreamList.size(); j++) {
                                    if (j == tempStreamList.size() - 1) {
                                        DataSocketClient.this.temp.clear();
                                        if (tempStreamList.get(j).length != 0) {
                                            DataSocketClient.this.temp.add(tempStreamList.get(j));
                                        }
                                        LogUtils.d("audiobytes", "临时集合添加数据： temp ： " + tempStreamList.get(j).length + "--集合： " + DataSocketClient.this.temp.size());
                                    } else {
                                        LogUtils.d("audiobytes", "添加数据到Audio： add ： " + tempStreamList.get(j).length + "--集合： " + DataSocketClient.this.temp.size());
                                        MediaMuxerRunnable.addAudioFrameData(tempStreamList.get(j));
                                    }
                                }
                            }
                            Integer jpegsize = size.get(i);
                            byte[] schedulebitmap = picslist.get(i);
                            LogUtils.e("test", "--------------startRecordVideo: " + schedulebitmap.length);
                            // With startV 0, each frame gets a 400 ms pause before the native call
                            // and a 300 ms pause after it, about 700 ms per frame in total.
                            if (startV==0){
                                try {
                                    Thread.sleep(400);
                                } catch (InterruptedException e) {
                                }
                            }
                            // A null JNI instance skips the native call for this frame, but the
                            // frame's audio has already been queued.
                            EyemoreJni jniInstance = EyemoreJni.getInstance();
                            if (jniInstance != null) {
                                jniInstance.startRecordVideo(schedulebitmap, jpegsize);
                            }
                            if (startV==0){
                                LogUtils.e("test", "---------------------------startV == 0");
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                }
                            }

                        }
                        // Posted once per chunk, after every parsed frame has been handed on.
                        EventBus.getDefault().post(new FrameDownEvent("receiveVideoFrameCallback"));
                    }
                }
            }.start();

            // This runs on the calling thread right after the worker starts, so it does not wait
            // for the muxer or the native recorder.
            if (CameraApplication.getVideoFrameReceiveCallBack() != null) {
                CameraApplication.getVideoFrameReceiveCallBack().receiveVideoFrameCallback(picslist, size, audiolist, null);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 录像视频数据的保存（单帧数据 实时）
     *
     * @param ab_dataLen     帧字节长度
     */
    public boolean receiveRecordData(final int ab_dataLen) {
        // Needs at least 8 bytes, a 4-byte frame number and a 4-byte JPEG length; no audio length
        // is read on this path.
        if (inputStream == null || ab_dataLen < 8) {
            return false;
        }
        try {
            //获取对应帧数据
            final byte[] jpegbytes = new byte[ab_dataLen];

            int bytesCounter = 0;
            int readCounter;
            while (bytesCounter < ab_dataLen) {
                readCounter = inputStream.read(jpegbytes, bytesCounter, ab_dataLen - bytesCounter);
                if (readCounter != -1) {
                    bytesCounter += readCounter;
                } else {
                    throw new EOFException();
                }
            }

            byte[] bytes = Utils.subBytes(jpegbytes, 0, 4);
            int tag = Utils.bytesToInt(bytes);
            LogUtils.d("test", "帧数号 jpgLength: " + tag);

            byte[] jpglenByte = Utils.subBytes(jpegbytes, 4, 4);
            int jpgLength = Utils.bytesToInt(jpglenByte);
            LogUtils.d("test", "jpgLength: " + jpgLength);
            // The JPEG must fit in the bytes after the header. Example: with 5008 bytes read,
            // jpgLength may be at most 5000.
            if (jpgLength < 0 || jpgLength > jpegbytes.length - 8) {
                return false;
            }

            byte[] jpgByte = Utils.subBytes(jpegbytes, 8, jpgLength);

            ByteBuffer byteBuffer = ByteBuffer.wrap(jpgByte);
            //回调数据
            if (CameraApplication.getTcpReceiveCallBack() != null) {
                // Control value 1 and a null bean are passed, so the callback must accept a null
                // bean on this path.
                CameraApplication.getTcpReceiveCallBack().receiveDataCallback(byteBuffer, 1, null);
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 发送文件
     *
     * @param filedir 升级文件
     */
    public void sendDataCommond(File filedir) {
        // Does nothing when no connection is open, for example before startClientSocket or after
        // stopClientSocket.
        if (outputStream != null) {
            //开始发送文件
            Log.i(TAG, "开始发送文件");
            Log.i(TAG, "start send updata file");

            DataOutputStream out = null;
            FileInputStream is = null;
            try {
                is = new FileInputStream(filedir);
                out = new DataOutputStream(outputStream);
                int bufferSize = 1024;
                byte[] buf = new byte[bufferSize];
                // Copies the file in blocks of up to 1024 bytes until read returns -1, writing
                // only the bytes actually read.
                while (true) {
                    int read = is.read(buf, 0, buf.length);
                    if (read == -1) {
                        break;
                    }
                    out.write(buf, 0, read);
                }
                out.flush();
                Log.i(TAG, "文件发送完毕");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closing the wrapper also closes outputStream and, as with any socket stream,
                    // the socket itself, while the fields keep their references; startClientSocket
                    // must run again before further reads or sends.
                    if (out != null) {
                        out.close();
                    }
                    if (is != null) {
                        is.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
