/*
 * Plays a workout as a timeline of intervals on a Handler thread. A self-rescheduling tick
 * advances workout time, moves through the inherited interval entries, plays cue tones and
 * broadcasts progress, notification updates and live-sync records. Each public control (start,
 * pause, stop, skip, previous, seek, restore, settings changes) posts a runnable to the same
 * handler, so position and interval changes happen on the handler's thread. Events leave through
 * sendBroadcast as local broadcasts, and all but media commands are also queued on the service.
 * Only the four-argument constructor sets up the notifier, audio, tones, live sync and listeners;
 * stopping or finishing the workout unregisters the settings listener and sensor receiver.
 */
package com.dorrodex.jabit.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.dorrodex.jabit.App;
import com.dorrodex.jabit.AudioPlayer;
import com.dorrodex.jabit.service.WorkoutService;
import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.IntervalTimeline;
import com.dorrodex.jabitcommon.RecordType;
import com.dorrodex.jabitcommon.WorkoutSerializer;
import com.dorrodex.jabitcommon.models.Intensity;
import com.dorrodex.jabitcommon.models.Interval;
import com.dorrodex.jabitcommon.models.Workout;

/**
 * Entries come from IntervalTimeline, and their startTime and endTime count whole seconds of
 * workout time, which is why they are multiplied by 1000 throughout. The settings listener lets
 * media playback follow audio, video and media-source toggles.
 */
