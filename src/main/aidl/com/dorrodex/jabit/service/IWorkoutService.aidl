package com.dorrodex.jabit.service;

import com.dorrodex.jabit.service.IWorkout;

// Controls of the workout running in WorkoutService. getWorkout() returns the loaded workout's id;
// setWorkout(null) closes the workout.
interface IWorkoutService {
    void seekToIntervalFraction(float fraction);
    void skip();
    void update();
    void endSeek();
    boolean hasBeenStarted();
    String getWorkout();
    boolean isRunning();
    void back();
    void pause();
    void play();
    void setWorkout(in IWorkout workout);
    void stop();
}
