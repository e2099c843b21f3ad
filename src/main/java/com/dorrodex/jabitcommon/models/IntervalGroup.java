/*
 * Groups interval objects, single intervals or other groups, into a block that carries a repeat
 * count, so groups can nest to any depth.
 */
package com.dorrodex.jabitcommon.models;

import java.util.ArrayList;

public class IntervalGroup extends IntervalObject {
    private ArrayList<IntervalObject> intervalGroups;
    private int repeatCount;

    public IntervalGroup() {
        super();
        // One repetition unless set otherwise.
        repeatCount = 1;
    }

    public void addIntervalObject(IntervalObject obj) {
        getIntervalGroups().add(obj);
    }

    /**
     * The list is created on first access, so this never returns null, even after a null was
     * passed to the setter.
     */
    public ArrayList<IntervalObject> getIntervalGroups() {
        if (intervalGroups == null)
            intervalGroups = new ArrayList<>();
        return intervalGroups;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setIntervalGroups(ArrayList<IntervalObject> intervalGroups) {
        this.intervalGroups = intervalGroups;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

}
