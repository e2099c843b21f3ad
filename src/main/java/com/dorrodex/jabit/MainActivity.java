/*
 * Runs the main workout screen. It turns broadcasts from the bound workout service into view
 * updates, and sends the user's play, pause, skip, back and seek actions back to that service.
 * Every service call goes through App.getInstance().getWorkoutService(), is skipped when that
 * returns null, and logs any RemoteException. The content layout is chosen from the theme setting;
 * whenever it is swapped, initViews re-reads every view field. pendingWorkoutId is set in
 * onActivityResult and consumed in the following onResume. Non-premium users see a consent-gated
 * interstitial before a workout is started, and subscriptions are bought through IabHelper.
 */
package com.dorrodex.jabit;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.jabit.adapters.ThemeAdapter;
import com.dorrodex.jabit.billing.IabHelper;
import com.dorrodex.jabit.billing.IabResult;
import com.dorrodex.jabit.billing.Inventory;
import com.dorrodex.jabit.billing.Purchase;
import com.dorrodex.jabit.billing.SkuDetails;
import com.dorrodex.jabit.controllers.SongController;
import com.dorrodex.jabit.models.Theme;
import com.dorrodex.jabit.service.IWorkout;
import com.dorrodex.jabit.views.LocalMediaView;
import com.dorrodex.jabit.views.RadioView;
import com.dorrodex.jabit.views.SplitView;
import com.dorrodex.jabit.views.YoutubeView;
import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.DisplayUtils;
import com.dorrodex.jabitcommon.WorkoutSerializer;
import com.dorrodex.jabitcommon.models.Intensity;
import com.dorrodex.jabitcommon.models.Workout;
import com.dorrodex.jabitcommon.views.CircularProgress;
import com.dorrodex.jabitcommon.views.CurrentCadenceText;
import com.dorrodex.jabitcommon.views.CurrentHrText;
import com.dorrodex.jabitcommon.views.CurrentPowerText;
import com.dorrodex.jabitcommon.views.GlassButton;
import com.dorrodex.jabitcommon.views.GlassButtonLeft;
import com.dorrodex.jabitcommon.views.IntensityView;
import com.dorrodex.jabitcommon.views.IntervalDescriptionText;
import com.dorrodex.jabitcommon.views.IntervalIndexText;
import com.dorrodex.jabitcommon.views.IntervalProgressRing;
import com.dorrodex.jabitcommon.views.IntervalTimeLeftText;
import com.dorrodex.jabitcommon.views.WorkoutControl;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

/**
 * The main activity: a navigation drawer, the workout display and a pager for the sound source
 * (linked videos, internet radio or none).
 *
 * The content layout and style depend on the theme selected in the settings ("classic", "dark",
 * "bike" or "minimal"); a theme change swaps the content layout at runtime.
 */
