/*
 * Application singleton that builds and holds the app-wide objects and exposes them through
 * getters. In onCreate it publishes itself as the static instance, prepares internal storage
 * directories, creates the repository, tracker, preferences, player and database, and binds the
 * workout service, whose binder arrives later. It also drives ad consent: checkConsent and the
 * consent form store a checked flag and a status, and buildAdRequest reads both to decide whether
 * and how ads are requested. Premium license state is persisted through the preferences, and
 * analytics collection follows the "log_use" preference.
 */
package com.dorrodex.jabit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import com.dorrodex.jabit.controllers.AnalyticsTracker;
import com.dorrodex.jabit.controllers.StreamPlayer;
import com.dorrodex.jabit.service.IWorkoutService;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;

public class App extends android.support.multidex.MultiDexApplication implements SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * Assigned at the start of onCreate, so getInstance returns null before the application is
     * created.
     */
    private static App instance;

    private WorkoutRepository workoutStore;
    private AppPreferences preferences;
    private Database database;
    private boolean ready;
    private AnalyticsTracker analyticsTracker;
    private StreamPlayer radioController;
    private IWorkoutService workoutService;

    private boolean storageReady;
    /**
     * Together with the UNKNOWN status below, this keeps buildAdRequest returning null until a
     * consent callback has run.
     */
    private boolean consentChecked = false;
    private ConsentForm consentForm;
    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    public static App getInstance(){
        return instance;
    }

    /**
     * The consent query is asynchronous, so the checked flag and status change only later, when
     * one of the listener methods runs.
     */
    public void checkConsent(final Context context) {

        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        String[] publisherIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                setConsentChecked(true);
                // Inside the EEA, or when location is unknown, the status reported by the SDK is
                // kept and the form is shown only for UNKNOWN; everywhere else the status is
                // forced to PERSONALIZED.
                if(ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()){
                    setConsentStatus(consentStatus);
                    if(consentStatus == ConsentStatus.UNKNOWN){
                        showConsentForm(context);
                    }
                } else {
                    setConsentStatus(ConsentStatus.PERSONALIZED); // No EEA elements
                }
                // Ads are initialised only when the caller is MainActivity; any other context just
                // gets the status stored.
                if(context instanceof MainActivity){
                    MainActivity activity = (MainActivity) context;
                    activity.initAds();
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // A failed query still counts as checked, but with status UNKNOWN, so
                // buildAdRequest returns null and no ad is requested.
                setConsentChecked(true);
                setConsentStatus(ConsentStatus.UNKNOWN);
            }
        });
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }


    /**
     * Only the premium flag and autoRenewing are stored; sku and time are ignored. A free license
     * always clears auto-renewing.
     */
    public void setPremium(boolean premium, String sku, long time, boolean autoRenewing){
        if(premium){
            getSettings().setLicenseState("premium");
            getSettings().setLicenseAutoRenewing(autoRenewing);
        } else {
            getSettings().setLicenseState("free");
            getSettings().setLicenseAutoRenewing(false);
        }
    }

    public void showConsentForm(final Context context){
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("http://www.company.example/app/privacy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // The form is kept in a field so onConsentFormLoaded can show it once loading finishes;
        // load() below must run after build for that callback to fire.
        consentForm = new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        if (consentForm != null)
                            consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {

                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        setConsentStatus(consentStatus);

                        if(context instanceof MainActivity){
                            MainActivity activity = (MainActivity) context;
                            activity.initAds();
                        }

                        // An ad-free choice resets the SDK's stored consent to UNKNOWN, so the
                        // next check shows the form again, and MainActivity opens the subscription
                        // picker.
                        if(userPrefersAdFree){
                            ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.UNKNOWN);
                            if(context instanceof MainActivity){
                                MainActivity activity = (MainActivity) context;
                                activity.showSubscriptionPicker();
                            }
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();

        consentForm.load();
    }

    public void setConsentChecked(boolean consentChecked) {
        this.consentChecked = consentChecked;
    }

    /**
     * Creates the workouts and history directories under the internal files directory and returns
     * false if either mkdir fails. A directory that already exists counts as success.
     */
    public boolean prepareStorage(){
        boolean result = true;

        File workouts = new File(getFilesDir(), "workouts");
        if(!workouts.exists()){
            // Direct assignment is fine here because result is still true at this point.
            result = workouts.mkdir();
        }

        File history = new File(getFilesDir(), "history");
        if(!history.exists()){
            if(!history.mkdir()){
                result = false;
            }
        }

        File exports = new File(getFilesDir(), "exports");
        // Deletes each file ending in .workout from exports when that directory exists; other
        // files are left in place.
        if(exports.exists()){
            File[] files = exports.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".workout");
                }
            });
            for (File file : files)
            {
                file.delete();
            }
        }

        return result;
    }

    public boolean isStorageReady() {
        return storageReady;
    }

    public IWorkoutService getWorkoutService() {
        return workoutService;
    }

    public WorkoutRepository getWorkoutStore() {
        return workoutStore;
    }

    public AppPreferences getSettings() {
        return preferences;
    }

    public Database getDatabase() {
        return database;
    }

    public AnalyticsTracker getTracker() {
        return analyticsTracker;
    }

    public StreamPlayer getRadioController() {
        return radioController;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The analytics tracker, for the workout start and finish events.
     */
    public AnalyticsTracker getUsageTracker() {
        return analyticsTracker;
    }

    /**
     * Case-insensitive match; any other stored state, including null, counts as not premium
     * because equalsIgnoreCase(null) is false.
     */
    public boolean isPremium(){
        return "premium".equalsIgnoreCase(getSettings().getLicenseState());
    }

    /**
     * Returns null until consent has been checked and the status is PERSONALIZED or
     * NON_PERSONALIZED, so callers must handle null. For example, after a failed consent query the
     * status is UNKNOWN and the result is null.
     */
    AdRequest buildAdRequest(){
        if(!isConsentChecked() || (getConsentStatus() != ConsentStatus.PERSONALIZED && getConsentStatus() != ConsentStatus.NON_PERSONALIZED)){
            return null;
        }

        AdRequest.Builder builder = new AdRequest.Builder();
        // Registers two devices so that they receive test ads.
        builder.addTestDevice("B6656FBE2321F2D5F57DA61FE5E0334D");
        builder.addTestDevice("F9201C6DFBAFFE21D5F94E689A0F4206");
        // For non-personalized consent, the AdMob adapter gets an extras bundle with "npa" set to
        // "1", which requests non-personalized ads.
        if(getConsentStatus() == ConsentStatus.NON_PERSONALIZED){
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }



    public boolean isConsentChecked() {
        return consentChecked;
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    @Override
    public void onCreate() {
        // Set before anything else so that code running during startup can already reach the
        // application through getInstance.
        instance = this;
        super.onCreate();

        storageReady = prepareStorage();

        workoutStore = new WorkoutRepository(this);
        analyticsTracker = new AnalyticsTracker(this);
        preferences = new AppPreferences(this);
        // The media source is reset to 0 on every application start.
        preferences.setMediaSource(0);
        // App itself listens for preference changes; only the "log_use" key is acted on.
        preferences.addPreferenceListener(this);
        radioController = new StreamPlayer(this);
        database = new Database(this);
        database.init();

        Intent intent = new Intent(this, com.dorrodex.jabit.service.WorkoutService.class);
        // Binding is asynchronous, so getWorkoutService returns null until onServiceConnected
        // runs. BIND_AUTO_CREATE starts the service if it is not running.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        // On first run, usage logging is turned off and the flag is set, so later runs keep
        // whatever the user chose afterwards.
        if(!getSettings().hasDoneGdpr()){
            getSettings().setLogUse(false);
            getSettings().setHasDoneGdpr(true);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if("log_use".equalsIgnoreCase(key)){
            // The new value is read through the preferences wrapper rather than the passed
            // SharedPreferences.
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(preferences.isAnalyticsEnabled());
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unbindService(serviceConnection);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // asInterface wraps the binder as an IWorkoutService, giving a proxy for a remote
            // binder or the local object when in the same process.
            workoutService = IWorkoutService.Stub.asInterface(serviceBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared on disconnect so that callers see null rather than a dead service.
            workoutService = null;
        }
    };
}
