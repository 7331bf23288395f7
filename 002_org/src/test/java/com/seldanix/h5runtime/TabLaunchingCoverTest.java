package com.seldanix.h5runtime;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabLaunchingCoverTest {
    private Activity mActivity;
    private ModuleHub mHub = new ModuleHub();

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void waitSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void theCoverGoesByItselfUnlessThePageFrozeIt() {
        TabLaunchingCover cover = new TabLaunchingCover(mActivity, mHub);
        cover.show();
        assertTrue(cover.isShowing());
        waitSeconds(4);
        assertFalse(cover.isShowing());

        cover.show();
        cover.froze();
        waitSeconds(10);
        assertTrue(cover.isShowing());
        cover.onPageLoadDone();
        waitSeconds(0);
        assertFalse(cover.isShowing());
    }
}
