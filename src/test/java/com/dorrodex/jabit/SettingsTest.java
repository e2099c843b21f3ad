/*
 * Robolectric tests that work the settings screen through its list, the way a user taps, and check
 * the effects on shared preferences, the main screen's views, the theme and the ad consent status.
 * The first test keeps the main screen and the settings screen open together, so each setting must
 * reach the live main screen without the test restarting it. The tap helper finds a preference row
 * by its key in the list adapter, clicks that row, then calls Host.idle before the test goes on.
 */
package com.dorrodex.jabit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dorrodex.jabitapp.R;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job J21: the settings screen changes the main screen and the ad consent. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps the entry with the given key in the settings list, as a user would. */
    private static void tap(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows that are not Preference objects are skipped, and key.equals means a preference
            // with a null key never matches.
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                // performItemClick with a freshly built row view takes the list's item-click path,
                // the same path a real tap takes, so the preference's own click handling runs.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                Host.idle();
                return;
            }
        }
        // Reached only when no row has the key, so a renamed key fails here instead of passing
        // silently.
        throw new AssertionError("no entry " + key);
    }

    @Test
    public void settingsChangeTheMainScreenAndTheAdConsent() {
        Host.install();
        MainActivity main = Host.mainScreen().get();
        main.findViewById(R.id.settings).performClick();
        SettingsActivity settings = (SettingsActivity) Host.follow(main);
        // Checked before any tap, so the later GONE shows a change rather than a starting state.
        assertEquals(View.VISIBLE, main.findViewById(R.id.overviewWorkout).getVisibility());

        tap(settings, "show_overview");
        // The read defaults to true, so false proves that the tap wrote the value.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("show_overview", true));
        assertEquals(View.GONE, main.findViewById(R.id.overviewWorkout).getVisibility());

        // Kept for an identity check after the theme change: a different view object means the
        // main layout was inflated again.
        View oldPart = main.findViewById(R.id.mainPart);
        tap(settings, "theme");
        // Item index 2 of the theme choices, which the assert below expects to be the "bike"
        // theme.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Host.idle();
        assertEquals("bike", App.getInstance().getSettings().getTheme());
        assertNotSame(oldPart, main.findViewById(R.id.mainPart));
        // The rebuilt layout must still contain the interval color button.
        assertTrue(main.findViewById(R.id.btnIntervalColor) != null);

        tap(settings, "consent");
        // Item index 1 of the consent choices is expected to give NON_PERSONALIZED.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.idle();
        assertEquals(ConsentStatus.NON_PERSONALIZED, App.getInstance().getConsentStatus());
    }

    @Test
    public void aZoneStartIsStoredOnlyWhenItIsANumber() {
        Host.install();
        SettingsActivity settings = Host.start(SettingsActivity.class, new Intent());
        String key = settings.getString(R.string.pref_hr_zone3_start);
        EditTextPreference zone = (EditTextPreference) settings.findPreference(key);
        // The valid number goes first and the empty entry second, so the empty entry must leave
        // 140 in place. In the reverse order the test would pass without proving that the empty
        // entry is rejected.
        for (String typed : new String[] {"140", ""}) {
            tap(settings, key);
            zone.getEditText().setText(typed);
            ((AlertDialog) zone.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.idle();
        }
        assertEquals(140, App.getInstance().getSettings().getModerateZoneHr());
    }
}
