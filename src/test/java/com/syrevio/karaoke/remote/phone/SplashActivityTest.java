package com.syrevio.karaoke.remote.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.syrevio.karaoke.controller.SongLibrary;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @After
    public void releaseLibrary() {
        SongLibrary.getInstance().release();
    }

    @Test
    public void launcherActivityOpensSettingsWithoutBoxOrCamera() {
        Host.mountStorage();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.syrevio.karaoke.remote.phone");
        SplashActivity splash = (SplashActivity) Robolectric.buildActivity(
                SplashActivity.class, launch).setup().get();
        Host.grantPermissions(splash);

        Host.runUntil(splash::isFinishing, 20000);

        assertTrue(splash.isFinishing());
        assertEquals(SettingsActivity.class.getName(),
                Host.nextActivity(splash).getComponent().getClassName());
    }
}
