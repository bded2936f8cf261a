/*
 * Keeps one TCP connection to the camera host through a lazily created shared instance.
 * startClientSocket closes any earlier streams and socket, then connects and opens new streams and
 * an empty dataBuffers list; sendDataCommond and receiveData need it to have run first, otherwise
 * they do nothing or return false. sendDataCommond copies a file onto the output stream.
 * receiveData reads a fixed number of bytes, publishes them in responseByte and appends them to
 * dataBuffers.
 */
package camera.local.com.cameraapplication.socket;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class TcpSocketClient {
    private static String TAG = TcpSocketClient.class.getName();
    private Socket clientSocket;

    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * The camera.host system property overrides the built-in host, and the port is fixed.
     */
    private String ip = System.getProperty("camera.host", "192.168.1.134");
    private int port = 5103;
    private static TcpSocketClient single = null;

    /**
     * The first call creates the instance and later calls return that same object.
     */
    public static TcpSocketClient getInstance() {
        if (single == null) {
            single = new TcpSocketClient();
        }
        return single;
    }

    private TcpSocketClient() {
    }
    /**
     * Null until a connection succeeds, then replaced by a new empty list on each successful
     * startClientSocket.
     */
    public List<ByteBuffer> dataBuffers;

    public void startClientSocket() {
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
            // connect is called without a timeout, so it blocks until the connection is made or
            // fails.
            clientSocket = new Socket();
            clientSocket.setReceiveBufferSize(1024*64);
            // 1.创建阻塞式客户端套接字
            SocketAddress socketAddress = new InetSocketAddress(ip, port);
            clientSocket.connect(socketAddress); // 连接服务器
            inputStream = new DataInputStream(clientSocket.getInputStream());
            outputStream = new DataOutputStream(clientSocket.getOutputStream());
            dataBuffers = new ArrayList<ByteBuffer>();
            Log.i(TAG, "重启数据通道");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the socket is closed and cleared; the stream fields keep their old objects until the
     * next startClientSocket closes them.
     */
    public void stopClientSocket()  throws IOException {
        if (clientSocket != null) {
            if (!clientSocket.isClosed()) {
                Log.i(TAG, "关闭数据通道");
                clientSocket.close();
                clientSocket = null;
            }
        }
    }


    public void sendDataCommond(File file) {
        if (outputStream != null) {
            Log.i(TAG, "开始发送文件");
            Log.i(TAG, "start send updata file");
            FileInputStream fis = null;
            DataOutputStream dos = null;
            try {
                fis = new FileInputStream(file);
                dos = new DataOutputStream(outputStream);
                byte[] sendBytes = new byte[1024];
                int length = 0;
                // 循环发送文件，读多少发送多少。
                while ((length = fis.read(sendBytes, 0, sendBytes.length)) != -1) {
                    dos.write(sendBytes, 0, length);
                }
                dos.flush();
                Log.i(TAG, "文件发送完毕");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (dos != null)
                        dos.close();
                    if (fis != null)
                        fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Holds the bytes of the latest successful receiveData call and is set to null at the start of
     * each call.
     */
    public byte[] responseByte;

    /**
     * Blocks until exactly lenth bytes have arrived. It returns false if there is no connection
     * (startClientSocket failed), the stream ends first or an IOException occurs, and then
     * responseByte stays null.
     */
    public boolean  receiveData(int lenth){
        try {
            responseByte=null;
            if (inputStream == null) {
                return false;
            }
            byte[] result = new byte[lenth];
            int f=0; //读取的长度
            while (f<lenth) {
                // read can return fewer bytes than asked, so the loop keeps filling from offset f,
                // e.g. for lenth 100 it may read 60 and then the remaining 40.
                int cur=inputStream.read(result, f, lenth-f);
                if(cur==-1)
                    return false;
                f+=cur;
            }
            ByteBuffer bb = ByteBuffer.wrap(result);
            // Each completed block is also kept in dataBuffers in arrival order.
            dataBuffers.add(bb);
            bb.clear();
            responseByte = result;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

}
