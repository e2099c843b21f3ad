/*
 * Flattens a workout's tree of intervals and repeated groups into a playback-ordered list of
 * interval entries with cumulative start and end times in seconds. The list is built in the
 * constructor and must be rebuilt through onIntervalsChanged after the workout's intervals change.
 * Two lists are kept: entries holds only interval entries, while allEntries also keeps group
 * markers, so group positions and interval positions index different lists. Static helpers compute
 * durations from the tree. Instance methods report which targets the intervals set and which
 * sensor readings the workout's ticks carry, and average those readings.
 */
package com.dorrodex.jabitcommon;

import android.content.Context;

import com.dorrodex.jabitcommon.models.Interval;
import com.dorrodex.jabitcommon.models.IntervalGroup;
import com.dorrodex.jabitcommon.models.IntervalObject;
import com.dorrodex.jabitcommon.models.TickObject;
import com.dorrodex.jabitcommon.models.Workout;

import java.util.ArrayList;
import java.util.Collections;

public class IntervalTimeline {
    /**
     * May be null, and buildEntries tolerates that. The flag, tick and average methods call
     * methods on it directly, so they need a non-null workout.
     */
    protected final Workout workout;
    /**
     * After a build this holds only IntervalEntry objects, in playback order, with group repeats
     * expanded.
     */
    protected ArrayList<IntervalEntry> entries;
    /**
     * A copy of the expanded list taken before group markers are removed, so its indices differ
     * from those of entries.
     */
    protected ArrayList<IntervalEntry> allEntries;

    /**
     * Marker placed in the expanded list where a group begins. Its interval is null, so
     * buildEntries must strip it from entries before the timing loop reads interval lengths.
     */
    protected class GroupEntry extends IntervalEntry {
        public final IntervalGroup group;
        public GroupEntry(IntervalGroup group) {
            super(null);
            this.group = group;
        }
    }

    /**
     * One occurrence of an interval in playback. A group repeated n times yields n entries that
     * share the same Interval object.
     */
    public class IntervalEntry {
        public final Interval interval;
        /**
         * Groups whose marker came directly before this entry, innermost first. It stays null when
         * none did.
         */
        public ArrayList<IntervalGroup> groups;
        /**
         * Seconds from the start of the workout; endTime is startTime plus the interval's length.
         */
        public int startTime;
        public int endTime;

        public IntervalEntry(Interval interval) {
            this.interval = interval;
        }

        /**
         * The interval's own song wins. Otherwise the first enabled group in groups is used, which
         * is the innermost. Only groups starting at this entry are checked, not enclosing groups
         * that began earlier.
         */
        private IntervalObject findSongSource()
        {
            if (interval.isSongEnabled())
                return interval;

            if (groups != null) {
                for (IntervalGroup group : groups) {
                    if (group.isSongEnabled())
                        return group;
                }
            }
            return null;
        }

        public boolean hasSong()
        {
            IntervalObject source = findSongSource();
            // A non-null source was chosen because it is song-enabled, so this is true exactly
            // when a source was found.
            return source != null ? source.isSongEnabled() : false;
        }

        public String getSongService()
        {
            IntervalObject source = findSongSource();
            return source != null ? source.getSongService() : null;
        }

        public String getSongId()
        {
            IntervalObject source = findSongSource();
            return source != null ? source.getSongId() : null;
        }
    }

    public IntervalTimeline(Context context, Workout workout) {
        this.workout = workout;
        // The constructor builds the entry lists at once, so every query can be used right after
        // construction.
        buildEntries();
    }

