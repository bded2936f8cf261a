/*
 * Reads a requested number of bytes from the camera over a second TCP connection on port 5103. The
 * constructor connects on the caller's thread and then starts this object's own thread. run()
 * polls until startReceiveData supplies a length, reads exactly that many bytes, then clears the
 * length and flag and waits for the next request. A failed connect leaves running false, so the
 * thread ends at once, and a read failure calls stop(), which ends the loop for good.
 */
package camera.local.com.cameraapplication.socket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ReceivePalideDog implements Runnable {
    private Socket clientSocket;
    private String serverIp = System.getProperty("camera.host", "192.168.1.134");
    private int port = 5103;
    /**
     * Volatile because stop and startReceiveData are called from other threads while run() polls
     * these flags.
     */
    private volatile boolean running = false;
    private InputStream inputStream;
    /**
     * Written before receiveValue is raised, so run() sees the new length once it sees the flag.
     */
    public int receiveDataLength = 0;
    private volatile boolean receiveValue = false;
    public List<ByteBuffer> dataBuffers;

    public ReceivePalideDog() {
        startClientSocket();
        dataBuffers = new ArrayList<>();
        new Thread(this).start();
    }

    public void startReceiveData(int receiveDataLength) {
        this.receiveDataLength = receiveDataLength;    //开始接收数据
        receiveValue = true;
    }

    private void startClientSocket() {
        try {
            clientSocket = new Socket(serverIp, port);
            inputStream = new DataInputStream(clientSocket.getInputStream());
            running = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // Spins without sleeping while no receive is requested; the 10 ms sleep applies only when
        // a request carries a length of zero or less.
        while (running) {
            if (receiveValue) {
                try {
                    if (receiveDataLength > 0) {
                        ByteArrayOutputStream received = new ByteArrayOutputStream();
                        byte[] chunk = new byte[8192];
                        int readBytes = 0;
                        while (readBytes < receiveDataLength) {
                            // Each read asks for at most what remains, so bytes past the requested
                            // length stay in the stream; for 20000 bytes with full reads that is
                            // 8192, 8192, then 3616.
                            int read = inputStream.read(chunk, 0, Math.min(chunk.length, receiveDataLength - readBytes));
                            if (read == -1) {
                                throw new EOFException();
                            }
                            received.write(chunk, 0, read);
                            readBytes += read;
                        }
                        byte[] byteBuffer = received.toByteArray();
                        // Always true once the loop ends, because reads never overshoot; resetting
                        // both fields makes run() wait for the next startReceiveData.
                        if (byteBuffer.length == receiveDataLength) {
                            receiveDataLength = 0;
                            receiveValue = false;
                            System.out.println("保存照片");
                        }
                    } else {
                        Thread.sleep(10);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    stop();
                }
            }
        }
    }

    /**
     * Also called after a failed connect, when clientSocket is null and there is nothing to close.
     */
    public void stop() {
        if (running) {
            running = false;
        }
        try {
            if (clientSocket != null) {
                clientSocket.close();
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
