/*
 * Writes one workout session to a binary history file in the app's private "history" folder.
 * setWorkout must be called before start, because start writes the workout's id, name, description
 * and intensity into the file header. start opens the stream once; recordTick and applyCorrection
 * append records only while it is open. Every record begins with an int tag: 1 for a full tick, 2
 * for a later heart-rate correction to one of the ticks still held in recentTicks. finish and
 * abort both close the stream, which also clears file so the next start opens a new file.
 */
package com.dorrodex.jabit.controllers;

import android.content.Context;

import com.dorrodex.jabitcommon.models.Intensity;
import com.dorrodex.jabitcommon.models.TickObject;
import com.dorrodex.jabitcommon.models.Workout;
import com.google.common.collect.EvictingQueue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class LiveSync {
    private final Context context;
    /**
     * Holds only the ten most recent ticks; older ones are evicted, so applyCorrection can reach
     * only those ten.
     */
    private final EvictingQueue<TickObject> recentTicks;

    private Workout workout;
    private File file;
    private DataOutputStream output;
    private String sessionName;

    public LiveSync(Context context) {
        this.context = context;
        recentTicks = EvictingQueue.create(10);
    }

    /**
     * Runs only while a stream is open. A failed close is printed, but output and file are still
     * cleared so start can open a new session.
     */
    private void closeStream() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            output = null;
            file = null;
        }
    }

    public void start() {
        // A non-null file means a session is already under way, so a repeated start call does not
        // open a second file.
        if (file != null) {
            return;
        }

        try {
            File directory = new File(context.getFilesDir(), "history");

            if (!directory.exists()) {
                if (!directory.mkdir()) {
                    return;
                }
            }

            // Locale.US keeps the digits of the timestamp ASCII whatever the device locale is.
            // sessionName always mirrors the file name without its ".hist" extension.
            String date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            sessionName = date;

            file = new File(directory, date + ".hist");
            int index = 0;

            // If the base name is taken, the suffixes _1 to _100 are tried in turn. For example,
            // if base.hist and base_1.hist exist, index stops at 2 and the session becomes
            // base_2.hist.
            while (file.exists() && index < 100) {
                sessionName = date + "_" + (++index);
                file = new File(directory, date + "_" + index + ".hist");
            }

            // Once all 100 suffixes are taken, no stream is opened, so recordTick and
            // applyCorrection write nothing.
            if (file.exists()) {
                return;
            }

            FileOutputStream stream = new FileOutputStream(file);
            output = new DataOutputStream(stream);

            // Header layout: two ints (1, 0), a date-time string in the device's default format,
            // the workout id, name and description as modified-UTF-8 strings, then the intensity
            // ordinal. Reordering Intensity would change what stored ordinals mean.
            output.writeInt(1);
            output.writeInt(0);
            output.writeUTF(DateFormat.getDateTimeInstance().format(new Date()));
            output.writeUTF(workout.getId());
            output.writeUTF(workout.getName());
            output.writeUTF(workout.getDescription());
            output.writeInt(workout.getIntensity().ordinal());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills in missing heart rates, meaning zero or negative, on recent ticks whose time differs
     * from the given time by less than 500. For example, a tick at 10000 matches a correction at
     * 10300, because the difference of 300 is under 500. The tick in the queue is updated in
     * place, so it no longer counts as missing on later calls.
     */
    public void applyCorrection(int heartrate, long time) {
        try {
            if (output != null) {
                for (TickObject recentTick : recentTicks) {
                    if (recentTick.getCurrentHeartrate() <= 0 && Math.abs(time - recentTick.getTime()) < 500L) {
                        recentTick.currentHeartrate = heartrate;

                        // One correction record (tag 2, tick time, new heart rate) is written for
                        // each matching tick. A single call can therefore write several records.
                        output.writeInt(2);
                        output.writeInt(recentTick.getTime());
                        output.writeInt(recentTick.getCurrentHeartrate());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void recordTick(int tick, Intensity intensity,
                           int targetHeartrate, int targetPower, int targetCadence,
                           int currentHeartrate, int currentPower, int currentCadence) {
        try {
            if (output != null) {
                // The tick is queued before it is written, so a later correction can still find it
                // even if the write below fails.
                TickObject tickObject = new TickObject(tick, intensity,
                        targetHeartrate, targetPower, targetCadence,
                        currentHeartrate, currentPower, currentCadence);
                recentTicks.add(tickObject);

                // Tick record: tag 1 followed by eight ints, namely time, intensity ordinal, the
                // three targets and the three current values, in that order.
                output.writeInt(1);
                output.writeInt(tickObject.getTime());
                output.writeInt(tickObject.getIntensity().ordinal());
                output.writeInt(tickObject.getTargetHeartrate());
                output.writeInt(tickObject.getTargetPower());
                output.writeInt(tickObject.getTargetCadence());
                output.writeInt(tickObject.getCurrentHeartrate());
                output.writeInt(tickObject.getCurrentPower());
                output.writeInt(tickObject.getCurrentCadence());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setWorkout(Workout workout) {
        this.workout = workout;
    }

    public String getSessionName() {
        return sessionName;
    }

    public void finish() {
        closeStream();
    }

    /**
     * Does exactly what finish does: both only close the stream, and the partly or fully written
     * file stays on disk.
     */
    public void abort() {
        closeStream();
    }
}
