/*
 * Effort levels shared by workouts, intervals and ticks; Unknown marks unset.
 */
package com.dorrodex.jabitcommon.models;

public enum Intensity {
    Unknown, Rest, Easy, Moderate, Hard, Extreme
}
