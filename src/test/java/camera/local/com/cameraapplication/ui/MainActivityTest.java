/*
 * Checks under Robolectric that MainActivity starts on the tab tagged "1", which holds a
 * PhotoActivity. Clicking the discover and photo tab layouts then switches the TabHost between
 * tags "2" and "1". After each switch, TestSupport.openTab returns the activity hosted in the
 * current tab, of the matching class.
 */
package camera.local.com.cameraapplication.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tabButtonsOpenPhotoAndDiscover() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost tabs = main.getTabHost();
        assertEquals("1", tabs.getCurrentTabTag());
        assertTrue(TestSupport.openTab(main) instanceof PhotoActivity);

        main.findViewById(R.id.tab_discover_layout).performClick();
        assertEquals("2", tabs.getCurrentTabTag());
        assertTrue(TestSupport.openTab(main) instanceof DiscoverActivity);

        // Going back after the discover tab shows that the photo tab layout works from another
        // tab, not only that the start state is right.
        main.findViewById(R.id.tab_photo_layout).performClick();
        assertEquals("1", tabs.getCurrentTabTag());
        assertTrue(TestSupport.openTab(main) instanceof PhotoActivity);
    }
}
