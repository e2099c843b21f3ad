/*
 * Builds a workout of one 30 s interval plus a group of 20 s and 10 s intervals repeated three
 * times, then checks that IntervalTimeline flattens it into timed entries and that the group's
 * song goes to its first entry only.
 */
package com.dorrodex.jabitcommon;

import static com.dorrodex.jabitcommon.WorkoutSerializerTest.interval;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.dorrodex.jabitcommon.models.Intensity;
import com.dorrodex.jabitcommon.models.IntervalGroup;
import com.dorrodex.jabitcommon.models.Workout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntervalTimelineTest {

    @Test
    public void groupsExpandWithRepeatsAndLendTheirSongToTheFirstInterval() {
        Workout workout = new Workout("w");
        workout.addInterval(interval("Warm up", 30, Intensity.Easy, 0));
        IntervalGroup group = new IntervalGroup();
        group.setRepeatCount(3);
        group.setSongService("youtube");
        group.setSongId("abc");
        group.addIntervalObject(interval("On", 20, Intensity.Hard, 0));
        group.addIntervalObject(interval("Off", 10, Intensity.Rest, 0));
        workout.addInterval(group);

        IntervalTimeline timeline = new IntervalTimeline(RuntimeEnvironment.getApplication(), workout);

        // 1 + 3 × 2 gives 7 entries, and 30 + 3 × 30 gives 120 s, which the static workoutDuration
        // returns too.
        assertEquals(7, timeline.getIntervalCount());
        assertEquals(30 + 3 * 30, timeline.getTotalDuration());
        // Entry 1 is the first On: it starts after the 30 s warm-up and ends 20 s later at 50;
        // entry 5 is the third On, at 30 + 2 × 30 = 90.
        assertEquals(30, timeline.getIntervalStartTime(1));
        assertEquals(50, timeline.getIntervalEndTime(1));
        assertEquals(90, timeline.getIntervalStartTime(5));
        assertEquals("Off", timeline.getInterval(6).getName());
        assertEquals(120, IntervalTimeline.workoutDuration(workout));
        assertEquals(group, timeline.getIntervalGroup(1));
        // The warm-up has no song, and entry 2, the first Off, gets none either although it sits
        // in the same group.
        assertFalse(timeline.entries.get(0).hasSong());
        assertEquals("youtube", timeline.entries.get(1).getSongService());
        assertEquals("abc", timeline.entries.get(1).getSongId());
        assertNull(timeline.entries.get(2).getSongService());
    }
}
