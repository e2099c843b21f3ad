/*
 * Robolectric tests that feed messages, as if from a paired watch, into WearMessagingService and
 * check the player's broadcasts and state, the list answer sent back and how the phone opens the
 * workout list. setUp saves one two-interval workout through Host, starts recording five workout
 * broadcast actions and creates the service. send clears that record, delivers one message path,
 * lets 500 ms pass on Host's clock and picks the last broadcast of the wanted action. The tests
 * share the player obtained from App, so commandsActAsThePhoneControls relies on its calls running
 * in the order written.
 */
package com.dorrodex.jabit.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorrodex.jabit.App;
import com.dorrodex.jabit.Host;
import com.dorrodex.jabit.MainActivity;
import com.dorrodex.jabit.SplashActivity;
import com.dorrodex.jabit.WorkoutListActivity;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

/** Job J25: the watch's commands act as the phone's controls, and its workout list is answered. */
@RunWith(RobolectricTestRunner.class)
public class WatchLinkTest {

    /**
     * Holds the broadcasts of the five actions named in setUp; send empties it before each
     * message, so it only ever holds what one message caused.
     */
    private List<Intent> events;
    private WearMessagingService wear;
    private IWorkoutService player;

    @Before
    public void setUp() {
        Host.install();
        // One workout, id w1, with intervals one and two of 60 s each, so next and previous in the
        // test can only move between these two names.
        Host.saveWorkout(
                "{\"id\":\"w1\",\"name\":\"Short\",\"description\":\"Two steps\",\"intensity\":\"Easy\",\"intervals\":["
                        + "{\"type\":\"Interval\",\"data\":{\"name\":\"one\",\"intensity\":\"Easy\",\"lengthInSeconds\":60}},"
                        + "{\"type\":\"Interval\",\"data\":{\"name\":\"two\",\"intensity\":\"Hard\",\"lengthInSeconds\":60}}]}");
        // Only these actions are recorded, so send returns null for any other action, including
        // the empty one.
        events = Host.broadcasts("workout_loaded", "workout_started", "workout_paused", "workout_aborted",
                "workout_interval_changed");
        wear = Robolectric.setupService(WearMessagingService.class);
        player = App.getInstance().getWorkoutService();
    }

    /** Delivers a watch message and returns the last workout broadcast of the given action it caused. */
    private Intent send(String path, String action) {
        events.clear();
        wear.onMessageReceived(new MessageEvent(path, "watch"));
        // Lets 500 ms pass on Host's clock before events is read; the test relies on the message's
        // broadcasts having been sent within that time.
        Host.advance(java.time.Duration.ofMillis(500));
        Intent last = null;
        for (Intent event : events) {
            // Each match replaces the one before, so the last broadcast of that action wins; with
            // no match, or an empty action, last stays null.
            last = event.getAction().equals(action) ? event : last;
        }
        return last;
    }

    @Test
    public void commandsActAsThePhoneControls() throws Exception {
        // The steps run in order and each acts on the state the one before left: load w1, play,
        // next, previous, pause, update, abort.
        assertNotNull(send("/load_workout/w1", "workout_loaded"));
        assertEquals("w1", player.getWorkout());
        assertNotNull(send("/play_workout", "workout_started"));
        assertTrue(player.isRunning());
        // From interval one, next goes to two and previous back to one, the only two names the
        // saved workout has.
        assertEquals("two", send("/workout_next", "workout_interval_changed").getStringExtra("interval_name"));
        assertEquals("one", send("/workout_prev", "workout_interval_changed").getStringExtra("interval_name"));
        assertNotNull(send("/pause_workout", "workout_paused"));
        assertFalse(player.isRunning());
        // An update request is expected to answer with a fresh workout_loaded broadcast naming w1
        // in its workout_id extra.
        assertEquals("w1", send("/workout_update", "workout_loaded").getStringExtra("workout_id"));
        assertNotNull(send("/workout_abort", "workout_aborted"));
        assertNull(player.getWorkout());
    }

    @Test
    public void destroyingTheServiceEndsItsEventSender() throws Exception {
        Node watch = () -> "watch";
        // A capability change listing one node is what this test uses to start the sender thread,
        // found next by its class name among all live threads.
        Host.workoutService.onCapabilityChanged(() -> Collections.singleton(watch));
        // findFirst().get() throws when no thread of that class is running, failing the test
        // before onDestroy is reached.
        Thread sender = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getSimpleName().equals("EventSenderThread")).findFirst().get();
        Host.workoutService.onDestroy();
        // Waits at most one second; join returns quietly on timeout, so isAlive below makes the
        // verdict.
        sender.join(1000);
        assertFalse(sender.isAlive());
    }

    @Test
    public void workoutListIsAnsweredAndOpenedOnThePhone() {
        // The empty action matches no recorded broadcast; only the side effect, the log line read
        // next, is checked.
        send("/workout_list", "");
        // The first entry under the Wearable log tag is the reply: the path followed by a JSON
        // array of id, name and description per workout.
        String answer = ShadowLog.getLogsForTag("Wearable").get(0).msg;
        assertEquals("message to watch /workout_list [[\"w1\",\"Short\",\"Two steps\"]]", answer);

        // While the app is not ready the request opens SplashActivity instead of the list.
        App.getInstance().setReady(false);
        send("/open_workout_list", "");
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());

        App.getInstance().setReady(true);
        // Once ready and with the EULA accepted, the request starts an activity carrying
        // open_workout_list, and MainActivity started with that intent goes on to
        // WorkoutListActivity for a result.
        App.getInstance().getSettings().setEulaAccepted(true);
        send("/open_workout_list", "");
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("open_workout_list", false));
        MainActivity main = (MainActivity) Host.start(MainActivity.class, open);
        assertEquals(WorkoutListActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
