package com.dorrodex.jabit;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.dorrodex.jabitapp.R;

/**
 * The settings screen over the default shared preferences that AppPreferences reads.
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * The ranges and zone starts are stored as strings and read with Integer.valueOf, so a value
     * that is no number (an emptied field) is refused.
     */
    private final Preference.OnPreferenceChangeListener numberCheck = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            try {
                Integer.valueOf(newValue.toString());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        int[] numberKeys = {
                R.string.pref_hr_indicator_range,
                R.string.pref_power_indicator_range,
                R.string.pref_cadence_indicator_range,
                R.string.pref_hr_zone1_start,
                R.string.pref_hr_zone2_start,
                R.string.pref_hr_zone3_start,
                R.string.pref_hr_zone4_start,
                R.string.pref_hr_zone5_start
        };
        for (int key : numberKeys) {
            findPreference(getString(key)).setOnPreferenceChangeListener(numberCheck);
        }

        // The consent entry stores nothing itself; App keeps the status the form returns.
        findPreference("consent").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                App.getInstance().showConsentForm(SettingsActivity.this);
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
