package com.dorrodex.jabit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.WorkoutSerializer;
import com.dorrodex.jabitcommon.models.Workout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** J17: workouts opened from another app (ACTION_VIEW of a content: or file: Uri). */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /**
     * Saved workouts land here as "<id>.workout", and the tests check results by reading these
     * files, not the store's memory.
     */
    private File workoutsDir;

    @Before
    public void setUp() {
        Host.install();
        // reading and saving run at once on the calling thread, so each step is done when the test looks
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        workoutsDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "workouts");
    }

    /**
     * One workout with a single interval of the given length. The id decides the saved file name
     * and the seconds decide the length sort; for example, ("b", "Short", 30) gives a 30-second
     * workout saved as b.workout.
     */
    private static String workout(String id, String name, int seconds) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"description\":\"d\",\"intensity\":\"Easy\","
                + "\"intervals\":[{\"type\":\"Interval\",\"data\":{\"name\":\"Go\",\"intensity\":\"Hard\","
                + "\"lengthInSeconds\":" + seconds + "}}]}";
    }

    /**
     * A file: Uri gets a real file at its path. Any other scheme is answered by the shadow content
     * resolver. Either way the activity is started as another app would start it, with
     * ACTION_VIEW.
     */
    private static ImportActivity open(Uri uri, String content) throws Exception {
        if ("file".equals(uri.getScheme())) {
            Files.write(new File(uri.getPath()).toPath(), content.getBytes(StandardCharsets.UTF_8));
        } else {
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
                    new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        }
        return Host.start(ImportActivity.class, new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * The cache dir keeps the source file outside workoutsDir, so it never counts as a saved
     * workout.
     */
    private Uri fileUri(String name) {
        return Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), name));
    }

    /**
     * Parsing the written file checks what was stored, not what the activity held.
     */
    private Workout saved(String id) throws Exception {
        try (FileInputStream in = new FileInputStream(new File(workoutsDir, id + ".workout"))) {
            return WorkoutSerializer.parseWorkout(WorkoutSerializer.readStream(in));
        }
    }

    /**
     * Idling after the click lets the work the button started finish before anything is asserted.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Host.idle();
    }

    /**
     * onOptionsItemSelected does not check isEnabled, so the assert makes a disabled item fail
     * here instead of acting anyway.
     */
    private static void select(ImportActivity activity, int id) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        assertTrue(item.isEnabled());
        activity.onOptionsItemSelected(item);
        Host.idle();
    }

    /** How many dialogs shown so far asked {@code import_dups_message}. */
    private static int timesAskedToOverwrite(ImportActivity activity) {
        String question = activity.getString(R.string.import_dups_message);
        int asked = 0;
        // Every dialog shown during the test is counted, not just the latest, so a second
        // overwrite prompt would show up as 2.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a null message into "null", which never matches the question.
            if (dialog instanceof AlertDialog && question.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                asked++;
            }
        }
        return asked;
    }

    @Test
    public void oneWorkoutIsConfirmedAndSaved() throws Exception {
        // A single workout object, not an array, gets a confirm dialog that names it.
        ImportActivity activity = open(Uri.parse("content://com.example.files/shared/sprint.workout"),
                workout("w1", "Sprint", 60));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.import_message, "Sprint"), shadowOf(dialog).getMessage().toString());

        click(dialog, AlertDialog.BUTTON_POSITIVE);

        assertEquals("Sprint", saved("w1").getName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listImportsTheTickedRows() throws Exception {
        // An array gets a list screen. The lengths are 600, 30 and 120 s, so an ascending sort
        // gives Short, Mid, Long.
        ImportActivity activity = open(fileUri("three.workout"),
                "[" + workout("a", "Long", 600) + "," + workout("b", "Short", 30) + "," + workout("c", "Mid", 120) + "]");
        RecyclerView list = activity.findViewById(R.id.workout_list);
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.checkView).getVisibility());
        }

        select(activity, R.id.action_sort_length_asc);
        View first = list.getChildAt(0);
        assertEquals("Short", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // Tapping a ticked row unticks it, so only a and c may be written.
        first.performClick();
        assertEquals(View.INVISIBLE, first.findViewById(R.id.checkView).getVisibility());
        select(activity, R.id.action_import_workout);

        assertTrue(new File(workoutsDir, "a.workout").exists());
        assertTrue(new File(workoutsDir, "c.workout").exists());
        assertFalse(new File(workoutsDir, "b.workout").exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void differingDuplicateIsAskedOnceAndOverwritten() throws Exception {
        WorkoutRepository store = App.getInstance().getWorkoutStore();
        // The stored "a" (Old, 60 s) differs from the incoming "a" (New, 90 s), so it counts as a
        // differing duplicate. "d" is new.
        Host.saveWorkout(workout("a", "Old", 60));
        ImportActivity activity = open(fileUri("two.workout"),
                "[" + workout("a", "New", 90) + "," + workout("d", "Other", 60) + "]");

        // the store is still loading when the import is tapped: the check waits for its broadcast
        store.loaded = false;
        select(activity, R.id.action_import_workout);
        // Loaded is set before the broadcast, so the waiting check sees a loaded store when it
        // resumes.
        store.loaded = true;
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        broadcasts.sendBroadcast(new Intent("workouts_update"));
        Host.idle();
        // a device reports each saved file with the same broadcast
        broadcasts.sendBroadcast(new Intent("workouts_update"));
        Host.idle();

        // The second broadcast must not raise a second prompt.
        assertEquals(1, timesAskedToOverwrite(activity));

        // Confirming overwrites "a" and still saves "d".
        click((AlertDialog) ShadowAlertDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);

        assertEquals("New", saved("a").getName());
        assertEquals("Other", saved("d").getName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void identicalCopyIsNotAskedAndKeptAsItWas() throws Exception {
        WorkoutRepository store = App.getInstance().getWorkoutStore();
        File held = new File(workoutsDir, "a.workout");
        byte[] before = workout("a", "Same", 60).getBytes(StandardCharsets.UTF_8);
        // The bytes are kept so the file can be compared byte for byte after the import.
        Files.write(held.toPath(), before);
        // the store reads its copy from the file, as at every start
        Host.await(() -> store.findById("a") != null);
        ImportActivity activity = open(fileUri("same.workout"),
                "[" + workout("a", "Same", 60) + "," + workout("d", "Other", 60) + "]");

        select(activity, R.id.action_import_workout);

        assertEquals(0, timesAskedToOverwrite(activity));
        // An identical incoming copy leaves the held file unwritten, not merely equal in content.
        assertArrayEquals(before, Files.readAllBytes(held.toPath()));
        assertEquals("Other", saved("d").getName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreadableDataShowsTheFailure() throws Exception {
        // Text that is not workout JSON gives the failure dialog and saves nothing.
        ImportActivity activity = open(fileUri("notes.workout"), "these are not workouts");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.import_fail), shadowOf(dialog).getMessage().toString());

        click(dialog, AlertDialog.BUTTON_POSITIVE);

        assertTrue(activity.isFinishing());
        String[] files = workoutsDir.list();
        // File.list() returns null when the directory was never created.
        assertTrue(files == null || files.length == 0);
    }
}
