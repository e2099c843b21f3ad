/*
 * Writes a recorded workout to a FIT activity file with the Garmin FIT encoder. The message order
 * is a file id, a creator, device info and a timer start event, then for each interval of the
 * workout schedule the tick records that fall before its end followed by a lap, then one session
 * and one activity. A WorkoutPlayer built from the workout supplies interval count, start and end
 * times and total duration. The method returns true only when the encoder closes without error,
 * and false for a missing file, a null workout or an encoder that fails to open or close.
 */
package com.dorrodex.jabit.controllers;

import android.content.Context;

import com.dorrodex.jabitcommon.models.Interval;
import com.dorrodex.jabitcommon.models.TickObject;
import com.dorrodex.jabitcommon.models.Workout;
import com.garmin.fit.ActivityMesg;
import com.garmin.fit.BatteryStatus;
import com.garmin.fit.DateTime;
import com.garmin.fit.DeviceInfoMesg;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.EventType;
import com.garmin.fit.FileCreatorMesg;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.Intensity;
import com.garmin.fit.LapMesg;
import com.garmin.fit.LapTrigger;
import com.garmin.fit.Manufacturer;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SessionTrigger;
import com.garmin.fit.SubSport;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class FitExporter {

    /**
     * The output file must already exist; a path that has not been created yet returns false
     * before anything is written.
     */
    public static boolean export(Context context, File outputFile, Workout workout) {
        if (outputFile == null || !outputFile.exists())
            return false;

        if (workout == null)
            return false;

        final WorkoutPlayer player = new WorkoutPlayer(context, workout);

        FileEncoder encoder;
        try {
            encoder = new FileEncoder(outputFile, com.garmin.fit.Fit.ProtocolVersion.V1_0);
        } catch (FitRuntimeException e) {
            System.err.println("Error opening FIT file");
            return false;
        }

        //Generate FileIdMessage
        Date javaTimeNow = new Date();
        // The file's creation time is now, while every event, lap and session time is measured
        // from the workout's own date.
        DateTime timeNow = new DateTime(javaTimeNow);
        DateTime startTime = new DateTime(workout.getDate());

        FileIdMesg fileIdMesg = new FileIdMesg();
        fileIdMesg.setTimeCreated(timeNow);
        fileIdMesg.setType(com.garmin.fit.File.ACTIVITY);
        fileIdMesg.setManufacturer(Manufacturer.DYNASTREAM_OEM);
        fileIdMesg.setProduct(1);
        fileIdMesg.setSerialNumber(1L);
        fileIdMesg.setNumber(0);
        encoder.write(fileIdMesg);

        FileCreatorMesg fileCreatorMesg = new FileCreatorMesg();
        fileCreatorMesg.setSoftwareVersion(60);
        encoder.write(fileCreatorMesg);

        DeviceInfoMesg deviceInfoMesg = new DeviceInfoMesg();
        deviceInfoMesg.setTimestamp(startTime);
        deviceInfoMesg.setBatteryStatus(BatteryStatus.GOOD);
        encoder.write(deviceInfoMesg);

        EventMesg eventMesg = new EventMesg();
        eventMesg.setTimestamp(startTime);
        eventMesg.setEvent(Event.TIMER);
        eventMesg.setEventType(EventType.START);
        encoder.write(eventMesg);

        // Only used for the activity's local timestamp, with the zone offset taken at the workout
        // date.
        TimeZone tz = TimeZone.getDefault();

        List<TickObject> ticks = workout.getTicks();
        // A single cursor shared by all intervals, so each tick is written once, under the first
        // interval whose end it precedes.
        int tick = 0;

        for (int i = 0; i < player.getIntervalCount(); i++) {
            final Interval interval = player.getInterval(i);
            final long intervalEnd = player.getIntervalEndTime(i);

            // Write the tick records that fall before the end of this interval
            if (ticks != null) {
                // Ticks are walked in list order and the loop stops at the first one not before
                // this interval's end; ticks at or past the last interval's end are never written.
                while (tick < ticks.size() && ticks.get(tick).getTime() / 1000.0f < intervalEnd) {
                    TickObject tickObject = ticks.get(tick);

                    RecordMesg recordMesg = new RecordMesg();
                    // The tick time divided by 1000 is passed as the fractional part on top of the
                    // start timestamp.
                    recordMesg.setTimestamp(new DateTime(startTime.getTimestamp(), tickObject.getTime() / 1000.0f));
                    // Zero or negative sensor values are omitted instead of being written as zero
                    // readings.
                    if (tickObject.getCurrentHeartrate() > 0)
                        recordMesg.setHeartRate((short) tickObject.getCurrentHeartrate());

                    if (tickObject.getCurrentPower() > 0)
                        recordMesg.setPower(tickObject.getCurrentPower());

                    if (tickObject.getCurrentCadence() > 0)
                        recordMesg.setCadence((short) tickObject.getCurrentCadence());
                    encoder.write(recordMesg);

                    ++tick;
                }
            }

            LapMesg lapMesg = new LapMesg();
            lapMesg.setIntensity(Intensity.ACTIVE);
            // Lap bounds are the player's interval start and end offsets added to the start
            // timestamp in seconds, while both lap durations come from the interval's own length.
            lapMesg.setTimestamp(new DateTime(startTime.getTimestamp() + player.getIntervalEndTime(i)));
            lapMesg.setStartTime(new DateTime(startTime.getTimestamp() + player.getIntervalStartTime(i)));
            lapMesg.setTotalElapsedTime((float)interval.getLengthInSeconds());
            lapMesg.setTotalTimerTime((float)interval.getLengthInSeconds());
            lapMesg.setEvent(Event.LAP);
            lapMesg.setEventType(EventType.STOP);
            lapMesg.setLapTrigger(LapTrigger.TIME);

            encoder.write(lapMesg);
        }

        SessionMesg sessionMesg = new SessionMesg();
        sessionMesg.setTimestamp(new DateTime(startTime.getTimestamp() + player.getTotalDuration()));
        sessionMesg.setStartTime(startTime);
        sessionMesg.setTotalTimerTime((float)player.getTotalDuration());
        sessionMesg.setTotalElapsedTime((float)player.getTotalDuration());

        sessionMesg.setSport(com.garmin.fit.Sport.CYCLING);
        sessionMesg.setSubSport(SubSport.INDOOR_CYCLING);
        sessionMesg.setEvent(Event.SESSION);
        sessionMesg.setEventType(EventType.STOP);
        sessionMesg.setFirstLapIndex(0);
        // One lap is written per interval, so the session's laps run from index 0 to the interval
        // count minus one.
        sessionMesg.setNumLaps(player.getIntervalCount());
        sessionMesg.setTrigger(SessionTrigger.ACTIVITY_END);
        encoder.write(sessionMesg);

        ActivityMesg activityMesg = new ActivityMesg();
        activityMesg.setTimestamp(new DateTime(startTime.getTimestamp() + player.getTotalDuration()));
        // The local timestamp adds the zone offset, which TimeZone gives in milliseconds, so an
        // offset of 3600000 adds 3600 seconds.
        activityMesg.setLocalTimestamp(startTime.getTimestamp() + player.getTotalDuration() + tz.getOffset(workout.getDate().getTime()) / 1000);
        activityMesg.setNumSessions(1);
        activityMesg.setType(com.garmin.fit.Activity.MANUAL);
        activityMesg.setTotalTimerTime((float)player.getTotalDuration());
        activityMesg.setEvent(Event.ACTIVITY);
        activityMesg.setEventType(EventType.STOP);
        encoder.write(activityMesg);

        try {
            // Closing finishes the file; a failure here returns false even though all messages
            // were already written.
            encoder.close();
            return true;
        } catch (FitRuntimeException e) {
            System.err.println("Error closing encode.");
            return false;
        }
    }
}
