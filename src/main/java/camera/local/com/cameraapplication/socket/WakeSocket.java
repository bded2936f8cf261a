/*
 * Sends a UDP "wakeup" datagram to the camera's wake port a few times in a row, blocking the
 * calling thread while it does. getInstance resets the shared attempt count to 3 on every call,
 * startClientSocket uses that count up, and stopSocket closes the current socket and resets the
 * count.
 */
package camera.local.com.cameraapplication.socket;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class WakeSocket {

    private static WakeSocket single=null;

    private String ip =System.getProperty("camera.wake.host", "192.168.1.1");//改成服务器的ip

    private int port =65001;//服务器的端口号

    private DatagramSocket dataSocket;

    private DatagramPacket dataPacket;

    private static final String wakeupCommond = "wakeup";

    /**
     * Keeps a second call from entering the send loop while one is running; cleared when the loop
     * ends or by stopSocket.
     */
    private boolean isSending = false;

    /**
     * Attempts left, kept static so getInstance can reset it. After a full run it is 0, so calling
     * startClientSocket again without getInstance or stopSocket sends nothing.
     */
    private static int repeatTime = 3;

    public static WakeSocket getInstance() {
        if(single ==null){
            single = new WakeSocket();
        }
        doInit();
        return single;
    }

    private static void doInit() {
        repeatTime = 3;
    }

    public  void startClientSocket() {
        if (!isSending) {
            while (repeatTime > 0) {
                isSending = true;
                try {
                    // Each attempt opens its own socket and closes it in finally, then waits 1000
                    // ms after sending and 500 ms after closing, so three successful attempts
                    // block for about 4.5 seconds.
                    dataSocket = new DatagramSocket();
                    byte []sendDataByte  = wakeupCommond.getBytes();
                    dataPacket = new DatagramPacket(sendDataByte,sendDataByte.length ,InetAddress.getByName(ip),port);

                    dataSocket.send(dataPacket);

                    Log.w("test", "发送唤醒指令");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }


                } catch (SocketException se) {
                    se.printStackTrace();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }finally{
                    dataSocket.close();
                }
                repeatTime -= 1;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            isSending = false;
        }

    }


    public  void stopSocket() {
       if (dataSocket != null) {
           dataSocket.close();
       }
        repeatTime = 3;
        isSending = false;

    }







}
