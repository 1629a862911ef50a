package mabi.android.gcmrunner_legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void firstLaunchShowsFirstSetupPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("1", GCMApplication.readPref("setup_page"));
        Button next = activity.findViewById(R.id.btnNext);
        assertNotNull(next);
        assertNotNull(activity.findViewById(R.id.BTsettings));
    }
}
