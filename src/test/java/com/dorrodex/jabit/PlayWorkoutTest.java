/*
 * Robolectric tests that pick a two-interval workout on the main screen and play it through the
 * bound workout service. setUp pauses the choreographer so that time, and with it the workout
 * clock, moves only when settle or seconds advances it. It also registers the local song with
 * ShadowMediaPlayer, records the newest MediaPlayer and collects the app's broadcasts. Each test
 * then drives the buttons, the binder or the preferences, and checks screen text, played tones,
 * the notification, the media player, broadcasts and the history file. tones and field reach
 * private service state through reflection.
 */
package com.dorrodex.jabit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.dorrodex.jabit.service.IWorkoutService;
import com.dorrodex.jabit.views.LocalMediaView;
import com.dorrodex.jabit.views.YoutubeView;
import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.WorkoutSerializer;
import com.dorrodex.jabitcommon.views.CircularProgress;
import com.dorrodex.jabitcommon.models.Workout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** J11–J14: a workout chosen on the main screen and played through WorkoutService. */
@RunWith(RobolectricTestRunner.class)
public class PlayWorkoutTest {

    /**
     * The first interval's local song, registered with a known length in setUp.
     */
    private static final String SONG = "content://media/external/audio/media/7";
    /**
     * The plan is written with single quotes to avoid escaping and turned into JSON double quotes
     * in setUp. It has a 10 s Easy interval with a heart-rate target and the local song, then a 5
     * s Hard interval with a power target and a video, so 15 s in all.
     */
    private static final String PLAN = "{'id':'short','name':'Short','description':'Two steps','intensity':'Hard',"
            + "'intervals':[{'type':'Interval','data':{'name':'One','intensity':'Easy','lengthInSeconds':10,"
            + "'targetHeartrate':120,'songService':'local','songId':'" + SONG + "'}},"
            + "{'type':'Interval','data':{'name':'Two','intensity':'Hard','lengthInSeconds':5,'targetPower':250,"
            + "'songService':'youtube','songId':'vid42'}}]}";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts for the three listed actions, in arrival order; last searches it from the newest.
     */
    private List<Intent> events;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Set by the create listener, so it always holds the most recently created MediaPlayer.
     */
    private MediaPlayer player;

    @Before
    public void setUp() {
        Host.install();
        // frames come only as the clock is advanced, so the workout clock moves only as a test lets time pass
        ShadowChoreographer.setPaused(true);
        // One frame per millisecond, so each 1 ms step in settle can run a frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        Host.saveWorkout(PLAN.replace('\'', '"'));
        // MediaInfo(60000, 0) gives a 60 s duration and no preparation delay, so the song starts
        // as soon as play asks.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(SONG)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        events = Host.broadcasts("workout_done", "sound_youtube", "sound_local");
        controller = Host.mainScreen();
        main = controller.get();
        // Runs the work the screen's creation queued before any test touches it.
        settle();
    }

