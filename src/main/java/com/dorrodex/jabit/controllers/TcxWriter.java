/*
 * Serializes a recorded workout into a TCX (Training Center XML) document and writes it over an
 * existing file. An IntervalTimeline built from the workout supplies the intervals, their start
 * and end times in seconds, and flags for whether heart rate, cadence and power data are present.
 * Each interval becomes one Lap. A tick cursor is shared across laps: for each lap, one pass
 * computes averages and maxima, and a second pass writes the trackpoints and advances the cursor.
 * Both passes stop at the first tick at or past the lap's end. After the laps, a Training block
 * records the total duration and the workout name.
 */
package com.dorrodex.jabit.controllers;

import android.content.Context;
import android.util.Xml;

import com.dorrodex.jabitcommon.IntervalTimeline;
import com.dorrodex.jabitcommon.models.Interval;
import com.dorrodex.jabitcommon.models.TickObject;
import com.dorrodex.jabitcommon.models.Workout;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlSerializer;

public class TcxWriter {

    /**
     * Writes the workout as a TCX document into an existing file.
     * @param context
     * @param file
     * @param workout
     * @return false if the file does not exist, the workout is null or writing fails, true otherwise
     */
    public static boolean writeWorkout(Context context, File file, Workout workout) {

        // A missing file is refused here even though FileWriter could create it, so callers must
        // create the file first.
        if (file == null || !file.exists() || workout == null) {
            return false;
        }

        // The three sensor flags are read once and then decide, for every lap, which summary
        // elements appear and whether a Track is written at all.
        IntervalTimeline mTimeline = new IntervalTimeline(context, workout);
        boolean hasHeartrate = mTimeline.hasHeartrateData();
        boolean hasCadence = mTimeline.hasCadenceData();
        boolean hasPower = mTimeline.hasPowerData();

        XmlSerializer serializer = Xml.newSerializer();

        // If a write throws, the writer is still closed, and the file may be left partly written.
        try (Writer writer = new FileWriter(file)) {

            // The output must be set before startDocument, because every later call writes through
            // this writer.
            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", false);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            // setPrefix binds each namespace for the next start tag, so calling it before the root
            // tag puts all the xmlns declarations on TrainingCenterDatabase. The ns3 binding is
            // the prefix the serializer uses for the TPX and LX extension elements written later.
            serializer.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            serializer.setPrefix("ns5", "http://www.garmin.com/xmlschemas/ActivityGoals/v1");
            serializer.setPrefix("ns4", "http://www.garmin.com/xmlschemas/ProfileExtension/v1");
            serializer.setPrefix("ns3", "http://www.garmin.com/xmlschemas/ActivityExtension/v2");
            serializer.setPrefix("ns2", "http://www.garmin.com/xmlschemas/UserProfile/v2");

            serializer.startTag("", "TrainingCenterDatabase");
            serializer.attribute(
                    "http://www.w3.org/2001/XMLSchema-instance",
                    "schemaLocation",
                    "http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd");
            // Elements are started with an empty namespace, so the TCX default namespace is
            // written as a plain xmlns attribute instead of through setPrefix.
            serializer.attribute(
                    "", "xmlns", "http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2");

            serializer.startTag("", "Activities");
            serializer.startTag("", "Activity");
            serializer.attribute("", "Sport", "Biking");

            // The literal 'Z' marks the time as UTC, so the formatter is set to UTC. Locale.US keeps
            // the digits ASCII whatever the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // All lap and trackpoint times are offsets added to this start time in milliseconds.
            Date workoutStartTime = workout.getDate();

            serializer.startTag("", "Id");
            // The activity Id is the workout start time in the same UTC format as every other
            // timestamp.
            serializer.text(sdf.format(workout.getDate()));
            serializer.endTag("", "Id");

            // This is a cursor into ticks that persists across laps. Only the Track pass advances
            // it, so both passes of the next lap begin at the first tick not yet written. The
            // break conditions assume ticks are ordered by ascending time.
            int tickIndex = 0;
            List<TickObject> ticks = workout.getTicks();

            for(int i = 0; i < mTimeline.getIntervalCount(); i++) {

                Interval interval = mTimeline.getInterval(i);
                long endTime = mTimeline.getIntervalEndTime(i);

                serializer.startTag("", "Lap");
                // The interval start is in seconds and is scaled to milliseconds. For example, a
                // workout starting at 10:00:00.000 UTC with an interval starting at 90 gives
                // 10:01:30.000Z.
                serializer.attribute("", "StartTime",
                        sdf.format(new Date(workoutStartTime.getTime() + mTimeline.getIntervalStartTime(i) * 1000)));

                // Lap duration is the interval's planned length, not the time spanned by its
                // ticks. The float cast renders 300 as "300.0".
                int workTimeSeconds = interval.getLengthInSeconds();
                serializer.startTag("", "TotalTimeSeconds");
                serializer.text(String.valueOf((float) workTimeSeconds));
                serializer.endTag("", "TotalTimeSeconds");

                // distance is not recorded
                serializer.startTag("", "DistanceMeters");
                serializer.text("0.0");
                serializer.endTag("", "DistanceMeters");

                // calories are not recorded
                serializer.startTag("", "Calories");
                serializer.text("0");
                serializer.endTag("", "Calories");

                int ticksCount = 0;
                int maxHr, hrSum, avgHr;
                int maxRpm, avgRpm, rpmSum;
                int maxPwr, pwrSum, avgPwr;

                // These totals are reset for every lap. A sensor whose flag is false keeps 0 for
                // both its sum and its maximum.
                maxHr = hrSum = maxRpm = rpmSum = maxPwr = pwrSum = 0;

                // This first pass only aggregates and leaves tickIndex unchanged, so the Track
                // pass below re-reads the same ticks.
                for (int j = tickIndex; j < ticks.size(); j++) {
                    // Tick time is in milliseconds and endTime in seconds. For a lap ending at 60,
                    // a tick at 59500 ms (59.5) belongs to it, while a tick at 60000 ms (60.0)
                    // ends the loop and starts the next lap.
                    if ((float) ticks.get(j).getTime() / 1000 < endTime) {

                        TickObject tick = ticks.get(j);

                        if (hasHeartrate) {
                            maxHr = Math.max(maxHr, tick.getCurrentHeartrate());
                            hrSum += tick.getCurrentHeartrate();
                        }

                        if (hasCadence) {
                            maxRpm = Math.max(maxRpm, tick.getCurrentCadence());
                            rpmSum += tick.getCurrentCadence();
                        }

                        if (hasPower) {
                            maxPwr = Math.max(maxPwr, tick.getCurrentPower());
                            pwrSum += tick.getCurrentPower();
                        }

                        ticksCount++;

                    } else {
                        break;
                    }
                }

                // Float division truncated to int, e.g. hrSum 455 over 4 ticks gives 113.75, which
                // becomes 113. With no ticks in the lap, 0/0f is NaN, and Java casts NaN to int as
                // 0.
                avgHr = (int) (hrSum / (float) ticksCount);
                avgRpm = (int) (rpmSum / (float) ticksCount);
                avgPwr = (int) (pwrSum / (float) ticksCount);

                if (hasHeartrate) {
                    serializer.startTag("", "AverageHeartRateBpm");
                    serializer.startTag("", "Value");
                    serializer.text(String.valueOf(avgHr));
                    serializer.endTag("", "Value");
                    serializer.endTag("", "AverageHeartRateBpm");

                    serializer.startTag("", "MaximumHeartRateBpm");
                    serializer.startTag("", "Value");
                    serializer.text(String.valueOf(maxHr));
                    serializer.endTag("", "Value");
                    serializer.endTag("", "MaximumHeartRateBpm");
                }

                // Intensity and TriggerMethod are written for every lap with fixed values, between
                // the optional heart-rate and cadence summaries.
                serializer.startTag("", "Intensity");
                serializer.text("Active");
                serializer.endTag("", "Intensity");

                if (hasCadence) {
                    serializer.startTag("", "Cadence");
                    serializer.text(String.valueOf(avgRpm));
                    serializer.endTag("", "Cadence");
                }

                serializer.startTag("", "TriggerMethod");
                serializer.text("Manual");
                serializer.endTag("", "TriggerMethod");

                //tick data
                if (ticks != null && (hasCadence || hasHeartrate || hasPower)) {

                    serializer.startTag("", "Track");

                    for (int j = tickIndex; j < ticks.size(); j++) {
                        if ((float) ticks.get(j).getTime() / 1000 < endTime) {

                            TickObject curTick = ticks.get(j);
                            serializer.startTag("", "Trackpoint");

                            serializer.startTag("", "Time");
                            // Tick time is a millisecond offset from the workout start, so it is
                            // added without scaling.
                            serializer.text(sdf.format(new Date(workoutStartTime.getTime() + curTick.getTime())));
                            serializer.endTag("", "Time");

                            // distance is not recorded
                            serializer.startTag("", "DistanceMeters");
                            serializer.text("0.0");
                            serializer.endTag("", "DistanceMeters");

                            // A zero reading is omitted from its trackpoint even when the sensor
                            // has data elsewhere, so a trackpoint may carry only Time and
                            // DistanceMeters.
                            if(curTick.getCurrentHeartrate() > 0) {
                                serializer.startTag("", "HeartRateBpm");
                                serializer.startTag("", "Value");
                                serializer.text(String.valueOf((short) curTick.getCurrentHeartrate()));
                                serializer.endTag("", "Value");
                                serializer.endTag("", "HeartRateBpm");
                            }

                            if(curTick.getCurrentCadence() > 0) {
                                serializer.startTag("", "Cadence");
                                serializer.text(String.valueOf((short) curTick.getCurrentCadence()));
                                serializer.endTag("", "Cadence");
                            }

                            // Power has no core TCX trackpoint element, so it goes in the
                            // ActivityExtension TPX element, which is serialized with the ns3
                            // prefix.
                            if(curTick.getCurrentPower() > 0) {
                                serializer.startTag("", "Extensions");
                                serializer.startTag(
                                        "http://www.garmin.com/xmlschemas/ActivityExtension/v2",
                                        "TPX");
                                serializer.startTag(
                                        "http://www.garmin.com/xmlschemas/ActivityExtension/v2",
                                        "Watts");
                                serializer.text(String.valueOf((short) curTick.getCurrentPower()));
                                serializer.endTag(
                                        "http://www.garmin.com/xmlschemas/ActivityExtension/v2",
                                        "Watts");
                                serializer.endTag(
                                        "http://www.garmin.com/xmlschemas/ActivityExtension/v2",
                                        "TPX");
                                serializer.endTag("", "Extensions");
                            }

                            // Close the Trackpoint tag
                            serializer.endTag("", "Trackpoint");

                            // Advancing the cursor here lets the next lap's passes skip the ticks
                            // already written.
                            tickIndex++;

                        } else {
                            break;
                        }
                    }

                    // Close the Track tag
                    serializer.endTag("", "Track");

                }

                //summary data
                if (hasHeartrate || hasCadence || hasPower) {

                    // The LX extension is written whenever any sensor has data. MaxBikeCadence,
                    // AvgWatts and MaxWatts are always all present, so a missing sensor shows up
                    // as 0.
                    serializer.startTag("", "Extensions");

                    serializer.startTag(
                            "http://www.garmin.com/xmlschemas/ActivityExtension/v2",
                            "LX");

                    serializer.startTag("http://www.garmin.com/xmlschemas/ActivityExtension/v2",
                            "MaxBikeCadence");
                    serializer.text(String.valueOf(maxRpm));
                    serializer.endTag("http://www.garmin.com/xmlschemas/ActivityExtension/v2",
                            "MaxBikeCadence");

                    serializer.startTag("http://www.garmin.com/xmlschemas/ActivityExtension/v2",
                            "AvgWatts");
                    serializer.text(String.valueOf(avgPwr));
                    serializer.endTag("http://www.garmin.com/xmlschemas/ActivityExtension/v2",
                            "AvgWatts");

                    serializer.startTag("http://www.garmin.com/xmlschemas/ActivityExtension/v2",
                            "MaxWatts");
                    serializer.text(String.valueOf(maxPwr));
                    serializer.endTag("http://www.garmin.com/xmlschemas/ActivityExtension/v2",
                            "MaxWatts");

                    serializer.endTag("http://www.garmin.com/xmlschemas/ActivityExtension/v2", "LX");

                    serializer.endTag("", "Extensions");

                }

                serializer.endTag("", "Lap");
            }

            // The total duration comes from the timeline rather than the sum of lap lengths, and
            // is written as a float like the lap TotalTimeSeconds.
            int totalDuration = mTimeline.getTotalDuration();

            serializer.startTag("", "Training");
            serializer.attribute("", "VirtualPartner", "false");

            serializer.startTag("", "QuickWorkoutResults");
            serializer.startTag("", "TotalTimeSeconds");
            serializer.text(String.valueOf((float) totalDuration));
            serializer.endTag("", "TotalTimeSeconds");
            serializer.startTag("", "DistanceMeters");
            serializer.text("0.0");
            serializer.endTag("", "DistanceMeters");
            serializer.endTag("", "QuickWorkoutResults");

            serializer.startTag("", "Plan");
            serializer.attribute("", "Type", "Workout");
            serializer.attribute("", "IntervalWorkout", "true");
            serializer.startTag("", "Name");

            final int GARMIN_MAX_NAME_LENGTH = 15;

            String name = mTimeline.getWorkout().getName();
            // Names longer than 15 characters are cut, e.g. "Sweet Spot Intervals" (20 characters)
            // becomes "Sweet Spot Inte". Shorter names pass unchanged.
            if(name.length() > GARMIN_MAX_NAME_LENGTH) {
                name = name.substring(0, GARMIN_MAX_NAME_LENGTH);
            }

            serializer.text(name);
            serializer.endTag("", "Name");
            serializer.endTag("", "Plan");
            serializer.endTag("", "Training");

            // Close out the XML file
            serializer.endTag("", "Activity");
            serializer.endTag("", "Activities");
            serializer.endTag("", "TrainingCenterDatabase");
            // endDocument closes any tags still open and flushes the serializer's own output
            // before the writer is flushed.
            serializer.endDocument();

            writer.flush();
            writer.close();

        } catch (IOException e) {
            // Only IOException is caught and turned into false. IllegalArgumentException or
            // IllegalStateException from the serializer propagate to the caller, after the writer
            // is closed.
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
