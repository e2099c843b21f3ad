package com.dorrodex.jabit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandInService;
import com.dorrodex.jabit.service.WorkoutService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * What Android does for the app and Robolectric does not: it hands the bound WorkoutService to App's
 * ServiceConnection and answers the Play billing bind with the billing stand-in, as a device with a store
 * would. Also runs the main looper and follows started activities, as the system would.
 */
public final class Host {

    public static WorkoutService workoutService;

    private Host() {
    }

    /** Call before App's pending binds are delivered (first thing in a test). */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);

        Intent workoutIntent = new Intent(app, WorkoutService.class);
        workoutService = Robolectric.buildService(WorkoutService.class, workoutIntent).create().get();
        shadow.setComponentNameAndServiceForBindServiceForIntent(workoutIntent,
                new ComponentName(app, WorkoutService.class), workoutService.onBind(workoutIntent));

        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        InAppBillingStandInService billing = Robolectric.setupService(InAppBillingStandInService.class);
        shadow.setComponentNameAndServiceForBindServiceForIntent(billingIntent,
                new ComponentName("com.android.vending", InAppBillingStandInService.class.getName()),
                billing.onBind(billingIntent));
        idle();
        connectEarlyBinds();
    }

    /** Runs what is due on the main looper and on the service's handler thread. */
    public static void idle() {
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main looper's clock run for the given time, as the device's clock would. */
    public static void advance(Duration duration) {
        ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        idle();
    }

    /** Starts an activity as the system does for the given intent. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /** Starts the activity that {@code from} started last, or returns null when it started none. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return start(type, next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Robolectric looks up a bind's service when bindService is called, so App's bind in onCreate (made
     * before install) got none: hand the WorkoutService to the binds made so far, as the system would.
     */
    private static void connectEarlyBinds() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, WorkoutService.class);
        for (android.content.ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(new ComponentName(app, WorkoutService.class), workoutService.onBind(intent));
        }
    }
}