    @Test
    public void playNextPreviousPause() throws Exception {
        choose("short");
        // After the choice and before any play, the colour button shows the loaded colour and the
        // interval field shows the count, 2.
        assertEquals(app.getColor(R.color.colorLoaded),
                ((ColorDrawable) main.findViewById(R.id.intervalColorBackground).getBackground()).getColor());
        assertEquals("2", text(R.id.tvCurrentInterval));
        assertEquals("short", service().getWorkout());
        main.findViewById(R.id.btnPrevious).performClick(); // before play: nothing happens
        settle();
        assertFalse(service().hasBeenStarted());

        // The colour button starts the workout when it is stopped.
        main.findViewById(R.id.btnIntervalColor).performClick();
        settle();
        assertTrue(service().isRunning());
        assertEquals("1/2", text(R.id.tvCurrentInterval));
        assertEquals("One", text(R.id.intervalDescription));
        assertEquals("120", text(R.id.target_heart_rate));
        assertEquals("Two", text(R.id.next_title));
        seconds(3);
        // 3 s into the 10 s interval leaves 7.
        assertEquals("7", text(R.id.tvTime));

        main.findViewById(R.id.btnNext).performClick();
        settle();
        assertEquals("2/2", text(R.id.tvCurrentInterval));
        assertEquals("250", text(R.id.target_power));
        // The second interval has only a power target, so the heart-rate target is blank.
        assertEquals("", text(R.id.target_heart_rate));
        seconds(3);
        // 3 s into the 5 s interval leaves 2.
        assertEquals("2", text(R.id.tvTime));
        main.findViewById(R.id.btnPrevious).performClick(); // more than 2 s in: restart the interval
        settle();
        assertEquals("2/2", text(R.id.tvCurrentInterval));
        assertEquals("5", text(R.id.tvTime));
        main.findViewById(R.id.btnPrevious).performClick(); // at its start: back to the one before
        settle();
        assertEquals("1/2", text(R.id.tvCurrentInterval));
        assertEquals("10", text(R.id.tvTime));

        // A second tap on the colour button pauses; the clock then stays at 10 for the next 3 s.
        main.findViewById(R.id.btnIntervalColor).performClick();
        settle();
        assertFalse(service().isRunning());
        seconds(3);
        assertEquals("10", text(R.id.tvTime));
    }

    @Test
    public void tonesAndNotification() throws Exception {
        choose("short");
        service().play();
        settle();
        // 6 s in, 4 s remain and no short tone has played yet.
        seconds(6);
        ShadowSoundPool tones = tones();
        assertFalse(tones.wasResourcePlayed(R.raw.tone_short));
        seconds(3);
        // By 9 s there are three short tones, so they came at 7, 8 and 9 s, with 3, 2 and 1 s
        // left.
        assertEquals(3, tones.getResourcePlaybacks(R.raw.tone_short).size());
        // The ongoing notification uses id 1; its title carries the interval and its intensity,
        // and its text the seconds left.
        Notification shown = notifications().getNotification(1);
        assertEquals("Interval 1/2: Easy", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Time remaining: 1", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification reopens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        seconds(1);
        // At 10 s the Hard interval starts, with its intensity tone and a new notification title.
        assertTrue(tones.wasResourcePlayed(R.raw.intensity_4)); // Hard
        assertEquals("Interval 2/2: Hard",
                notifications().getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Pausing removes the notification, playing brings it back a second later, and stopping
        // removes it again.
        service().pause();
        settle();
        assertNull(notifications().getNotification(1));
        service().play();
        settle();
        seconds(1);
        assertNotNull(notifications().getNotification(1));
        service().stop(); // abort
        settle();
        assertNull(notifications().getNotification(1));
    }

    @Test
    public void localSongAndLinkedVideo() throws Exception {
        choose("short");
        service().play();
        settle();
        seconds(3);
        assertTrue(player.isPlaying());
        // The song has played 3 s, with a 10 ms tolerance for frame timing.
        assertEquals(3000, player.getCurrentPosition(), 10);
        service().pause();
        settle();
        assertFalse(player.isPlaying());
        // Half of the 10 s interval is 5 s, so after endSeek the paused song sits at 5000 ms.
        service().seekToIntervalFraction(0.5f);
        service().endSeek();
        settle();
        assertEquals(5000, player.getCurrentPosition());

        service().play();
        settle();
        assertTrue(player.isPlaying());
        // Skipping to the video interval broadcasts its id with the play flag, shows the video
        // view and stops the local song.
        service().skip();
        settle();
        Intent video = last("sound_youtube");
        assertEquals("vid42", video.getStringExtra("sound_id"));
        assertTrue(video.getBooleanExtra("sound_play", false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.youtube_player).getVisibility());
        assertFalse(player.isPlaying());
        ((YoutubeView) main.findViewById(R.id.youtube_player)).setVideoList(null); // no videos

        // The local song's cover view, whose fade-out is driven by hand through frame.
        LocalMediaView cover = main.findViewById(R.id.local_media_view);
        frame(cover); // its fade-out starts
        // Going back during the fade makes the cover stay visible 2 s later.
        service().back(); // back to the local song during the fade
        seconds(2);
        frame(cover);
        assertEquals(View.VISIBLE, cover.getVisibility());
        String deleted = "content://media/external/audio/media/8"; // a removed track: reading it fails, as on a device
        // Makes reading that track's metadata throw, so setSongId meets the same failure as with a
        // removed file.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, Uri.parse(deleted)), new IllegalArgumentException());
        cover.setSongId(deleted);
        assertEquals(View.VISIBLE, cover.getVisibility());
    }

    @Test
    public void videoTurnedOnDuringTheWorkoutShowsThePlayer() throws Exception {
        // Video is off when the workout starts, so the video interval is first reached without a
        // player; turning it on then must show one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("play_video", false).commit();
        choose("short");
        service().play();
        settle();
        service().skip(); // to the interval with the video
        settle();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("play_video", true).commit();
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.youtube_player).getVisibility());
    }

