/*
 * Holds one timed workout step: an intensity, an optional name, a length in seconds and target
 * cadence, heart rate and power values, plus the song settings it inherits from IntervalObject.
 * Each field is read and written through plain accessors, and only the display name is derived.
 */
package com.dorrodex.jabitcommon.models;

import android.text.TextUtils;

public class Interval extends IntervalObject {
    private Intensity intensity;
    private String name;
    private int lengthInSeconds = 0;
    private int targetCadence;
    private int targetHeartrate;
    private int targetPower;


    /**
     * A new interval starts at Unknown intensity with every target at 0 and a length of 0.
     */
    public Interval() {
        intensity = Intensity.Unknown;
        targetHeartrate = 0;
        targetPower = 0;
        targetCadence = 0;
    }

    /**
     * Falls back to the intensity's constant name when no name is set, so an unnamed Hard interval
     * shows "Hard"; a null or empty name counts as unset.
     */
    public String getDisplayName() {
        if (TextUtils.isEmpty(name))
            return getIntensity().name();
        else
            return name;
    }

    public Intensity getIntensity() {
        return intensity;
    }

    public int getLengthInSeconds() {
        return lengthInSeconds;
    }

    public String getName() {
        return name;
    }

    public int getTargetCadence() {
        return targetCadence;
    }

    public int getTargetHeartrate() {
        return targetHeartrate;
    }

    public int getTargetPower() {
        return targetPower;
    }

    public void setIntensity(Intensity intensity) {
        this.intensity = intensity;
    }

    public void setLengthInSeconds(int lengthInSeconds) {
        this.lengthInSeconds = lengthInSeconds;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTargetCadence(int targetCadence) {
        this.targetCadence = targetCadence;
    }

    public void setTargetHeartrate(int targetHeartrate) {
        this.targetHeartrate = targetHeartrate;
    }

    public void setTargetPower(int targetPower) {
        this.targetPower = targetPower;
    }

}
