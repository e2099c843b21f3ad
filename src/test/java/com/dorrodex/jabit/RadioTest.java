/*
 * Robolectric tests for the radio source. setUp starts a local Icecast directory server as a proxy
 * and records each MediaPlayer created, so the station search and playback run against known data.
 * The tests open the search from the main screen, search and pick a station, hand the result back
 * to MainActivity, then check which stream the app's StreamPlayer plays and how it pauses when the
 * page changes. They also hold playlist resolution in a queue to check which station wins, and
 * check the search's empty result when the directory is closed.
 */
package com.dorrodex.jabit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.dorrodex.jabit.controllers.StreamPlayer;
import com.dorrodex.jabitapp.R;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.xiph.dir.IcecastDirectoryServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Each test runs against the directory server that setUp starts; tearDown closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    private IcecastDirectoryServer directory;
    /**
     * Players in creation order, so the last entry is the newest.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.install();
        directory = IcecastDirectoryServer.startAsProxy();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() throws Exception {
        directory.close();
        // Clears the JVM proxy settings so they do not carry over to later tests in the same JVM.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Switches to the radio source, opens the directory search and waits until its progress bar is
     * gone, that is until the first list has loaded.
     */
    private static Activity openSearch(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.btnSourceRadio).performClick();
        main.findViewById(R.id.btnTuneIn).performClick();
        Activity search = Host.follow(main);
        assertEquals(IcecastSearchActivity.class, search.getClass());
        Host.await(() -> search.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return search;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void searchPickAndPlayAStationThenLeaveTheRadioPage() throws Exception {
        MainActivity main = Host.mainScreen().get();
        Activity search = openSearch(main);
        ViewGroup list = search.findViewById(R.id.rvStations);
        assertEquals("Random stations", ((TextView) search.findViewById(R.id.tvSearchTerm)).getText().toString());
        // Before any query, the search shows a random list of 8 stations.
        assertEquals(8, list.getChildCount());

        MenuItem searchItem = ((Toolbar) search.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // Expands the toolbar search and submits "jazz"; the wait then needs both the spinner gone
        // and the two result rows.
        searchItem.expandActionView();
        ((SearchView) searchItem.getActionView()).setQuery("jazz", true);
        Host.await(() -> search.findViewById(R.id.progressBar).getVisibility() == View.GONE && list.getChildCount() == 2);
        assertEquals("Stations for jazz", ((TextView) search.findViewById(R.id.tvSearchTerm)).getText().toString());
        View row = list.getChildAt(1);
        assertEquals("Jazz Cellar Live", text(row, R.id.title));
        assertEquals("Bebop, swing and live sessions from the cellar", text(row, R.id.description));
        // Rows show the directory's playlist URL, not the stream behind it.
        assertEquals("http://dir.xiph.org/listen/1/listen.m3u", text(row, R.id.url));

        String stream = "http://radio.example.net:8000/jazzcellar";
        // The stream the station's playlist leads to, as the player's data source check confirms.
        // It gets an hour's length and no preparation delay, so playback can start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // Tapping a row finishes the search with the station's name, description and playlist URL
        // as its result.
        row.performClick();
        assertTrue(search.isFinishing());
        Intent result = shadowOf(search).getResultIntent();
        assertEquals("Jazz Cellar Live", result.getStringExtra("name"));
        assertEquals("Bebop, swing and live sessions from the cellar", result.getStringExtra("description"));
        assertEquals("http://dir.xiph.org/listen/1/listen.m3u", result.getStringExtra("url"));

        // Hands that result to MainActivity as the framework would for the request it started.
        shadowOf(main).receiveResult(shadowOf(main).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        SimpleExoPlayer player = App.getInstance().getRadioController().getPlayer();
        Host.await(() -> player.getPlaybackState() == ExoPlayer.STATE_READY);
        // The newest MediaPlayer is the one started for the stream.
        ShadowMediaPlayer played = shadowOf(players.get(players.size() - 1));
        assertEquals(DataSource.toDataSource(stream), played.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
        assertEquals("Jazz Cellar Live", ((TextView) main.findViewById(R.id.selected_channel)).getText().toString());

        // Leaving for the linked source pauses the radio: play-when-ready is cleared and the
        // stream's player is paused.
        main.findViewById(R.id.btnSourceLinked).performClick();
        Host.idle();
        assertFalse(player.getPlayWhenReady());
        assertEquals(ShadowMediaPlayer.State.PAUSED, played.getState());
    }

    @Test
    public void anUnreadablePlaylistEndsIdleAndOneStillLoadingYieldsToALaterStation() throws Exception {
        List<Runnable> resolving = new ArrayList<>();
        // Async work is queued instead of run, so the test decides when each playlist resolution
        // happens.
        ShadowPausedAsyncTask.overrideExecutor(resolving::add);
        StreamPlayer radio = App.getInstance().getRadioController();
        // Playlist 99 cannot be read, so once its resolution runs the controller returns to Idle.
        radio.setStation("Gone", "", "http://dir.xiph.org/listen/99/listen.m3u");
        resolving.remove(0).run();
        Host.idle();
        assertEquals(StreamPlayer.PlaybackState.Idle, PlayWorkoutTest.field(radio, "state"));

        String later = "http://radio.example.net:8000/later";
        for (String stream : new String[] {later, "http://radio.example.net:8000/jazzcellar"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        }
        // The jazz playlist waits in the queue while the direct stream is chosen. Running that
        // queued resolution afterwards must not replace the later station, so the newest player
        // still reads the later stream.
        radio.setStation("Jazz Cellar Live", "", "http://dir.xiph.org/listen/1/listen.m3u");
        radio.setStation("Later", "", later);
        resolving.remove(0).run();
        Host.idle();
        assertEquals(DataSource.toDataSource(later), shadowOf(players.get(players.size() - 1)).getDataSource());
    }

    @Test
    public void unreachableDirectoryStillEndsTheSearchWithAnEmptyList() throws Exception {
        // With the directory closed before the search opens, the search still ends, keeps its
        // title and shows no rows.
        directory.close();
        MainActivity main = Host.mainScreen().get();
        Activity search = openSearch(main);
        assertEquals("Random stations", ((TextView) search.findViewById(R.id.tvSearchTerm)).getText().toString());
        assertEquals(0, ((ViewGroup) search.findViewById(R.id.rvStations)).getChildCount());
    }
}
