/*
 * Records the state of a workout at one moment: a time, the intensity in effect, the target heart
 * rate, power and cadence, and the measured current values. It extends IntervalObject, so a tick
 * also carries song settings.
 */
package com.dorrodex.jabitcommon.models;

public class TickObject extends IntervalObject {
    private int time;
    private Intensity intensity;
    private int targetHeartrate;
    private int targetPower;
    private int targetCadence;
    /**
     * The current values are public fields and also have getters; of the three, only heart rate
     * has a setter.
     */
    public int currentHeartrate;
    public int currentPower;
    public int currentCadence;

    /**
     * Every field ends up with the value of its matching argument; no argument is checked or
     * clamped.
     */
    public TickObject(int time, Intensity intensity, int targetHeartrate, int targetPower,
            int targetCadence, int currentHeartrate, int currentPower, int currentCadence) {
        this.time = 0;
        this.intensity = Intensity.Unknown;
        this.targetHeartrate = 0;
        this.targetPower = 0;
        this.targetCadence = 0;
        this.currentHeartrate = 0;
        this.currentPower = 0;
        this.currentCadence = 0;
        // These assignments replace the zero defaults set just above.
        this.time = time;
        this.intensity = intensity;
        this.targetHeartrate = targetHeartrate;
        this.targetPower = targetPower;
        this.targetCadence = targetCadence;
        this.currentHeartrate = currentHeartrate;
        this.currentPower = currentPower;
        this.currentCadence = currentCadence;
    }

    public int getCurrentCadence() {
        return currentCadence;
    }

    public int getCurrentHeartrate() {
        return currentHeartrate;
    }

    public int getCurrentPower() {
        return currentPower;
    }

    public Intensity getIntensity() {
        return intensity;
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

    public int getTime() {
        return time;
    }

    public void setCurrentHeartrate(int currentHeartrate) {
        this.currentHeartrate = currentHeartrate;
    }

    public void setIntensity(Intensity intensity) {
        this.intensity = intensity;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
