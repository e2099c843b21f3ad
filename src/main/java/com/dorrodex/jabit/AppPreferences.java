/*
 * Wraps the app's default SharedPreferences behind typed getters and setters, so callers never
 * handle raw keys. Keys for the target indicator and heart-rate zone settings come from string
 * resources. The constructor loads them once, before any getter can use them. The other keys are
 * literals. The constructor also upgrades settings stored in older layouts, and numeric settings
 * are kept as strings and parsed on every read. Change listeners are registered through this
 * class, which keeps its own list of them.
 */
package com.dorrodex.jabit;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorrodex.jabitapp.R;

import java.util.ArrayList;

public class AppPreferences {

    private final SharedPreferences prefs;
    /**
     * Filled in once by the constructor from string resources and read by the tolerance and zone
     * getters. They are public and not final, so reassigning one redirects those getters to
     * another entry.
     */
    public String targetIndicatorsKey;
    public String hrIndicatorRangeKey;
    public String cadenceIndicatorRangeKey;
    public String powerIndicatorRangeKey;
    public String hrZoneKey;
    public String hrZone1StartKey;
    public String hrZone2StartKey;
    public String hrZone3StartKey;
    public String hrZone4StartKey;
    public String hrZone5StartKey;

    /**
     * Mirrors the listeners registered on prefs. This lets addPreferenceListener skip duplicates
     * and keeps a strong reference to each listener, since SharedPreferences holds registered
     * listeners only weakly.
     */
    private final ArrayList<SharedPreferences.OnSharedPreferenceChangeListener> preferenceListeners;

    public AppPreferences(Context ctx) {
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        preferenceListeners = new ArrayList<>();

        targetIndicatorsKey = ctx.getString(R.string.pref_target_indicators);
        hrIndicatorRangeKey = ctx.getString(R.string.pref_hr_indicator_range);
        cadenceIndicatorRangeKey = ctx.getString(R.string.pref_cadence_indicator_range);
        powerIndicatorRangeKey = ctx.getString(R.string.pref_power_indicator_range);
        hrZoneKey = ctx.getString(R.string.pref_show_hr_zones);
        hrZone1StartKey = ctx.getString(R.string.pref_hr_zone1_start);
        hrZone2StartKey = ctx.getString(R.string.pref_hr_zone2_start);
        hrZone3StartKey = ctx.getString(R.string.pref_hr_zone3_start);
        hrZone4StartKey = ctx.getString(R.string.pref_hr_zone4_start);
        hrZone5StartKey = ctx.getString(R.string.pref_hr_zone5_start);

        // Migrate settings stored by older versions
        int settingsVersion = prefs.getInt("settings_version", 0);
        // A store with no version runs both steps below. For example, version 0 with audio_linked
        // false sets media_source to 1, and bike_mode true then sets theme to "bike". The version
        // is stored as 2, so neither step runs again. A missing audio_linked counts as true and
        // gives media source 0.
        if (settingsVersion < 1) {
            boolean oldAudioLinked = prefs.getBoolean("audio_linked", true);
            setMediaSource(oldAudioLinked ? 0 : 1);
        }

        if (settingsVersion < 2) {
            boolean oldBikeMode = prefs.getBoolean("bike_mode", false);
            setTheme(oldBikeMode ? "bike" : "classic");
            // Written with apply, unlike the setters, which all use commit. Only this version
            // write is asynchronous; the migrated values above were already committed.
            prefs.edit().putInt("settings_version", 2).apply();
        }
    }

    public boolean hasDoneGdpr() { return prefs.getBoolean("has_done_gdpr", false); }

    public int getExtremeZoneHr() {
        // Parses the stored string with Integer.valueOf, so a non-numeric value throws
        // NumberFormatException. When the key is absent, the default comes from a string resource
        // through the App instance, which must already exist.
        return Integer.valueOf(prefs.getString(hrZone5StartKey, App.getInstance().getString(R.string.default_pref_zone5_start)));
    }

    public void setHasDoneGdpr(boolean v) {
        // commit writes synchronously and blocks until the value is stored. Every setter in this
        // class does the same.
        prefs.edit().putBoolean("has_done_gdpr", v).commit();
    }

    public boolean isEulaAccepted() { return prefs.getBoolean("eula_accepted", false); }
    public void setEulaAccepted(boolean v) {
        prefs.edit().putBoolean("eula_accepted", v).commit();
    }

    public String getLicenseState() { return prefs.getString("license_state", "free"); }
    public void setLicenseState(String v) {
        prefs.edit().putString("license_state", v).commit();
    }

