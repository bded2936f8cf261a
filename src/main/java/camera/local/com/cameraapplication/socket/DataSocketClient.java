/*
 * Keeps a TCP control connection to a camera alive and routes the camera's replies to the app. A
 * one-second UDP timer broadcasts a probe. When the echo comes back while the control channel is
 * marked dead, it starts a ReceiveDataThread. That thread opens a non-blocking channel, sends the
 * data-channel and work-mode commands, starts a one-second device-info heartbeat, and then
 * dispatches each reply by its first byte. The send methods write ControlRequestBean frames on
 * that same channel, and the WithCallback variants first pick which of three listeners gets the
 * following acks. The UDP timer thread, the receive thread and callers share isControlSocketAlive,
 * the counters and the timers, and stopCameraSocket tears all of it down.
 */
package camera.local.com.cameraapplication.socket;

import android.util.Log;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.InfoBean.CameraLensBean;
import camera.local.com.cameraapplication.Utils.CameraType;
import camera.local.com.cameraapplication.Utils.GlobalTools;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.Utils.Utils;

import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DataSocketClient {
    private static String TAG = DataSocketClient.class.getName();

    /**
     * The same camera.host property also overrides DatagramPackethost, so setting it points both
     * the TCP control channel and the UDP probe at one host.
     */
    private String ip = System.getProperty("camera.host", "192.168.1.134");
    private int port = 5102;

    /**
     * Built once when the singleton is constructed; every reconnect in ReceiveDataThread reuses
     * this address.
     */
    private InetSocketAddress mInetSocketAddress = new InetSocketAddress(ip, port);
    /**
     * After any send...WithCallback call only one of these three listeners is non-null, so the
     * receive thread delivers acks to whichever caller set it last.
     */
    private ResponseInterface mResponseInterface;
    private UploadInterface mUploadInterface;
    private PhotoCallback mPhotoCallback;

    /**
     * A new Timer is created on each connect; the restart branch, stopCameraSocket and the third
     * failed probe cancel it.
     */
    private Timer heartBeatTimer;
    private TimerTask heartBeatTask;
    private static DataSocketClient single = null;

    public byte[] responseByte;
    /**
     * Holds the flash photo ack code, written only when TcpSocketClient reports that the announced
     * data was received.
     */
    public int pailideResponseAck;
    private ReceiveDataThread mReceiveDataThread;
    /**
     * Raised around each command write; the heartbeat TimerTask skips its tick while it is true,
     * so the heartbeat frame is not written on the channel during a command write.
     */
    public boolean otherCommondSending = false;
    private SocketChannel mSocketChannel;
    /**
     * While false, the next successful UDP echo restarts ReceiveDataThread; it is set false by
     * stopCameraSocket, the third failed probe and the tenth receive exception.
     */
    private boolean isControlSocketAlive = false;

    private String DatagramPackethost = System.getProperty("camera.host", "255.255.255.255");
    private int DatagramPacketport = 7787;
    private String message = "camera check";
    /**
     * Built by startUdpCheckThread and resent unchanged on every checkCameraAlive tick.
     */
    private DatagramPacket broadCastds = null;
    private Timer udpTimer;
    private TimerTask udpTask;

    private GlobalTools globalTools = GlobalTools.getInstance();

    private DataSocketClient() {

    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static DataSocketClient getInstance() {
        if (single == null) {
            single = new DataSocketClient();
        }
        return single;
    }

    /**
     * Routes acks to mResponseInterface and clears the other listeners, then sends a
     * three-argument frame with function in the data_sid_len slot.
     */
    public void sendCommondWithCallback(int commond, int camera_data_port, int function, ResponseInterface mResponseInterface) {
        this.mResponseInterface = mResponseInterface;
        this.mUploadInterface = null;
        this.mPhotoCallback = null;
        sendCommond(commond, camera_data_port, function);
    }

    /**
     * The frame is built by the four-argument sendCommond as (commond, port, 0, firmwarelen, crc);
     * replies reach mUploadInterface.
     */
    public void sendFirmWareCommondWithCallback(int commond, int camera_data_port, int firmwarelen, int crc, UploadInterface mUploadInterface) {
        this.mUploadInterface = mUploadInterface;
        this.mResponseInterface = null;
        this.mPhotoCallback = null;
        sendCommond(commond, camera_data_port, firmwarelen, crc);
    }

    /**
     * Reuses the firmware frame layout: x_pos lands where firmwarelen would and y_pos where crc
     * would.
     */
    public void sendFocusCommondWithCallback(int commond, int camera_data_port, int x_pos, int y_pos, ResponseInterface mResponseInterface) {
        this.mResponseInterface = mResponseInterface;
        this.mUploadInterface = null;
        this.mPhotoCallback = null;
        sendCommond(commond, camera_data_port, x_pos, y_pos);
    }

    /**
     * mPhotoCallback receives the raw reply buffer for filter-mode acks and for unmatched positive
     * acks.
     */
    public void sendCommondWithCallbackEx(int commond, int camera_data_port, int data_sid_len, PhotoCallback mPhotoCallback) {
        this.mPhotoCallback = mPhotoCallback;
        mResponseInterface = null;
        mUploadInterface = null;
        sendCommond(commond, camera_data_port, data_sid_len);
    }

    /**
     * Writes one frame on the control channel and does nothing if no channel has been opened yet;
     * an IOException is only printed, so the caller gets no error back.
     */
    public void sendCommond(int commond, int camera_data_port, int data_sid_len) {
        if (mSocketChannel != null) {
            try {
                // Set before the frame is built, so a heartbeat tick on the timer thread during
                // this send skips its write.
                otherCommondSending = true;

                ControlRequestBean requestBean = new ControlRequestBean(commond, camera_data_port, data_sid_len, 0);
                byte[] data = requestBean.toWire();
                //以字节为单位发送的
                mSocketChannel.write(ByteBuffer.wrap(data));
                otherCommondSending = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendUploadCommond(int commond, int camera_data_port, int data_sid_len) {
        if (mSocketChannel != null) {
            try {
                otherCommondSending = true;

                ControlRequestBean requestBean = new ControlRequestBean(commond, camera_data_port, data_sid_len, 0);
                byte[] data = requestBean.toWire();
                mSocketChannel.write(ByteBuffer.wrap(data));

                otherCommondSending = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the three-argument overload, this one logs the command name and shifts data_sid_len
     * to the fourth frame slot, with 0 in the third and crc in the fifth.
     */
    public void sendCommond(int commond, int camera_data_port, int data_sid_len, int crc) {
        if (mSocketChannel != null) {
            LogUtils.i(TAG, "发送命令:" + Utils.getCommondType(commond));

            try {
                otherCommondSending = true;

                ControlRequestBean requestBean = new ControlRequestBean(commond, camera_data_port, 0, data_sid_len, crc);
                byte[] data = requestBean.toWire();
                mSocketChannel.write(ByteBuffer.wrap(data));
                otherCommondSending = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only record-start frames go through toWireRecord, carrying time_s next to data_sid_len and
     * crc; the first log line runs even when no channel exists.
     */
    public void sendBeginRecordCommond(int commond, int camera_data_port, int data_sid_len, int time_s, int crc) {
        LogUtils.i("test", "sendBeginRecordCommond 发送命令:" + Utils.getCommondType(commond));

        if (mSocketChannel != null) {
            LogUtils.i("test", "发送命令:" + Utils.getCommondType(commond));
            try {
                otherCommondSending = true;
                ControlRequestBean requestBean = new ControlRequestBean(commond, camera_data_port, data_sid_len, time_s, crc, 0);
                byte[] data = requestBean.toWireRecord();
                mSocketChannel.write(ByteBuffer.wrap(data));
                otherCommondSending = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 判断是否成功
     */
    public boolean isCommondSuccess(int state) {
        // Example: state 1 gives true; 0, 2 or a negative byte such as -1 give false.
        return state == 1;
    }

    /**
     * 停止心跳
     */
    public void stopCameraSocket() {
        // Cancelling the UDP timer first stops probes from restarting the control thread during
        // shutdown; reconnecting afterwards needs startUdpCheckThread again.
        if (udpTimer != null) {
            udpTimer.cancel();
            udpTimer = null;
            System.out.println("取消发送心跳");
        }

        if (heartBeatTimer != null) {
            heartBeatTimer.cancel();
            heartBeatTimer = null;
        }
        if (mReceiveDataThread != null) {
            // The receive loop reads this flag at the top of each select round.
            mReceiveDataThread.isThreadRun = false;
        }

        try {
            isControlSocketAlive = false;

            // TcpSocketClient is stopped only on this path, when a control channel was ever
            // opened.
            if (mSocketChannel != null) {
                mSocketChannel.close();
                TcpSocketClient.getInstance().stopClientSocket();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startUdpCheckThread() {
        try {
            // A lookup failure is swallowed, leaving broadCastds as it was (null on the first
            // call); each probe's send then throws and counts as a failure in checkCameraAlive.
            InetAddress adds = InetAddress.getByName(DatagramPackethost);
            broadCastds = new DatagramPacket(message.getBytes(), message.length(), adds, DatagramPacketport);
        } catch (Exception ex) {

        }

        // The null check keeps repeated calls from starting a second timer. Timer runs its task on
        // one thread, so a probe waiting out its 2000 ms timeout delays the next probe rather than
        // overlapping it.
        if (udpTimer == null) {
            udpTimer = new Timer();
            udpTask = new TimerTask() {
                @Override
                public void run() {
                    checkCameraAlive();
                }
            };
            System.out.println("开始发送心跳");
            udpTimer.schedule(udpTask, 0, 1000);
        }
    }

    /**
     * Counts failed probes; successes don't clear it, it resets only when it reaches 3.
     */
    private int noWifiCount = 0;

    private void checkCameraAlive() {
        // Shadows the field; its 12-byte length sizes the receive buffer, so a reply matches only
        // if its first 12 bytes spell this text, and anything longer is cut off.
        String message = "camera check";
        DatagramSocket ds = null;
        try {
            ds = new DatagramSocket();
            // A silent network surfaces as a SocketTimeoutException after 2000 ms and is handled
            // below as a failed probe.
            ds.setSoTimeout(2000);
            ds.send(broadCastds);
            byte[] buf = new byte[message.getBytes().length];
            DatagramPacket dP = new DatagramPacket(buf, buf.length);
            ds.receive(dP);
            String response = new String(dP.getData(), "UTF-8");
            if (message.equals(response)) {
                aliveCount++;
                // Throttles the status log to every tenth matching echo.
                if (aliveCount == 10) {
                    aliveCount = 0;
                    LogUtils.i(TAG, "广播还在:" + isControlSocketAlive);
                }

                // The flag goes true at once, so the echoes that follow while the new thread
                // connects don't start yet another thread.
                if (isControlSocketAlive == false) {
                    LogUtils.i(TAG, "重启控制通道");

                    isControlSocketAlive = true;
                    // Cancelling the previous heartbeat and closing the previous channel before
                    // starting a new thread leaves only one of each running.
                    if (mReceiveDataThread != null) {
                        mReceiveDataThread.isThreadRun = false;
                        // 旧连接和它的心跳也关掉，否则每次重启都多留一个
                        if (heartBeatTimer != null) {
                            heartBeatTimer.cancel();
                        }
                        if (mSocketChannel != null) {
                            mSocketChannel.close();
                        }
                    }
                    mReceiveDataThread = new ReceiveDataThread();
                    new Thread(mReceiveDataThread).start();
                }
            }
            ds.close();
        } catch (Exception e) {
            if (ds != null) {
                ds.close();
            }
            LogUtils.i(TAG, "广播不在了");
            noWifiCount++;
            //1秒发送一次，一秒种广播
            if (noWifiCount == 3) {
                noWifiCount = 0;
                isControlSocketAlive = false;
                Utils.isWifiConnect = false;

                if (heartBeatTimer != null) {
                    heartBeatTimer.cancel();
                    heartBeatTimer = null;
                }
            }

            e.printStackTrace();
        }
    }

    private void startDataSocket() {
        // Asks the camera for its data channel with 114 in the port slot, then starts
        // TcpSocketClient. Runs on connect and again whenever a device-info reply reports the data
        // channel as closed.
        sendCommond(SDB_COMM_SIG_TYPE.SDB_SET_DEV_DATA_CHANNEL.getValue(), 114, 0);
        TcpSocketClient.getInstance().startClientSocket();
    }

    /**
     * Runs one connection: opens the channel into the shared mSocketChannel field and then loops
     * on select until isThreadRun goes false or ten exceptions pile up without a clean round.
     */
    class ReceiveDataThread implements Runnable {
        public boolean isThreadRun = false;

        ReceiveDataThread() {
            isThreadRun = true;
        }

        @Override
        public void run() {
            try {
                // Stored in the shared field that every send method and stopCameraSocket use.
                mSocketChannel = SocketChannel.open();
                mSocketChannel.configureBlocking(false);
                Selector selector = Selector.open();
                //selector 将socketChannel注册进来，并关注连接事件
                mSocketChannel.register(selector, SelectionKey.OP_CONNECT);
                //开始连接对应的服务器，connect只是做一个连接动作
                mSocketChannel.connect(mInetSocketAddress);
                isControlSocketAlive = true;
                while (isThreadRun) {
                    try {
                        // Blocks until the pending connect completes or a reply is readable.
                        selector.select();
                        Set<SelectionKey> selectionKeys = selector.selectedKeys();
                        Iterator<SelectionKey> ite = selectionKeys.iterator();
                        while (ite.hasNext()) {
                            SelectionKey key = ite.next();

                            // Removing the key from the selected set keeps it from being handled
                            // again in the next round.
                            ite.remove();

                            //连接服务器成功时的回调
                            if (key.isConnectable()) {
                                SocketChannel channel = (SocketChannel) key.channel();

                                // 如果正在连接，则完成连接
                                if (channel.isConnectionPending()) {
                                    // A refused or failed connect throws here and is counted by
                                    // the inner catch like any other round failure.
                                    channel.finishConnect();
                                }

                                channel.configureBlocking(false);

                                //在成功连接完开始准备关注读事件
                                channel.register(selector, SelectionKey.OP_READ);

                                Log.i(TAG, "客户端连接成功");

                                // Order on connect: the data-channel request, then the work mode
                                // (1 for Immediately_Type, else 0), then the heartbeat, all
                                // written on this channel.
                                startDataSocket();

                                if (CameraApplication.currentCameraType == CameraType.Immediately_Type) {
                                    sendCommond(SDB_COMM_SIG_TYPE.SDB_SET_DEV_WORK_MODE.getValue(), 1, 0);
                                } else {
                                    sendCommond(SDB_COMM_SIG_TYPE.SDB_SET_DEV_WORK_MODE.getValue(), 0, 0);
                                }

                                System.out.println("心跳启动了:" + Thread.currentThread().getName());
                                heartBeatTimer = new Timer();
                                heartBeatTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        //没有其他命令在发送时才发心跳
                                        if (otherCommondSending == false) {
                                            //这个就是心跳包
                                            ControlRequestBean requestBean = new ControlRequestBean(SDB_COMM_SIG_TYPE.SDB_GET_DEVICEINFO.getValue(), 0, 0, 0);
                                            try {
                                                channel.write(ByteBuffer.wrap(requestBean.toWire()));
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                };
                                // Starts at once and repeats every 1000 ms; the device-info acks
                                // it triggers refresh the camera info below.
                                heartBeatTimer.schedule(heartBeatTask, 0, 1000);
                            } else if (key.isReadable()) {
                                SocketChannel channel = (SocketChannel) key.channel();
                                // All offsets below assume the reply starts at byte 0 of this
                                // 84-byte buffer; bytes the read doesn't fill stay 0.
                                ByteBuffer buffer = ByteBuffer.allocate(84);
                                // -1: 相机关了连接，当作异常，连续十次就退出重连
                                if (channel.read(buffer) == -1) {
                                    throw new EOFException();
                                }

                                byte[] data = buffer.array();

                                Utils.byte2hex(data);

                                // ack is the signed first byte, so only codes 1 to 127 pass the
                                // check below. A 0 (as after an empty read) is ignored, and so is
                                // any byte from 0x80 to 0xFF, which reads as negative.
                                int ack = (int) data[0];
                                // Most acks report success through this byte 3; the focus, sound
                                // and record acks use byte 1 instead.
                                int state = (int) data[3];
                                if (ack > 0) {
                                    Utils.isWifiConnect = true;

                                    if (ack == SDB_COMM_SIG_TYPE.SDB_GET_DEVICEINFO_ACK.getValue()) {
                                        // Device-info layout read here: firmware text from offset
                                        // 4, evf at 24, power-off at 28, one wait-time byte at 32
                                        // and the data-channel flag at 72.
                                        byte[] formward = Utils.subBytes(data, 4, 20);
                                        byte[] evfByte = Utils.subBytes(data, 24, 4);
                                        int evf = Utils.byteToInt(evfByte);

                                        byte[] poweroffByte = Utils.subBytes(data, 28, 4);
                                        int poweroff = Utils.byteToInt(poweroffByte);

                                        // Masking keeps the byte unsigned: 0xC8 becomes 200, not
                                        // -56.
                                        int waitTime = data[32] & 0xff;

                                        byte[] dataSocketByte = Utils.subBytes(data, 72, 4);
                                        int dataSocketOpen = Utils.byteToInt(dataSocketByte);

                                        //如果通道被关闭了，就开启
                                        if (dataSocketOpen == 0) {
                                            startDataSocket();
                                        }

                                        globalTools.getCameraInfoBean().setCameraEvf(evf);

                                        globalTools.getCameraInfoBean().setCameraTimeoff(poweroff);

                                        globalTools.getCameraInfoBean().setCameraFirmware(new String(formward, "UTF-8"));

                                        globalTools.getCameraInfoBean().setCameraWaitTime(waitTime);
                                    } else if (ack == SDB_COMM_SIG_TYPE.SDB_GET_LENS_PARAMS_ACK.getValue()) {
                                        Log.i(TAG, "收到光圈命令");
                                        CameraLensBean cameraLensBean = new CameraLensBean();
                                        // Reads unsigned bytes 5, 7, 8, 9, 10 and 12 into a fresh
                                        // CameraLensBean, which replaces the global one before the
                                        // listener is told.
                                        int current_focus_value = (data[5]&0xff);
                                        int current_iris_value = (data[7]&0xff);
                                        int current_shutter_value = (data[8]&0xff);
                                        int current_exposure_value = (data[9]&0xff);
                                        int bwdisplay_state = (data[10]&0xff);
                                        int iris_min_value = (data[12]&0xff);

                                        cameraLensBean.setFocus_mode(current_focus_value);
                                        cameraLensBean.setCurrent_iris_value(current_iris_value);
                                        cameraLensBean.setIris_min_value(iris_min_value);

                                        cameraLensBean.setCurrent_shutter_value(current_shutter_value);
                                        cameraLensBean.setBwdisplay_state(bwdisplay_state);
                                        cameraLensBean.setCurrent_exposure_value(current_exposure_value);

                                        globalTools.setCameraLensBean(cameraLensBean);

                                        Log.i(TAG, "光圈命令mResponseInterface:" + mResponseInterface);
                                        if (mResponseInterface != null) {
                                            mResponseInterface.AckResponseCallback(isCommondSuccess(state));
                                        }
                                    } else if (ack == SDB_COMM_SIG_TYPE.SDB_GET_FLASH_PHOTO_ACK.getValue()) {
                                        Log.i(TAG, "收到拍立得命令");
                                        //对数据进行处理

                                        int start = 4;
                                        byte[] lengthByte = Utils.subBytes(data, start, 4);

                                        int length = Utils.byteToInt(lengthByte);

                                        // Offset 4 holds the payload length for
                                        // TcpSocketClient.receiveData, and pailideResponseAck
                                        // changes only when that call returns true.
                                        boolean value = TcpSocketClient.getInstance().receiveData(length);

                                        if (value) {
                                            DataSocketClient.getInstance().pailideResponseAck = ack;
                                        }
                                    } else if (ack == SDB_COMM_SIG_TYPE.SDB_SET_UPLOAD_ZYNQ_FRIMWARE_ACK.getValue()) {
                                        Log.i(TAG, "相机接收升级命令:" + isCommondSuccess(state));
                                        if (mUploadInterface != null) {
                                            // Reports -3 whatever state byte arrived; the
                                            // upload-state ack below passes the camera's state
                                            // instead.
                                            mUploadInterface.uploadState(-3);
                                        }
                                    } else if (ack == SDB_COMM_SIG_TYPE.SDB_GET_UPLOAD_STATE_ACK.getValue()) {
                                        Log.i(TAG, "收到升级状态命令");
                                        if (mUploadInterface != null) {
                                            mUploadInterface.uploadState(state);
                                        }
                                    } else if (ack == SDB_COMM_SIG_TYPE.SDB_GET_FILTER_MODE_ACK.getValue()) {
                                        Log.i(TAG, "收到滤镜命令");
                                        if (mPhotoCallback != null) {
                                            // The filter-mode reply goes to mPhotoCallback as the
                                            // whole 84-byte buffer, to be parsed there.
                                            mPhotoCallback.CountCallback(data);
                                        }
                                    } else if (ack == SDB_COMM_SIG_TYPE.SDB_PUSH_FOCUS_STATUS_ACK.getValue()) {
                                        Log.i(TAG, "接收焦点命令:" + Utils.getCommondType(ack));
                                        Log.i(TAG, "接收焦点完成:" + isCommondSuccess(data[1]));
                                        if (mResponseInterface != null) {
                                            // Success is read from byte 1 here, not from state.
                                            mResponseInterface.AckResponseCallback(isCommondSuccess(data[1]));
                                        }
                                    } else if (ack == SDB_COMM_SIG_TYPE.SDB_SET_SOUND_ENABLE_ACK.getValue()) {
                                        Log.i(TAG, "接收声音设置命令:" + Utils.getCommondType(ack));
                                        if (mResponseInterface != null) {
                                            mResponseInterface.AckResponseCallback(isCommondSuccess(data[1]));
                                        }
                                    } else if (ack == SDB_COMM_SIG_TYPE.SDB_GET_SOUND_ENABLE_ACK.getValue()) {
                                        Log.i(TAG, "接收声音获取命令:" + isCommondSuccess(data[1]));
                                        if (mResponseInterface != null) {
                                            mResponseInterface.AckResponseCallback(isCommondSuccess(data[1]));
                                        }
                                    } else if (ack == SDB_COMM_SIG_TYPE.SDB_GET_RECORD_DES_ACK.getValue()) {
                                        Log.i("test", "接收短视频信息获取命令1:" + isCommondSuccess(data[1]));

                                        if (mResponseInterface != null) {
                                            mResponseInterface.AckResponseCallback(isCommondSuccess(data[1]));
                                        }
                                    } else {
                                        if (ack == -99) {
                                            Log.i("test", "接收短视频信息获取命令2:" + isCommondSuccess(data[1]));
                                        }

                                        // For any other positive ack, state goes to
                                        // mResponseInterface and the raw buffer to mPhotoCallback,
                                        // whichever of them is set.
                                        Log.i(TAG, "接收命令:" + Utils.getCommondType(ack));

                                        if (mResponseInterface != null) {
                                            //注意这里往页面传的消息只是执行后的返回消息，而不是命令本身
                                            mResponseInterface.AckResponseCallback(isCommondSuccess(state));
                                        }

                                        if (mPhotoCallback != null) {
                                            mPhotoCallback.CountCallback(data);
                                        }
                                    }
                                }
                            }

                            //清理已选择的键
                            selector.selectedKeys().clear();
                        }
                        ExceptionCount = 0;//这一轮没有异常才置0
                    } catch (Exception e) {
                        // An EOF counts as one exception. On the tenth one without a clean round
                        // in between, the channel is marked dead and the loop ends, so the next
                        // UDP echo starts a fresh thread.
                        ExceptionCount++;
                        if (ExceptionCount == 10) {
                            ExceptionCount = 0;
                            isControlSocketAlive = false;

                            try {
                                Thread.sleep(100);
                                break;
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                                break;
                            }
                        }

                        Log.i(TAG, "心跳异常了");
                        e.printStackTrace();
                    }
                }
                // Closing the selector ends this thread's connection attempt; a new
                // ReceiveDataThread opens its own selector.
                selector.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts matching echoes only to throttle the status log in checkCameraAlive.
     */
    int aliveCount = 0;
    /**
     * Shared by every ReceiveDataThread because it lives on the singleton; a new thread starts
     * from whatever value the previous one left.
     */
    private int ExceptionCount = 0;

}
