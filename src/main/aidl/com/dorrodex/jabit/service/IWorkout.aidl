package com.dorrodex.jabit.service;

// A workout handed to WorkoutService; see IWorkout.java.
parcelable IWorkout;
