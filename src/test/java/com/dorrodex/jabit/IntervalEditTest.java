/*
 * Drives the workout editor's interval list under Robolectric. Each test opens a row's edit
 * screen, changes its duration, intensity, heart rate or audio, then saves or backs out. It then
 * checks the list row's text and the controller's Interval. Screens are chained through Host in a
 * fixed order: a tap starts a screen, Host.follow takes it, and Host.returnResult hands its result
 * back to the screen below. The list shows the change only after that last step.
 */
package com.dorrodex.jabit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.models.Intensity;
import com.dorrodex.jabitcommon.models.Interval;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** J9 edit one interval, J10 choose its audio or a group's, through the workout editor's interval list. */
@RunWith(RobolectricTestRunner.class)
public class IntervalEditTest {

    /**
     * Started fresh in setUp for each test; every row and controller check reads from it.
     */
    private WorkoutEditActivity editor;

    @Before
    public void setUp() {
        Host.install();
        // Row 0 starts as a 300 s Easy interval aimed at 110 bpm with a local song named Old song.
        // Row 1 is a group repeated twice, set to silence, holding one 60 s Hard interval. Tests
        // compare against these values to see that an edit replaced them.
        Host.saveWorkout(
                "{\"id\":\"edit_me\",\"name\":\"Edit me\",\"description\":\"\",\"intensity\":\"Easy\",\"intervals\":["
                + "{\"type\":\"Interval\",\"data\":{\"name\":\"Warm up\",\"intensity\":\"Easy\",\"lengthInSeconds\":300,"
                + "\"targetHeartrate\":110,\"songService\":\"local\",\"songId\":\"x\",\"songDisplayName\":\"Old song\"}},"
                + "{\"type\":\"IntervalGroup\",\"data\":{\"repeatCount\":2,\"songService\":\"silence\",\"songDisplayName\":\"Silence\",\"intervalGroups\":["
                + "{\"type\":\"Interval\",\"data\":{\"name\":\"Push\",\"intensity\":\"Hard\",\"lengthInSeconds\":60}}]}}]}");
        editor = Host.start(WorkoutEditActivity.class,
                new Intent().putExtra("item_id", "edit_me").putExtra("selected_tab", 1));
    }

