package com.dorrodex.jabit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingStandInService;
import com.dorrodex.jabit.service.WorkoutService;
import com.dorrodex.jabitcommon.WorkoutSerializer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * What Android does for the app and Robolectric does not: it hands the bound WorkoutService to App's
 * ServiceConnection and answers the Play billing bind with the billing stand-in, as a device with a store
 * would. Also runs the main looper and follows started activities, as the system would, and holds the steps
 * several tests take: waiting for background work, the main screen past the agreement, a stored workout.
 */
public final class Host {

    /**
     * Static, so the next install can destroy the previous test's service.
     */
    public static WorkoutService workoutService;

    private Host() {
    }

    /** Call first thing in a test. */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);

        if (workoutService != null) {
            workoutService.onDestroy(); // an earlier test's: its process is gone, and its service with it
        }
        Intent workoutIntent = new Intent(app, WorkoutService.class);
        workoutService = Robolectric.buildService(WorkoutService.class, workoutIntent).create().get();
        ComponentName workoutComponent = new ComponentName(app, WorkoutService.class);
        IBinder workoutBinder = workoutService.onBind(workoutIntent);
        // Binds made from now on with an equal intent get this service.
        shadow.setComponentNameAndServiceForBindServiceForIntent(workoutIntent, workoutComponent, workoutBinder);
        // App bound the service in its onCreate, before this: Robolectric answers such a bind with no
        // service, so deliver the service to the connections bound so far, as Android would have.
        ShadowLooper.idleMainLooper();
        // Connections that App made before the mapping above existed are handed the service here.
        for (ServiceConnection connection : shadow.getBoundServiceConnections()) {
            connection.onServiceConnected(workoutComponent, workoutBinder);
        }

        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        InAppBillingStandInService billing = Robolectric.setupService(InAppBillingStandInService.class);
        shadow.setComponentNameAndServiceForBindServiceForIntent(billingIntent,
                new ComponentName("com.android.vending", InAppBillingStandInService.class.getName()),
                billing.onBind(billingIntent));
        MusicLibrary.install();
        idle();
    }

    /** Runs what is due on the main looper and on the service's handler thread. */
    public static void idle() {
        // Three rounds, because work on one looper can post to another, for example main to the
        // service thread and back.
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers whose thread has ended are skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main looper's clock run for the given time, as the device's clock would. */
    public static void advance(Duration duration) {
        // Moves the main looper's clock forward and runs the tasks that fall due, then lets their
        // follow-ups run.
        ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        idle();
    }

    /** Starts an activity as the system does for the given intent. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /** Starts the activity that {@code from} started last, or returns null when it started none. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // An intent without a component, such as a chooser, is not started, and null is returned.
        return next == null || next.getComponent() == null ? null : start(next);
    }

    /** Hands the result of {@code started}, which {@code from} started for a result, back to {@code from}. */
    public static void returnResult(Activity from, Activity started) {
        shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
                shadowOf(started).getResultIntent());
        idle();
    }

    /** Runs the loopers until work on other threads has delivered and {@code done} holds; fails after ten seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms give the ten-second limit.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("still waiting after 10 s");
        }
        // One more idle, so whatever the awaited work posted afterwards is delivered too.
        idle();
    }

    /** The views under {@code root}, itself included, that match, in layout order. */
    public static List<View> find(View root, Predicate<View> match) {
        List<View> found = new ArrayList<>();
        if (match.test(root)) {
            found.add(root);
        }
        // Depth first, each parent before its children, which gives layout order.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) root).getChildAt(i), match));
        }
        return found;
    }

    /** Starts the activity the intent names, as the system does. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            // An unchecked cast: if the named class is no Activity, it fails once started.
            return start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers the permission request {@code from} made last as a user tapping Allow in the system's dialog: each
     * permission is granted. Returns the permissions asked for, or null when {@code from} started no such request.
     */
    public static String[] allow(Activity from) {
        Intent ask = shadowOf(from).peekNextStartedActivity();
        if (ask == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(ask.getAction())) {
            return null;
        }
        // The request is consumed so the next getNextStartedActivity sees what follows it.
        shadowOf(from).getNextStartedActivity();
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        shadowOf(from).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
        idle();
        return names;
    }

    /** Stores the workout given as JSON in the app's workout store, as the editor's save does. */
    public static void saveWorkout(String json) {
        App.getInstance().getWorkoutStore().saveWorkout(WorkoutSerializer.parseWorkout(json));
    }

    /** Starts the main screen of a user who has accepted the agreement; the controller pauses and resumes it. */
    public static ActivityController<MainActivity> mainScreen() {
        App.getInstance().getSettings().setEulaAccepted(true);
        App.getInstance().setReady(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        idle();
        return controller;
    }

    /** Hands the main screen the workout list's answer as the system does: paused, a result for request 1, resumed. */
    public static void choose(ActivityController<MainActivity> main, String workoutId) {
        // Pause, result, resume: the order in which the system hands a result to a waiting
        // activity.
        main.pause();
        main.get().onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("workout_id", workoutId));
        main.resume();
        idle();
    }

    /** Collects the app's local broadcasts of the given actions from now on, as they arrive. */
    public static List<Intent> broadcasts(String... actions) {
        // The list is filled on the main thread as broadcasts are dispatched, so read it after
        // idle().
        List<Intent> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The receiver is never unregistered. It keeps collecting for the rest of the test.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        return seen;
    }
}
