/*
 * Tests WorkoutSerializer three ways: a nested workout is turned into JSON and back, a binary
 * history file written by hand is read with its ticks merged into intervals, and saving then
 * loading a workout leaves no file open. interval builds a plain interval and is also imported by
 * IntervalTimelineTest. tick writes one tick record in the layout the history reader is expected
 * to accept.
 */
package com.dorrodex.jabitcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrodex.jabit.CloseWriteFileObserver;
import com.dorrodex.jabitcommon.models.Intensity;
import com.dorrodex.jabitcommon.models.Interval;
import com.dorrodex.jabitcommon.models.IntervalGroup;
import com.dorrodex.jabitcommon.models.Workout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WorkoutSerializerTest {

    /**
     * Each test gets a fresh folder that is removed afterwards, so file names such as w1.workout
     * never clash between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Package-private and static so other tests in this package can build intervals with it.
     */
    static Interval interval(String name, int seconds, Intensity intensity, int heartrate) {
        Interval interval = new Interval();
        interval.setName(name);
        interval.setLengthInSeconds(seconds);
        interval.setIntensity(intensity);
        interval.setTargetHeartrate(heartrate);
        return interval;
    }

    @Test
    public void nestedWorkoutSurvivesJson() {
        Workout workout = new Workout("w1");
        workout.setName("Pyramid");
        workout.setIntensity(Intensity.Hard);
        workout.addInterval(interval("Warm up", 60, Intensity.Easy, 120));
        IntervalGroup outer = new IntervalGroup();
        outer.setRepeatCount(2);
        outer.setSongService("local");
        outer.setSongId("content://media/1");
        // A group inside a group checks that nesting survives; the song is set only on the outer
        // group.
        IntervalGroup inner = new IntervalGroup();
        inner.setRepeatCount(3);
        inner.addIntervalObject(interval("Sprint", 20, Intensity.Extreme, 180));
        outer.addIntervalObject(inner);
        outer.addIntervalObject(interval("Rest", 40, Intensity.Rest, 0));
        workout.addInterval(outer);

        // Round trip through JSON; every assertion below reads the parsed copy, not the original.
        Workout copy = WorkoutSerializer.parseWorkout(WorkoutSerializer.workoutToJson(workout));

        assertEquals("w1", copy.getId());
        assertEquals("Pyramid", copy.getName());
        assertEquals(Intensity.Hard, copy.getIntensity());
        assertEquals(2, copy.getIntervals().size());
        assertEquals(120, ((Interval) copy.getIntervals().get(0)).getTargetHeartrate());
        IntervalGroup outerCopy = (IntervalGroup) copy.getIntervals().get(1);
        assertEquals(2, outerCopy.getRepeatCount());
        assertEquals("local", outerCopy.getSongService());
        assertEquals("content://media/1", outerCopy.getSongId());
        // getIntervalGroups returns a group's children, intervals and groups alike, in the order
        // they were added: inner first, then Rest.
        IntervalGroup innerCopy = (IntervalGroup) outerCopy.getIntervalGroups().get(0);
        assertEquals(3, innerCopy.getRepeatCount());
        Interval sprint = (Interval) innerCopy.getIntervalGroups().get(0);
        assertEquals("Sprint", sprint.getName());
        assertEquals(Intensity.Extreme, sprint.getIntensity());
        assertEquals(Intensity.Rest, ((Interval) outerCopy.getIntervalGroups().get(1)).getIntensity());
    }

    private static void tick(DataOutputStream out, int time, Intensity intensity, int targetHr, int hr)
            throws Exception {
        // Record type 1 is a tick of nine ints: time in ms, intensity ordinal and target heart
        // rate, then two zeros, the current heart rate as the seventh int, and two more zeros.
        out.writeInt(1);
        out.writeInt(time);
        out.writeInt(intensity.ordinal());
        out.writeInt(targetHr);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(hr);
        out.writeInt(0);
        out.writeInt(0);
    }

    @Test
    public void historyFileIsReadAndTicksMergedIntoIntervals() throws Exception {
        // The file name without .hist becomes the workout id, as checked below.
        File file = folder.newFile("1700000000.hist");
        Date date = new Date(1700000000000L);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // Header: two ints, the formatted date, then id, name and description strings and the
            // intensity ordinal; records follow until the end of the file.
            out.writeInt(1);
            out.writeInt(0);
            // The date is stored as formatted text with no milliseconds, which is why the check
            // below compares whole seconds.
            out.writeUTF(DateFormat.getDateTimeInstance().format(date));
            out.writeUTF("w1");
            out.writeUTF("Pyramid");
            out.writeUTF("Up and down");
            out.writeInt(Intensity.Hard.ordinal());
            tick(out, 0, Intensity.Easy, 120, 0);
            tick(out, 1000, Intensity.Easy, 120, 0);
            out.writeInt(2);        // heart-rate correction for the tick at 1000 ms
            out.writeInt(1000);
            out.writeInt(133);
            tick(out, 2000, Intensity.Hard, 160, 150);
            tick(out, 3000, Intensity.Hard, 160, 155);
            tick(out, 4000, Intensity.Hard, 160, 158);
        }

        // Passing true is expected to give merged intervals as well as the raw ticks, as the
        // assertions below check.
        Workout workout = WorkoutSerializer.readWorkoutHistory(file, true);

        assertEquals("1700000000", workout.getId());
        assertEquals("Pyramid", workout.getName());
        assertEquals("Up and down", workout.getDescription());
        assertEquals(Intensity.Hard, workout.getIntensity());
        assertEquals(date.getTime() / 1000, workout.getDate().getTime() / 1000);
        assertEquals(5, workout.getTicks().size());
        assertEquals(133, workout.getTicks().get(1).getCurrentHeartrate());
        // Ticks of the same intensity form one interval: Easy runs from 0 to the first Hard tick
        // at 2000 ms, 2 s; Hard runs from 2000 to the last tick at 4000 ms, also 2 s.
        assertEquals(2, workout.getIntervals().size());
        Interval easy = (Interval) workout.getIntervals().get(0);
        Interval hard = (Interval) workout.getIntervals().get(1);
        assertEquals(Intensity.Easy, easy.getIntensity());
        assertEquals(2, easy.getLengthInSeconds());
        assertEquals(120, easy.getTargetHeartrate());
        assertEquals(Intensity.Hard, hard.getIntensity());
        assertEquals(2, hard.getLengthInSeconds());
        // getFilename holds the full path the history was read from.
        assertTrue(file.getAbsolutePath().equals(workout.getFilename()));
    }

    @Test
    public void loadingAWorkoutClosesItsFile() throws Exception {
        File file = folder.newFile("w1.workout");
        WorkoutSerializer serializer = new WorkoutSerializer();
        // Writes the file first, so loadWorkout below has something to read.
        serializer.saveWorkout(file, new Workout("w1"));

        assertEquals("w1", serializer.loadWorkout(file).getId());
        // openFiles is searched for the resolved real path; a file that loadWorkout left open
        // would still be listed there.
        assertFalse(CloseWriteFileObserver.openFiles().contains(file.toPath().toRealPath()));
    }
}
