/*
 * Drives the launcher's splash screen through a first start under Robolectric, with Host supplying
 * the bound service and running the looper clock. One test checks that going back during the intro
 * starts no next screen. The other ticks both agreement boxes, checks the stored setting and the
 * saved workout files, and then checks that a second launch goes straight to the main screen.
 */
package com.dorrodex.jabit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dorrodex.jabitapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Before
    public void setUp() {
        Host.install();
    }

    /**
     * Ten seconds on the main looper's clock takes the splash past its intro before the test looks
     * at the agreement views or the next screen.
     */
    private static Activity launch() {
        Activity splash = Host.start(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Host.advance(Duration.ofSeconds(10));
        return splash;
    }

    @Test
    public void backDuringTheIntroOpensNothing() {
        // With the agreement already accepted, a splash left alone goes on to the main screen, as
        // the second launch in the other test shows. So a null from follow here means back stopped
        // that.
        App.getInstance().getSettings().setEulaAccepted(true);
        Activity splash = Host.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        splash.onBackPressed();
        Host.advance(Duration.ofSeconds(10));
        assertTrue(splash.isFinishing());
        assertNull(Host.follow(splash));
    }

    @Test
    public void agreementThenMainScreenAndLaterStartsSkipIt() {
        Activity splash = launch();
        // Next stays disabled with only the terms box ticked, and becomes enabled once the policy
        // box is ticked too.
        assertFalse(splash.findViewById(R.id.tvLinkNext).isEnabled());
        splash.findViewById(R.id.cbTerms).performClick();
        assertFalse(splash.findViewById(R.id.tvLinkNext).isEnabled());
        splash.findViewById(R.id.cbPolicy).performClick();
        assertTrue(splash.findViewById(R.id.tvLinkNext).isEnabled());

        splash.findViewById(R.id.tvLinkNext).performClick();
        Host.advance(Duration.ofSeconds(10));

        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("eula_accepted", false));
        // Accepting also leaves at least one workout file in the app's workouts folder.
        String[] workouts = new File(RuntimeEnvironment.getApplication().getFilesDir(), "workouts").list();
        assertTrue(workouts != null && workouts.length > 0);
        assertEquals(MainActivity.class, Host.follow(splash).getClass());

        // The accepted setting is still stored, so this launch leads straight to the main screen
        // without the boxes.
        Activity again = launch();
        assertEquals(MainActivity.class, Host.follow(again).getClass());
    }
}
