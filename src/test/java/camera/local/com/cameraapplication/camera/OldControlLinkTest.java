package camera.local.com.cameraapplication.camera;

import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import camera.local.com.cameraapplication.InfoBean.CameraInfoBean;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.Utils.GlobalTools;
import camera.local.com.cameraapplication.socket.DataSocketClient_old;
import camera.local.com.cameraapplication.socket.SDB_COMM_SIG_TYPE;
import camerastub.CameraStub;

/**
 * The oldest control link (socket.DataSocketClient_old: UDP check, blocking control socket, reader
 * and heartbeat threads) against the camera stand-in. Nothing starts it and it cannot be stopped,
 * so it has a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class OldControlLinkTest {
    @Rule
    public final TestSupport.Fixture tmp = new TestSupport.Fixture();

    private static Set<Thread> heartbeats() {
        return TestSupport.threadsIn("DataSocketClient_old$HeartBeatRunnable");
    }

    @Test
    public void linkOpensTheDataChannelAndKeepsOneHeartbeatAcrossADrop() throws Exception {
        CameraStub camera = tmp.camera(1);
        DataSocketClient_old link = DataSocketClient_old.getInstance();
        link.startUdpCheckThread();
        // the camera acknowledges the data channel, so it is opened
        assertTrue(TestSupport.idleUntil(camera::isDataChannelOpen, 10000));
        // the heartbeat runs: device info is read
        CameraInfoBean info = GlobalTools.getInstance().getCameraInfoBean();
        assertTrue(TestSupport.idleUntil(() -> String.valueOf(info.getCameraFirmware()).startsWith("V1.09"), 5000));

        // a flash-photo ack (this one announces no bytes) leaves the reader reading device info
        link.sendCommond(SDB_COMM_SIG_TYPE.SDB_GET_FLASH_PHOTO.getValue(), 0, 0);
        camera.setFirmware("V1.10");
        assertTrue(TestSupport.idleUntil(() -> String.valueOf(info.getCameraFirmware()).startsWith("V1.10"), 5000));

        // after a drop the new connection's heartbeat is the only one
        Set<Thread> first = heartbeats();
        camera.stop();
        CameraStub back = tmp.camera(1);
        assertTrue(TestSupport.idleUntil(back::isDataChannelOpen, 10000));
        assertTrue("heartbeat threads " + heartbeats(), TestSupport.idleUntil(() -> heartbeats().size() == 1
                && Collections.disjoint(first, heartbeats()), 5000));
    }
}
