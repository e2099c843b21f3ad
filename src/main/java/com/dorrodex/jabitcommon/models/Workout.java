/*
 * Describes a whole workout: a name, a description, an intensity and an ordered list of interval
 * objects. The file name, the recorded ticks and the date are transient, so Java serialization and
 * any serializer that honors that modifier leave them out. The id and the date are created on
 * first read. The copy constructor reuses WorkoutSerializer to clone a workout through JSON.
 */
package com.dorrodex.jabitcommon.models;

import android.text.TextUtils;

import com.dorrodex.jabitcommon.WorkoutSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Workout {
    private String description;
    /**
     * Kept with the loaded object only, not part of the stored workout data.
     */
    private transient String filename;
    private String id;
    private Intensity intensity;
    private List<IntervalObject> intervals;
    private String name;
    private transient List<TickObject> ticks;
    private transient Date date;

    public Workout() {
        intensity = Intensity.Unknown;
    }

    /** Copies the given workout through a serialize/parse round trip, without its id and date. */
    public Workout(Workout workout) {
        // The round trip fills this object's fields from the JSON of the source, so the copy
        // shares no list with it.
        WorkoutSerializer.parseWorkoutFor(WorkoutSerializer.workoutToJson(workout), this);
        // Clearing the id and date makes the copy get a new random id and the current time the
        // first time each is read.
        id = null;
        date = null;
    }

    public Workout(String id) {
        this();
        this.id = id;
    }

    public void addInterval(IntervalObject obj) {
        getIntervals().add(obj);
    }

    public Date getDate() {
        // Set to the time of the first read when none was given, and that value is kept
        // afterwards.
        if (date == null)
            date = new Date();
        return date;
    }

    public String getDescription() {
        return description;
    }

    public String getFilename() {
        return filename;
    }

    public String getId() {
        // A null or empty id is replaced by a random UUID on first read, so later reads return the
        // same id.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
        }
        return id;
    }

    public Intensity getIntensity() {
        return intensity;
    }

    public List<IntervalObject> getIntervals() {
        // Created on demand, so addInterval works on a fresh workout.
        if (intervals == null)
            intervals = new ArrayList<>();
        return intervals;
    }

    public String getName() {
        return name;
    }

    /**
     * Unlike the intervals, the ticks are not created on demand and stay null until set.
     */
    public List<TickObject> getTicks() {
        return ticks;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setIntensity(Intensity intensity) {
        this.intensity = intensity;
    }

    public void setIntervals(List<IntervalObject> intervals) {
        this.intervals = intervals;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTicks(List<TickObject> ticks) {
        this.ticks = ticks;
    }

}