    public void setLicenseAutoRenewing(boolean v) { prefs.edit().putBoolean("license_auto_renewing", v).commit(); }

    public void setRatingAsked(boolean v) { prefs.edit().putBoolean("asked_for_rating", v).commit(); }
    public boolean isRatingAsked() { return prefs.getBoolean("asked_for_rating", false); }

    /**
     * 0 and 1 are the values the migration writes for an old audio_linked of true and false.
     */
    public int getMediaSource() { return prefs.getInt("media_source", 0); }
    public void setMediaSource(int v) {
        prefs.edit().putInt("media_source", v).commit();
    }

    public boolean isAutoHideTargets() { return prefs.getBoolean("hide_currents", false); }
    public boolean isSoundEnabled() { return prefs.getBoolean("play_beeps", true); }
    public boolean isAudioEnabled() { return prefs.getBoolean("play_audio", true); }
    public boolean isKeepScreenOn() { return prefs.getBoolean("keep_screen_on", false); }
    public boolean isPlayVideo() { return prefs.getBoolean("play_video", true); }
    public boolean isShowOverview() { return prefs.getBoolean("show_overview", true); }

    // Activity recording
    public boolean isLiveSyncEnabled() { return prefs.getBoolean("record_workouts", true); }

    // Theme
    public String getTheme() { return prefs.getString("theme", "classic"); }
    public void setTheme(String v) {
        prefs.edit().putString("theme", v).commit();
    }

    // Devices
    public String getDevicePower() { return prefs.getString("device_power", ""); }
    public void setDevicePower(String v) { prefs.edit().putString("device_power", v).commit(); }

    /**
     * Like the other device getters, returns an empty string when nothing is stored.
     */
    public String getDeviceHr() { return prefs.getString("device_hr", ""); }
    public void setDeviceHr(String v) { prefs.edit().putString("device_hr", v).commit(); }

    public String getDeviceCadence() { return prefs.getString("device_cadence", ""); }
    public void setDeviceCadence(String v) { prefs.edit().putString("device_cadence", v).commit(); }

    public boolean isToleranceEnabled() { return prefs.getBoolean(targetIndicatorsKey, false); }
    public int getHrTolerance() {
        // Defaults to "5" when unset and is parsed on each call, so a stored "8" yields 8. Cadence
        // defaults to 5 and power to 10 in the same way.
        return Integer.valueOf(prefs.getString(hrIndicatorRangeKey, "5"));
    }
    public int getCadenceTolerance() { return Integer.valueOf(prefs.getString(cadenceIndicatorRangeKey, "5")); }
    public int getPowerTolerance() { return Integer.valueOf(prefs.getString(powerIndicatorRangeKey, "10")); }

    public boolean isShowHrZone() { return prefs.getBoolean(hrZoneKey, false); }
    /**
     * Zone starts 1 to 4 work like getExtremeZoneHr: the stored string is parsed, with a default
     * from a string resource.
     */
    public int getRestZoneHr() { return Integer.valueOf(prefs.getString(hrZone1StartKey, App.getInstance().getString(R.string.default_pref_zone1_start))); }
    public int getEasyZoneHr() { return Integer.valueOf(prefs.getString(hrZone2StartKey, App.getInstance().getString(R.string.default_pref_zone2_start))); }
    public int getModerateZoneHr() { return Integer.valueOf(prefs.getString(hrZone3StartKey, App.getInstance().getString(R.string.default_pref_zone3_start))); }
    public int getHardZoneHr() { return Integer.valueOf(prefs.getString(hrZone4StartKey, App.getInstance().getString(R.string.default_pref_zone4_start))); }


    public long getLastWorkoutTime() {
        // Returns 0 when nothing has been stored.
        return prefs.getLong("last_completed_workout", 0);
    }

    public void setLastWorkoutTime(long v) {
        prefs.edit().putLong("last_completed_workout", v).commit();
    }

    public boolean isAnalyticsEnabled() { return prefs.getBoolean("log_use", false); }
    public void setLogUse(boolean v) {
        prefs.edit().putBoolean("log_use", v).commit();
    }

    public void addPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // contains compares with equals, so a listener added twice is registered only once.
        if (!preferenceListeners.contains(listener)) {
            preferenceListeners.add(listener);
            prefs.registerOnSharedPreferenceChangeListener(listener);
        }
    }

    public void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Unregisters from prefs even when the listener was never added here.
        if (preferenceListeners.contains(listener)) {
            preferenceListeners.remove(listener);
        }
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
