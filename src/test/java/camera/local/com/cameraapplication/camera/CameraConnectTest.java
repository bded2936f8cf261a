/*
 * Tests the camera connection path against CameraStub instances made by the TestSupport.Fixture
 * rule. Once the camera connects, the PhotoActivity tab from CameraScreens must show "已连接", and
 * the device info in GlobalTools must fill in. Other tests put a bare UDP echo on the check port,
 * stop the probing client, or feed raw 84-byte replies straight into ControlClient.messageReceived
 * to see which command callbacks receive them. The last test registers a Wi-Fi listener on the
 * application while its timer is calling the previous one.
 */
package camera.local.com.cameraapplication.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.InfoBean.CameraInfoBean;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.Utils.GlobalTools;
import camera.local.com.cameraapplication.niosocket.CheckUdpClient;
import camera.local.com.cameraapplication.niosocket.ControlClient;
import camera.local.com.cameraapplication.request.ControlCallBack;
import camera.local.com.cameraapplication.request.RequestUtil;
import camera.local.com.cameraapplication.socket.SDB_COMM_SIG_TYPE;
import camera.local.com.cameraapplication.ui.PhotoActivity;
import camerastub.CameraStub;

/** Connect: UDP probe -> control channel -> heartbeat opens the data channel and reads device info. */
@RunWith(RobolectricTestRunner.class)
public class CameraConnectTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    @Test
    public void startShowsCameraConnected() throws Exception {
        CameraStub camera = tmp.camera(2);
        PhotoActivity tab = CameraScreens.photoTab();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.visibleTexts(tab).contains("已连接"), 20000));
        CameraInfoBean info = GlobalTools.getInstance().getCameraInfoBean();
        // The firmware arrives after the connection is up, so it is polled for separately.
        assertTrue(TestSupport.idleUntil(() -> info.getCameraFirmware() != null
                && info.getCameraFirmware().startsWith("V1.09"), 5000));
        assertEquals(10, info.getCameraTimeoff());
        assertEquals(50, info.getCameraEvf());
        assertTrue(camera.isDataChannelOpen());
    }

    /** A camera still starting echoes the probe before its control port is open: "未连接" until it is, then it connects. */
    @Test
    public void controlPortOpenedAfterFirstEchoConnects() throws Exception {
        // Bound to the camera's host and check port, this socket returns each probe unchanged
        // while nothing opens a control port.
        DatagramSocket echo = new DatagramSocket(new InetSocketAddress(CameraStub.HOST, CameraStub.CHECK_PORT));
        Thread echoes = new Thread(() -> {
            try {
                DatagramPacket p = new DatagramPacket(new byte[64], 64);
                while (true) {
                    echo.receive(p);
                    echo.send(p);
                }
            } catch (IOException e) {
                // closed
            }
        });
        // As a daemon the echo thread cannot keep the JVM alive if the close is never reached.
        echoes.setDaemon(true);
        echoes.start();
        PhotoActivity tab = CameraScreens.photoTab();
        // After 5 s of answered probes, the tab must still show the not-connected label.
        TestSupport.idleFor(5000);
        assertTrue(TestSupport.visibleTexts(tab).contains("未连接"));

        // Closing frees the check port before tmp.camera(1) creates the camera.
        echo.close();
        CameraStub camera = tmp.camera(1);
        assertTrue(TestSupport.idleUntil(() -> camera.isDataChannelOpen()
                && TestSupport.visibleTexts(tab).contains("已连接"), 20000));
    }

    /** Stopping the camera check (the app still in front) ends probing: no reconnect follows. */
    @Test
    public void stoppedCheckStaysStopped() throws Exception {
        CameraStub camera = tmp.camera(1);
        PhotoActivity tab = CameraScreens.photoTab();
        assertTrue(TestSupport.idleUntil(() -> camera.isDataChannelOpen()
                && TestSupport.visibleTexts(tab).contains("已连接"), 20000));
        // After the check stops, 8 s pass and the data channel must be closed with the label back
        // to "未连接".
        CheckUdpClient.getInstance().stopCheckCamera();
        TestSupport.idleFor(8000);
        assertFalse(camera.isDataChannelOpen());
        assertTrue(TestSupport.visibleTexts(tab).contains("未连接"));
    }

    /**
     * A reply goes once to the callback of its command, and one that asks again (as the upload
     * poll does for a state it does not know) gets the next reply too; a reply nobody waits for
     * (the heartbeat's) is dropped.
     */
    @Test
    public void repliesReachTheCallbackOfTheirCommand() throws Exception {
        ControlClient client = ControlClient.getInstance();
        // Frames are 84 bytes: byte 0 holds the signal type and byte 3 a value, which the callback
        // below reads as data[3].
        byte[] channelAck = new byte[84];
        channelAck[0] = (byte) SDB_COMM_SIG_TYPE.SDB_SET_DEV_DATA_CHANNEL_ACK.getValue();
        channelAck[3] = 1;
        client.messageReceived(null, channelAck);

        List<Integer> states = new ArrayList<>();
        // The callback records data[3]. On its first reply it sends the same command again with
        // itself as callback, so it waits for one more reply.
        RequestUtil.getInstance().sendControlData(SDB_COMM_SIG_TYPE.SDB_GET_UPLOAD_STATE, 0, 0, new ControlCallBack() {
            @Override
            public void AckResponseCallback(int ack, boolean state, byte[] data) {
                states.add((int) data[3]);
                if (states.size() == 1) {
                    RequestUtil.getInstance().sendControlData(SDB_COMM_SIG_TYPE.SDB_GET_UPLOAD_STATE, 0, 0, this);
                }
            }
        });
        client.getControlSocket();
        byte[] reply = new byte[84];
        reply[0] = (byte) SDB_COMM_SIG_TYPE.SDB_GET_UPLOAD_STATE_ACK.getValue();
        reply[3] = 0;
        // Trace: the 0 reply goes to the first send and triggers the re-send; the first 2 reply
        // goes to the re-send. The second 2 finds no waiting callback and is dropped, which leaves
        // two states, the last being 2.
        client.messageReceived(null, reply);
        reply[3] = 2;
        client.messageReceived(null, reply);
        client.messageReceived(null, reply);
        assertEquals(2, states.size());
        assertEquals(2, (int) states.get(1));
    }

    /** A screen that registers for the Wi-Fi state while the timer is telling the others gets it too. */
    @Test
    public void listenerAddedDuringTickGetsTheState() throws Exception {
        CameraApplication app = (CameraApplication) RuntimeEnvironment.getApplication();
        // inTick shows the timer is inside the first listener. added holds that listener inside
        // the tick until the second listener has been registered.
        CountDownLatch inTick = new CountDownLatch(1);
        CountDownLatch added = new CountDownLatch(1);
        app.setmWifiCallBack(connected -> {
            inTick.countDown();
            try {
                // The timeout keeps the timer thread from blocking for good if the test never
                // counts added down.
                added.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // go on
            }
        });
        assertTrue(inTick.await(2, TimeUnit.SECONDS));
        AtomicInteger ticks = new AtomicInteger();
        // Registered while the first listener is still running inside the current tick.
        app.setmWifiCallBack(connected -> ticks.incrementAndGet());
        added.countDown();
        // The new listener must be called at least twice within 3 s.
        assertTrue(TestSupport.idleUntil(() -> ticks.get() >= 2, 3000));
    }
}
