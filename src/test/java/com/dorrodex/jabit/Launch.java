package com.dorrodex.jabit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start: runs the app under Robolectric as the launcher would. It starts the manifest's launcher
 * activity, lets the main looper run past the splash, follows each activity started and prints the screen
 * that shows. {@code -Dtaps=id,id,…} taps the views with those ids in turn, as a user would.
 * Run with {@code mvn -q test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Host.install();
        // This must come before run, so frames follow the clock from the first activity on.
        framesWithTheClock();
        run(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Starts the app's activity that takes the intent, as the system does, taps the -Dtaps views and prints what
     * shows; returns the activity on screen, or null when none of the app's activities takes the intent.
     */
    private static Activity run(Intent intent) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // setPackage limits the match to the app's own activities, and the first match is started
        // by class name.
        java.util.List<ResolveInfo> targets = app.getPackageManager()
                .queryIntentActivities(intent.setPackage(app.getPackageName()), 0);
        if (targets.isEmpty()) {
            System.out.println("No activity of the app opens " + intent);
            return null;
        }
        Activity activity = tap(settle(Host.start(intent.setClassName(app, targets.get(0).activityInfo.name))));
        print(activity);
        printDialog(activity);
        return activity;
    }

    /** Taps the views named by -Dtaps in turn (in a showing dialog first; the app's ids, else android ids such as button1); menu:id picks a menu item. */
    private static Activity tap(Activity activity) {
        android.content.res.Resources resources = activity.getResources();
        // The default "" splits to one empty entry, which is skipped. The "menu:" prefix is 5
        // characters long.
        for (String id : System.getProperty("taps", "").split(",")) {
            if (id.isEmpty()) {
                continue;
            }
            if (id.startsWith("menu:")) {
                System.out.println("> menu " + id.substring(5));
                shadowOf(activity).clickMenuItem(resources.getIdentifier(id.substring(5), "id", activity.getPackageName()));
                activity = settle(activity);
                continue;
            }
            // getIdentifier returns 0 for an unknown name, and then the android package is tried,
            // as for button1.
            int own = resources.getIdentifier(id, "id", activity.getPackageName());
            View target = find(activity, own != 0 ? own : resources.getIdentifier(id, "id", "android"));
            System.out.println("> tap " + id + (target == null ? " (not on screen)" : ""));
            if (target != null) {
                tapOn(target);
                activity = settle(activity);
            }
        }
        return activity;
    }

    /**
     * Passes 10 s of frames, grants any permission request and settles again, prints intents for
     * other apps, then follows each started screen.
     */
    private static Activity settle(Activity activity) {
        pass(Duration.ofSeconds(10));
        String[] allowed = Host.allow(activity);
        if (allowed != null) {
            System.out.println("> allow " + String.join(", ", allowed));
            return settle(activity);
        }
        Intent sent = shadowOf(activity).peekNextStartedActivity();
        if (sent != null && sent.getComponent() == null) {
            // for another app (a share chooser, a store page): shown, not followed
            shadowOf(activity).getNextStartedActivity();
            Intent inner = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("> sent " + sent.getAction() + (inner != null ? " " + inner.getAction() + " "
                    + inner.getParcelableExtra(Intent.EXTRA_STREAM) : " " + sent.getData()));
        }
        // Each followed screen pushes the one under it, so closed() can return to it when it
        // finishes.
        for (Activity next = Host.follow(activity); next != null; next = Host.follow(activity)) {
            CALLERS.push(activity);
            activity = next;
            pass(Duration.ofSeconds(10));
        }
        return closed(activity);
    }

    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getName()
                + (activity.getTitle() != null ? " \"" + activity.getTitle() + "\"" : ""));
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A hidden view's children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = null;
        if (view.getId() != View.NO_ID) {
            try {
                // Ids made at run time have no resource entry, so they print as unnamed.
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (android.content.res.Resources.NotFoundException e) {
                id = null;
            }
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        boolean shown = id != null || (text != null && text.length() > 0);
        if (shown) {
            System.out.println(indent + (id != null ? id : view.getClass().getSimpleName())
                    + (text != null && text.length() > 0 ? ": " + text.toString().replace('\n', ' ') : "")
                    + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children of a view that printed nothing keep its indent.
                print(group.getChildAt(i), shown ? indent + "  " : indent);
            }
        }
    }

    /** The radio's Icecast directory cannot be reached here: its replacement in stubs/ answers as the JVM's HTTP proxy. */
    @org.junit.Before
    public void icecastDirectory() throws java.io.IOException {
        // Runs before both tests. The stream length is 10 * 60 * 60 * 1000 = 36,000,000 ms.
        org.xiph.dir.IcecastDirectoryServer.startAsProxy();
        // the device's media player: every stream it is given plays on for ten hours, longer than any run lasts,
        // as a live stream does (its stations are made up)
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(10 * 60 * 60 * 1000, 0));
    }

    /**
     * Opens a file or link as another app would: {@code -Dview=uri} (with {@code -Dtype=mime} if wanted) goes as an
     * ACTION_VIEW to the activity the manifest's filters pick, and the dialog or screen that shows is printed.
     * {@code -Dtaps} taps views of a showing dialog first (android ids: button1 = OK, button2 = Cancel), else of
     * the screen. Run with {@code mvn -q test -Dtest=Launch#view -Dview=file:///path/x.workout}; without
     * {@code -Dview} it does nothing.
     */
    @Test
    public void view() throws Exception {
        // Without -Dview the test returns at once, so a plain test run passes.
        String uri = System.getProperty("view", "");
        if (uri.isEmpty()) {
            return;
        }
        Host.install();
        // background tasks run at once, so each step is done before the screen is printed
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With no -Dtype the type is null, and only the Uri picks the activity.
        Activity activity = run(new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse(uri),
                System.getProperty("type")));
        if (activity != null && activity.isFinishing()) {
            System.out.println("(the activity has finished)");
        }
    }

    /** The dialog showing over the activity, or null. */
    private static android.app.Dialog dialog(Activity activity) {
        // The latest dialog may belong to an earlier screen. Its context is unwrapped through
        // ContextWrapper layers to see whether it is this activity.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.content.Context context = dialog != null && dialog.isShowing() ? dialog.getContext() : null;
        while (context instanceof android.content.ContextWrapper && context != activity) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context == activity ? dialog : null;
    }

    /** The view with the given id in the dialog showing over the activity, else in the activity. */
    private static View find(Activity activity, int id) {
        View view = dialog(activity) != null ? dialog(activity).findViewById(id) : null;
        return view != null ? view : activity.findViewById(id);
    }

    private static void printDialog(Activity activity) {
        if (dialog(activity) != null) {
            System.out.println("Dialog over it:");
            print(dialog(activity).getWindow().getDecorView(), "  ");
        }
    }

    /** The screens under the one showing, the last one started first. */
    private static final java.util.Deque<Activity> CALLERS = new java.util.ArrayDeque<>();

    /**
     * As the system does when a screen closes: the screen below it comes back, gets the closed one's result
     * (when it asked for one) and resumes.
     */
    private static Activity closed(Activity activity) {
        // Only a finishing screen with a caller under it goes back. Otherwise it stays the screen
        // shown.
        if (!activity.isFinishing() || CALLERS.isEmpty()) {
            return activity;
        }
        Activity caller = CALLERS.pop();
        // A caller that has finished too is skipped, down to the first live one.
        if (caller.isFinishing()) {
            return closed(caller);
        }
        android.app.Instrumentation system = org.robolectric.util.ReflectionHelpers.callInstanceMethod(
                RuntimeEnvironment.getActivityThread(), "getInstrumentation");
        // Pause, then result, then resume is the order the system uses, so onActivityResult runs
        // between them.
        system.callActivityOnPause(caller);
        try {
            shadowOf(caller).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                    shadowOf(activity).getResultIntent());
        } catch (RuntimeException notForResult) {
            // started without asking for a result
        }
        system.callActivityOnResume(caller);
        // The result may start or finish more screens, so the caller is settled again.
        return settle(caller);
    }

    /** A finger on a view taps it, or the nearest view around it that takes taps (a list row under its text). */
    private static void tapOn(View view) {
        // Stops at the root, whose parent is not a View.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * A device draws a frame every 16 ms as its clock runs. Robolectric's default instead moves the clock on for
     * each frame asked for, so a playing workout, whose every second starts an animation, would race to its end.
     */
    private static void framesWithTheClock() {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    }

    /** Lets the given time pass frame by frame. */
    private static void pass(Duration duration) {
        // 10 s is 625 steps of 16 ms. A duration that is not a whole number of frames rounds up;
        // for example, 20 ms runs 2 frames.
        for (long ms = 0; ms < duration.toMillis(); ms += 16) {
            Host.advance(Duration.ofMillis(16));
        }
    }
}
