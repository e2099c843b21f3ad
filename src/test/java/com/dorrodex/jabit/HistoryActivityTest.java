/*
 * Tests the history list against two records written straight to files/history before the screen
 * starts: Tempo, dated one day earlier, and Sprints, which also gets an empty .fit file beside its
 * .hist. The list fills on a loading thread, so each read of the rows first waits through settle
 * for the loader view to hide. The tests cover newest-first order, search, both sort menu items,
 * opening the detail screen, swipe-to-delete with its confirm dialog, clearing everything, and
 * that a destroyed screen keeps no receiver for workout updates.
 */
package com.dorrodex.jabit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.dorrodex.jabitapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    private File history;
    private HistoryActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Host.install();
        history = new File(RuntimeEnvironment.getApplication().getFilesDir(), "history");
        // 1709362800000 minus 1709276400000 is 86,400,000 ms, exactly one day, so Tempo is the
        // older record and newest-first puts Sprints on top.
        HistoryRecords.write("20240301_070000", new Date(1709276400000L), "Tempo", "steady morning ride",
                new int[] {60, 3, 140, 200, 85});
        HistoryRecords.write("20240302_070000", new Date(1709362800000L), "Sprints", "short and hard",
                new int[] {30, 4, 170, 400, 100}, new int[] {30, 1, 120, 100, 70});
        // This empty .fit file lets the delete test check that removing Sprints' record removes
        // the file beside it as well.
        new File(history, "20240302_070000.fit").createNewFile();
        activity = Host.start(HistoryActivity.class, new Intent());
        list = activity.findViewById(R.id.workout_list);
        settle();
    }

    /** Lets the loading thread finish and the main looper publish the rows. */
    private void settle() throws InterruptedException {
        Host.await(() -> activity.findViewById(R.id.loader).getVisibility() != View.VISIBLE);
    }

    /**
     * Reads the title of each row the RecyclerView has attached, in screen order. The assertions
     * compare these against whole lists, so with two records both rows must be attached.
     */
    private String[] titles() throws InterruptedException {
        settle();
        String[] titles = new String[list.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString();
        }
        return titles;
    }

    @Test
    public void listsNewestFirstSearchesSortsAndOpensDetail() throws Exception {
        assertArrayEquals(new String[] {"Sprints", "Tempo"}, titles());

        MenuItem searchItem = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        searchItem.expandActionView();
        SearchView search = (SearchView) searchItem.getActionView();
        // MORNING matches only Tempo's description, steady morning ride, so the search looks at
        // descriptions and ignores case.
        search.setQuery("MORNING", false);
        assertArrayEquals(new String[] {"Tempo"}, titles());
        // Clearing the query brings both rows back before the sort checks.
        search.setQuery("", false);

        // By name, Sprints comes before Tempo. Oldest-first then puts Tempo, dated a day earlier,
        // at the top.
        shadowOf(activity).clickMenuItem(R.id.action_sort_name);
        assertArrayEquals(new String[] {"Sprints", "Tempo"}, titles());
        shadowOf(activity).clickMenuItem(R.id.action_sort_date_asc);
        assertArrayEquals(new String[] {"Tempo", "Sprints"}, titles());

        // After the oldest-first sort, row 1 is Sprints, so the detail intent must carry its id.
        list.getChildAt(1).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("20240302_070000", detail.getStringExtra("item_id"));
    }

    @Test
    public void swipeAsksFirstAndDeleteRemovesRecordAndItsFit() throws Exception {
        // Swiping row 0, Sprints under newest-first, asks first. Cancel leaves both rows and the
        // .hist file untouched.
        WorkoutEditTest.swipe(list, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertArrayEquals(new String[] {"Sprints", "Tempo"}, titles());
        assertTrue(new File(history, "20240302_070000.hist").exists());

        WorkoutEditTest.swipe(list, 0);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming removes Sprints' .hist and its .fit, so only Tempo's file is left in the
        // folder.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertArrayEquals(new String[] {"Tempo"}, titles());
        assertArrayEquals(new String[] {"20240301_070000.hist"}, history.list());
    }

    @Test
    public void closedListNoLongerHearsUpdates() {
        // Robolectric's instrumentation runs pause, stop and destroy in the order the system uses
        // to end the screen.
        Instrumentation system = ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getActivityThread(), "getInstrumentation");
        system.callActivityOnPause(activity);
        system.callActivityOnStop(activity);
        system.callActivityOnDestroy(activity);
        // sendBroadcast returns false when no registered receiver matches, so this shows the
        // screen removed its workouts_update receiver while it was torn down.
        assertFalse(LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("workouts_update")));
    }

    @Test
    public void clearAllEmptiesHistoryAndShowsEmptyView() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_delete_all);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View empty = activity.findViewById(R.id.no_items);
        // The empty view is awaited rather than checked at once, because the deletion and the
        // reload reach the screen only through the loopers.
        Host.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(0, titles().length);
        assertEquals(0, history.list().length);
    }
}
