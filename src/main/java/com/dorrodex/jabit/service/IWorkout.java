/*
 * Wraps a Workout so it can cross a Parcel as one JSON string. writeToParcel serializes it with
 * WorkoutSerializer, and CREATOR parses that string back into a new Workout on the reading side. A
 * null workout travels as a null string and comes back as null.
 */
package com.dorrodex.jabit.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorrodex.jabitcommon.WorkoutSerializer;
import com.dorrodex.jabitcommon.models.Workout;

/**
 * Carries a workout across the service interface as its JSON form.
 */
public class IWorkout implements Parcelable {
    private final Workout workout;

    public IWorkout(Workout workout) {
        this.workout = workout;
    }

    public Workout getWorkout() {
        return workout;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(workout == null ? null : WorkoutSerializer.workoutToJson(workout));
    }

    public static final Creator<IWorkout> CREATOR = new Creator<IWorkout>() {
        @Override
        public IWorkout createFromParcel(Parcel source) {
            String json = source.readString();
            // The reader gets a freshly parsed Workout, not the writer's object, so changes on one
            // side never reach the other.
            return new IWorkout(json == null ? null : WorkoutSerializer.parseWorkout(json));
        }

        @Override
        public IWorkout[] newArray(int size) {
            return new IWorkout[size];
        }
    };
}
