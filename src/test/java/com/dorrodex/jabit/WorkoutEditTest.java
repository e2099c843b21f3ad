/*
 * Robolectric tests for the workout editor: creating and editing a workout's details, discarding
 * changes on back, and reshaping the interval tree by drag, swipe and the group count buttons.
 * Gestures are sent as raw MotionEvents to the interval RecyclerView, in the list's own
 * coordinates as the middle helper computes them. Host.idle follows each event, so queued work
 * runs before the next one. describe flattens a workout's tree into one short string, so each step
 * can be checked with a single assert. setUp seeds the three built-in workouts, and the two-group
 * tests also store their own workout through Host.saveWorkout.
 */
package com.dorrodex.jabit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.models.Intensity;
import com.dorrodex.jabitcommon.models.Interval;
import com.dorrodex.jabitcommon.models.IntervalGroup;
import com.dorrodex.jabitcommon.models.Workout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class WorkoutEditTest {

    @Before
    public void setUp() throws InterruptedException {
        Host.install();
        WorkoutListTest.seed();
    }

    private static void type(Activity editor, int id, String text) {
        ((TextView) editor.findViewById(id)).setText(text);
    }

    private static void chooseIntensity(Activity editor, Intensity intensity) {
        // The popup's item position is taken from the enum ordinal, so the popup must list
        // intensities in declaration order.
        editor.findViewById(R.id.intensityLayout).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(intensity.ordinal());
        Host.idle();
    }

    @Test
    public void newWorkoutIsSavedAndListedOnce() throws InterruptedException {
        // The list stays open so the test can check how it refreshes after the save.
        Activity list = Host.start(WorkoutListActivity.class, new Intent());
        shadowOf(list).clickMenuItem(R.id.action_add_workout);
        Activity editor = Host.follow(list);
        type(editor, R.id.edit_title, "Hill repeats");
        type(editor, R.id.edit_description, "Up and down");
        chooseIntensity(editor, Intensity.Hard);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        Host.idle();

        assertTrue(editor.isFinishing());
        // The editor hands back the saved workout's id under workout_id in its result.
        String id = shadowOf(editor).getResultIntent().getStringExtra("workout_id");
        Workout saved = App.getInstance().getWorkoutStore().findById(id);
        assertEquals("Hill repeats", saved.getName());
        assertEquals("Up and down", saved.getDescription());
        assertEquals(Intensity.Hard, saved.getIntensity());
        assertTrue(new File(App.getInstance().getFilesDir(), "workouts/" + id + ".workout").exists());
        RecyclerView rows = list.findViewById(R.id.workout_list);
        // Polled rather than checked at once, and a count of exactly 4 also catches the new
        // workout being listed twice.
        Host.await(() -> rows.getChildCount() == 4);
        // The Hard workout takes a place among the built-ins by its intensity rather than being
        // added at the end.
        assertEquals("Endurance,Pyramid,Hill repeats,Tabata", WorkoutListTest.titles(rows));
    }

    /**
     * Reaches the editor the way a user does, through the detail screen's edit action, so the
     * editor opens on an existing workout.
     */
    private static Activity editFromDetail(String id) {
        Activity detail = Host.start(WorkoutDetailActivity.class, new Intent().putExtra("item_id", id));
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        return Host.follow(detail);
    }

    @Test
    public void editedWorkoutKeepsOneEntryInTheList() {
        Activity editor = editFromDetail("builtin_endurance");
        type(editor, R.id.edit_title, "Zen ride");
        chooseIntensity(editor, Intensity.Hard);
        shadowOf(editor).clickMenuItem(R.id.action_save);

        // Still three workouts: saving an edit replaces the stored workout and adds none.
        assertEquals(3, App.getInstance().getWorkoutStore().getWorkouts().size());
        Activity list = Host.start(WorkoutListActivity.class, new Intent());
        assertEquals("Pyramid,Zen ride,Tabata", WorkoutListTest.titles((RecyclerView) list.findViewById(R.id.workout_list)));
    }

    @Test
    public void backWithChangesAsksAndDiscards() throws Exception {
        File file = new File(App.getInstance().getFilesDir(), "workouts/builtin_tabata.workout");
        // Saved before editing, because discarding must leave the file unchanged byte for byte.
        byte[] before = Files.readAllBytes(file.toPath());
        Activity editor = editFromDetail("builtin_tabata");
        type(editor, R.id.edit_title, "Tabata light");
        // Back with a changed title must ask first instead of leaving at once.
        editor.onBackPressed();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.discard_changes_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        assertTrue(editor.isFinishing());
        // Discarding must report RESULT_CANCELED, not a save result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertTrue(Arrays.equals(before, Files.readAllBytes(file.toPath())));
    }

    /** Sends a touch event to the list at the given point, shifted by dx, dy. */
    private static void touch(RecyclerView list, int action, float[] at, float dx, float dy) {
        // The down time is 0 and the event time is now. The coordinates are relative to the list,
        // because the event goes to the list's dispatchTouchEvent and not to the window.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at[0] + dx, at[1] + dy, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        Host.idle();
    }

    private static float[] middle(RecyclerView list, View view) {
        int[] at = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // Subtracting the list's window position from the view's puts the centre in the list's
        // space, which also works for views nested inside a row, such as a handle. Example: a
        // handle 40 wide at window x 300, in a list at window x 20, gives x 300 - 20 + 20 = 300.
        return new float[] {at[0] - origin[0] + view.getWidth() / 2f, at[1] - origin[1] + view.getHeight() / 2f};
    }

    /** Drags a row down by its handle until its bottom has passed the middle of the lower target row. */
    private static void drag(RecyclerView list, int row, int target) {
        View from = list.getChildAt(row);
        View to = list.getChildAt(target);
        float[] at = middle(list, from.findViewById(R.id.handle));
        // Row edges are in the list's coordinates, the same space as the touch points.
        float bottom = from.getBottom();
        touch(list, MotionEvent.ACTION_DOWN, at, 0, 0);
        float dy = 0;
        // Moves in 8-pixel steps until the row's bottom passes the target's middle. With rows 100
        // high, the dragged row's bottom at 100 and the target's middle at 150, the loop ends at
        // dy 56, because 100 + 56 > 150.
        while (bottom + dy <= to.getTop() + to.getHeight() / 2f) {
            dy += 8;
            touch(list, MotionEvent.ACTION_MOVE, at, 0, dy);
        }
        // Releases at the last offset, so the drop happens where the moves ended.
        touch(list, MotionEvent.ACTION_UP, at, 0, dy);
    }

    /** Swipes a row sideways by most of its width. */
    static void swipe(RecyclerView list, int row) {
        View view = list.getChildAt(row);
        float[] at = middle(list, view);
        for (int step = 0; step <= 4; step++) {
            // Presses at the centre, then moves right in sixths of the width up to four sixths.
            // For a 600-pixel row that gives offsets 0, 100, 200, 300 and 400.
            touch(list, step == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, at, step * view.getWidth() / 6f, 0);
        }
        // The release repeats the last offset, so it adds no movement of its own.
        touch(list, MotionEvent.ACTION_UP, at, 4 * view.getWidth() / 6f, 0);
    }

    /** The workout's interval tree in short: intensity and seconds, groups with their repeat count. */
    private static String describe(Object item) {
        // A workout becomes its interval list, and a list becomes its items in brackets, separated
        // by commas. A group gives its repeat count followed by its children's list when it has
        // any, and an interval gives its intensity and seconds. Example: a group repeated twice
        // around one Hard 120-second interval gives "Group x2 [Hard 120]".
        if (item instanceof Workout) {
            return describe(((Workout) item).getIntervals());
        } else if (item instanceof IntervalGroup) {
            IntervalGroup group = (IntervalGroup) item;
            return "Group x" + group.getRepeatCount() + (group.getIntervalGroups().isEmpty() ? "" : " " + describe(group.getIntervalGroups()));
        } else if (item instanceof Interval) {
            return ((Interval) item).getIntensity() + " " + ((Interval) item).getLengthInSeconds();
        }
        // Anything else is cast to a list, so any other type fails here with a ClassCastException.
        return ((List<?>) item).stream().map(WorkoutEditTest::describe).collect(Collectors.toList()).toString();
    }

    @Test
    public void intervalListIsEdited() {
        WorkoutEditActivity editor = (WorkoutEditActivity) Host.start(WorkoutEditActivity.class, new Intent());
        editor.findViewById(R.id.overview_card).performClick();
        editor.findViewById(R.id.btnAddInterval).performClick();
        // The intensity dialog's item index is the enum ordinal, as in chooseIntensity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Intensity.Hard.ordinal());
        Host.idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) Host.find(picker.getWindow().getDecorView(), v -> v instanceof NumberPicker).get(1)).setValue(2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        editor.findViewById(R.id.btnAddGroup).performClick();
        Host.idle();
        Workout workout = editor.getWorkout();
        // The group is added after the interval, empty and with a repeat count of 1.
        assertEquals("[Hard 120, Group x1]", describe(workout));

        RecyclerView list = editor.findViewById(R.id.interval_list);
        // Dragging the interval past the middle of the group's row puts it inside the group.
        drag(list, 0, 1);
        assertEquals("[Group x1 [Hard 120]]", describe(workout));

        list.getChildAt(0).findViewById(R.id.add_to_count).performClick();
        assertEquals("[Group x2 [Hard 120]]", describe(workout));
        // Two repeats of 120 seconds give 4m 00s, shown on row 2, the row after the group's
        // interval.
        assertEquals("4m 00s", ((TextView) list.getChildAt(2).findViewById(R.id.group_length)).getText().toString());
        list.getChildAt(0).findViewById(R.id.remove_from_count).performClick();
        // Two removes from a count of 2 still leave 1, so the count does not drop below one.
        list.getChildAt(0).findViewById(R.id.remove_from_count).performClick();
        assertEquals("[Group x1 [Hard 120]]", describe(workout));

        // Swiping an interval row deletes it without asking, unlike a swiped group in the last
        // test.
        swipe(list, 1);
        assertEquals("[Group x1]", describe(workout));
        // Found by its text anywhere in the window, the undo button must put the interval back
        // inside the group.
        Host.find(editor.getWindow().getDecorView(), v -> v instanceof Button
                && editor.getString(R.string.delete_undo).contentEquals(((Button) v).getText())).get(0).performClick();
        Host.idle();
        assertEquals("[Group x1 [Hard 120]]", describe(workout));
        // The list shows three rows again, as it did before the swipe.
        assertEquals(3, list.getChildCount());
    }

    /** Opens the editor's interval tab on a stored workout of two groups of one interval each. */
    private static WorkoutEditActivity editTwoGroups() {
        // Template for a group of one 60-second interval, repeated once, with %s taking the
        // intensity name.
        String group = "{\"type\":\"IntervalGroup\",\"data\":{\"repeatCount\":1,\"intervalGroups\":[{\"type\":\"Interval\","
                + "\"data\":{\"intensity\":\"%s\",\"lengthInSeconds\":60}}]}}";
        // The two groups, Easy then Hard, take three rows each in the list, six in all, which is
        // why the later tests use rows 0, 2, 3 and the count 6.
        Host.saveWorkout("{\"id\":\"two\",\"name\":\"Two\","
                + "\"intervals\":[" + String.format(group, "Easy") + "," + String.format(group, "Hard") + "]}");
        return (WorkoutEditActivity) Host.start(WorkoutEditActivity.class,
                new Intent().putExtra("item_id", "two").putExtra("selected_tab", 1));
    }

    @Test
    public void groupStartStopsAtItsOwnEnd() {
        WorkoutEditActivity editor = editTwoGroups();
        // Row 0 is the first group's start and row 2 is its end. Dragging the start past its own
        // end leaves the Easy interval outside and the group empty, and the group does not move
        // into the Hard group below.
        drag((RecyclerView) editor.findViewById(R.id.interval_list), 0, 2);
        assertEquals("[Easy 60, Group x1, Group x1 [Hard 60]]", describe(editor.getWorkout()));
    }

    @Test
    public void rebuiltIntervalTabShowsTheList() {
        WorkoutEditActivity editor = editTwoGroups();
        // This tag is the one FragmentPagerAdapter gives to page 1 of a pager with this id.
        Fragment tab = editor.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
        // as a pager does with a page it drops and takes back: the view goes, the fragment stays
        editor.getFragmentManager().beginTransaction().detach(tab).commitNow();
        editor.getFragmentManager().beginTransaction().attach(tab).commitNow();
        Host.idle();
        // Once its view is rebuilt, the tab must show all six rows of the two groups again.
        assertEquals(6, ((RecyclerView) tab.getView().findViewById(R.id.interval_list)).getChildCount());
    }

    @Test
    public void swipedGroupGoesOnlyWhenConfirmed() {
        WorkoutEditActivity editor = editTwoGroups();
        RecyclerView list = editor.findViewById(R.id.interval_list);
        // Row 0 is the first group's start. A swiped group asks before deleting, and the negative
        // button keeps it.
        swipe(list, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals("[Group x1 [Easy 60], Group x1 [Hard 60]]", describe(editor.getWorkout()));

        // The cancelled swipe left the rows unchanged, so row 3 is still the second group's start.
        swipe(list, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("[Group x1 [Easy 60]]", describe(editor.getWorkout()));
    }
}
