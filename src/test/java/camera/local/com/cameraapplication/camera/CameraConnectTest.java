package camera.local.com.cameraapplication.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import camera.local.com.cameraapplication.InfoBean.CameraInfoBean;
import camera.local.com.cameraapplication.TestSupport;
import camera.local.com.cameraapplication.Utils.GlobalTools;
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
        assertTrue(TestSupport.idleUntil(() -> info.getCameraFirmware() != null
                && info.getCameraFirmware().startsWith("V1.09"), 5000));
        assertEquals(10, info.getCameraTimeoff());
        assertEquals(50, info.getCameraEvf());
        assertTrue(camera.isDataChannelOpen());
    }
}
