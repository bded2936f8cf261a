/*
 * Keeps a TCP control connection to the camera on port 5102 and reads its replies. A timer-driven
 * UDP probe repeatedly sends a check message and calls startClientSocket when the camera echoes it
 * while no control connection is marked alive. startClientSocket connects on a background thread,
 * sends the data-channel command and waits for its ack; on success it starts TcpSocketClient, and
 * in every case it then starts one heartbeat thread and one reader thread, each tied to that
 * socket. A connection failure closes the socket and leaves reconnection to the next probe.
 */
package camera.local.com.cameraapplication.socket;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.Utils.GlobalTools;
import camera.local.com.cameraapplication.Utils.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class DataSocketClient_old {
    private static DataSocketClient_old single = null;
    /**
     * The camera.host system property overrides the default address, and checkCameraAlive reads
     * the same property for its probe target.
     */
    private String ip = System.getProperty("camera.host", "192.168.1.134");
    private int port = 5102;

    /**
     * sendCommond clears this during each write and sets it again afterwards; HeartBeatRunnable
     * stops looping if it finds it false.
     */
    public boolean heartbeatRunnable = true;                                     //启用心跳
    private boolean isControlSocketAlive = false;                                //标记socket连接状态
    public int pailideLength = 0;                                                //拍立得数据包的长度
    public int pailideResponseAck;                                               //拍立得命令应答
    /**
     * Taken from reply byte 3; isControlSuccess treats only 1 as success, and -1 means no reply
     * has been parsed since the last reset.
     */
    public int controlResponseState;                                             //命令成功状态
    /**
     * Taken from reply byte 0 and compared against currentCmd to decide whether a generic reply is
     * accepted.
     */
    public int controlResponseAck;
    /**
     * Whole 84-byte buffer of the last accepted reply; sendCommond sets it to null before each
     * send.
     */
    public byte[] responseByte;
    /**
     * Last command code sent through sendCommond; heartbeats do not change it, and a generic reply
     * counts only when its ack code is greater.
     */
    public int currentCmd = 0;

    private InputStream inputStream;                                             //输入流
    private OutputStream outputStream;
    private Socket clientSocket;
    private GlobalTools globalTools = GlobalTools.getInstance();
    private CameraApplication cameraApplication;

    private DataSocketClient_old() {
    }

    public static DataSocketClient_old getInstance() {
        if (single == null) {
            single = new DataSocketClient_old();
        }
        return single;
    }

    /**
     * Returns at once; isControlSocketAlive stays false until the socket and both streams are
     * open.
     */
    public void startClientSocket() {
        new Thread() {
            @Override
            public void run() {
                try {
                    isControlSocketAlive = false;
                    clientSocket = new Socket(ip, port);
                    // Every read on this socket gives up after 3 s; during setup that ends in the
                    // catch below and closes the connection, while the reader thread just logs it
                    // and reads again.
                    clientSocket.setSoTimeout(3000);
                    inputStream = new DataInputStream(clientSocket.getInputStream());
                    outputStream = new DataOutputStream(clientSocket.getOutputStream());
                    isControlSocketAlive = true;
                    // The data-channel request is the first thing sent, and receiveData below
                    // waits for an ack code greater than this command's.
                    sendCommond(SDB_COMM_SIG_TYPE.SDB_SET_DEV_DATA_CHANNEL.getValue(), 0x72, 00);
                    // No reader thread runs yet: read the reply here, so the check below sees it.
                    receiveData();
                    // TcpSocketClient starts only when the ack's state byte is 1; the heartbeat
                    // and reader threads start either way.
                    if (isControlSuccess()) {
                        TcpSocketClient.getInstance().startClientSocket();
                    }
                    // Both runnables capture clientSocket when constructed, so they have to be
                    // created after it is assigned above.
                    new Thread(new HeartBeatRunnable()).start();
                    new Thread(new receiveDataThread()).start();
                } catch (IOException e) {
                    e.printStackTrace();
                    // 应答没来：关掉这条连接，UDP 检查再重连
                    try {
                        stopClientSocket();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

            }
        }.start();
    }

    /**
     * Does nothing when there is no socket or it is already closed. Setting clientSocket to null
     * makes both worker loops fail their socket check, and the false alive flag lets the next UDP
     * probe reconnect.
     */
    public void stopClientSocket() throws IOException {
        if (clientSocket != null && clientSocket.isClosed() == false) {
            clientSocket.close();
            clientSocket = null;
            isControlSocketAlive = false;
        }
    }

    /**
     * Skips silently while no stream exists. The write happens on the caller's thread; replies are
     * read elsewhere and matched against currentCmd, and any write failure closes the connection.
     */
    public void sendCommond(int cmd, int param0, int param1) {
        try {
            if (outputStream != null) {
                responseByte = null;
                heartbeatRunnable = false;
                currentCmd = cmd;
                ControlRequestBean requestBean = new ControlRequestBean(cmd,
                        param0, param1, 0);
                byte[] data = requestBean.toWire();
                outputStream.write(data);
                outputStream.flush();
                System.out.println("发送命令:" + Utils.getCommondType(cmd));
                heartbeatRunnable = true;
            }

        } catch (Exception e) {
            System.out.println("超时了-----");
            try {
                stopClientSocket();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }

    }


    //阻塞读取，直到收到当前命令之后的应答
    private void receiveData() throws IOException {
        // Reset first so isControlSuccess returns false unless a reply is accepted by this call.
        controlResponseState = -1;
        controlResponseAck = -1;
        int length;
        // Each read takes up to 84 bytes and is parsed as one reply; replies whose ack code is not
        // above currentCmd are skipped and reading continues.
        byte[] byteBuffer = new byte[84];
        while (true) {
            length = inputStream.read(byteBuffer);
            if (length == -1) {
                throw new EOFException();
            }
            if (length > 0) {
                // A Java byte is sign-extended here, so a byte value of 0x80 or above gives a
                // negative code that never exceeds a non-negative currentCmd.
                controlResponseAck = byteBuffer[0];
                controlResponseState = byteBuffer[3];
                if (currentCmd < controlResponseAck) {
                    System.out.println("接收命令:" + Utils.getCommondType(controlResponseAck));
                    System.out.println("成功状态:" + controlResponseState);
                    responseByte = byteBuffer;
                    break;
                }
            }
        }
    }

    /**
     * False before any reply and after a reset, when the state is -1.
     */
    public boolean isControlSuccess() {
        if (controlResponseState == 1) {              //成功状态
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads replies for as long as its own control socket is the current one and marked alive; end
     * of stream closes it. It handles device-info acks and flash-photo acks itself and stores any
     * other newer ack in responseByte.
     */
    class receiveDataThread implements Runnable {
        // 只读自己这条连接：重连后旧线程就退出
        private Socket socket = clientSocket;

        @Override
        public void run() {
            int length;
            // Ends when stopClientSocket runs, when a heartbeat write clears the alive flag, or
            // when a reconnect replaces clientSocket.
            while (isControlSocketAlive && socket == clientSocket) {
                try {
                    // Set on every pass; checkCameraAlive clears the same flag when its probe
                    // fails.
                    Utils.isWifiConnect = true;
                    controlResponseState = -1;
                    controlResponseAck = -1;
                    byte[] byteBuffer = new byte[84];
                    length = inputStream.read(byteBuffer);
                    if (length == -1) {
                        // 相机关了连接：关掉它，UDP 检查再重连
                        stopClientSocket();
                    }
                    if (length > 0) {
                        controlResponseAck = byteBuffer[0];
                        controlResponseState = byteBuffer[3];
                        System.out.println("命令:" + Utils.getCommondType(controlResponseAck));
                        //获取相机参数
                        if (controlResponseAck == SDB_COMM_SIG_TYPE.SDB_GET_DEVICEINFO_ACK.getValue()) {
                            // Fields come from fixed offsets: firmware text at 4, two four-byte
                            // values at 24 and 28 decoded by Utils.byteToInt, and the wait time as
                            // the unsigned byte at 32, all stored in the shared CameraInfoBean.
                            byte[] formward = Utils.subBytes(byteBuffer, 4, 20);
                            byte[] evfByte = Utils.subBytes(byteBuffer, 24, 4);
                            int evf = Utils.byteToInt(evfByte);
                            byte[] poweroffByte = Utils.subBytes(byteBuffer, 28, 4);
                            int poweroff = Utils.byteToInt(poweroffByte);          //自动关机
                            int waitTime = byteBuffer[32] & 0xFF;
                            globalTools.getCameraInfoBean().setCameraEvf(evf);
                            globalTools.getCameraInfoBean().setCameraTimeoff(poweroff);
                            globalTools.getCameraInfoBean().setCameraFirmware(new String(formward, "UTF-8"));
                            globalTools.getCameraInfoBean().setCameraWaitTime(waitTime);
                        } else if (controlResponseAck == SDB_COMM_SIG_TYPE.SDB_GET_FLASH_PHOTO_ACK.getValue()) {     //拍立得
                            //拍立得指令
                            System.out.println("接收到拍立得ack");
                            // Flash-photo acks are handled whatever currentCmd is: the length read
                            // at offset 4 is handed to TcpSocketClient, and the ack is recorded on
                            // DataSocketClient rather than on this class.
                            responseByte = byteBuffer;
                            int start = 4;
                            byte[] lengthByte = Utils.subBytes(byteBuffer, start, 4);
                            pailideLength = Utils.byteToInt(lengthByte);
                            TcpSocketClient.getInstance().receiveData(pailideLength);
                            DataSocketClient.getInstance().pailideResponseAck = SDB_COMM_SIG_TYPE.SDB_GET_FLASH_PHOTO_ACK.getValue();      //记录拍立得ack
                        } else if (currentCmd < controlResponseAck) {
                            System.out.println("接收命令:" + Utils.getCommondType(controlResponseAck));
                            System.out.println("成功状态:" + controlResponseState);
                            responseByte = byteBuffer;
                        }
                    }
                } catch (IOException e) {
                    System.out.println("发生接收异常");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends a request with zero parameters without touching currentCmd or responseByte; a write
     * failure only clears the alive flag, which ends the reader loop and lets the UDP probe open a
     * new connection, whose new socket then ends the heartbeat thread as well.
     */
    private void sendHeatbeat(int order) {
        try {
            ControlRequestBean requestBean = new ControlRequestBean(order,
                    0, 0, 0);
            byte[] data = requestBean.toWire();
            outputStream.write(data);
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            isControlSocketAlive = false;
        }
    }

    public class HeartBeatRunnable implements Runnable {
        // 只给自己这条连接发心跳：重连后旧线程就退出
        private Socket socket = clientSocket;

        @Override
        public void run() {
            while (heartbeatRunnable && socket == clientSocket) {
                sendHeatbeat(SDB_COMM_SIG_TYPE.SDB_GET_DEVICEINFO.getValue());
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private TimerTask heartBeatTask;
    private Timer heartBeatTimer;

    /**
     * Each call creates a new Timer thread; probes run one after another on it, so a probe waiting
     * up to 2 s for a reply delays the next.
     */
    public void startUdpCheckThread() {
        heartBeatTimer = new Timer();
        heartBeatTask = new TimerTask() {
            @Override
            public void run() {
                checkCameraAlive();
            }
        };
        heartBeatTimer.schedule(heartBeatTask, 0, 1000);
    }

    private void checkCameraAlive() {
        //发送广播查询相机是否应答
        String host = System.getProperty("camera.host", "255.255.255.255");
        int port = 7787;
        String message = "camera check";
        DatagramSocket ds = null;
        try {
            InetAddress adds = InetAddress.getByName(host);//这里放上要发送的广播地址
            ds = new DatagramSocket();
            ds.setSoTimeout(2000);
            DatagramPacket dp = new DatagramPacket(message.getBytes(), message.length(),
                    adds, port);                                      //Socket发送UDP数据包
            ds.send(dp);
            // The reply buffer is exactly the message length, so a longer datagram is cut to that
            // size and one that merely starts with the message also matches.
            byte[] buf = new byte[message.getBytes().length];
            DatagramPacket dP = new DatagramPacket(buf, buf.length);
            ds.receive(dP);
            String response = new String(dP.getData(), "UTF-8");     //The camera echoes the message back
            if (message.equals(response)) {
                // A reply while the control connection is marked alive changes nothing.
                if (isControlSocketAlive == false) {
                    //开启控制通道
                    System.out.println("打开控制通道啦");
                    startClientSocket();
                }
            }
        } catch (Exception e) {
            // Any failure, including no reply within 2 s, marks Wi-Fi as not connected but leaves
            // the alive flag and any open connection as they are.
            System.out.println("发生广播异常");
            Utils.isWifiConnect = false;
            e.printStackTrace();
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }
}