    /**
     * Runs only when entries is null, so onIntervalsChanged() must clear it first. A null workout leaves both
     * lists empty.
     */
    private void buildEntries() {
        if (entries == null) {
            // Empty Base Expansion list
            entries = new ArrayList<IntervalEntry>();
            allEntries = new ArrayList<IntervalEntry>();
            if (this.workout != null) {
                // Iterate over all the Base blocks and expand
                for (IntervalObject base : workout.getIntervals()) {
                    addEntries(base);
                }

                // Copied before markers are removed, so allEntries keeps the GroupEntry markers
                // and their positions for indexOf(IntervalGroup) and getIntervalGroup.
                allEntries.addAll(entries);

                // Remove group markers and attach the groups to the following interval entry
                ArrayList<IntervalGroup> newGroups = new ArrayList<IntervalGroup>();
                // i advances only past interval entries, because remove(i) shifts the next element
                // into slot i.
                for (int i = 0; i < entries.size(); ) {
                    if (entries.get(i) instanceof GroupEntry) {
                        // newGroups is set to null once handed to an entry, so a new list starts
                        // for the next run of markers.
                        if (newGroups == null)
                            newGroups = new ArrayList<IntervalGroup>();
                        newGroups.add(((GroupEntry)entries.get(i)).group);
                        entries.remove(i);
                    } else {
                        IntervalEntry entry = entries.get(i);
                        if (newGroups != null) {
                            // addEntries adds a group's marker before its children, so markers
                            // arrive outermost first. For group A holding group B holding interval
                            // X, the expanded list is [A, B, X] and X.groups becomes [B, A].
                            // Markers with no interval after them are dropped.
                            Collections.reverse(newGroups);
                            entry.groups = newGroups;
                            newGroups = null;
                        }
                        i++;
                    }
                }

                // Times accumulate in list order: lengths 30 and 60 give spans [0, 30] and [30,
                // 90].
                int allTimePos = 0;
                for (IntervalEntry entry : entries) {
                    entry.startTime = allTimePos;
                    allTimePos += entry.interval.getLengthInSeconds();
                    entry.endTime = allTimePos;
                }
            }
        }
    }

    /**
     * Rewalks the whole tree on every call. Bit 1 marks a heart rate target, bit 2 a power target
     * and bit 4 a cadence target.
     */
    private static int combinedFlags(Workout workout) {
        int flags = 0;
        for (IntervalObject base : workout.getIntervals()) {
            flags |= flagsFor(base);
        }
        return flags;
    }

    /**
     * A group adds its marker once, then its children repeatCount times: repeat 2 of [X, Y] gives
     * [G, X, Y, X, Y]. An inner group's marker is added again on each outer repetition. Anything
     * that is neither a group nor an interval is skipped.
     */
    private void addEntries(IntervalObject base) {
        if (base instanceof IntervalGroup) {
            IntervalGroup groupBlock = (IntervalGroup)base;
            entries.add(new GroupEntry(groupBlock));
            for (int i = 0; i < groupBlock.getRepeatCount(); i++) {
                for (IntervalObject subBlock : groupBlock.getIntervalGroups()) {
                    addEntries(subBlock);
                }
            }
        } else if (base instanceof Interval) {
            entries.add(new IntervalEntry((Interval)base));
        }
    }

    /**
     * Unlike addEntries, this ignores repeat counts, so a group whose repeat count is zero still
     * contributes its children's flags.
     */
    private static int flagsFor(IntervalObject block) {
        int flags = 0;
        if (block instanceof IntervalGroup) {
            IntervalGroup groupBlock = (IntervalGroup)block;
            for (IntervalObject subBlock : groupBlock.getIntervalGroups()) {
                flags |= flagsFor(subBlock);
            }
        } else if (block instanceof Interval) {
            Interval interval = (Interval) block;
            if (interval.getTargetHeartrate() != 0) flags |= 1;
            if (interval.getTargetPower() != 0) flags |= 2;
            if (interval.getTargetCadence() != 0) flags |= 4;
        }
        return flags;
    }