    private View row(int position) {
        // getChildAt counts the RecyclerView's laid-out children, not adapter positions; with two
        // rows, both on screen, the two match.
        return ((RecyclerView) editor.findViewById(R.id.interval_list)).getChildAt(position);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Taps a list row, or a view on the current screen, as the user would. */
    private static void tap(View view) {
        // Host.idle() follows each click so whatever the click posted has run before the caller
        // checks the screen.
        view.performClick();
        Host.idle();
    }

    private Activity openRow(int position) {
        tap(row(position));
        return Host.follow(editor);
    }

    private void save(Activity screen) {
        // Saving closes the edit screen with its result; returnResult then delivers it to the
        // editor, and only after that do the rows show the change.
        shadowOf(screen).clickMenuItem(R.id.action_save);
        Host.returnResult(editor, screen);
    }

    @Test
    public void editedIntervalShowsInTheList() {
        Activity screen = openRow(0);
        ((TextView) screen.findViewById(R.id.edit_description)).setText("Sprint");

        tap(screen.findViewById(R.id.duration));
        Dialog picker = ShadowDialog.getLatestDialog();
        // The duration dialog holds three NumberPickers; set to 0, 2 and 30 they come out as 2:30
        // in the row after saving.
        List<View> fields = Host.find(picker.getWindow().getDecorView(), v -> v instanceof NumberPicker);
        ((NumberPicker) fields.get(0)).setValue(0);
        ((NumberPicker) fields.get(1)).setValue(2);
        ((NumberPicker) fields.get(2)).setValue(30);
        tap(((AlertDialog) picker).getButton(Dialog.BUTTON_POSITIVE));

        tap(screen.findViewById(R.id.intensityLayout));
        // The item is picked by Hard's ordinal, so this relies on the popup listing intensities in
        // enum order.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(Intensity.Hard.ordinal());
        assertEquals("Hard", text(screen, R.id.intensityLabel));

        // Progress 90 shows as 140 in the row, so the target rate is derived from the slider's
        // progress, not equal to it.
        tap(screen.findViewById(R.id.layout_heart_rate));
        ((SeekBar) screen.findViewById(R.id.seekBar_heart)).setProgress(90);
        save(screen);

        assertEquals("Sprint", text(row(0), R.id.title));
        assertEquals("2:30", text(row(0), R.id.duration));
        assertEquals("140", text(row(0), R.id.tvHeart));
        assertEquals(Intensity.Hard, editor.getController().getInterval(0).getIntensity());
    }

    @Test
    public void heartRateSliderAtZeroClearsTheTargetAndUpKeepsTheRow() {
        Activity screen = openRow(0);
        tap(screen.findViewById(R.id.layout_heart_rate));
        ((SeekBar) screen.findViewById(R.id.seekBar_heart)).setProgress(0);
        // Leaving through home instead of save gives RESULT_CANCELED, and the row keeps its 110
        // target visible because the zeroed slider was dropped.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Host.returnResult(editor, screen);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.rlHeart).getVisibility());

        screen = openRow(0);
        tap(screen.findViewById(R.id.layout_heart_rate));
        ((SeekBar) screen.findViewById(R.id.seekBar_heart)).setProgress(0);
        // Saved at progress 0, the target becomes 0 and the row hides its heart-rate part.
        save(screen);
        assertEquals(View.GONE, row(0).findViewById(R.id.rlHeart).getVisibility());
        assertEquals(0, editor.getController().getInterval(0).getTargetHeartrate());
    }

    @Test
    public void localTrackPickedByArtistAlbumAndTitleAfterTheStorageGrant() throws InterruptedException {
        Activity screen = openRow(0);
        tap(screen.findViewById(R.id.ic_music));
        tap(screen.findViewById(R.id.btnPickLocalAudio));

        // The system asks the user; the user allows.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Host.allow(screen));
        Activity music = Host.follow(screen);

        // The picker goes artist, album, song. Tidewater is awaited only to see the album list
        // load; the back press returns to the artists so Nina Vale can be tapped again.
        tap(listRow(music, "Nina Vale"));
        listRow(music, "Tidewater");
        music.onBackPressed();
        tap(listRow(music, "Nina Vale"));
        tap(listRow(music, "Northern Lights"));
        View aurora = listRow(music, "Aurora");
        // Polar Night sits first in the album's songs, so Aurora is not simply the first row.
        assertEquals("Polar Night", text(((ViewGroup) music.findViewById(R.id.song_list)).getChildAt(0), R.id.song));
        tap(aurora);
        // The picked track's content URI is the picker's result data and, after saving, the
        // interval's songId; the shown name adds the track length.
        assertEquals(Uri.parse("content://media/external/audio/media/1"), shadowOf(music).getResultIntent().getData());

        Host.returnResult(screen, music);
        assertEquals("Nina Vale - Aurora (3m 25s)", text(screen, R.id.music_song_name));
        save(screen);
        assertEquals("Nina Vale - Aurora (3m 25s)", text(row(0), R.id.selectedSong));
        assertEquals("content://media/external/audio/media/1", editor.getController().getInterval(0).getSongId());
    }

    /** The row of the picker's list showing {@code label}, once the background query has answered. */
    private static View listRow(Activity music, String label) throws InterruptedException {
        ViewGroup list = (ViewGroup) music.findViewById(R.id.song_list);
        // Rows are filled by a background query, so Host.await waits until a TextView with exactly
        // this label appears.
        Predicate<View> shows = v -> v instanceof TextView && label.equals(((TextView) v).getText().toString());
        Host.await(() -> !Host.find(list, shows).isEmpty());
        View row = Host.find(list, shows).get(0);
        // Climbs from the matching text to the list's direct child, the row itself, so a tap
        // reaches the row's click handler.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    @Test
    public void silenceThenNoneClearsTheSong() {
        Activity screen = openRow(0);
        tap(screen.findViewById(R.id.ic_music));
        tap(screen.findViewById(R.id.btnSilence));
        assertEquals("Silence", text(screen, R.id.music_song_name));
        // None after Silence empties the name; once saved, songService and songId are null and the
        // row hides its song info.
        tap(screen.findViewById(R.id.btnAudioNone));
        assertEquals("", text(screen, R.id.music_song_name));
        save(screen);

        Interval interval = editor.getController().getInterval(0);
        assertNull(interval.getSongService());
        assertNull(interval.getSongId());
        assertEquals(View.GONE, row(0).findViewById(R.id.llSongInfo).getVisibility());
    }

    @Test
    public void youtubeVideoOpenedOnTheSiteIsTheSongAndReplacesTheOldName() {
        Activity screen = openRow(0);
        Activity site = openSite(screen);
        WebView page = (WebView) site.findViewById(R.id.youtube_search);
        // Neither a data URL nor a watch URL without a v parameter finishes the site.
        shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request("data:image/gif;base64,R0lGODlhAQABAAAAACw="));
        shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request("https://www.youtube.com/watch"));
        Host.idle();
        assertFalse(site.isFinishing());
        // Only a watch URL carrying v=a1B2c3 finishes the site, with song_service youtube. The id
        // is also used as the shown name, replacing Old song.
        shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request("https://m.youtube.com/watch?v=a1B2c3"));
        Host.idle();
        assertTrue(site.isFinishing());
        assertEquals("youtube", shadowOf(site).getResultIntent().getStringExtra("song_service"));

        Host.returnResult(screen, site);
        assertEquals("a1B2c3", text(screen, R.id.music_song_name));
        save(screen);
        assertEquals("youtube", editor.getController().getInterval(0).getSongService());
        assertEquals("a1B2c3", editor.getController().getInterval(0).getSongId());
    }

    @Test
    public void groupVideoComesBackAsSoundAndReplacesTheOldName() {
        // Row 1 is the group, so its edit screen answers with sound_ extras and the row's index
        // rather than an Interval.
        Activity screen = openRow(1);
        Activity site = openSite(screen);
        WebView page = (WebView) site.findViewById(R.id.youtube_search);
        shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request("https://www.youtube.com/watch?v=g9H8"));
        Host.idle();
        Host.returnResult(screen, site);

        // The result is read before returnResult: index 1, service youtube, and g9H8 as both id
        // and name.
        shadowOf(screen).clickMenuItem(R.id.action_save);
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(1, result.getIntExtra("interval_index", -1));
        assertEquals("youtube", result.getStringExtra("sound_service"));
        assertEquals("g9H8", result.getStringExtra("sound_id"));
        assertEquals("g9H8", result.getStringExtra("sound_name"));
        Host.returnResult(editor, screen);
        assertEquals("g9H8", text(row(1), R.id.selectedSong));
    }

    private static Activity openSite(Activity screen) {
        tap(screen.findViewById(R.id.ic_music));
        tap(screen.findViewById(R.id.btnPickYoutube));
        return Host.follow(screen);
    }

    /** A request the page makes for {@code url}. */
    private static WebResourceRequest request(String url) {
        // Only getUrl varies; the rest describes a main-frame GET with a user gesture and no
        // headers.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return java.util.Collections.emptyMap();
            }
        };
    }
}
