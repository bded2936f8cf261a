/*
 * Streams frames from a camera over TCP. startVedio opens the socket and sends a start command.
 * That command spawns a RecevieThread, which reads length-prefixed packets, pulls out the JPEG
 * part and hands it to the EyemoreJni decoder, keeping the latest JPEG and audio bytes in public
 * fields. The client is a lazily created singleton. Its socket streams, its current receive thread
 * and the isCloseByManul flag are shared between the caller and that thread. Any read failure,
 * timeout or out-of-range length makes the thread stop and reconnect through reStartSocket unless
 * stopVedio was called first, and a failed reconnect is reported to the VideoClientListner.
 */
package camera.local.com.cameraapplication.socket;

import camera.local.com.cameraapplication.InfoBean.FrameDownEvent;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.Utils.Utils;
import camera.local.com.cameraapplication.jni.EyemoreJni;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class VideoSocketClient{

    private static VideoSocketClient single=null;

    private String ip =System.getProperty("camera.host", "192.168.1.134");//改成服务器的ip

    private int port =61001;//服务器的端口号

    private Socket clientSocket;//客户端socket

    private InputStream inputStream;

    private OutputStream outputStream;

    private String currentCmd = null;

    /**
     * 0 when the last start command asked for video only (its second token is "0"); 1 when packets
     * also carry audio after the JPEG.
     */
    private int isOnlyVedio;

    private VideoClientListner mVideoClientListner;

    /**
     * Set by stopVedio before the socket closes, so the receive thread's resulting read failure
     * does not trigger a reconnect; cleared again by startVedio.
     */
    private boolean isCloseByManul;

    private EyemoreJni mxstream = EyemoreJni.getInstance();



    private RecevieThread currentReceiveThread;

    public List<ByteBuffer> dataBuffers;


    /**
     * Latest JPEG bytes pulled out by the receive thread, replaced by every decoded packet.
     */
    public byte[] videoBuffer;



    /**
     * Latest bytes that follow the JPEG in a packet, filled only while isOnlyVedio is 1.
     */
    public byte[] audioBuffer;

    /**
     * Attaches the JNI decoder once, when the singleton is first created.
     */
    VideoSocketClient() {
        if(mxstream != null){
            mxstream.attach();
        }

    }
    public static VideoSocketClient getInstance() {
        if(single ==null){
            single = new VideoSocketClient();
        }
        return single;
    }

    public void setmVideoClientListner(VideoClientListner mVideoClientListner){
        this.mVideoClientListner = mVideoClientListner;
    }

    /**
     * The 2000 ms read timeout means a camera silent for two seconds makes the receive thread's
     * read throw and reconnect; the receive buffer is 64 KiB and dataBuffers starts empty on each
     * connect.
     */
    public void startClientSocket() throws IOException {
        clientSocket =new Socket(ip, port);
        clientSocket.setSoTimeout(2000);
        clientSocket.setReceiveBufferSize(65536);
        inputStream =new DataInputStream(clientSocket.getInputStream());
        outputStream = new DataOutputStream(clientSocket.getOutputStream());
        dataBuffers =new ArrayList<>();
        System.out.println("数据通道开启了");
    }


    /**
     * Does nothing when no socket is open. Closing the socket makes a blocked read in the receive
     * thread throw, and clearing its flag ends that loop at its next check.
     */
    public  void stopClientSocket() throws IOException {
        if (clientSocket != null) {
            if(clientSocket!=null){
                clientSocket.close();
                clientSocket = null;
            }

            if(inputStream!=null){
                 inputStream.close();
                inputStream = null;
            }
            if(outputStream!=null){
               outputStream.close();
                outputStream = null;
            }

            if (currentReceiveThread != null) {
                currentReceiveThread.isThreadRun = false;
            }

            System.out.println("数据通道关闭了");
        }
    }




    public void startVedio() throws IOException {
        isCloseByManul = false;
        startClientSocket();
        sendCommond("start 0");
    }
    /**
     * isCloseByManul is set before the socket closes so the receive thread's failure does not
     * reconnect, and "stop" is written while the output stream still exists.
     */
    public void stopVedio() throws IOException {
        isCloseByManul =true;
        sendCommond("stop");
        stopClientSocket();

    }



    /**
     * Writes the command's bytes with no terminator and flushes, and sends nothing when no socket
     * is open. A command containing "start" also sets isOnlyVedio from its second token and
     * replaces the receive thread; for example, "start 1" sets 1, so packets are then read with
     * audio. Write failures are caught and only logged.
     */
    public void sendCommond(final String commond ) {
        try {
            if (outputStream!=null) {
            if (!commond.equals("stop")) {
                currentCmd = commond;
            }
            isOnlyVedio = 0;

            System.out.println("发送命令:" + commond);
                byte[] data = commond.getBytes();
                outputStream.write(data);
                outputStream.flush();

            if (commond.contains("start")) {
                String[] split = commond.split(" ");
                if (split[1].equals("0")) {
                    isOnlyVedio = 0;
                } else {
                    isOnlyVedio =1;
                }
                // The old thread only sees its cleared flag at its next loop check, so it may
                // still finish one more read.
                if (currentReceiveThread != null) {
                    currentReceiveThread.isThreadRun =false;
                }
                currentReceiveThread =new RecevieThread();
                new Thread(currentReceiveThread).start();
            }
        }
        } catch (Exception e) {
            System.out.println("发送超时了");
            e.printStackTrace();
        }
    }

    /**
     * Counts decoded frames and wraps back to 0 at 25.
     */
    int count = 0;



    public  interface  VideoClientListner{
        public abstract void stopVedioForSocket();

    }

    class RecevieThread implements Runnable {

        public boolean isThreadRun = true;
        @Override
        public void run() {
            int readBytes =0;

            //第二次接收 才算完整的JPG buffer
            boolean isReceiveBoolean = false;

            while(isThreadRun) {
                try{
                    byte []lengthBuffer =new byte[4];
                    // TCP may hand the header over in pieces: read until all 4 bytes are in or
                    // the stream ends (m is then -1).
                    int m = 0;
                    readBytes = 0;
                    while (m != -1 && readBytes < lengthBuffer.length) {
                        m = inputStream.read(lengthBuffer, readBytes, lengthBuffer.length - readBytes);
                        readBytes += m;
                    }
                    if (m != -1) {
                        // The four header bytes are either the text "endl", which ends this
                        // thread, or the length of the packet that follows.
                        byte[] flagByte = Utils.subBytes(lengthBuffer, 0, 4);
                        //读取 文件总长度
                        String flag = new String(flagByte, "utf-8");
                        if (flag.equals("endl")) {
                            //暂停录像
                            LogUtils.e("surface", "接受到end1 停止死循环");
                            EventBus.getDefault().post(new FrameDownEvent("end1"));
                            isThreadRun = false;
                        }else {

                            LogUtils.d("surface", "-----正常取景");
                            int allFileLength = Utils.byteToInt(flagByte);
                            // Lengths outside 1..65534 are treated as a broken link, so the thread
                            // stops and reconnects instead of allocating.
                            if (allFileLength > 0 && allFileLength<65535) {
                                //初始化 总长度的 数据
                                byte[] sourceByteBuffer =new byte[allFileLength];
                                //接收的当前总长度
                                int currentTotalLength = 0;
                                // Loops until the whole packet has arrived, because one read may
                                // return fewer bytes. A -1 means the camera closed the stream.
                                while (currentTotalLength < allFileLength) {
                                    int length = inputStream.read(sourceByteBuffer, currentTotalLength, allFileLength - currentTotalLength);

                                    if (length != -1) {
                                        currentTotalLength += length;
                                    } else {
                                        throw new EOFException();
                                    }
                                }



                                // Packets alternate: the first, third, fifth and so on are
                                // dropped, and only every second packet is parsed.
                                if (isReceiveBoolean == false) {

                                    isReceiveBoolean = true;


                                }else {
                                    isReceiveBoolean = false;
                                }

                                if (isReceiveBoolean && sourceByteBuffer != null) {

                                } else {
                                    // Packet layout is a 4-byte timestamp, a 4-byte JPEG length,
                                    // the JPEG, then any audio. A 1000-byte packet with JPEG
                                    // length 900 passes the check below because 992 >= 900, while
                                    // a length of 995 skips the packet.
                                    if (sourceByteBuffer != null &&sourceByteBuffer.length >= 12) {
                                        byte[] timeByte = Utils.subBytes(sourceByteBuffer, 0, 4);


                                        int timeStamp = 0;
                                        timeStamp = Utils.byteToInt(timeByte);

                                        timeByte = Utils.subBytes(sourceByteBuffer, 4, 4);
                                        int JPGlength = Utils.byteToInt(timeByte);
                                        //8-end 就是JPG的数据




                                        if (JPGlength < 0 || sourceByteBuffer.length - 8 < JPGlength) {
                                            continue;
                                        }
                                        byte[] JpgByte = Utils.subBytes(sourceByteBuffer, 8, JPGlength);
                                        videoBuffer = JpgByte;
                                        count++;

                                        if(count == 25){
                                            count = 0;
                                        }



                                        if(mxstream!= null){
                                            // The decoder gets the JPEG slice with its length; the
                                            // same bytes stay readable in videoBuffer.
                                            mxstream.startDecodeBuffer(JpgByte, JPGlength);
                                        }

                                        if(isOnlyVedio == 1){

                                            byte[] audioBufferEx = Utils.subBytes(sourceByteBuffer, JPGlength + 8, sourceByteBuffer.length);

                                            LogUtils.d("test","接收到 录制视频流 audioBufferEx l ： "+audioBufferEx.length);
                                            audioBuffer = audioBufferEx;
                                        }
                                    }

                                }

                            } else {
                                //通信中断 并且
                                isThreadRun = false;
                                reStartSocket();
                            }

                        }
                    } else {
                        throw new EOFException();
                    }


                }catch (Exception e){
                    // Timeouts, EOF and any other error end this thread; reStartSocket then starts
                    // a fresh one through startVedio.
                    isThreadRun = false;
                    reStartSocket();
                    System.out.println("接收超时了");

                }
            }
        }
    }

    /**
     * Reconnects only when the channel was not closed on purpose; startVedio sends "start 0", so
     * it always falls back to video only. A failed reconnect is told to the listener.
     */
    private void reStartSocket() {
        if (isCloseByManul == false) {
            try {
                // Closing first drops the old streams and flags the current receive thread before
                // a new socket is opened.
                stopClientSocket();
                startVedio();
            } catch (IOException e1) {
                e1.printStackTrace();
                if (mVideoClientListner != null) {
                    mVideoClientListner.stopVedioForSocket();
                }
            }

        }
    }
}