    /**
     * Compares by identity and returns the first match, so an interval inside a repeated group
     * maps to its first occurrence. The index is into entries.
     */
    public int indexOf(Interval interval) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).interval == interval)
                return i;
        }
        return -1;
    }

    /**
     * The index is into allEntries, which includes markers, so it cannot be used with the interval
     * accessors.
     */
    public int indexOf(IntervalGroup group) {
        for (int i = 0; i < allEntries.size(); i++) {
            IntervalEntry entry = allEntries.get(i);
            if (entry instanceof GroupEntry && ((GroupEntry)entry).group == group)
                return i;
        }
        return -1;
    }

    public Interval getInterval(int position) {
        // Position must not be negative; ArrayList.get throws for negative indices, and only
        // positions too high return null.
        return (entries.size() > 0 && position < entries.size())
                ? entries.get(position).interval
                : null;
    }

    public IntervalGroup getIntervalGroup(int position) {
        // Returns null both for out-of-range positions and for positions that hold an interval
        // rather than a group marker.
        if (allEntries == null)
            return null;

        if (position < 0 || position >= allEntries.size())
            return null;

        IntervalEntry entry = allEntries.get(position);
        if (entry instanceof GroupEntry) {
            return ((GroupEntry)entry).group;
        } else {
            return null;
        }
    }

    public int getIntervalStartTime(int position) {
        // Returns -1 for positions too high or an empty timeline; a negative position throws as in
        // getInterval.
        return (entries.size() > 0 && position < entries.size())
                ? entries.get(position).startTime
                : -1;
    }

    public int getIntervalEndTime(int position) {
        return (entries.size() > 0 && position < entries.size())
                ? entries.get(position).endTime
                : -1;
    }

    public Workout getWorkout() {
        return workout;
    }

    public int getTotalDuration() {
        // The last entry's end time equals the sum of all entry lengths, and an empty timeline
        // gives 0.
        return entries.size() > 0 ? entries.get(entries.size() - 1).endTime : 0;
    }

    public void onIntervalsChanged() {
        // Both lists are cleared first because buildEntries does nothing while entries is
        // non-null.
        entries = null;
        allEntries = null;
        buildEntries();
    }

    public int getIntervalCount() {
        return entries.size();
    }

    /**
     * Sums the children, then multiplies by the repeat count: repeat 3 of [30, 60] gives 270
     * seconds. Other block types count as 0.
     */
    public static int totalDuration(IntervalObject block) {
        if (block instanceof IntervalGroup) {
            IntervalGroup groupBlock = (IntervalGroup)block;
            int duration = 0;
            for (IntervalObject subBlock : groupBlock.getIntervalGroups()) {
                duration += totalDuration(subBlock);
            }
            duration *= groupBlock.getRepeatCount();
            return duration;
        } else if (block instanceof Interval) {
            return ((Interval) block).getLengthInSeconds();
        }
        return 0;
    }

    /**
     * If any top-level item is a TickObject, the durations summed so far are discarded. The result
     * is then the last item's time in ms divided by 1000, truncated, which requires the list's
     * last element to be a TickObject too.
     */
    public static int workoutDuration(Workout workout) {
        int duration = 0;
        for (IntervalObject base : workout.getIntervals()) {
            if (base instanceof TickObject) {
                TickObject last = (TickObject)workout.getIntervals().get(workout.getIntervals().size() - 1);
                return last.getTime() / 1000;
            }
            duration = duration + totalDuration(base);
        }
        return duration;
    }

    public boolean hasHeartrateTargets() {
        // Walks the whole interval tree on each call.
        return (combinedFlags(getWorkout()) & 1) != 0;
    }

    public boolean hasHeartrateData() {

        // Returns true at the first tick with a positive heart rate; a null tick list gives false.
        if (workout.getTicks() != null) {
            for (TickObject tick : workout.getTicks()) {
                if (tick.getCurrentHeartrate() > 0)
                    return true;
            }
        }
        return false;
    }

    public boolean hasPowerTargets() {
        return (combinedFlags(getWorkout()) & 2) != 0;
    }

    public boolean hasPowerData() {

        if (workout.getTicks() != null) {
            for (TickObject tick : workout.getTicks()) {
                if (tick.getCurrentPower() > 0)
                    return true;
            }
        }
        return false;
    }

    public boolean hasCadence() {
        return (combinedFlags(getWorkout()) & 4) != 0;
    }

    public boolean hasCadenceData() {

        if (workout.getTicks() != null) {
            for (TickObject tick : workout.getTicks()) {
                if (tick.getCurrentCadence() > 0)
                    return true;
            }
        }
        return false;
    }

    /**
     * Only positive readings count, so zeros are treated as missing. The mean is truncated:
     * readings 120 and 121 give 120. With no positive readings or no tick list the result is 0.
     */
    public int averageHeartrate() {

        if (workout.getTicks() != null) {
            float total = 0.0f;
            int count = 0;
            for (TickObject tick : workout.getTicks()) {
                if (tick.getCurrentHeartrate() > 0) {
                    total += tick.getCurrentHeartrate();
                    ++count;
                }
            }

            if (count > 0)
                return (int)(total / count);
        }

        return 0;
    }

    /**
     * Same averaging as averageHeartrate, applied to power readings.
     */
    public int averagePower() {

        if (workout.getTicks() != null) {
            float total = 0.0f;
            int count = 0;
            for (TickObject tick : workout.getTicks()) {
                if (tick.getCurrentPower() > 0) {
                    total += tick.getCurrentPower();
                    ++count;
                }
            }

            if (count > 0)
                return (int)(total / count);
        }

        return 0;
    }

    /**
     * Same averaging as averageHeartrate, applied to cadence readings.
     */
    public int averageCadence() {

        if (workout.getTicks() != null) {
            float total = 0.0f;
            int count = 0;
            for (TickObject tick : workout.getTicks()) {
                if (tick.getCurrentCadence() > 0) {
                    total += tick.getCurrentCadence();
                    ++count;
                }
            }

            if (count > 0)
                return (int)(total / count);
        }

        return 0;
    }
}