    @Test
    public void pauseWhileTheSongPreparesHoldsItUntilPlay() throws Exception {
        // Replaces the setUp entry with a 500 ms preparation delay, so the pause below lands while
        // the song is still preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(SONG)),
                new ShadowMediaPlayer.MediaInfo(60000, 500));
        choose("short");
        service().play();
        settle();
        service().pause();
        // The preparation finishes within this second, yet the player stays stopped because the
        // workout is paused.
        seconds(1);
        assertFalse(player.isPlaying());
        service().play();
        settle();
        assertTrue(player.isPlaying());
    }

    @Test
    public void finishRecordsHistory() throws Exception {
        choose("short");
        service().play();
        settle();
        ShadowSoundPool tones = tones();
        // 16 s covers the 15 s plan, so the workout has finished.
        seconds(16);
        assertTrue(tones.wasResourcePlayed(R.raw.tone_long));
        Intent done = last("workout_done");
        String id = done.getStringExtra("workout_id");
        assertNotNull(id);
        // The record is stored under the app's files as history/<id>.hist, with the id taken from
        // the workout_done broadcast.
        Workout record = WorkoutSerializer.readWorkoutHistory(new File(app.getFilesDir(), "history/" + id + ".hist"), true);
        assertEquals("Short", record.getName());
        assertEquals(16, record.getTicks().size());
        // Finishing opens the history detail for that id, flagged as a just-finished workout.
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(HistoryDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, detail.getStringExtra("item_id"));
        assertTrue(detail.getBooleanExtra("workout_done", false));
        assertFalse(service().isRunning());
    }

    @Test
    public void intervalChangesAtItsEndSecondAndSeekStaysInside() throws Exception {
        choose("short");
        service().play();
        settle();
        // At 9 s the first interval shows 1 s left; at 10 s the second begins with its full 5 s.
        seconds(9);
        assertEquals("1/2", text(R.id.tvCurrentInterval));
        assertEquals("1", text(R.id.tvTime));
        seconds(1);
        assertEquals("2/2", text(R.id.tvCurrentInterval));
        assertEquals("5", text(R.id.tvTime));
        drag(180); // half-way round the ring: 2.5 s into this 5 s interval
        assertEquals("2/2", text(R.id.tvCurrentInterval));
        // 2.5 s into 5 s leaves 2.5 s, shown as 3, and the drag neither changes the interval nor
        // stops play.
        assertEquals("3", text(R.id.tvTime));
        assertTrue(service().isRunning());
    }

    @Test
    public void skipOnTheLastIntervalFinishesSilentlyAndRecordingOffWritesNothing() throws Exception {
        // Recording off, so the finish below must leave the history directory empty.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("record_workouts", false).commit();
        choose("short");
        service().play();
        settle();
        ShadowSoundPool tones = tones();
        service().skip();
        settle();
        assertEquals("2/2", text(R.id.tvCurrentInterval));
        assertFalse(tones.wasResourcePlayed(R.raw.intensity_4)); // no start tone after a jump
        // Skipping past the last interval finishes the workout: workout_done carries no id, no end
        // tone plays and the player reaches END.
        service().skip();
        settle();
        assertNull(last("workout_done").getStringExtra("workout_id"));
        assertFalse(tones.wasResourcePlayed(R.raw.tone_long));
        assertFalse(service().isRunning());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // Cleared so that any broadcast caused by the settings change below would show.
        events.clear();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("media_source", 1).commit();
        settle();
        assertTrue(events.isEmpty()); // the finished player no longer hears settings
        assertEquals(0, new File(app.getFilesDir(), "history").list().length);
    }

    private ShadowSoundPool tones() throws Exception {
        // Reads the service's private controller, then that controller's SoundPool, and wraps it
        // in its shadow to query played resources.
        return shadowOf((SoundPool) field(field(Host.workoutService, "controller"), "soundPool"));
    }

    private IWorkoutService service() {
        // The workout service binder as the app holds it, so calls go the same way the screen's
        // do.
        return App.getInstance().getWorkoutService();
    }

    /** The workout list's answer, as MainActivity receives it, with the frames it waits for. */
    private void choose(String workoutId) {
        Host.choose(controller, workoutId);
        settle();
    }

    /** Lets the clock run second by second, as on a device where the service thread runs alongside. */
    private static void seconds(int count) {
        // Advances one second at a time, so each per-second tick of the workout runs in turn
        // instead of being merged into one jump.
        for (int i = 0; i < count; i++) {
            Host.advance(Duration.ofSeconds(1));
        }
        settle();
    }

    /** Runs what is due, with the frames it waits for (a frame each millisecond here). */
    private static void settle() {
        // Three 1 ms steps, each long enough for one frame at the delay set in setUp, so work that
        // waits on a frame or two can finish.
        for (int i = 0; i < 3; i++) {
            Host.advance(Duration.ofMillis(1));
        }
    }

    /** A finger on the seconds ring where its progress stands, moved round to the given angle from the top. */
    private void drag(float toDegrees) {
        CircularProgress ring = main.findViewById(R.id.progressSeconds);
        // Starts the finger at the ring's current progress as an angle: progress over max times
        // 360, so half progress starts at 180 degrees.
        touch(ring, MotionEvent.ACTION_DOWN, ring.getProgress() * 360f / ring.getMax());
        touch(ring, MotionEvent.ACTION_MOVE, toDegrees);
        touch(ring, MotionEvent.ACTION_UP, toDegrees);
        settle();
    }

    private static void touch(View ring, int action, float degrees) {
        // 2 px inside the edge, so the point stays on the ring.
        float radius = ring.getWidth() / 2f - 2;
        double angle = Math.toRadians(degrees);
        // x = centre + r·sin θ and y = centre − r·cos θ, so 0 degrees is the top and angles grow
        // clockwise on screen; 180 degrees lands straight below the centre.
        MotionEvent event = MotionEvent.obtain(0, 0, action, ring.getWidth() / 2f + (float) (radius * Math.sin(angle)),
                ring.getHeight() / 2f - (float) (radius * Math.cos(angle)), 0);
        ring.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Moves the view's animation on to now, as a frame on a device does. */
    private static void frame(View view) {
        // Evaluates the animation at the current uptime, so it starts or ends as it would on the
        // next frame.
        view.getAnimation().getTransformation(SystemClock.uptimeMillis(), new Transformation());
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private Intent last(String action) {
        // Searches newest first, so it returns the latest broadcast of that action.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).getAction().equals(action)) {
                return events.get(i);
            }
        }
        // A missing broadcast fails the test instead of returning null.
        throw new AssertionError("no " + action);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Package-private so RadioTest can use it too. getDeclaredField looks only at the runtime
     * class, so a field declared in a superclass is not found.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
