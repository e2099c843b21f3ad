/*
 * Robolectric tests for the workout list: its ordering, how it reacts to a rewritten workout file,
 * its empty state, and the chain of results that carries a choice from the list to the main
 * screen. seed is shared with the detail and editor tests; it marks the app ready, accepts the
 * agreement, runs the list's initialize and waits until the store holds the three built-ins.
 * titles joins the rows' titles with commas in screen order, and every ordering check compares
 * that string.
 */
package com.dorrodex.jabit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.WorkoutSerializer;
import com.dorrodex.jabitcommon.models.Intensity;
import com.dorrodex.jabitcommon.models.Workout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WorkoutListTest {

    @Before
    public void setUp() throws InterruptedException {
        Host.install();
    }

    /** Copies the built-in workouts as the accepted agreement does and waits for the store to list them. */
    static void seed() throws InterruptedException {
        App app = App.getInstance();
        app.setReady(true);
        app.getSettings().setEulaAccepted(true);
        WorkoutListActivity.initialize(app, false);
        // Waits on the store's count, since the store is what the list and the other tests read.
        Host.await(() -> app.getWorkoutStore().getWorkouts().size() == 3);
    }

    static String titles(RecyclerView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows laid out as children are read, so rows scrolled out of view would be
            // missing.
            titles.append(i == 0 ? "" : ",").append(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
        }
        return titles.toString();
    }

    @Test
    public void sortByLength() throws InterruptedException {
        seed();
        Activity activity = Host.start(WorkoutListActivity.class, new Intent());
        RecyclerView list = activity.findViewById(R.id.workout_list);
        assertEquals("Endurance,Pyramid,Tabata", titles(list));

        shadowOf(activity).clickMenuItem(R.id.action_sort_length_asc);
        Host.idle();

        // Ascending length puts Tabata first as the shortest and Endurance last as the longest.
        assertEquals("Tabata,Pyramid,Endurance", titles(list));
        assertEquals(View.GONE, activity.findViewById(R.id.no_items).getVisibility());
    }

    @Test
    public void rewrittenFileTakesItsPlaceInTheOrder() throws Exception {
        seed();
        WorkoutRepository store = App.getInstance().getWorkoutStore();
        // Parsing the stored workout's JSON gives an object that can be changed and written
        // without going through the store.
        Workout tabata = WorkoutSerializer.parseWorkout(WorkoutSerializer.workoutToJson(store.findById("builtin_tabata")));
        tabata.setIntensity(Intensity.Rest); // was the hardest, now the easiest
        // Writes the file directly and not through the store, so the store has to notice the
        // change on disk.
        new WorkoutSerializer().saveWorkout(new File(App.getInstance().getFilesDir(), "workouts/builtin_tabata.workout"), tabata);
        // Polls until the store has taken up the rewritten file.
        Host.await(() -> store.findById("builtin_tabata").getIntensity() == Intensity.Rest);
        // Moving from last to first shows that the store sorts again after reloading, not just
        // that it updates the workout in place.
        assertEquals("builtin_tabata", store.getWorkouts().get(0).getId());
    }

    @Test
    public void chosenWorkoutIsLoadedByTheMainScreen() throws Exception {
        seed();
        ActivityController<MainActivity> main = Host.mainScreen();
        // The interval color button opens the list for a result, with request code 1.
        main.get().findViewById(R.id.btnIntervalColor).performClick();
        ShadowActivity.IntentForResult toList = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(1, toList.requestCode);

        Activity list = Host.start(WorkoutListActivity.class, toList.intent);
        ((RecyclerView) list.findViewById(R.id.workout_list)).getChildAt(2).performClick();
        ShadowActivity.IntentForResult toDetail = shadowOf(list).getNextStartedActivityForResult();
        Activity detail = Host.start(WorkoutDetailActivity.class, toDetail.intent);
        detail.findViewById(R.id.fab).performClick();
        assertTrue(detail.isFinishing());

        // Results are handed back by hand along the chain, first from the detail screen to the
        // list, then from the list to the main screen.
        shadowOf(list).receiveResult(toDetail.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertTrue(list.isFinishing());
        // The main screen is paused while it takes the result, as it would be with another screen
        // in front of it.
        main.pause();
        shadowOf(main.get()).receiveResult(toList.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        main.resume();
        Host.idle();

        // The chosen Tabata becomes the workout service's workout, and the play button shows once
        // a workout is set.
        assertEquals("builtin_tabata", App.getInstance().getWorkoutService().getWorkout());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.btnPlay).getVisibility());
    }

    @Test
    public void emptyFolderShowsNoItems() {
        // No seed here, so the store has no workouts and the list must show its empty view.
        Activity activity = Host.start(WorkoutListActivity.class, new Intent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_items).getVisibility());
    }
}
