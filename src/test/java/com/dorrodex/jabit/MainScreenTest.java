/*
 * Checks the main screen under Robolectric: the drawer items, the theme picker and its live
 * rebuild of the content, and the free and premium licence views. It also covers the ad-consent
 * gate on starting a workout and the about, legal and policy documents. setUp saves one short
 * workout w1, starts the main screen through Host.mainScreen and waits until a licence state is
 * stored. Tests then act through views, dialogs and App's settings, and read results back from
 * preferences, App and the screens Host.follow returns.
 */
package com.dorrodex.jabit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrodex.jabit.views.SplitView;
import com.dorrodex.jabitapp.R;
import com.google.ads.consent.ConsentStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs J2, J22, J23 and J24: the main screen's drawer, themes, premium, ads and the legal documents. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Kept beside the activity so tests can drive its lifecycle, as with pause().resume() after a
     * licence change.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.install();
        // w1 holds a single 5 s Easy interval; the consent tests pick it by id.
        Host.saveWorkout(
                "{\"id\":\"w1\",\"name\":\"Short\",\"description\":\"d\",\"intensity\":\"Easy\",\"intervals\":["
                        + "{\"type\":\"Interval\",\"data\":{\"name\":\"a\",\"intensity\":\"Easy\",\"lengthInSeconds\":5}}]}");
        controller = Host.mainScreen();
        main = controller.get();
        // the inventory is read on a worker thread; its answer stores the licence state
        Host.await(() -> prefs().contains("license_state"));
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }

    /**
     * Clicks a drawer item and returns the screen it started; for items that only open a dialog
     * the result is ignored.
     */
    private Activity drawer(int item) {
        main.findViewById(item).performClick();
        Host.idle();
        return Host.follow(main);
    }

    @Test
    public void drawerItemsOpenTheirScreensAndDarkThemeRebuildsTheContent() throws Exception {
        main.findViewById(R.id.nav_workout_list).performClick();
        // The workout list is started for a result with request code 1, so it is read from the
        // for-result queue instead of followed.
        ShadowActivity.IntentForResult list = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, list.requestCode);
        assertEquals(WorkoutListActivity.class.getName(), list.intent.getComponent().getClassName());
        assertEquals(HistoryActivity.class, drawer(R.id.nav_history_list).getClass());
        assertEquals(DeviceListActivity.class, drawer(R.id.connect_bt_device).getClass());
        assertEquals(SettingsActivity.class, drawer(R.id.settings).getClass());
        drawer(R.id.about_app);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        View oldPart = main.findViewById(R.id.mainPart);
        drawer(R.id.theme);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, picker.getListView().getAdapter().getCount());
        // Item 1 of the four themes stores dark. The switch puts a new mainPart in place of the
        // old one, and its background starts at colorNotLoaded.
        shadowOf(picker).clickOnItem(1);
        Host.idle();

        assertEquals("dark", prefs().getString("theme", null));
        View part = main.findViewById(R.id.mainPart);
        assertNotSame(oldPart, part);
        assertTrue(part.findViewById(R.id.splitView) != null);
        assertEquals(main.getColor(R.color.colorNotLoaded),
                ((ColorDrawable) main.findViewById(R.id.intervalColorBackground).getBackground()).getColor());
        // the new big button is live: with no workout loaded it opens the list
        main.findViewById(R.id.btnIntervalColor).performClick();
        assertEquals(WorkoutListActivity.class, Host.follow(main).getClass());
    }

    @Test
    public void userStaysFreeUntilTheTestMakesThemPremium() throws Exception {
        assertEquals("free", prefs().getString("license_state", null));
        assertEquals(View.VISIBLE, main.findViewById(R.id.licence_info_free).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());

        main.findViewById(R.id.licence_info_free).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = picker.getListView();
        assertEquals("Yearly Premium Subscription",
                ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.text1)).getText().toString());
        assertEquals("Monthly Premium Subscription",
                ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.text1)).getText().toString());
        // Choosing the yearly row leaves the stored state free; only a direct setPremium call
        // below makes the user premium.
        shadowOf(picker).clickOnItem(0);
        Host.idle();
        assertEquals("free", prefs().getString("license_state", null));
        assertEquals(View.GONE, main.findViewById(R.id.licence_info_premium).getVisibility());

        // The premium views are checked after pause().resume(), so the screen picks up the new
        // licence when it resumes.
        App.getInstance().setPremium(true, "premium.year.1", 0L, true);
        controller.pause().resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.licence_info_premium).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.licence_info_free).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void consentedUserStartsWithoutAnAdAndUnknownConsentStartsNothing() throws Exception {
        // Consent starts as PERSONALIZED, so choosing w1 makes it the service's workout.
        assertEquals(ConsentStatus.PERSONALIZED, App.getInstance().getConsentStatus());
        Host.choose(controller, "w1");
        assertEquals("w1", App.getInstance().getWorkoutService().getWorkout());

        // Clearing the workout first lets the null check below show that the second choose set
        // nothing; with unknown consent it shows a toast instead.
        App.getInstance().getWorkoutService().setWorkout(null);
        App.getInstance().setConsentStatus(ConsentStatus.UNKNOWN);
        Host.choose(controller, "w1");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("consent to ads"));
        assertNull(App.getInstance().getWorkoutService().getWorkout());
    }

    @Test
    public void aboutDialogLegalScreenAndDocuments() throws Exception {
        drawer(R.id.about_app);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) about.findViewById(R.id.about_info)).getText().toString().startsWith("Interval Timer plays"));
        assertEquals("Version 1.3.1 (60)", ((TextView) about.findViewById(R.id.version_string)).getText().toString());
        about.findViewById(R.id.btnLegal).performClick();
        AboutActivity legal = (AboutActivity) Host.follow(main);
        assertTrue(((TextView) legal.findViewById(R.id.license_info)).getText().toString().contains("DejaVu"));

        // The terms open as a DocumentActivity titled with eula_terms, whose text has clickable
        // links through LinkMovementMethod; the policy opened next has them too.
        legal.showTerms(null);
        DocumentActivity terms = (DocumentActivity) Host.follow(legal);
        assertEquals(legal.getString(R.string.eula_terms), terms.getTitle().toString());
        TextView text = terms.findViewById(R.id.document_text);
        assertTrue(text.getText().toString().startsWith("Terms of use"));
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        legal.showPolicy(null);
        assertTrue(((TextView) Host.follow(legal).findViewById(R.id.document_text)).getMovementMethod()
                instanceof LinkMovementMethod);

        // With the EULA marked unaccepted, the splash's policy link is clicked after ten seconds
        // of clock. The policy opened from there has no movement method, unlike the one opened
        // from the legal screen.
        App.getInstance().getSettings().setEulaAccepted(false);
        Activity splash = Host.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        Host.advance(Duration.ofSeconds(10));
        splash.findViewById(R.id.tvLinkPolicy).performClick();
        DocumentActivity policy = (DocumentActivity) Host.follow(splash);
        assertEquals(splash.getString(R.string.eula_policy), policy.getTitle().toString());
        assertNull(((TextView) policy.findViewById(R.id.document_text)).getMovementMethod());
    }

    @Test
    public void eachThemeBuildsItsContentAtStartAndOnASwitch() {
        // A second MainActivity starts under minimal while main keeps its own theme; neither
        // content has a sourcePager, and both have the big interval button.
        App.getInstance().getSettings().setTheme("minimal");
        MainActivity minimal = Host.start(MainActivity.class, new Intent());
        for (MainActivity screen : new MainActivity[] {main, minimal}) {
            assertNull(screen.findViewById(R.id.sourcePager));
            assertTrue(screen.findViewById(R.id.btnIntervalColor) != null);
        }
        // the minimal content has no sound-source pager: no sound source
        assertEquals(2, App.getInstance().getSettings().getMediaSource());

        // Setting classic rebuilds the running minimal screen at once, giving it a SplitView and a
        // sourcePager without a restart.
        App.getInstance().getSettings().setTheme("classic");
        assertTrue(minimal.findViewById(R.id.mainPart) instanceof SplitView);
        assertTrue(minimal.findViewById(R.id.sourcePager) != null);
    }

    @Test
    public void premiumUserStartsAWorkoutWithoutAdConsent() throws Exception {
        // Unknown consent blocked the start in the consent test; with premium set, the same choose
        // succeeds.
        App.getInstance().setConsentStatus(ConsentStatus.UNKNOWN);
        App.getInstance().setPremium(true, "premium.month.1", 0L, false);
        Host.choose(controller, "w1");
        assertEquals("w1", App.getInstance().getWorkoutService().getWorkout());
    }
}