public class WorkoutPlayer extends IntervalTimeline implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final Context context;
    private WorkoutService service;
    private boolean running;
    /**
     * Starts at -1 (not started) and returns to -1 on stop or reset. It briefly equals
     * entries.size() once the last interval has ended.
     */
    private int intervalIndex; //current interval
    /**
     * Position in workout time, in ms. Skip, back and seek move it directly, and it decides
     * interval changes, cues and the times that are broadcast.
     */
    private long workoutElapsedMs;
    /**
     * Wall time actually run since the first start, advanced only by ticks and never moved by
     * jumps. It is the time base for live sync.
     */
    private long elapsedMs;
    /**
     * Wall-clock ms of the last time accounting. It is reset on start and on every jump so that
     * time before the jump is not added again.
     */
    private long lastTickTime;
    /**
     * Whole second of workout time last handled by a tick. Setting it to -1 makes the next tick
     * treat its second as new.
     */
    private int lastSecond;
    private WorkoutNotifier notifier;
    private AudioPlayer audioOutput;
    /**
     * Latest sensor readings from sensorReceiver. A reading whose timestamp is 3000 ms old or more
     * counts as absent in pushInterval and in the start flags.
     */
    private int currentHr, currentCadence, currentPower;
    private long currentHrTs, currentCadenceTs, currentPowerTs;
    private boolean workoutStarted;

    private SoundPool soundPool;
    /**
     * SoundPool sample ids; playTone maps them back to record types by comparing against these
     * fields.
     */
    private int shortToneId, restToneId, easyToneId, moderateToneId, hardToneId, extremeToneId, doneToneId;
    private LiveSync liveSync;

    /**
     * Set when skip or back moves the position, so no intensity tone plays at the start second of
     * the interval jumped to. Cleared at the next natural interval change.
     */
    private boolean jumped;
    /**
     * When true, isControlAllowed refuses start, skip and previous unless the app reports premium,
     * and pause broadcasts mark the workout as cropped.
     */
    private boolean restricted;
    private Handler handler;

    /**
     * Stores each sensor value with its timestamp. A missing value extra gives -1, and a missing
     * timestamp gives the arrival time.
     */
    private final BroadcastReceiver sensorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("current_hr".equalsIgnoreCase(intent.getAction())) {
                currentHr = intent.getIntExtra("current_value", -1);
                currentHrTs = intent.getLongExtra("current_value_ts", System.currentTimeMillis());
            }
            if("current_power".equalsIgnoreCase(intent.getAction())) {
                currentPower = intent.getIntExtra("current_value", -1);
                currentPowerTs = intent.getLongExtra("current_value_ts", System.currentTimeMillis());
            }
            if("current_cadence".equalsIgnoreCase(intent.getAction())) {
                currentCadence = intent.getIntExtra("current_value", -1);
                currentCadenceTs = intent.getLongExtra("current_value_ts", System.currentTimeMillis());
            }

            if("current_hr_correction".equalsIgnoreCase(intent.getAction())) {
                final int value = intent.getIntExtra("current_value", -1);
                final long valueTs = intent.getLongExtra("current_value_ts", System.currentTimeMillis());

                if (liveSync != null) {
                    // Posted to the handler so it reads elapsedMs and lastTickTime on the tick
                    // thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Estimates run time now, then subtracts the reading's age to place
                            // the correction when it was measured. Example: elapsedMs 60000, last
                            // tick 400 ms ago, reading 1500 ms old gives 60400 - 1500 = 58900.
                            long time = elapsedMs + (System.currentTimeMillis() - lastTickTime);
                            long latency = System.currentTimeMillis() - valueTs;
                            liveSync.applyCorrection(value, time - latency);
                        }
                    });
                }
            }
        }
    };

    public WorkoutPlayer(Context context, Workout workout) {
        this(context, workout, null);
    }

    /**
     * With no handler given, new Handler() binds to the calling thread's Looper, and every posted
     * control and tick then runs there.
     */
    public WorkoutPlayer(Context context, Workout workout, Handler handler) {
        super(context, workout);
        this.context = context;
        this.handler = handler;
        if (this.handler == null) {
            this.handler = new Handler();
        }
        intervalIndex = -1;
        workoutElapsedMs = 0;
        lastSecond = -1;
        workoutStarted = false;
    }

    /**
     * The notifier, audio player and service set here are used without null checks by ticks,
     * start, stop and playTone, so a running player needs this constructor.
     */
    public WorkoutPlayer(Context context, Workout workout, WorkoutService service, Handler handler) {
        this(context, workout, handler);
        this.service = service;

        notifier = new WorkoutNotifier(context.getApplicationContext());
        // Live sync is created only if enabled at construction; every later use checks it for
        // null.
        if (App.getInstance().getSettings().isLiveSyncEnabled()) {
            liveSync = new LiveSync(context);
        }
        audioOutput = new AudioPlayer(this.context);

        App.getInstance().getSettings().addPreferenceListener(this);
        LocalBroadcastManager.getInstance(context).registerReceiver(sensorReceiver, createSensorFilter());

        // SoundPool.Builder exists from API 21; older devices use the legacy constructor. Both
        // allow one stream at a time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build())
                    .setMaxStreams(1)
                    .build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }

        // Each load returns its id at once while the sample decodes in the background; playTone
        // compares against these ids.
        shortToneId = soundPool.load(this.context, R.raw.tone_short, 1);
        doneToneId = soundPool.load(this.context, R.raw.tone_long, 1);
        restToneId = soundPool.load(this.context, R.raw.intensity_1, 1);
        easyToneId = soundPool.load(this.context, R.raw.intensity_2, 1);
        moderateToneId = soundPool.load(this.context, R.raw.intensity_3, 1);
        hardToneId = soundPool.load(this.context, R.raw.intensity_4, 1);
        extremeToneId = soundPool.load(this.context, R.raw.intensity_5, 1);
    }

    /**
     * Each run handles one tick and schedules the next, so ticks continue until running becomes
     * false or pause or stop removes the callback.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized(this) {
                if(running) {
                    onTick();
                }
                // Checked again because onTick may finish the workout and clear running, in which
                // case no further tick is posted.
                if(running) {
                    // Aligns the next tick to the next whole second of workout time. For example,
                    // at 4300 ms elapsed 300 ms of the second have passed, so the next tick is
                    // posted 700 ms later, near 5000 ms.
                    long intoSecond = workoutElapsedMs % 1000;
                    handler.postDelayed(tickRunnable, 1000 - intoSecond);
                }
            }
        }
    };

    /**
     * Adds the wall time since the last tick to both clocks. Interval changes, live sync, the
     * notification, the tick broadcast and cues happen only when the workout second changes.
     * Example: endTime 30 with workoutElapsedMs reaching 30010 gives second 30 >= 30, so the index
     * advances.
     */
    private void onTick() {
        long now = System.currentTimeMillis();

        if(running) {
            elapsedMs += now - lastTickTime;
            workoutElapsedMs += now - lastTickTime;
            int currentSecond = (int)(workoutElapsedMs / 1000);
            if(currentSecond != lastSecond) {
                lastSecond = currentSecond;
                if(entries.size() > 0) {
                    // intervalIndex is at least 0 here because startWorkout sets it to 0 before
                    // the first tick is posted.
                    if (currentSecond >= entries.get(intervalIndex).endTime) {
                        jumped = false;
                        intervalIndex++;
                        // Past the last entry; finishWorkout then uses intervalIndex - 1 as the
                        // final interval.
                        if (intervalIndex >= entries.size()) {
                            finishWorkout(false);
                        } else {
                            startIntervalAudio();
                        }
                    }
                    // Runs on every new second while running, so live sync receives regular
                    // updates and not only interval changes; finishWorkout pushes the last one.
                    if (running) {
                        pushInterval(getCurrentInterval().interval);
                    }
                }

                // Skipped after finishWorkout, which cleared running.
                if (getCurrentInterval() != null && running) {
                    int intervalTimeLeft = getIntervalTimeLeft(true);
                    notifier.updateProgress(getIntervalIndex(), getIntervalCount(), getCurrentInterval().interval.getIntensity().toString(), intervalTimeLeft);

                    Intent intent = new Intent("tick");
                    intent.putExtra("interval_left", intervalTimeLeft);
                    sendBroadcast(intent);
                }
                playIntervalCue();
            }
        }
        // Always advanced, so the next tick measures only the time since this one.
        lastTickTime = now;
    }

    /**
     * A short tone plays in each of the last three seconds of an interval, and an intensity tone
     * plays at an interval's first second. Example: endTime 60 plays short tones at seconds 57, 58
     * and 59. At 60 the tick has already advanced to the next interval, whose startTime is 60, so
     * its intensity tone plays.
     */
    private void playIntervalCue() {
        if(isRunning() && getCurrentInterval() != null) {
            int tone = -1;
            IntervalEntry interval = getCurrentInterval();
            int startTime = interval.startTime;
            int endTime = interval.endTime;
            if (lastSecond < endTime && lastSecond >= endTime - 3) {
                tone = shortToneId;
            } else {
                // Outside the countdown, only the interval's first second gets a tone, and not
                // after a jump.
                if(lastSecond != startTime || jumped) {
                    return;
                }
                if(interval.interval.getIntensity() == Intensity.Extreme)
                    tone = extremeToneId;
                else if(interval.interval.getIntensity() == Intensity.Hard)
                    tone = hardToneId;
                else if(interval.interval.getIntensity() == Intensity.Moderate)
                    tone = moderateToneId;
                else if(interval.interval.getIntensity() == Intensity.Easy)
                    tone = easyToneId;
                else if(interval.interval.getIntensity() == Intensity.Rest)
                    tone = restToneId;
            }

            // An intensity with no matching tone leaves -1 and plays nothing.
            if(tone == -1) {
                return;
            }
            playTone(tone);
        }
    }

    /**
     * Broadcasts the interval change. If the entry has a song, it then sends exactly one
     * sound_local and one sound_youtube intent. Each carries the song id, the play state and a
     * seek to 0 when its service matches and settings allow it; otherwise it is a bare intent with
     * no extras.
     */
    private void startIntervalAudio() {
        broadcastIntervalChanged();

        IntervalTimeline.IntervalEntry entry = getCurrentInterval();
        if(entry != null && entry.hasSong()) {
            Intent intent;
            // Only media source 0 lets this player drive local audio or video.
            boolean allowLocalPlayer = App.getInstance().getSettings().getMediaSource() == 0;
            if("local".equalsIgnoreCase(entry.getSongService())
                    && App.getInstance().getSettings().isAudioEnabled()
                    && allowLocalPlayer
                    && !TextUtils.isEmpty(entry.getSongId())) {
                if(audioOutput != null) {
                    audioOutput.prepare(entry.getSongId(), running, 0);
                }

                intent = new Intent("sound_local");
                intent.putExtra("sound_id", entry.getSongId());
                intent.putExtra("sound_play", running);
                intent.putExtra("sound_seek_to", 0);
            } else {
                // Local audio that does not belong to this interval is stopped rather than left
                // playing over it.
                if(audioOutput != null) {
                    audioOutput.stop();
                }
                intent = new Intent("sound_local");
            }
            sendBroadcast(intent);

            if("youtube".equalsIgnoreCase(entry.getSongService())
                    && App.getInstance().getSettings().isPlayVideo()
                    && allowLocalPlayer
                    && !TextUtils.isEmpty(entry.getSongId())) {

                intent = new Intent("sound_youtube");
                intent.putExtra("sound_id", entry.getSongId());
                intent.putExtra("sound_play", running);
                intent.putExtra("sound_seek_to", 0);
            } else {
                intent = new Intent("sound_youtube");
            }
            sendBroadcast(intent);
        }
    }

    /**
     * All times are in ms. Example: entry 30-90 s at workoutElapsedMs 45200 gives interval_total
     * 60000, interval_current 15200, interval_left ceil(44.8)*1000 = 45000, and interval_ends_at
     * now + 44800.
     */
    private void broadcastIntervalChanged() {
        IntervalEntry entry = getCurrentInterval();
        if (entry != null) {
            Interval nextInterval = getInterval(getIntervalIndex() + 1);
            Intent intent = new Intent("workout_interval_changed");
            intent.putExtra("workout_running", running);
            intent.putExtra("interval_total", entry.interval.getLengthInSeconds() * 1000);
            intent.putExtra("interval_current", (int) (workoutElapsedMs - (entry.startTime * 1000)));
            intent.putExtra("interval_left", getIntervalTimeLeft(true));
            intent.putExtra("interval_ends_at", System.currentTimeMillis() + getIntervalTimeLeft(false));

            intent.putExtra("workout_current", (int) workoutElapsedMs);
            intent.putExtra("workout_total", getTotalDuration() * 1000);

            intent.putExtra("interval_num_total", entries.size());
            intent.putExtra("interval_num_current", intervalIndex);

            intent.putExtra("interval_intensity", entry.interval.getIntensity().name());
            intent.putExtra("interval_name", entry.interval.getName());
            intent.putExtra("interval_target_hr", entry.interval.getTargetHeartrate());
            intent.putExtra("interval_target_power", entry.interval.getTargetPower());
            intent.putExtra("interval_target_cadence", entry.interval.getTargetCadence());

            // Without a next interval, the next-interval extras are left out.
            if (nextInterval != null) {
                intent.putExtra("interval_next_intensity", nextInterval.getIntensity().name());
                intent.putExtra("interval_next_name", nextInterval.getName());
                intent.putExtra("interval_next_duration", nextInterval.getLengthInSeconds());
            }

            sendBroadcast(intent);
        }
    }

    /**
     * -1 maps to the first entry so it can be shown before the start; an index equal to the size
     * returns null.
     */
    private IntervalEntry getCurrentInterval() {
        if(entries.size() > 0 && intervalIndex < entries.size()) {
            return intervalIndex == -1 ? entries.get(0) : entries.get(intervalIndex);
        }
        return null;
    }

    private int getIntervalIndex() {
        return intervalIndex;
    }

    /**
     * Called only from finishWorkout, after its broadcasts and tone, and returns the player to the
     * not-started state.
     */
    private void reset() {
        running = false;
        intervalIndex = -1;
        workoutElapsedMs = 0;
        lastSecond = -1;
        elapsedMs = 0;

        notifier.cancel();
        // As after a stop, the finished player no longer hears settings or sensor changes.
        App.getInstance().getSettings().unregisterListener(this);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(sensorReceiver);
        // When the player runs inside the service, the service is asked to stop itself.
        if(context instanceof WorkoutService) {
            ((WorkoutService) context).stopWorkoutService();
        }
    }

    /**
     * Every event goes through here, so service listeners get the same stream as local receivers.
     */
    private void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // Media commands stay on the local broadcast; all other events are also passed to the
        // service through queueIntent.
        if (service != null && !intent.getAction().equals("sound_local") && !intent.getAction().equals("sound_youtube")) {
            service.queueIntent(intent);
        }
    }

    /**
     * Walks back from the current interval to the nearest entry with a song, so a song carries
     * over into later intervals without one. Media then seeks to the offset from that entry's
     * start. Example: a song entry starting at 120 s with workoutElapsedMs 150500 seeks to 30500
     * ms. The first entry with a song ends the search whatever its service, and mute suppresses
     * only local audio.
     */
    private void syncMediaPosition(boolean mute) {
        if (getCurrentInterval() == null) {
            return;
        }
        for (int i = intervalIndex; i >= 0; i--) {
            IntervalEntry entry = entries.get(i);
            if(entry.hasSong()) {
                boolean allowLocalPlayer = App.getInstance().getSettings().getMediaSource() == 0;
                if("local".equalsIgnoreCase(entry.getSongService())) {
                    if(!mute && allowLocalPlayer && App.getInstance().getSettings().isAudioEnabled()) {
                        if(audioOutput != null) {
                            audioOutput.prepare(entry.getSongId(), running, (int) (workoutElapsedMs - entry.startTime * 1000));
                        }
                    }
                    break;
                } else if("youtube".equalsIgnoreCase(entry.getSongService())) {
                    if(allowLocalPlayer && App.getInstance().getSettings().isPlayVideo()) {
                        Intent intent = new Intent("sound_youtube");
                        intent.putExtra("sound_id", entry.getSongId());
                        intent.putExtra("sound_play", running);
                        intent.putExtra("sound_seek_to", (int) (workoutElapsedMs - entry.startTime * 1000));
                        sendBroadcast(intent);
                    }
                }
                break;
            }
        }
    }

    /**
     * Records run time, intensity and targets, with each sensor value replaced by 0 unless it is
     * fresh. Example: now 100000 gives threshold 97000, so a heart-rate timestamp of 96500 reports
     * 0.
     */
    private void pushInterval(Interval interval) {
        if (liveSync != null) {
            long threshold = System.currentTimeMillis() - 3000;
            liveSync.recordTick(
                    (int)elapsedMs,
                    interval.getIntensity(),
                    interval.getTargetHeartrate(),
                    interval.getTargetPower(),
                    interval.getTargetCadence(),
                    currentHrTs > threshold ? currentHr : 0,
                    currentPowerTs > threshold ? currentPower : 0,
                    currentCadenceTs > threshold ? currentCadence : 0);
        }
    }

    /**
     * Both callers increment intervalIndex past the last entry first. Position is pinned to the
     * last entry's end and its interval is pushed once more before the done event. silent is true
     * from skip, which leaves out the done tone.
     */
    private void finishWorkout(boolean silent) {
        try {
            App.getInstance().getTracker().logWorkoutEvent(
                    "done", workout.getId(), getTotalDuration(), workout.getIntensity().toString(), 0);
        } catch (Exception e) {
            // tracking errors are ignored
        }
        workoutElapsedMs = entries.get(intervalIndex - 1).endTime * 1000;
        running = false;
        // Called after running is cleared, so this is the only push of the final state.
        pushInterval(entries.get(intervalIndex - 1).interval);

        Intent intent = new Intent("workout_done");
        if (liveSync != null) {
            // The done event carries the live-sync session name, not the workout id.
            intent.putExtra("workout_id", liveSync.getSessionName());
        }
        sendBroadcast(intent);

        if(audioOutput != null) {
            audioOutput.stop();
            audioOutput.release();
        }
        if (liveSync != null) {
            liveSync.finish();
        }

        if(!silent) {
            playTone(doneToneId);
        }
        // Runs last, so the broadcasts and tone above still see the finished position.
        reset();
    }

    /**
     * Rounded mode goes up to whole seconds: 12300 becomes 13000 and 12000 stays 12000. Unrounded
     * mode is used for the ends-at wall time.
     */
    private int getIntervalTimeLeft(boolean rounded) {
        IntervalEntry interval = getCurrentInterval();
        if (interval != null) {
            int timeLeft = (int) (interval.endTime * 1000 - workoutElapsedMs);
            return rounded ? (int) (Math.ceil(timeLeft / 1000f) * 1000) : timeLeft;
        } else
            return 0;
    }

    /**
     * The tone is audible only when sound is enabled, but the beep message goes to the service
     * regardless, whenever the id maps to a record type.
     */
    private void playTone(int toneId) {
        if(soundPool != null && App.getInstance().getSettings().isSoundEnabled()) {
            soundPool.play(toneId,1,1,1,0,1f);
        }

        RecordType toneType = null;
        if (toneId == shortToneId) {
            toneType = RecordType.Short;
        } else if (toneId == doneToneId) {
            toneType = RecordType.Done;
        } else if (toneId == restToneId) {
            toneType = RecordType.Int1;
        } else if (toneId == easyToneId) {
            toneType = RecordType.Int2;
        } else if (toneId == moderateToneId) {
            toneType = RecordType.Int3;
        } else if (toneId == hardToneId) {
            toneType = RecordType.Int4;
        } else if (toneId == extremeToneId) {
            toneType = RecordType.Int5;
        }
        if (toneType != null) {
            service.sendMessage("/workout_beep/", toneType.name());
        }
    }

    /**
     * These actions match those checked in sensorReceiver.
     */
    private IntentFilter createSensorFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("current_hr");
        filter.addAction("current_power");
        filter.addAction("current_cadence");
        filter.addAction("current_hr_correction");
        return filter;
    }

    /**
     * Sends the workout as JSON along with totals and the current position, and hands the workout
     * to live sync.
     */
    private void broadcastWorkoutLoaded() {
        Intent intentWorkoutLoaded = new Intent("workout_loaded");
        intentWorkoutLoaded.putExtra("workout_id", workout.getId());
        intentWorkoutLoaded.putExtra("workout_data", WorkoutSerializer.workoutToJson(this.workout));
        intentWorkoutLoaded.putExtra("workout_name", workout.getName());
        intentWorkoutLoaded.putExtra("workout_total", getTotalDuration() * 1000);
        intentWorkoutLoaded.putExtra("workout_current", (int) workoutElapsedMs);
        intentWorkoutLoaded.putExtra("interval_num_total", entries.size());
        sendBroadcast(intentWorkoutLoaded);

        if (liveSync != null) {
            liveSync.setWorkout(workout);
        }
    }

    /**
     * Used by start, skip, previous and the pause broadcasts.
     */
    private boolean isControlAllowed() {
        return !restricted || App.getInstance().isPremium();
    }

    public boolean isRunning() {
        synchronized (this) {
            return this.running;
        }
    }

    public boolean isWorkoutStarted() {
        synchronized (this) {
            return this.workoutStarted;
        }
    }

    public void postWorkoutLoaded() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    broadcastWorkoutLoaded();
                }
            }
        });
    }

    /**
     * Seeks within the current interval only. Example: interval 60-120 s with fraction 0.25 gives
     * 75 s, or 75000 ms. lastSecond becomes 75 so the next tick does not handle second 75 again,
     * and lastTickTime is reset so time before the seek is not counted. It does nothing before the
     * start.
     */
    public void seekToFraction(final float fraction) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (intervalIndex < 0) {
                        return;
                    }
                    float duration = entries.get(intervalIndex).endTime - entries.get(intervalIndex).startTime;
                    workoutElapsedMs = (long)((entries.get(intervalIndex).startTime + (fraction * duration)) * 1000);
                    lastSecond = (int)(workoutElapsedMs / 1000);

                    Log.d("logtag", "Elapsed " + workoutElapsedMs);

                    lastTickTime = System.currentTimeMillis();
                    broadcastIntervalChanged();
                }
            }
        });
    }

    /**
     * On first start, the tracker gets a bitmask of fresh sensors: 1 for heart rate, 2 for power,
     * 4 for cadence. A later start logs a resume. lastTickTime is set before running so the first
     * tick measures from here. A first start puts the position at the first interval and starts
     * its audio; a resume only rebroadcasts the current interval. Posting tickRunnable runs the
     * first tick at once.
     */
    public void startWorkout() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (running || !isControlAllowed()) {
                        //already running or not controllable
                        return;
                    }
                    try {
                        if (!workoutStarted) {
                            long threshold = System.currentTimeMillis() - 3000;
                            int flags = 0;
                            if (currentHrTs > threshold) {
                                flags |= 0x1;
                            }
                            if (currentPowerTs > threshold) {
                                flags |= 0x2;
                            }
                            if (currentCadenceTs > threshold) {
                                flags |= 0x4;
                            }
                            App.getInstance().getTracker().logWorkoutEvent("started", workout.getId(), getTotalDuration(), workout.getIntensity().toString(), flags);
                        } else {
                            App.getInstance().getTracker().logWorkoutEvent("resumed", workout.getId(), getTotalDuration(), workout.getIntensity().toString(), 0);
                        }
                    } catch (Exception e) {
                        // tracking errors are ignored
                    }

                    notifier.show();
                    workoutStarted = true;
                    lastTickTime = System.currentTimeMillis();
                    running = true;
                    if(audioOutput != null) {
                        audioOutput.play();
                    }
                    if (liveSync != null) {
                        liveSync.start();
                    }

                    Intent intentWorkoutStarted = new Intent("workout_started");
                    intentWorkoutStarted.putExtra("workout_id", workout.getId());
                    intentWorkoutStarted.putExtra("workout_data", WorkoutSerializer.workoutToJson(workout));
                    intentWorkoutStarted.putExtra("workout_total", getTotalDuration() * 1000);
                    intentWorkoutStarted.putExtra("workout_current", (int) workoutElapsedMs);
                    sendBroadcast(intentWorkoutStarted);

                    if(intervalIndex == -1) {
                        intervalIndex = 0;
                        workoutElapsedMs = 0;
                        lastSecond = -1;
                        elapsedMs = 0;
                        startIntervalAudio();
                    } else {
                        broadcastIntervalChanged();
                    }
                    handler.post(tickRunnable);
                }
            }
        });
    }

    /**
     * Stops the tick and adds the wall time since the last tick to workoutElapsedMs, so progress
     * since the last tick is kept.
     */
    public void pauseWorkout() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (!running) {
                        return;
                    }
                    try {
                        App.getInstance().getTracker().logWorkoutEvent("paused", workout.getId(), getTotalDuration(), workout.getIntensity().toString(), 0);
                    } catch (Exception e) {
                        // tracking errors are ignored
                    }

                    notifier.cancel();
                    running = false;
                    handler.removeCallbacks(tickRunnable);
                    workoutElapsedMs += (System.currentTimeMillis() - lastTickTime);

                    if(audioOutput != null) {
                        audioOutput.pause();
                    }

                    Intent intent = new Intent("workout_paused");
                    // Marks the pause as cropped when controls are restricted.
                    if (!isControlAllowed()) {
                        intent.putExtra("workout_cropped", true);
                    }
                    sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * Logs even when not running. It returns the position to not-started, aborts live sync and
     * broadcasts the abort.
     */
    public void stopWorkout() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    try {
                        App.getInstance().getTracker().logWorkoutEvent("stopped", workout.getId(), getTotalDuration(), workout.getIntensity().toString(), 0);
                    } catch (Exception e) {
                        // tracking errors are ignored
                    }
                    if (running) {
                        running = false;
                        handler.removeCallbacks(tickRunnable);
                        if (audioOutput != null) {
                            audioOutput.pause();
                        }
                    }
                    workoutElapsedMs = 0;
                    lastSecond = -1;
                    elapsedMs = 0;
                    intervalIndex = -1;
                    if (liveSync != null) {
                        liveSync.abort();
                    }
                    notifier.cancel();

                    Intent intentAborted = new Intent("workout_aborted");
                    sendBroadcast(intentAborted);

                    // After a stop the player no longer hears settings or sensor changes; it is
                    // not meant to be reused, so its tones and media player are released.
                    App.getInstance().getSettings().unregisterListener(WorkoutPlayer.this);
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(sensorReceiver);
                    soundPool.release();
                    if (audioOutput != null) {
                        audioOutput.release();
                    }
                }
            }
        });
    }

    /**
     * The tracker logs the skip before the checks. Below the last interval, it jumps to the next
     * start; lastSecond -1 lets the next tick handle that second, and jumped suppresses its
     * intensity tone. On the last interval, it jumps to the end and finishes silently. Example
     * with 3 entries: index 1 goes to 2, and index 2 goes to 3 and finishes.
     */
    public void skipInterval() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    try {
                        App.getInstance().getTracker().logWorkoutEvent("skip", workout.getId(), getTotalDuration(), workout.getIntensity().toString(), 0);
                    } catch (Exception e) {
                        // tracking errors are ignored
                    }
                    if (intervalIndex < 0 || !isControlAllowed()) {
                        return;
                    }
                    if(intervalIndex < entries.size() - 1) {
                        intervalIndex++;
                        workoutElapsedMs = entries.get(intervalIndex).startTime * 1000;
                        lastTickTime = System.currentTimeMillis();
                        lastSecond = -1;
                        jumped = true;
                        startIntervalAudio();
                        // Media restarts at the position of the song that covers the new interval.
                        syncMediaPosition(false);
                    } else if(intervalIndex < entries.size()) {
                        workoutElapsedMs = entries.get(intervalIndex).endTime * 1000;
                        lastSecond = -1;
                        intervalIndex++;
                        lastTickTime = System.currentTimeMillis();
                        finishWorkout(true);
                    }
                }
            }
        });
    }

    /**
     * Re-sends the media position for the current interval, including local audio.
     */
    public void resumeAudio() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    syncMediaPosition(false);
                }
            }
        });
    }

    /**
     * Restarts the current interval when it is the first, when paused with any progress, or when
     * more than 2000 ms in; otherwise it moves to the previous interval's start. Example while
     * running: 1500 ms into interval 3 goes to interval 2, and 2500 ms in restarts interval 3.
     */
    public void previousInterval() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (intervalIndex < 0 || !isControlAllowed()) {
                        return;
                    }
                    try {
                        App.getInstance().getTracker().logWorkoutEvent("back", workout.getId(), getTotalDuration(), workout.getIntensity().toString(), 0);
                    } catch (Exception e) {
                        // tracking errors are ignored
                    }
                    int elapsed = (int)(workoutElapsedMs - (entries.get(intervalIndex).startTime * 1000));
                    if(intervalIndex == 0 || (!isRunning() && elapsed > 0)
                            || elapsed > 2000) {
                        workoutElapsedMs = entries.get(intervalIndex).startTime * 1000;
                        lastSecond = -1;
                        lastTickTime = System.currentTimeMillis();
                        jumped = true;
                        startIntervalAudio();
                    } else if(intervalIndex > 0) {
                        intervalIndex--;
                        workoutElapsedMs = entries.get(intervalIndex).startTime * 1000;
                        lastSecond = -1;
                        lastTickTime = System.currentTimeMillis();
                        jumped = true;
                        startIntervalAudio();
                    } else {
                        return;
                    }
                    syncMediaPosition(false);
                }
            }
        });
    }

    /**
     * Rebroadcasts the current state for a newly attached listener: loaded, then started, paused
     * when not running, and the interval, if the workout has started. Media sync is muted so local
     * audio is not re-prepared.
     */
    public void restoreState() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                broadcastWorkoutLoaded();

                if (isWorkoutStarted()) {
                    Intent intentWorkoutStarted = new Intent("workout_started");
                    intentWorkoutStarted.putExtra("workout_id", workout.getId());
                    intentWorkoutStarted.putExtra("workout_data", WorkoutSerializer.workoutToJson(workout));
                    intentWorkoutStarted.putExtra("workout_total", getTotalDuration() * 1000);
                    intentWorkoutStarted.putExtra("workout_current", (int) workoutElapsedMs);
                    sendBroadcast(intentWorkoutStarted);

                    if (!isRunning()) {
                        Intent intent = new Intent("workout_paused");
                        if (!isControlAllowed()) {
                            intent.putExtra("workout_cropped", true);
                        }
                        sendBroadcast(intent);
                    }

                    broadcastIntervalChanged();
                    syncMediaPosition(true);
                }
            }
        });
    }

    /**
     * Work is posted to the handler. Enabling a media setting re-syncs from the current position;
     * disabling it stops the local player and sends bare intents. A media source other than 0
     * silences both local audio and video, and other keys are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, final String key) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent;
                if("play_audio".contentEquals(key)) {
                    if(App.getInstance().getSettings().isAudioEnabled()) {
                        syncMediaPosition(false);
                        return;
                    } else {
                        if (audioOutput != null) {
                            audioOutput.stop();
                        }
                        intent = new Intent("sound_local");
                    }
                } else if("play_video".contentEquals(key)) {
                    if(App.getInstance().getSettings().isPlayVideo()) {
                        syncMediaPosition(false);
                        return;
                    } else {
                        intent = new Intent("sound_youtube");
                    }
                } else if("media_source".contentEquals(key)) {
                    if(App.getInstance().getSettings().getMediaSource() == 0) {
                        syncMediaPosition(false);
                        return;
                    } else {
                        if (audioOutput != null) {
                            audioOutput.stop();
                        }
                        intent = new Intent("sound_local");
                        sendBroadcast(intent);
                        intent = new Intent("sound_youtube");
                    }
                } else {
                    return;
                }

                sendBroadcast(intent);
            }
        });
    }
}