public class MainActivity extends AppCompatActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener,
        IabHelper.OnIabPurchaseFinishedListener,
        IabHelper.OnIabSetupFinishedListener, SplitView.SplitViewListener {

    static {
        // allow vector drawables referenced from resources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    // workout selected in the workout list, started in onResume
    private String pendingWorkoutId = null;

    // variables set after loading the layout's views:
    private SplitView splitView;
    /**
     * View fields from here down to sourcePager are filled by initViews, both on create and after
     * each theme swap. Many views exist only in some themed layouts and stay null otherwise, which
     * is why most uses check for null first.
     */
    private View playButton, pausedLayout;
    private GlassButtonLeft nextButton;
    private View previousButton;
    private WorkoutControl workoutProgress, overviewWorkout;
    private CurrentPowerText currentPowerText;
    private CurrentCadenceText currentCadenceText;
    private IntervalProgressRing secondsProgress;
    private IntervalTimeLeftText timeLeftText;
    private IntervalDescriptionText intervalDescriptionText;
    private IntervalIndexText intervalIndexText;
    private GlassButton intervalColorButton;
    private View intervalColorBackground;
    private YoutubeView youtubePlayer;
    private RadioView radioPlayer;
    private LocalMediaView localMediaView;
    private Toolbar toolbar;
    private ImageView sourceLinkedButton,
            sourceRadioButton,
            sourceMuteButton;

    private View targetsTable,
            nextIntervalInfo,
            targetsText,
            currentsText;
    private TextView nextDurationText, nextTitleText;
    private IntensityView heartRateZoneView, nextIntensityView;
    private TextView targetHeartRateText, targetPowerText, targetCadenceText;
    private CurrentHrText currentHrText;
    private View headingRow, targetsRow, currentsRow;
    private ViewPager sourcePager;

    private ActionBarDrawerToggle drawerToggle;
    /**
     * Theme name last read from settings. It is compared case-insensitively with "classic",
     * "dark", "bike" and "minimal"; any other value gets the classic layout and style.
     */
    private String theme;

    /**
     * Collapses the app bar with an animation, except in the classic theme. It is posted five
     * seconds after the bar becomes fully expanded, and the theme is checked again at run time
     * because it may have changed during the delay.
     */
    private final Runnable hideToolbarRunnable = new Runnable() {
        @Override
        public void run() {
            if (!theme.equalsIgnoreCase("classic"))
                ((AppBarLayout) toolbar.getParent()).setExpanded(false, true);
        }
    };

    /**
     * Fades the targets table out only when auto-hide is enabled and no current reading is off
     * target. If a reading is off target, the table stays visible until a later event posts this
     * runnable again.
     */
    private final Runnable hideTargetsRunnable = new Runnable() {
        @Override
        public void run() {
            if (App.getInstance().getSettings().isAutoHideTargets()) {
                if (!isAnyOffTarget())
                    fadeOutView(targetsTable);
            }
        }
    };

    // ******** AdMob ***********
    private InterstitialAd interstitialAd;
    /**
     * Created lazily in onResume, disposed and cleared in onDestroy.
     */
    private IabHelper billingHelper;
    /**
     * -1 until billing setup reports back, then 1 on success or 0 on failure.
     * showSubscriptionPicker opens only at 1, and onDestroy calls dispose only at 1.
     */
    private int billingStatus;
    /**
     * Filled by the inventory query after billing setup. While a field is null,
     * SubscriptionAdapter shows a fixed title for that plan and leaves price and description
     * empty.
     */
    private SkuDetails premiumYearlySku, premiumMonthlySku;

    // ************** LIFECYCLE ****************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Marks billing as not set up yet. The helper itself is only created in onResume, so the
        // subscription picker stays disabled until onIabSetupFinished changes this.
        billingStatus = -1;

        // The theme must be read before the layout work below, because getContentLayoutRes,
        // getThemeStyleRes and the app-bar listener all depend on it.
        theme = App.getInstance().getSettings().getTheme();

        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Get a support ActionBar corresponding to this toolbar
        setSupportActionBar(toolbar);

        AppBarLayout appbar = (AppBarLayout) (toolbar.getParent());
        // A vertical offset of 0 means the app bar is fully expanded. Any pending hide is removed
        // before a new one is posted, so only one collapse is queued and the five-second count
        // restarts on each full expansion.
        appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // we're expanded now, start a timer
                if (verticalOffset == 0 && !theme.equalsIgnoreCase("classic")) {
                    toolbar.removeCallbacks(hideToolbarRunnable);
                    toolbar.postDelayed(hideToolbarRunnable, 5000);
                }
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's navigation icon to the drawer. syncState makes the icon
        // match the drawer's current open or closed state. The listener is removed again in
        // onDestroy.
        drawerToggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();


        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View headerView = navigationView.getHeaderView(0);
        TextView navTitle = (TextView) headerView.findViewById(R.id.tvTitle);

        TextView licenseType = (TextView) findViewById(R.id.tvLicenseType);

        // Loaded through this activity's getAssets override, which returns the resources' assets.
        // The font is applied only to the drawer header title.
        final Typeface typeFace =
                Typeface.createFromAsset(getAssets(), "Orbitron Black.ttf");
        if (typeFace != null)
            navTitle.setTypeface(typeFace);

        // For any non-classic theme, the themed content layout replaces the base layout's
        // mainPart. It is inflated through a ContextThemeWrapper so its styled attributes resolve
        // against the theme's style. It is attached to the old view's parent first, and only then
        // is the old view removed.
        if (getContentLayoutRes() != R.layout.content_main) {

            View contentView = findViewById(R.id.mainPart);
            ViewGroup parent = (ViewGroup) contentView.getParent();
            LayoutInflater themeInflater = LayoutInflater.from(
                    new ContextThemeWrapper(MainActivity.this, getThemeStyleRes()));

            themeInflater.inflate(getContentLayoutRes(), parent, true);
            parent.removeView(contentView);

            // Only non-classic themes restyle the window here. The classic look relies on the base
            // layout's defaults until a later theme change calls applyThemeStyle.
            applyThemeStyle();
        }

        // Must run after the layout swap so that every findViewById resolves against the views now
        // in place.
        initViews();

        // If the app is not ready or the EULA has not been accepted, the splash screen is opened
        // and this activity finishes. The rest of onCreate still runs, so the receivers are
        // registered and later balanced in onDestroy. The ad setup below is skipped because
        // isFinishing() now returns true.
        if (!App.getInstance().isReady() || !App.getInstance().getSettings().isEulaAccepted()) {

            // show splash screen
            Intent i = new Intent(this, SplashActivity.class);
            i.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);

            finish();
        }

        // The local receiver gets every action listed in buildWorkoutIntentFilter and hands each
        // intent to handleBroadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(workoutReceiver,
                buildWorkoutIntentFilter());

        // Setting changes arrive in onSharedPreferenceChanged. The listener is unregistered in
        // onDestroy.
        App.getInstance().getSettings().addPreferenceListener(this);

        // The system-wide connectivity broadcast keeps the no-network banner in step with the
        // active network.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));


        // init google ads for the free-version
        if (!isFinishing()) {

            // Ads are set up only once consent has been checked. Otherwise the app's consent check
            // is started first, and initAds is public so it can be called afterwards.
            if (App.getInstance().isConsentChecked()) {
                // Initialize the Google Mobile Ads SDK.
                initAds();
            } else {
                // ask for ad consent first
                App.getInstance().checkConsent(this);
            }


        }

        // The same extra is handled in onNewIntent for intents delivered to an existing instance.
        if (getIntent().getBooleanExtra("open_workout_list", false)) {
            openWorkoutList();
        }
    }

    /**
     * Maps the theme name to a style. "bike" and "minimal" both return AppSkin_Bike, "dark"
     * returns AppSkin_Machine, and every other value returns AppSkin_Classic.
     */
    public int getThemeStyleRes() {
        if (theme.equalsIgnoreCase("bike")) {
            return R.style.AppSkin_Bike;
        } else if (theme.equalsIgnoreCase("dark")) {
            return R.style.AppSkin_Machine;
        } else if (theme.equalsIgnoreCase("minimal")) {
            return R.style.AppSkin_Bike;
        }
        return R.style.AppSkin_Classic;
    }

    /**
     * Maps the theme name to a content layout, matched case-insensitively. For example, "Dark"
     * gives content_main_machine, and an unknown name falls through to content_main.
     */
    public int getContentLayoutRes() {

        if (theme.equalsIgnoreCase("bike")) {
            return R.layout.content_main_bike;
        } else if (theme.equalsIgnoreCase("dark")) {
            return R.layout.content_main_machine;
        } else if (theme.equalsIgnoreCase("minimal")) {
            return R.layout.content_main_basic;
        }
        // classic
        return R.layout.content_main;
    }

    /**
     * Switches the window background and the toolbar behaviour between the two looks. Classic gets
     * white with a pinned, expanded toolbar. Every other theme gets black with a toolbar that
     * scrolls away and starts collapsed.
     */
    private void applyThemeStyle() {
        View contentView = getWindow().getDecorView();
        int backgroundColor = 0;
        if (theme.equalsIgnoreCase("classic")) {
            backgroundColor = Color.WHITE;
            // Drops any queued collapse so the toolbar, now pinned and expanded, is not collapsed
            // by a timer started under the previous theme.
            toolbar.removeCallbacks(hideToolbarRunnable);

            AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            AppBarLayout appbar = (AppBarLayout) (toolbar.getParent());
            appbar.setExpanded(true, true);
            // Clearing all scroll flags keeps the toolbar from scrolling with the content.
            lp.setScrollFlags(0);
            toolbar.setLayoutParams(lp);
        } else {
            backgroundColor = Color.BLACK;
            AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            // A non-zero set of scroll flags lets the app bar hide. The bar is then collapsed
            // right away and comes back through the offset listener's timer logic in onCreate.
            lp.setScrollFlags(21);
            toolbar.setLayoutParams(lp);

            AppBarLayout appbar = (AppBarLayout) (toolbar.getParent());
            appbar.setExpanded(false, true);
        }
        // The decor view is the window's root view, so this color shows behind all content.
        contentView.setBackgroundColor(backgroundColor);
    }

    /**
     * Looks up and wires the views of whichever content layout is current. It runs once from
     * onCreate and again after every theme swap. headingRow, targetsRow, currentsRow and
     * pausedLayout are used without null checks, so each content layout has to provide them.
     */
    private void initViews() {

        intervalColorButton = (GlassButton) findViewById(R.id.btnIntervalColor);
        if (intervalColorButton != null) {
            // The interval-color button does three jobs. With no workout loaded it opens the
            // workout list. During a running workout it pauses. Otherwise it plays.
            intervalColorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (App.getInstance().getWorkoutService() != null) {
                        try {
                            // getWorkout() returning null means no workout is loaded, so the list
                            // opens and nothing is sent to the service.
                            if (App.getInstance().getWorkoutService().getWorkout() == null) {
                                // just opening the workout list
                                openWorkoutList();
                                return;
                            }

                            if (App.getInstance().getWorkoutService().isRunning()) {
                                App.getInstance().getWorkoutService().pause();
                            } else {
                                App.getInstance().getWorkoutService().play();
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        youtubePlayer = (YoutubeView) findViewById(R.id.youtube_player);

        radioPlayer = (RadioView) findViewById(R.id.radio_player);
        if (radioPlayer != null) {
            // Opens the radio search. Its result comes back in onActivityResult under request code
            // 8.
            radioPlayer.setTuneInListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRadioSearch();
                }
            });
        }

        // The three source buttons share this activity's onClick, which moves the pager to page 0,
        // 1 or 2.
        sourceLinkedButton = (ImageView) findViewById(R.id.btnSourceLinked);
        if (sourceLinkedButton != null)
            sourceLinkedButton.setOnClickListener(this);

        sourceRadioButton = (ImageView) findViewById(R.id.btnSourceRadio);
        if (sourceRadioButton != null)
            sourceRadioButton.setOnClickListener(this);

        sourceMuteButton = (ImageView) findViewById(R.id.btnSourceMute);
        if (sourceMuteButton != null)
            sourceMuteButton.setOnClickListener(this);

        sourcePager = (ViewPager) findViewById(R.id.sourcePager);
        if (sourcePager != null) {
            // The pager's three pages are children declared inside the ViewPager in the layout.
            // attachViews runs before setAdapter receives the adapter: it takes those children out
            // and keeps them in page order, linked sound as 0, radio as 1 and none as 2. That
            // order matches the media-source values used everywhere else.
            sourcePager.setAdapter(new PagerAdapter() {
                ArrayList<View> views;
                PagerAdapter attachViews(ViewPager viewPager) {
                    views = new ArrayList<View>();

                    View v = viewPager.findViewById(R.id.source_linked);
                    viewPager.removeView(v);
                    views.add(v);

                    v = viewPager.findViewById(R.id.radio_player);
                    viewPager.removeView(v);
                    views.add(v);

                    v = viewPager.findViewById(R.id.source_none);
                    viewPager.removeView(v);
                    views.add(v);
                    return this;
                }
                @Override
                public int getCount() {
                    // Fixed to the three views collected in attachViews.
                    return 3;
                }

                @Override
                public boolean isViewFromObject(View view, Object o) {
                    // Each page's key object is its own view, so an identity check matches them.
                    return o == view;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    // Re-parents the stored view into the container only if it is not already
                    // there, and returns the view itself as the page key.
                    View v = views.get(position);
                    ViewGroup p = (ViewGroup) v.getParent();
                    if (p != container) {
                        if (p != null)
                            p.removeView(v);
                        container.addView(v);
                    }
                    return v;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    // Removes the view only if the container still holds it, so the same view can
                    // be added again later in instantiateItem.
                    View v = views.get(position);
                    ViewGroup p = (ViewGroup) v.getParent();
                    if (p == container)
                        p.removeView(v);
                }
            }.attachViews(sourcePager));
            sourcePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                // State kept across one drag. The flag makes the player's visibility be saved once
                // at the start of a drag and restored once when the pager settles.
                boolean hiddenWhileDragging;
                int savedVisibility;

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                    // hide the video while the pager is being dragged
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        // Repeated dragging states in one gesture are ignored, so savedVisibility
                        // is never overwritten by the INVISIBLE set here.
                        if (!hiddenWhileDragging) {

                            // The flag is set before the null check, so the idle branch still
                            // clears it even when the layout has no video player.
                            hiddenWhileDragging = true;

                            if (youtubePlayer == null)
                                return;
                            savedVisibility = youtubePlayer.getVisibility();
                            youtubePlayer.setVisibility(View.INVISIBLE); //hide
                        }
                    } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                        if (hiddenWhileDragging) {

                            hiddenWhileDragging = false;

                            if (youtubePlayer == null)
                                return;
                            youtubePlayer.setVisibility(savedVisibility); //show again
                        }
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    App.getInstance().getSettings().setMediaSource(position);
                    if (position == 0 || position == 2) {
                        // stop the radio when leaving the radio page
                        App.getInstance().getRadioController().stop();
                    }
                    updateSourceSelection();
                }
            });

            // Restores the saved source page.
            sourcePager.setCurrentItem(App.getInstance().getSettings().getMediaSource());
            // Called directly as well, because no page-selected event fires when the saved page is
            // already the current one, for example 0 on a fresh pager.
            updateSourceSelection();
        } else {
            // no source pager in this layout: no sound source
            App.getInstance().getSettings().setMediaSource(2);
            // A layout without a source pager always uses source 2, with no sound, so any playing
            // radio is stopped.
            App.getInstance().getRadioController().stop();
        }

        // Hidden by default. Later "sound_local" broadcasts only pass the song id to it.
        localMediaView = (LocalMediaView) findViewById(R.id.local_media_view);
        if (localMediaView != null)
            localMediaView.setVisibility(View.GONE);

        // The split view is either mainPart itself or a child with id splitView. The field is
        // cleared first so a layout without one leaves it null after a theme swap.
        splitView = null;
        View mainPart = findViewById(R.id.mainPart);
        // A split fraction of 0 hides the top part. It is expanded one second after a loaded
        // workout provides video ids.
        if (mainPart != null && mainPart instanceof SplitView) {
            splitView = (SplitView) mainPart;

            splitView.setSplitFraction(0f);
            // hide the top-part of the split-view by default
            // will be shown again upon a play-video

            splitView.setListener(this);
        } else {
            if (findViewById(R.id.splitView) instanceof SplitView) {
                mainPart = findViewById(R.id.splitView);
                splitView = (SplitView) mainPart;

                splitView.setSplitFraction(0f);
                // hide the top-part of the split-view by default
                // will be shown again upon a play-video

                splitView.setListener(this);

            }
        }

        // These target and current-value views may be absent in some layouts. The rows below are
        // required.
        targetsTable = findViewById(R.id.targets_table);
        targetsText = findViewById(R.id.targets_text);
        currentsText = findViewById(R.id.currents_text);

        targetHeartRateText = (TextView) findViewById(R.id.target_heart_rate);
        targetPowerText = (TextView) findViewById(R.id.target_power);
        targetCadenceText = (TextView) findViewById(R.id.target_cadence);
        currentHrText = (CurrentHrText) findViewById(R.id.current_heart_rate);

        heartRateZoneView = (IntensityView) findViewById(R.id.current_heart_rate_zone);
        if (heartRateZoneView != null) {
            heartRateZoneView.setVisibility(View.GONE);
        }

        currentPowerText = (CurrentPowerText) findViewById(R.id.current_power);
        currentCadenceText = (CurrentCadenceText) findViewById(R.id.current_cadence);

        headingRow = findViewById(R.id.row_heading);
        targetsRow = findViewById(R.id.row_targets);
        currentsRow = findViewById(R.id.row_currents);

        // The rows start fully transparent. showTargets sets their alpha to 1 when a workout
        // starts, and hideTargets only animates them.
        headingRow.setAlpha(0f);
        targetsRow.setAlpha(0f);
        currentsRow.setAlpha(0f);

        // Skips to the next interval through the service. The button stays transparent until a
        // workout starts.
        nextButton = (GlassButtonLeft) findViewById(R.id.btnNext);
        if (nextButton != null) {
            nextButton.setIsRightButton(true);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (App.getInstance().getWorkoutService() != null) {
                        try {
                            App.getInstance().getWorkoutService().skip();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            nextButton.setAlpha(0f);
        }

        // Goes back one interval through the service. It also starts transparent.
        previousButton = findViewById(R.id.btnPrevious);
        if (previousButton != null) {
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (App.getInstance().getWorkoutService() != null) {
                        try {
                            App.getInstance().getWorkoutService().back();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            previousButton.setAlpha(0f);
        }

        playButton = findViewById(R.id.btnPlay);

        pausedLayout = findViewById(R.id.layout_paused);

        if (targetsText != null)
            targetsText.setAlpha(0f);

        if (currentsText != null)
            currentsText.setAlpha(0f);

        // The paused overlay starts transparent and is faded in or out by the workout broadcasts.
        pausedLayout.setAlpha(0f);

        workoutProgress = (WorkoutControl) findViewById(R.id.progressWorkout);

        secondsProgress = (IntervalProgressRing) findViewById(R.id.progressSeconds);

        overviewWorkout = (WorkoutControl) findViewById(R.id.overviewWorkout);

        timeLeftText = (IntervalTimeLeftText) findViewById(R.id.tvTime);

        intervalDescriptionText = (IntervalDescriptionText) findViewById(R.id.intervalDescription);
        intervalIndexText = (IntervalIndexText) findViewById(R.id.tvCurrentInterval);
        intervalColorBackground = findViewById(R.id.intervalColorBackground);

        // The not-loaded color stays until a "workout_loaded" broadcast switches it to the loaded
        // color.
        if (intervalColorBackground != null) {
            intervalColorBackground.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.colorNotLoaded));
        }

        // Kept in step with the "show_overview" setting in onSharedPreferenceChanged.
        if (overviewWorkout != null) {
            overviewWorkout.setVisibility(App.getInstance().getSettings().isShowOverview() ? View.VISIBLE : View.GONE);
        }

        if (secondsProgress != null) {
            // Dragging the seconds ring seeks inside the current interval. The arc in degrees
            // divided by 360 gives the fraction, so an arc of 90 sends 0.25 and an arc of 360
            // sends 1.0.
            secondsProgress.setOnDragListener(new CircularProgress.OnDragListener() {

                // True only when the workout was running at drag start. Play is then called once
                // the seek ends, and the flag is reset for the next drag.
                private boolean resumeAfterDrag;

                @Override
                public void onStartDrag(CircularProgress progressView) {

                    // A running workout is paused while seeking. A workout that was already paused
                    // stays paused after the drag.
                    if (isWorkoutRunning()) {

                        resumeAfterDrag = true; // remember to continue after seeking
                        if (App.getInstance().getWorkoutService() != null) {
                            try {
                                App.getInstance().getWorkoutService().pause();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onDrag(CircularProgress progressView, float arc) {
                    if (App.getInstance().getWorkoutService() != null) {
                        try {
                            App.getInstance().getWorkoutService().seekToIntervalFraction(arc / 360f);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onEndDrag(CircularProgress progressView) {
                    if (App.getInstance().getWorkoutService() != null) {
                        try {
                            // endSeek is always sent before any play, so playback resumes from the
                            // seeked position.
                            App.getInstance().getWorkoutService().endSeek();
                            if (resumeAfterDrag) {
                                App.getInstance().getWorkoutService().play();
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    if (resumeAfterDrag) {
                        resumeAfterDrag = false;
                    }
                }
            });
        }

        // Preview of the next interval. It is filled by "workout_interval_changed" broadcasts and
        // made invisible when no next interval is given.
        nextIntervalInfo = findViewById(R.id.next_interval_info);
        nextDurationText = (TextView) findViewById(R.id.next_duration);
        nextTitleText = (TextView) findViewById(R.id.next_title);
        nextIntensityView = (IntensityView) findViewById(R.id.next_intensity);

        // Sets the banner's starting visibility. Later changes come from networkReceiver.
        View noNetworkView = findViewById(R.id.no_network_view);
        if (noNetworkView != null) {
            noNetworkView.setVisibility(isNetworkConnected() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Returns false both when the service is not bound and when the remote call fails.
     */
    private boolean isWorkoutRunning() {

        if (App.getInstance().getWorkoutService() != null) {
            try {
                return App.getInstance().getWorkoutService().isRunning();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * True only when there is an active network that is connected or connecting. A null active
     * network gives false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    // *********** ADMOB *************

    public void initAds() {
        // The banner is hidden for premium users or when consent status is UNKNOWN. Otherwise the
        // SDK is initialized and a request is built. If App returns no request, neither the banner
        // nor the interstitial is loaded and interstitialAd stays null, so workouts start without
        // an ad.
        final AdView mAdView = (AdView) findViewById(R.id.adView);
        if (App.getInstance().isPremium() || App.getInstance().getConsentStatus() == ConsentStatus.UNKNOWN) {
            mAdView.setVisibility(View.GONE);
        } else {

            mAdView.setVisibility(View.VISIBLE);
            MobileAds.initialize(getApplicationContext(),
                    getString(R.string.admob_app_id));

            AdRequest adRequest = App.getInstance().buildAdRequest();

            if (adRequest != null) {
                mAdView.loadAd(adRequest);
                // The interstitial is shown before a workout starts, and its listener starts that
                // workout once the ad is closed.
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(
                        getString(R.string.admob_beforeWorkout));

                interstitialAd.setAdListener(new InterstitialAdListener());

                // Preloads the first interstitial so startWorkoutWithAd can find it already
                // loaded.
                loadAdRequest();
            }

        }
    }

    /**
     * Reloads the interstitial. It is reached only after interstitialAd has been created: from
     * initAds, and from the listener after each ad is closed.
     */
    private void loadAdRequest() {

        AdRequest adRequest = App.getInstance().buildAdRequest();
        if (adRequest != null) {
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Shows exactly one of the premium and free info views, and hides the banner for premium
     * users. It runs after every resume and after billing results arrive.
     */
    private void updateLicenseViews() {

        findViewById(R.id.licence_info_premium)
                .setVisibility(App.getInstance().isPremium() ? View.VISIBLE : View.GONE);

        findViewById(R.id.licence_info_free)
                .setVisibility(App.getInstance().isPremium() ? View.GONE : View.VISIBLE);

        findViewById(R.id.adView)
                .setVisibility(App.getInstance().isPremium() ? View.GONE : View.VISIBLE);

        // The renew link is always hidden here.
        findViewById(R.id.tvLicenseRenew).setVisibility(View.GONE);
    }

    /**
     * Opens the radio search, where one can search online radio stations.
     */
    private void openRadioSearch() {
        Intent i = new Intent(this, IcecastSearchActivity.class);
        // Request code 8 routes the chosen station back to onActivityResult.
        ActivityCompat.startActivityForResult(this, i, 8, null);
    }

    // **************** RECEIVERS *************

    private final BroadcastReceiver workoutReceiver = new BroadcastReceiver() {
        // Every local workout broadcast goes through handleBroadcast on the thread that delivered
        // it.
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBroadcast(intent);
        }
    };

    /**
     * Connectivity changes are applied on the UI thread. The banner is looked up again each time
     * because a theme swap replaces the views.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View noNetworkView = findViewById(R.id.no_network_view);
                    if (noNetworkView != null) {
                        noNetworkView.setVisibility(isNetworkConnected() ? View.GONE : View.VISIBLE);
                    }
                }
            });
        }
    };

    // ******* ANIMATORS **********

    private void fadeInView(View view) {
        // With a single target value, the animator starts from the view's current alpha, so fading
        // in an already visible view changes nothing visible.
        Animator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 1f);
        fadeIn.setDuration(400);
        fadeIn.start();
    }

    /**
     * Runs 400 ms, the same as fadeInView.
     */
    private void fadeOutView(View view) {
        Animator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 0f);
        fadeOut.setDuration(400);
        fadeOut.start();
    }

    /**
     * Alpha is set to 1 first so the slide-up animation plays on visible views. The optional text
     * views are included only when present.
     */
    private void showTargets(Workout workout) {
        final Animation animSlideUp = AnimationUtils.loadAnimation(this,
                R.anim.show_targets);

        if (targetsText != null) {
            targetsText.setAlpha(1f);
            targetsText.startAnimation(animSlideUp);
        }
        if (currentsText != null) {
            currentsText.setAlpha(1f);
            currentsText.startAnimation(animSlideUp);
        }

        headingRow.setAlpha(1f);
        headingRow.startAnimation(animSlideUp);
        targetsRow.setAlpha(1f);
        targetsRow.startAnimation(animSlideUp);
        currentsRow.setAlpha(1f);
        currentsRow.startAnimation(animSlideUp);
    }

    /**
     * Enabling the button goes together with showing it. hideNextButton disables it again, so taps
     * do nothing while it is hidden.
     */
    private void showNextButton() {
        if (nextButton != null) {
            final Animation animSlideUp = AnimationUtils.loadAnimation(this,
                    R.anim.show_button);

            nextButton.setAlpha(1f);
            nextButton.startAnimation(animSlideUp);
            nextButton.setEnabled(true);
        }
    }

    private void hideNextButton() {
        if (nextButton != null) {
            final Animation animSlideDown = AnimationUtils.loadAnimation(this,
                    R.anim.hide_button);

            // Alpha stays at 1 here. Only the slide animation runs and the button is disabled.
            nextButton.startAnimation(animSlideDown);
            nextButton.setEnabled(false);
        }
    }

    private void showPreviousButton() {
        if (previousButton != null) {
            final Animation animSlideUp = AnimationUtils.loadAnimation(this,
                    R.anim.show_button);

            previousButton.setAlpha(1f);
            previousButton.startAnimation(animSlideUp);
            previousButton.setEnabled(true);
        }
    }

    private void hidePreviousButton() {
        if (previousButton != null) {
            final Animation animSlideDown = AnimationUtils.loadAnimation(this,
                    R.anim.hide_button);

            previousButton.startAnimation(animSlideDown);
            previousButton.setEnabled(false);
        }
    }

    /**
     * The play button is faded by alpha only. It stays enabled, and the workout broadcasts decide
     * when it shows.
     */
    private void hidePlayButton() {
        fadeOutView(playButton);
    }

    /**
     * Only the slide-out animation runs on the target views; their alpha values are left as they
     * are.
     */
    private void hideTargets() {

        final Animation slideOut = AnimationUtils.loadAnimation(this,
                R.anim.hide_targets);

        if (targetsText != null) {
            targetsText.startAnimation(slideOut);
        }
        if (currentsText != null) {
            currentsText.startAnimation(slideOut);
        }
        headingRow.startAnimation(slideOut);
        targetsRow.startAnimation(slideOut);
        currentsRow.startAnimation(slideOut);
    }

    private void showPlayButton() {
        fadeInView(playButton);
    }

    /**
     * Both split helpers do nothing when the layout has no split view.
     */
    private void expandSplit() {
        if (splitView != null) {
            splitView.expand();
        }
    }

    private void collapseSplit() {
        if (splitView != null) {
            splitView.collapse();
        }
    }

    /**
     * The paused overlay fades over the same 400 ms as the other views.
     */
    private void showPausedLayout() {
        fadeInView(pausedLayout);
    }

    private void hidePausedLayout() {
        fadeOutView(pausedLayout);
    }

    // ************ CALLBACKS (INTENT RECEIVER) **********

    private void handleBroadcast(Intent data) {

        // On load, the workout is parsed from its serialized extra. If video is enabled and the
        // workout yields song ids, they are handed to the player and the split opens one second
        // later. The color, play-button and hide steps below run even if parsing returned null.
        if ("workout_loaded".equalsIgnoreCase(data.getAction())) {
            Workout workout = WorkoutSerializer.parseWorkout(
                    data.getStringExtra("workout_data"));

            if (workout != null) {

                // SongController derives the list of video ids from the workout, and an empty list
                // leaves the split closed.
                List<String> songIds =
                        SongController.getInstance().getSongIds(workout);

                if (youtubePlayer != null && App.getInstance().getSettings().isPlayVideo()) {
                    if (songIds.size() > 0) {
                        youtubePlayer.setVideoList(songIds);

                        splitView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                expandSplit();
                            }
                        }, 1000);
                    }
                }
            }

            // The loaded color marks that a workout is waiting to be started.
            intervalColorButton.setColor(
                    ContextCompat.getColor(this, R.color.colorLoaded));

            if (intervalColorBackground != null) {
                intervalColorBackground.setBackgroundColor(
                        ContextCompat.getColor(this, R.color.colorLoaded));
            }

            // The target and current texts are hidden by alpha at once, and the rows are slid out
            // by hideTargets below.
            if (targetsText != null)
                targetsText.setAlpha(0f);
            if (currentsText != null)
                currentsText.setAlpha(0f);

            showPlayButton();

            hideNextButton();
            hidePreviousButton();
            hideTargets();

        } else if ("workout_started".equalsIgnoreCase(data.getAction())) {
            // show the targets and the 'next' and 'previous' buttons,
            // and hide the 'play' button

            Workout workout = WorkoutSerializer.parseWorkout(
                    data.getStringExtra("workout_data"));

            // While a workout runs, the window may turn the screen on and show above the lock
            // screen. Keeping the screen on is added only if the setting asks for it. All three
            // flags are cleared when the workout stops or pauses.
            getWindow().addFlags(WindowManager
                    .LayoutParams.FLAG_TURN_SCREEN_ON);

            getWindow().addFlags(WindowManager
                    .LayoutParams.FLAG_SHOW_WHEN_LOCKED);

            if (App.getInstance().getSettings().isKeepScreenOn()) {
                getWindow().addFlags(WindowManager
                        .LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            if (youtubePlayer != null) {

                // Video resumes only when the linked source (0) is selected.
                if (App.getInstance().getSettings().getMediaSource() == 0)
                    youtubePlayer.resume();
            }

            hidePausedLayout();

            targetsTable.setVisibility(View.VISIBLE);

            // Any earlier timer is removed before a new one is posted, so the table hides ten
            // seconds after the start. hideTargetsRunnable checks the auto-hide setting itself.
            targetsTable.removeCallbacks(hideTargetsRunnable);
            targetsTable.postDelayed(hideTargetsRunnable, 10000);

            showTargets(workout);

            showNextButton();
            showPreviousButton();

            hidePlayButton();

        } else if ("workout_aborted"
                .equalsIgnoreCase(data.getAction())
                || "workout_done".equalsIgnoreCase(data.getAction())
                || "workout_paused".equalsIgnoreCase(data.getAction())) {

            // Aborted, done and paused share this branch. It clears the window flags added on
            // start and pauses any video.
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if (youtubePlayer != null) {
                youtubePlayer.pause();
            }

            if ("workout_paused".equalsIgnoreCase(data.getAction())) {
                showPausedLayout();

                // The paused broadcast can carry a crop flag. It opens the during-workout variant
                // of the crop dialog.
                if (data.getBooleanExtra("workout_cropped", false)) {
                    showCropWorkoutDialog(false);
                }

            } else {
                hidePausedLayout();
            }

            // A done workout opens its history entry through showWorkoutDone. An aborted one only
            // has its views reset.
            if ("workout_done".equalsIgnoreCase(data.getAction())) {

                showWorkoutDone(data.getStringExtra("workout_id"));
            }

            if ("workout_aborted".equalsIgnoreCase(data.getAction())) {
                resetWorkoutViews();
            }
        } else if ("workout_interval_changed"
                .equalsIgnoreCase(data.getAction())) {

            // The intensity name is turned back into an Intensity constant and sets the interval
            // color.
            Intensity intensity = Intensity
                    .valueOf(data.getStringExtra("interval_intensity"));

            setIntervalIntensity(intensity);

            // A missing target extra reads as 0. A target of 0 shows as empty text, for example a
            // power target of 0 leaves the power cell blank.
            int target_hr = data.getIntExtra("interval_target_hr", 0);
            int target_power = data.getIntExtra("interval_target_power", 0);
            int target_cadence = data.getIntExtra("interval_target_cadence", 0);

            targetHeartRateText.setText(target_hr == 0 ? "" : String.valueOf(target_hr));

            targetPowerText.setText(target_power == 0 ? "" : String.valueOf(target_power));

            targetCadenceText.setText(target_cadence == 0 ? "" : String.valueOf(target_cadence));

            // The tolerance passed in is -1 when tolerance is disabled in the settings; otherwise
            // it is the per-metric tolerance.
            if (currentHrText != null)
                currentHrText.setTarget(target_hr, App.getInstance().getSettings().isToleranceEnabled()
                        ? App.getInstance().getSettings().getHrTolerance() : -1);

            if (currentPowerText != null)
                currentPowerText.setTarget(target_power, App.getInstance().getSettings().isToleranceEnabled()
                        ? App.getInstance().getSettings().getPowerTolerance() : -1);

            if (currentCadenceText != null)
                currentCadenceText.setTarget(target_cadence, App.getInstance().getSettings().isToleranceEnabled()
                        ? App.getInstance().getSettings().getCadenceTolerance() : -1);

            // Every interval change brings the table back in view, and the auto-hide timer
            // restarts only when auto-hide is on.
            fadeInView(targetsTable); // for rotation-state, interval-change
            targetsTable.removeCallbacks(hideTargetsRunnable);
            if (App.getInstance().getSettings().isAutoHideTargets())
                targetsTable.postDelayed(hideTargetsRunnable, 10000);

            // Whether "interval_next_intensity" is present decides if there is a next interval.
            // Without it, the preview becomes invisible but keeps its space.
            if (nextIntervalInfo != null) {
                if (data.hasExtra("interval_next_intensity")) {
                    Intensity next_intensity = Intensity
                            .valueOf(data.getStringExtra("interval_next_intensity"));

                    if (nextIntensityView != null)
                        nextIntensityView.setIntensity(next_intensity);

                    if (nextTitleText != null) {
                        nextTitleText.setText(data.getStringExtra("interval_next_name"));
                        nextTitleText.setSelected(true);
                    }

                    if (nextDurationText != null) {
                        // The duration arrives in seconds and formatDuration takes milliseconds,
                        // so 90 becomes 90000.
                        int next_duration = data.getIntExtra("interval_next_duration", 0);
                        nextDurationText.setText(DisplayUtils.formatDuration(next_duration * 1000));
                    }

                    nextIntervalInfo.setVisibility(View.VISIBLE);
                } else {
                    nextIntervalInfo.setVisibility(View.INVISIBLE);
                }
            }

        } else if ("sound_youtube".equalsIgnoreCase(data.getAction())) {

            // An empty or missing id stops and hides the video. Otherwise the video is shown and
            // played from the given seek position, with sound_play passed to the player.
            String songId = data.getStringExtra("sound_id");
            boolean playVideo = data.getBooleanExtra("sound_play", false);
            int position = data.getIntExtra("sound_seek_to", 0);

            if (TextUtils.isEmpty(songId)) {

                if (youtubePlayer != null) {
                    youtubePlayer.setVisibility(View.INVISIBLE);
                    youtubePlayer.stop();
                }
            } else {
                if (youtubePlayer != null) {
                    youtubePlayer.setVisibility(View.VISIBLE);

                    youtubePlayer.playVideo(songId, playVideo, position);
                }
            }
        } else if ("sound_local".equalsIgnoreCase(data.getAction())) {

            // Only the id is forwarded; the view stays hidden as set in initViews.
            String songId = data.getStringExtra("sound_id");

            if (localMediaView != null) {
                localMediaView.setSongId(songId);
            }
        } else if ("off_target_changed"
                .equalsIgnoreCase(data.getAction())) {

            // While any value is off target, the table is faded in and no hide is scheduled, so it
            // stays visible. Once all values are back on target, it hides after ten seconds if
            // auto-hide is on.
            targetsTable.removeCallbacks(hideTargetsRunnable);
            if (isAnyOffTarget()) {
                fadeInView(targetsTable); // for rotation-state, interval-change
            } else if (App.getInstance().getSettings().isAutoHideTargets()) {
                // show for 10 seconds now
                targetsTable.postDelayed(hideTargetsRunnable, 10000);
            }


        } else if ("current_hr".equalsIgnoreCase(data.getAction())
                && heartRateZoneView != null
                && App.getInstance().getSettings().isShowHrZone()) {

            // A missing value reads as -1, and both -1 and 0 hide the zone view.
            int hr = data.getIntExtra("current_value", -1);

            if (hr == 0 || hr == -1) {
                heartRateZoneView.setVisibility(View.GONE);
            } else {
                // Thresholds are tested from highest to lowest and the first one reached wins.
                // With extreme 180, hard 160, moderate 140, easy 120 and rest 100, a rate of 150
                // gives Moderate and 90 gives Unknown.
                int maxHr = App.getInstance().getSettings().getExtremeZoneHr();

                if (hr >= maxHr) {
                    heartRateZoneView.setIntensity(Intensity.Extreme);
                } else if (hr >= App.getInstance().getSettings().getHardZoneHr()) {
                    heartRateZoneView.setIntensity(Intensity.Hard);
                } else if (hr >= App.getInstance().getSettings().getModerateZoneHr()) {
                    heartRateZoneView.setIntensity(Intensity.Moderate);
                } else if (hr >= App.getInstance().getSettings().getEasyZoneHr()) {
                    heartRateZoneView.setIntensity(Intensity.Easy);
                } else if (hr >= App.getInstance().getSettings().getRestZoneHr()) {
                    heartRateZoneView.setIntensity(Intensity.Rest);
                } else {
                    heartRateZoneView.setIntensity(Intensity.Unknown);
                }

                heartRateZoneView.setVisibility(View.VISIBLE);
            }
        }

        // Every received action reaches these progress views, including "tick", which has no
        // branch above.
        if (overviewWorkout != null)
            overviewWorkout.onReceive(data);
        if (secondsProgress != null)
            secondsProgress.onReceive(data);

        if (workoutProgress != null)
            workoutProgress.onReceive(data);

        if (timeLeftText != null)
            timeLeftText.onReceive(data);

        if (intervalIndexText != null)
            intervalIndexText.onReceive(data);

        if (intervalDescriptionText != null)
            intervalDescriptionText.onReceive(data);
    }

    /**
     * A view that is missing counts as on target.
     */
    private boolean isAnyOffTarget() {

        return (currentHrText != null && currentHrText.isOffTarget())
                || (currentPowerText != null && currentPowerText.isOffTarget())
                || (currentCadenceText != null && currentCadenceText.isOffTarget());
    }

    /**
     * Clears the workout look, opens the finished workout's history detail, may ask once for a
     * rating, and reports the finish to the usage tracker.
     */
    private void showWorkoutDone(String workoutId) {
        intervalColorButton.setColor(
                ContextCompat.getColor(this,
                        R.color.colorNotLoaded));

        if (intervalColorBackground != null) {
            intervalColorBackground.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.colorNotLoaded));
        }

        // setColor is followed by an explicit redraw of the button.
        intervalColorButton.invalidate();

        hideTargets();
        hideNextButton();
        hidePreviousButton();
        collapseSplit();
        if (youtubePlayer != null)
            youtubePlayer.setVisibility(View.INVISIBLE);

        // The history detail opens with the workout's id and a flag marking it as just finished.
        Intent i = new Intent(this, HistoryDetailActivity.class);
        i.putExtra("item_id", workoutId);
        i.putExtra("workout_done", true);

        startActivity(i);

        // ask for a rating once, when two workouts are more than 8 hours apart
        long workoutLastTime = App.getInstance().getSettings().getLastWorkoutTime();
        long nowTime = System.currentTimeMillis();
        // The current time is stored on every finish, before the check below, so the next finish
        // is measured from this one.
        App.getInstance().getSettings().setLastWorkoutTime(nowTime);

        // The prompt needs an earlier finish (a time that is not 0), no earlier prompt, and a gap
        // over 8 hours, which is 28,800,000 ms. A gap of 9 hours, 32,400,000 ms, qualifies.
        if (workoutLastTime != 0
                && !App.getInstance().getSettings().isRatingAsked()
                && (nowTime - workoutLastTime) > (3600L * 8 * 1000)) {

            // Marked as asked before the dialog is shown, so the prompt appears at most once
            // whatever the answer.
            App.getInstance().getSettings().setRatingAsked(true);

            AlertDialog.Builder builder = new AlertDialog.Builder(this,
                    R.style.AppThemeDialog);
            builder.setMessage(R.string.ask_for_rating);

            builder.setPositiveButton(R.string.ask_for_rating_positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    showPositiveRatingDialog();
                }
            });

            builder.setNegativeButton(R.string.ask_for_rating_negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    showNegativeRatingDialog();
                }
            });

            builder.show();
        }

        App.getInstance().getUsageTracker().onWorkoutFinished();
    }

    private void showPositiveRatingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.AppThemeDialog);
        builder.setMessage(R.string.ask_for_rating_positive_info);

        builder.setPositiveButton(R.string.ask_for_rating_positive_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Opens the store page for this package. If nothing handles the market URI,
                // startActivity throws and the exception is dropped.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (Exception e) {
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        builder.show();
    }

    private void showNegativeRatingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.AppThemeDialog);
        builder.setMessage(R.string.ask_for_rating_negative_info);

        builder.setPositiveButton(R.string.ask_for_rating_negative_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Builds an email intent with subject and body filled in and lets the user pick a
                // mail app through a chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setType("vnd.android.cursor.item/email");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "JaBIT Feedback");
                intent.putExtra(Intent.EXTRA_TEXT, "Some feedback on the app: ");
                startActivity(Intent.createChooser(intent, "Send mail using..."));
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        builder.show();
    }

    /**
     * The same visual reset as showWorkoutDone, but the video keeps its visibility and no other
     * screen opens.
     */
    private void resetWorkoutViews() {
        intervalColorButton.setColor(
                ContextCompat.getColor(this, R.color.colorNotLoaded));

        if (intervalColorBackground != null) {
            intervalColorBackground.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.colorNotLoaded));
        }

        intervalColorButton.invalidate();

        hideTargets();
        hideNextButton();
        hidePreviousButton();

        collapseSplit();
    }

    /**
     * These are all the local actions handleBroadcast reacts to.
     */
    private IntentFilter buildWorkoutIntentFilter() {
        IntentFilter ret = new IntentFilter();
        ret.addAction("workout_loaded");
        ret.addAction("workout_started");
        ret.addAction("workout_aborted");
        ret.addAction("workout_done");
        ret.addAction("workout_paused");
        ret.addAction("workout_interval_changed");
        ret.addAction("sound_youtube");
        ret.addAction("sound_local");
        // "tick" has no branch of its own and is only forwarded to the progress views.
        ret.addAction("tick");
        ret.addAction("off_target_changed");
        ret.addAction("current_hr");
        return ret;
    }

    // ********* LISTENERS *************
    public void buyClicked(View v) {

        // The drawer is closed first so the subscription dialog is not covered by it.
        DrawerLayout mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        }
        showSubscriptionPicker();
    }

    /**
     * Does the same as buyClicked.
     */
    public void renewClicked(View v) {
        DrawerLayout mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
        }
        showSubscriptionPicker();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // The theme item is not part of the else-if chain below, so it only opens the picker. The
        // drawer is closed for every item.
        if (id == R.id.theme) {

            showThemePicker();
        }

        if (id == R.id.nav_workout_list) {
            openWorkoutList();
        } else if (id == R.id.nav_history_list) {

            openHistory();

        } else if (id == R.id.connect_bt_device) {

            openDeviceList();
        } else if (id == R.id.about_app) {

            showAboutDialog();
        } else if (id == R.id.settings) {
            openSettings();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Changing the page triggers onPageSelected, which stores the source and updates the buttons.
     */
    @Override
    public void onClick(View view) {

        if (view == sourceLinkedButton) {
            sourcePager.setCurrentItem(0);
        } else if (view == sourceRadioButton) {
            sourcePager.setCurrentItem(1);
        } else if (view == sourceMuteButton) {
            sourcePager.setCurrentItem(2);
        }
    }

    /**
     * Exactly one button is selected for source 0, 1 or 2. It is called only where a source pager
     * exists, and it expects the three buttons in that case.
     */
    public void updateSourceSelection() {

        sourceLinkedButton.setSelected(App.getInstance().getSettings().getMediaSource() == 0);
        sourceRadioButton.setSelected(App.getInstance().getSettings().getMediaSource() == 1);
        sourceMuteButton.setSelected(App.getInstance().getSettings().getMediaSource() == 2);

    }

    /**
     * Back closes an open drawer first and leaves the activity only when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawer(Gravity.START);
            return;
        }

        super.onBackPressed();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each finger-down, with auto-hide on, brings the targets table back and restarts its
        // ten-second hide timer. The event is still dispatched normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {

            if (App.getInstance().getSettings().isAutoHideTargets()) {
                fadeInView(targetsTable); // when touching the screen
                targetsTable.removeCallbacks(hideTargetsRunnable);
                targetsTable.postDelayed(hideTargetsRunnable, 10000);
            }

        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns the assets of this activity's resources.
     */
    @Override
    public AssetManager getAssets() {
        // Returns the assets reached through the resources; onCreate loads the header font from
        // them.
        return getResources().getAssets();
    }

    /**
     * The options menu is inflated from R.menu.main.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    // ************* DIALOG METHODS **************
    private void showAboutDialog() {

        View aboutView = getLayoutInflater().inflate(R.layout.about, null, false);

        // The about text is read from a raw resource and shown in the dialog.
        String copyRight = DisplayUtils.readRawResource(this, R.raw.about_info);

        TextView about_info = (TextView) aboutView.findViewById(R.id.about_info);
        about_info.setText(copyRight);

        Button btnLegal = (Button) aboutView.findViewById(R.id.btnLegal);
        // The legal button opens AboutActivity on top of the dialog.
        btnLegal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainActivity.this, AboutActivity.class);
                startActivity(i);
            }
        });

        TextView version_string = (TextView) aboutView.findViewById(R.id.version_string);
        if (version_string != null) {
            version_string.setText("Version " + "1.3.1" + " (" + 60 + ")");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setView(aboutView);
        builder.create();
        builder.show();

    }

    /**
     * Lists the four themes with the current one preselected. Picking one writes the setting, and
     * onSharedPreferenceChanged then swaps the layout.
     */
    private void showThemePicker() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select a theme");

        final ArrayList<Theme> themes = new ArrayList<>();
        themes.add(new Theme(R.string.theme_classic_name,
                R.string.theme_classic_description,
                R.drawable.theme_classic, "classic"));
        themes.add(new Theme(R.string.theme_dark_name,
                R.string.theme_dark_description,
                R.drawable.theme_dark, "dark"));
        themes.add(new Theme(R.string.theme_bike_name,
                R.string.theme_bike_description,
                R.drawable.theme_bike, "bike"));
        themes.add(new Theme(R.string.theme_minimal_name,
                R.string.theme_minimal_description,
                R.drawable.theme_minimal, "minimal"));
        // Stays -1 when the stored theme matches none of the four, so no row is preselected.
        int selected = -1;
        for (int i = 0, l = themes.size(); i < l; i++) {
            if (themes.get(i).settingsName.equalsIgnoreCase(App.getInstance().getSettings().getTheme())) {
                selected = i;
                break;
            }
        }

        builder.setSingleChoiceItems(new ThemeAdapter(this, themes), selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                App.getInstance().getSettings().setTheme(themes.get(which).settingsName);
                dialogInterface.dismiss();
            }
        });
        // The dialog is created first so its list view can be tinted before it is shown.
        AlertDialog dialog = builder.create();
        dialog.getListView().setBackgroundColor(
                ContextCompat.getColor(this, R.color.colorWorkoutListBackground));

        dialog.show();
    }

    /**
     * Does nothing unless billing setup succeeded. Row 0 is the yearly plan, so which == 0 selects
     * the yearly subscription.
     */
    public void showSubscriptionPicker() {
        if (billingStatus != 1) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_subscription_title);
        builder.setSingleChoiceItems(new SubscriptionAdapter(), -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                purchaseSubscription(which == 0);
            }
        });

        builder.show();
    }

    // *********** ACTIVITY METHODS (OPENING ANOTHER ACTIVITY) ***********

    /**
     * Opens the SettingsActivity.
     */
    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);

        startActivity(intent);
    }

    /**
     * Opens the DeviceListActivity (Bluetooth-devices), where one can connect to Bluetooth devices.
     */
    private void openDeviceList() {
        Intent intent = new Intent(this, DeviceListActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the HistoryActivity, where one can see the history of finished workouts.
     */
    private void openHistory() {
        Intent intent = new Intent(this, HistoryActivity.class);
        startActivity(intent);
    }

    /**
     * Request code 1 makes onActivityResult store the chosen workout id for the next onResume.
     */
    private void openWorkoutList() {
        Intent i = new Intent(this, WorkoutListActivity.class);
        ActivityCompat.startActivityForResult(this, i, 1, null);
    }

    /**
     * Holds the workout chosen before the ad was shown. Closing the ad preloads the next one and
     * then starts that workout.
     */
    private class InterstitialAdListener extends AdListener {

        private String workoutId;

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            loadAdRequest();

            sendWorkoutToService(workoutId);
        }

        public void setWorkoutId(String workoutId) {
            this.workoutId = workoutId;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onActivityResult runs before onResume, so the stored id is picked up in the resume that
        // follows.
        if (resultCode == RESULT_OK && requestCode == 1 && data != null) {
            // update the workout
            pendingWorkoutId = data.getStringExtra("workout_id");
            return;
        }

        // Code 7 is the purchase flow's request code. It goes to the billing helper whatever the
        // result code is.
        if (requestCode == 7) {
            // from subscription-picker
            billingHelper.handleActivityResult(requestCode, resultCode, data);
            return;
        }

        // Code 8 with a result sets the radio station from the name, description and url extras.
        if (resultCode == RESULT_OK && requestCode == 8 && data != null) {

            App.getInstance().getRadioController().setStation(data.getStringExtra("name"), data.getStringExtra("description"),
                    data.getStringExtra("url"));
        }
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        // Records whether setup succeeded, then queries the purchases and the details of both
        // subscription products.
        billingStatus = result.isSuccess() ? 1 : 0;

        if (result.isSuccess()) {
            // query inventory (purchased?)
            try {
                ArrayList<String> skuList = new ArrayList<>();
                skuList.add("premium.month.1");
                skuList.add("premium.year.1");
                billingHelper.queryInventoryAsync(true, null, skuList,
                        new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                                if (result.isSuccess()) {
                                    // does the user have the premium upgrade?
                                    Purchase p;
                                    // The yearly plan is checked first. If both are owned, only
                                    // the yearly purchase is looked at. Only purchase state 0 sets
                                    // premium.
                                    if (inventory.hasPurchase("premium.year.1")) {
                                        p = inventory.getPurchase("premium.year.1");
                                        if (p != null && p.getPurchaseState() == 0) {
                                            App.getInstance().setPremium(true, p.getSku(), p.getPurchaseTime(), p.isAutoRenewing());
                                        }
                                    } else if (inventory.hasPurchase("premium.month.1")) {
                                        p = inventory.getPurchase("premium.month.1");
                                        if (p != null && p.getPurchaseState() == 0) {
                                            App.getInstance().setPremium(true, p.getSku(), p.getPurchaseTime(), p.isAutoRenewing());
                                        }
                                    } else {
                                        // Owning neither plan clears premium. A failed query
                                        // leaves premium as it was.
                                        App.getInstance().setPremium(false, null, 0L, false);
                                    }

                                    if (inventory.hasDetails("premium.year.1")) {
                                        premiumYearlySku = inventory.getSkuDetails("premium.year.1");
                                    }

                                    if (inventory.hasDetails("premium.month.1")) {
                                        premiumMonthlySku = inventory.getSkuDetails("premium.month.1");
                                    }
                                }
                                // Runs whether or not the query succeeded.
                                updateLicenseViews();
                            }
                        });
            } catch (Exception ex) {
                // failed to query
            }
        }
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase info) {
        // Failed results, missing purchases and any purchase state other than 0 are ignored.
        if (!result.isSuccess() || info == null || info.getPurchaseState() != 0) {
            return;
        }

        if (info.getSku().equalsIgnoreCase("premium.month.1")
                || info.getSku().equalsIgnoreCase("premium.year.1")) {
            // Only the two known products grant premium. The state is refreshed and the license
            // views updated afterwards.
            App.getInstance().setPremium(true, info.getSku(), info.getPurchaseTime(), false);

            refreshWorkoutState();

            updateLicenseViews();

        }
    }

    /**
     * Launches the purchase flow for the chosen plan. Request code 7 sends the result back through
     * onActivityResult to the billing helper, and any exception from launching is dropped.
     */
    private void purchaseSubscription(boolean longTerm) {
        try {
            if (longTerm) {
                billingHelper.launchPurchaseFlow(this,
                        "premium.year.1", 7, this);
            } else {
                billingHelper.launchPurchaseFlow(this,
                        "premium.month.1", 7, this);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Lists two fixed rows, yearly then monthly, to match the index used in
     * showSubscriptionPicker.
     */
    public class SubscriptionAdapter extends BaseAdapter {

        ArrayList<SubscriptionProduct> items = new ArrayList<SubscriptionProduct>();
        public SubscriptionAdapter() {
            SubscriptionProduct p = new SubscriptionProduct();
            if (premiumYearlySku != null) {
                p.title = premiumYearlySku.getTitle();
                p.price = premiumYearlySku.getPrice();
                p.description = premiumYearlySku.getDescription();
            } else {
                p.title = "Yearly Premium Subscription";
            }
            items.add(p);

            p = new SubscriptionProduct();
            if (premiumMonthlySku != null) {
                p.title = premiumMonthlySku.getTitle();
                p.price = premiumMonthlySku.getPrice();
                p.description = premiumMonthlySku.getDescription();
            } else {
                p.title = "Monthly Premium Subscription";
            }
            items.add(p);
        }
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The item id comes from the item's hashCode.
            return (long) getItem(i).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            // Recycled rows are reused; a new row is inflated only when none is given.
            if (convertView == null)
                convertView = getLayoutInflater()
                        .inflate(R.layout.subscription_product_item, null);

            SubscriptionProduct item = items.get(position);

            TextView t;
            t = (TextView) convertView.findViewById(R.id.text1);
            t.setText(item.title);

            t = (TextView) convertView.findViewById(R.id.text2);
            t.setText(item.price);

            t = (TextView) convertView.findViewById(R.id.text3);
            t.setText(item.description);
            return convertView;
        }

        /**
         * Row data for one plan. Price and description stay null when the product details are
         * missing.
         */
        private class SubscriptionProduct {
            public String title;
            public String description;
            public String price;

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing the activity also pauses any video.
        if (youtubePlayer != null)
            youtubePlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The billing helper is created once, on the first resume. startSetup reports back through
        // onIabSetupFinished, which sets billingStatus.
        if (billingHelper == null) {
            String p1 = getString(R.string.billing_key);
            String ab1 = p1 + "9PFWeg7wXmkncjkLf8L+ku+XbQXaojgD8bK07Qh77xrq7DjCi2SYo522BQUBbUN" + "zzSc6JnTusA";
            String abc1 = ab1 + "/WdYGVUKUqPbzKQ851xD+MxRycQ6DhZlpdGopGAMq2xGKLAiza4XJsG7xJSIW4It85/zH5fap1/jW" + "+EKxv+0853tphEc8/hAyIrFqHt/dXmkcPctOIVm3fTHQWVdjdtAez" + "oEFPCb9E8DOj0eeCiQL5q3u9D/HV5PbMRhQxbWH+9TsV31uiqulvAsba" + "tcDtQMplaZYe8VgE1rjXkYzcyQ6A0HbwwRhnQoEZn0zcy31cio+JKjZ95EM3ma5QQIDA" + "QAB";
            String base64EncodedPublicKey = abc1;
            billingHelper = new IabHelper(this, base64EncodedPublicKey);
            billingHelper.startSetup(this);
        }

        // A workout chosen in the list is started here. If the service has already started another
        // workout, the user is asked first. Otherwise the new one starts at once.
        if (pendingWorkoutId != null) {
            // ok, user has selected a new workout!
            // but, was there already a previous workout?
            String previousWorkout = null;

            if (App.getInstance().getWorkoutService() != null) {

                try {
                    if (App.getInstance().getWorkoutService().hasBeenStarted()) {
                        previousWorkout = App.getInstance().getWorkoutService().getWorkout();
                    }

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // ask before replacing a workout that has already been started
            if (previousWorkout != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppThemeDialog);
                builder.setMessage(R.string.abort_workout_message);

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The id is passed on before the field is cleared. Answering no just drops
                        // the chosen workout.
                        startWorkoutWithAd(pendingWorkoutId);
                        pendingWorkoutId = null;
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pendingWorkoutId = null;
                        dialog.dismiss();
                    }
                });

                builder.show();
            } else {
                startWorkoutWithAd(pendingWorkoutId);
                pendingWorkoutId = null;
            }

        } else {
            // With no new workout chosen, the service's update() is called, as after a theme swap,
            // so the views reload the current workout state.
            refreshWorkoutState();
        }

        updateLicenseViews();
    }

    /**
     * Does nothing when the service is not bound.
     */
    private void refreshWorkoutState() {
        if (App.getInstance().getWorkoutService() != null) {
            try {
                App.getInstance().getWorkoutService().update();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void startWorkoutWithAd(String workoutId) {

        // The workout starts directly on API level 26, for premium users, or when no interstitial
        // exists or none is loaded. Otherwise the id is stored on the ad's listener and the ad is
        // shown.
        if (Build.VERSION.SDK_INT == 26
                || App.getInstance().isPremium() || interstitialAd == null || !interstitialAd.isLoaded()) {
            sendWorkoutToService(workoutId);
        } else {
            // note: the sendWorkoutToService will be called after the ad has been closed

            ((InterstitialAdListener) interstitialAd.getAdListener())
                    .setWorkoutId(workoutId);

            interstitialAd.show();
        }
    }

    /**
     * Non-premium users need checked consent that is either personalized or non-personalized.
     * Unchecked consent returns silently. Any other status shows a toast and returns, so the
     * workout is not started.
     */
    private void sendWorkoutToService(String workoutId) {

        if (!App.getInstance().isPremium()) {

            if (!App.getInstance().isConsentChecked()) {
                return;
            }

            if (App.getInstance().getConsentStatus() != ConsentStatus.PERSONALIZED
                    && App.getInstance().getConsentStatus() != ConsentStatus.NON_PERSONALIZED) {
                Toast.makeText(this, "Sorry, you need to consent to ads (settings) or buy the premium version (bottom of drawer menu)", Toast.LENGTH_LONG).show();
                return;
            }
        }

        App.getInstance().getUsageTracker().onWorkoutStarted();

        // The split is closed again before the new workout loads, and it opens once the
        // "workout_loaded" broadcast delivers video ids.
        if (splitView != null) {
            splitView.setSplitFraction(0.0f);
        }

        // The workout is looked up now. Handing it to the service is posted to the UI queue
        // through the interval button.
        final Workout workout = App.getInstance().getWorkoutStore().findById(workoutId);

        // hand the workout to the service from the UI queue
        intervalColorButton.post(new Runnable() {

            @Override
            public void run() {
                if (App.getInstance().getWorkoutService() != null) {
                    try {
                        App.getInstance().getWorkoutService().setWorkout(new IWorkout(workout));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Only the during-workout variant (initial false) is opened here. The neutral button always
     * logs an event and opens the subscription picker.
     */
    private void showCropWorkoutDialog(final boolean initial) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.AppThemeDialog);
        builder.setMessage(getString(initial
                ? R.string.crop_workout_message_initial
                : R.string.crop_workout_message,
                DisplayUtils.formatDurationWords(-1000)));

        builder.setNeutralButton(R.string.crop_workout_buy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                App.getInstance().getTracker().logEvent(initial
                        ? "before_workout"
                        : "during_workout");

                showSubscriptionPicker();
            }
        });

        // The initial variant only logs the cancel. The during-workout variant logs it and closes
        // the workout by setting the service's workout to null.
        builder.setPositiveButton(initial
                        ? R.string.crop_workout_close_initial
                        : R.string.crop_workout_close,
                initial
                        ? new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.getInstance().getTracker().logEvent("cancel_before_workout");
                    }
                }
                        : new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.getInstance().getTracker().logEvent("cancel_during_workout");
                        // close the workout;
                        if (App.getInstance().getWorkoutService() != null) {
                            try {
                                App.getInstance().getWorkoutService().setWorkout(null);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
        builder.show();
    }

    /**
     * Both split-view callbacks do nothing.
     */
    @Override
    public void onExpandEnd() {

    }

    @Override
    public void onCollapseStart() {

    }

    /**
     * The same workout-list extra as in onCreate, here for intents delivered to the running
     * instance.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("open_workout_list", false)) {
            openWorkoutList();
        }
    }

    @Override
    protected void onDestroy() {
        if (billingHelper != null) {

            // Disposed only after setup succeeded, and any exception is ignored. The field is
            // cleared in every case.
            if (billingStatus == 1) {

                try {
                    billingHelper.dispose();
                } catch (Exception e) {

                }
            }
            billingHelper = null;
        }

        // Undoes the registrations made in onCreate: both receivers, the setting listener and the
        // drawer listener.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                workoutReceiver);

        unregisterReceiver(networkReceiver);

        App.getInstance().getSettings().unregisterListener(this);

        DrawerLayout mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawer.removeDrawerListener(drawerToggle);

        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // The theme is rebuilt only when the stored value really differs. The field is updated
        // first because getThemeStyleRes and getContentLayoutRes read it.
        if ("theme".equalsIgnoreCase(key)) {
            if (!theme.equalsIgnoreCase(App.getInstance().getSettings().getTheme())) {
                theme = App.getInstance().getSettings().getTheme();

                View oldMainPart = findViewById(R.id.mainPart);

                ViewGroup parent = (ViewGroup) oldMainPart.getParent();

                LayoutInflater themeInflater = LayoutInflater.from(
                        new ContextThemeWrapper(MainActivity.this, getThemeStyleRes()));
                // The new content is inflated with the new theme's style and added to the same
                // parent, then the old mainPart is removed.
                themeInflater.inflate(getContentLayoutRes(), parent, true);

                parent.removeView(oldMainPart);

                // The field still points at the old layout's player here, so it is stopped and
                // destroyed before initViews looks up the new one.
                if (youtubePlayer != null) {
                    youtubePlayer.stop();
                    youtubePlayer.destroy();
                    youtubePlayer = null;
                }

                // Re-reads every view field from the new layout, then applies the window style,
                // which includes classic here, unlike onCreate.
                initViews();

                applyThemeStyle();

                // reload the workout state into the new views
                refreshWorkoutState();

                // The service's state is reloaded into the new views before the parent is asked to
                // lay out again.
                parent.requestLayout();
            }
        } else if ("show_overview".equalsIgnoreCase(key)) {

            // Only the overview's visibility follows this setting.
            if (overviewWorkout != null) {
                overviewWorkout.setVisibility(App.getInstance().getSettings().isShowOverview() ? View.VISIBLE : View.GONE);
            }
        } else if (App.getInstance().getSettings().hrZoneKey.equalsIgnoreCase(key)) {

            // setting = hr zone
            if (heartRateZoneView != null)
                heartRateZoneView.setVisibility(View.GONE);
        }
    }

    /**
     * Gives the interval button and background the color DisplayUtils assigns to the intensity.
     */
    private void setIntervalIntensity(Intensity intensity) {
        int intensityColor = DisplayUtils.getIntensityColor(this, intensity, false);
        intervalColorButton.setColor(intensityColor);

        if (intervalColorBackground != null) {
            intervalColorBackground.setBackgroundColor(intensityColor);
        }
    }
}
