/*
 * Robolectric tests for the workout detail screen's copy, share and choose actions, run against
 * the three built-in workouts that WorkoutListTest.seed puts in place. Each test opens the screen
 * through the detail helper with an item_id extra, fires a menu item or a button, then checks the
 * started intent, the files under the app's files directory, or whether the activity is finishing.
 */
package com.dorrodex.jabit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.WorkoutSerializer;
import com.dorrodex.jabitcommon.models.Workout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WorkoutDetailTest {

    /**
     * Folder holding one <id>.workout file per stored workout.
     */
    private File workouts;

    @Before
    public void setUp() throws InterruptedException {
        Host.install();
        // seed waits until the store lists three workouts, so their files exist before any test
        // reads them.
        WorkoutListTest.seed();
        workouts = new File(App.getInstance().getFilesDir(), "workouts");
    }

    private static Activity detail(String id) {
        return Host.start(WorkoutDetailActivity.class, new Intent().putExtra("item_id", id));
    }

    @Test
    public void copyOpensTheEditorOnANewFile() throws Exception {
        // Read before copying, so the end of the test can prove that the source file was left
        // untouched.
        byte[] original = Files.readAllBytes(new File(workouts, "builtin_tabata.workout").toPath());
        Activity activity = detail("builtin_tabata");
        shadowOf(activity).clickMenuItem(R.id.action_copy);

        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkoutEditActivity.class.getName(), editor.getComponent().getClassName());
        String copyId = editor.getStringExtra("item_id");
        // The copy needs a new id, since reusing builtin_tabata would write over the built-in
        // file.
        assertNotEquals("builtin_tabata", copyId);
        Workout copy = new WorkoutSerializer().loadWorkout(new File(workouts, copyId + ".workout"));
        assertEquals("Tabata copy", copy.getName());
        String tabata = WorkoutSerializer.workoutToJson(App.getInstance().getWorkoutStore().findById("builtin_tabata"));
        // Swapping the new id and name back means the rest of the JSON must match exactly, so any
        // interval or setting lost in copying shows up as a difference.
        assertEquals(tabata, WorkoutSerializer.workoutToJson(copy).replace(copyId, "builtin_tabata").replace("Tabata copy", "Tabata"));
        assertTrue(java.util.Arrays.equals(original,
                Files.readAllBytes(new File(workouts, "builtin_tabata.workout").toPath())));
    }

    @Test
    public void shareOffersTheExportedFile() throws Exception {
        Activity activity = detail("builtin_tabata");
        shadowOf(activity).clickMenuItem(R.id.action_share);

        // Sharing writes the workout under exports, in a file named after its title.
        File exported = new File(App.getInstance().getFilesDir(), "exports/Tabata.workout");
        String json = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
        assertEquals(WorkoutSerializer.workoutToJson(App.getInstance().getWorkoutStore().findById("builtin_tabata")), json);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Without this read grant, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.dorrodex.jabitapp/exports/Tabata.workout", uri.toString());
        // Reading through the content resolver proves that the URI leads to the same exported
        // text.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals(json, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // Sharing again while Tabata.workout exists gives a _1 suffix instead of overwriting the
        // first export.
        shadowOf(activity).clickMenuItem(R.id.action_share);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.dorrodex.jabitapp/exports/Tabata_1.workout", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void zeroLengthWorkoutIsNotChosen() {
        // A workout made from a name alone has no intervals, so its total length is zero.
        App.getInstance().getWorkoutStore().saveWorkout(new Workout("empty"));
        Activity activity = detail("empty");
        activity.findViewById(R.id.fab).performClick();
        // Unlike the normal choose in WorkoutListTest, where the detail screen finishes, a
        // zero-length workout must leave the screen open.
        assertFalse(activity.isFinishing());
    }
}
