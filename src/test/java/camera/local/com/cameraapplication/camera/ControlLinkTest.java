package camera.local.com.cameraapplication.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.channels.SocketChannel;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.socket.DataSocketClient;
import camera.local.com.cameraapplication.socket.ReceivePalideDog;
import camera.local.com.cameraapplication.socket.TcpSocketClient;
import camerastub.CameraStub;

/**
 * The socket package's control link (socket.DataSocketClient: UDP check, NIO control channel,
 * heartbeat, data channel through TcpSocketClient) and the flash-photo receiver, against the
 * camera stand-in. Nothing in the UI starts them, so the tests call them as their callers would.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlLinkTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    /** The link's current control channel or heartbeat timer. */
    private static Object field(DataSocketClient link, String name) throws Exception {
        Field f = DataSocketClient.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(link);
    }

    private static boolean cancelled(Timer timer) {
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    @Test
    public void droppedLinkEndsItsReaderAndReconnectsWithoutLeftovers() throws Exception {
        CameraStub camera = tmp.camera(1);
        DataSocketClient link = DataSocketClient.getInstance();
        link.startUdpCheckThread();
        try {
            assertTrue(TestSupport.idleUntil(() -> camera.isDataChannelOpen() && field(link, "heartBeatTimer") != null, 10000));
            SocketChannel channel = (SocketChannel) field(link, "mSocketChannel");
            Timer heartbeat = (Timer) field(link, "heartBeatTimer");
            camera.stop();
            // the reader takes the end of the stream as a broken link and leaves, not spinning on it
            assertTrue("reader still running", TestSupport.idleUntil(() -> TestSupport.threadsIn("DataSocketClient$ReceiveDataThread").isEmpty(), 3000));
            CameraStub back = tmp.camera(1);
            assertTrue(TestSupport.idleUntil(back::isDataChannelOpen, 10000));
            assertEquals(1, TestSupport.threadsIn("DataSocketClient$ReceiveDataThread").size());
            // the old channel is closed and its heartbeat stopped
            assertFalse(channel.isOpen());
            assertTrue(cancelled(heartbeat));
        } finally {
            link.stopCameraSocket();
        }
    }

    @Test
    public void receiveWithoutDataChannelFails() throws Exception {
        TcpSocketClient data = TcpSocketClient.getInstance();
        data.startClientSocket();   // no camera: the connect is refused
        assertFalse(data.receiveData(4));
    }

    @Test
    public void flashPhotoReceiverStopsAfterAFailedConnect() throws Exception {
        new ReceivePalideDog().stop();   // no camera
    }

    @Test
    public void flashPhotoReceiverStartsTheTransferItIsGiven() throws Exception {
        CameraStub camera = tmp.camera(1);
        ReceivePalideDog dog = new ReceivePalideDog();
        try {
            assertTrue(TestSupport.idleUntil(camera::isDataChannelOpen, 5000));
            // a while idle first, as it waits for a flash-photo ack
            TestSupport.idleFor(1000);
            dog.startReceiveData(100);
            camera.dropDataChannel();
            // it was reading: the stream's end stops it
            assertTrue(TestSupport.idleUntil(() -> TestSupport.threadsIn("ReceivePalideDog").isEmpty(), 5000));
        } finally {
            dog.stop();
        }
    }
}
