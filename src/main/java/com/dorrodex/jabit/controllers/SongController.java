/*
 * Gathers song data for workouts: it lists YouTube song ids used by a workout's intervals,
 * searches an Icecast station directory by scraping its HTML with Jsoup, and looks up a video
 * title through the YouTube Data API. The singleton lazily creates one YouTube client and keeps it
 * for later lookups. Station search runs on an AsyncTask and reports back to a listener on the
 * main thread.
 */
package com.dorrodex.jabit.controllers;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.dorrodex.jabit.App;
import com.dorrodex.jabit.models.IcecastStation;
import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.models.Interval;
import com.dorrodex.jabitcommon.models.IntervalGroup;
import com.dorrodex.jabitcommon.models.IntervalObject;
import com.dorrodex.jabitcommon.models.Workout;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class SongController {
    private static SongController instance;

    private YouTube youTube;

    /**
     * Lazily creates the shared instance with no synchronization.
     */
    public static SongController getInstance() {
        if (instance == null) {
            instance = new SongController();
        }

        return instance;
    }

    /**
     * A null workout gives an empty list; ids keep the order in which they are first met.
     */
    public List<String> getSongIds(Workout workout) {
        ArrayList<String> songIds = new ArrayList<>();

        if (workout == null) {
            return songIds;
        }

        for (IntervalObject intervalObject : workout.getIntervals()) {
            collectSongIds(songIds, intervalObject);
        }

        return songIds;
    }

    /**
     * Groups and plain intervals both count only when their song is enabled and the service name
     * equals "youtube" in any letter case.
     */
    private void collectSongIds(ArrayList<String> songIds, IntervalObject intervalObject) {
        if (intervalObject instanceof IntervalGroup) {
            IntervalGroup intervalGroup = (IntervalGroup) intervalObject;
            if (intervalGroup.isSongEnabled() && "youtube".equalsIgnoreCase(intervalGroup.getSongService())) {
                if (!songIds.contains(intervalGroup.getSongId())) {
                    songIds.add(intervalGroup.getSongId());
                }
            }

            // Children are visited once per repeat, but the contains check keeps repeats from
            // adding ids twice; a repeat count of zero skips the children entirely.
            for (int i = 0; i < intervalGroup.getRepeatCount(); i++) {
                for (IntervalObject childObject : intervalGroup.getIntervalGroups()) {
                    collectSongIds(songIds, childObject);
                }
            }
        } else if (intervalObject instanceof Interval) {
            if (intervalObject.isSongEnabled() && "youtube".equalsIgnoreCase(intervalObject.getSongService())) {
                if (!songIds.contains(intervalObject.getSongId())) {
                    songIds.add(intervalObject.getSongId());
                }
            }
        }
    }

    public void searchIcecast(String query, IcecastSearchListener listener) {
        new IcecastSearchTask(listener).execute(query);
    }

    /**
     * Collects stations in the background and hands the list and the query to the listener when
     * done.
     */
    private class IcecastSearchTask extends AsyncTask<String, Void, Integer> {
        private final IcecastSearchListener listener;
        ArrayList<IcecastStation> stations;
        String query;

        public IcecastSearchTask(IcecastSearchListener listener) {
            this.listener = listener;
            stations = new ArrayList<>(20);
        }

        @Override
        protected Integer doInBackground(String... params) {
            return parseStations(params);
        }

        protected Integer parseStations(String[] params) {
            try {
                // Set on the background thread and read later in deliverResult on the main thread.
                this.query = params[0];

                // An empty or null query lists the directory's front page instead of running a
                // search.
                String url = "http://dir.xiph.org/";
                if (!TextUtils.isEmpty(query)) {
                    url = "http://dir.xiph.org/search?search=" + URLEncoder.encode(query, "utf-8");
                }

                for (Element row : Jsoup.connect(url).get().select("table.servers-list tr[class~=row(0|1)]")) {
                    Element stationName = row.select("p span[class='name'] a").first();
                    Element stationDesc = row.select("p[class='stream-description']").first();
                    Element m3uLink = row.select("a:containsOwn(M3U)").first();
                    // A row without a playlist link cannot be played and is skipped.
                    if (m3uLink == null) {
                        continue;
                    }

                    String href = m3uLink.attributes().get("href");
                    // Relative playlist links are made absolute on the directory host so the
                    // player can open them.
                    if (href.startsWith("/")) {
                        href = "http://dir.xiph.org" + href;
                    }

                    // A missing name or description becomes an empty string so each station still
                    // has all three values.
                    IcecastStation station = new IcecastStation(
                            stationName == null ? "" : stationName.text(),
                            stationDesc == null ? "" : stationDesc.text(),
                            href);

                    stations.add(station);
                }
                return stations.size();
            } catch (Exception e) {
                Log.d("SongController", "Parse failed: " + e.toString());
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            deliverResult(result);
        }

        /**
         * The listener is given the station list and not the count, so an empty list is how a
         * failed or empty search shows.
         */
        protected void deliverResult(Integer result) {
            super.onPostExecute(result);
            if (listener != null) {
                listener.onResult(query, stations);
            }
        }
    }

    /**
     * Returns without calling back for an empty id or a null callback, and the request runs on the
     * calling thread.
     */
    public void fetchSongInfo(String songId, SongControllerCallback callback) {
        if (TextUtils.isEmpty(songId)) return;
        if (callback == null) return;

        // The client is built on first use and reused for every later lookup.
        if (youTube == null) {
            youTube = new YouTube.Builder(new com.google.api.client.http.javanet.NetHttpTransport(), new com.google.api.client.json.jackson2.JacksonFactory(), null)
                    .setApplicationName(App.getInstance().getString(R.string.app_name))
                    .build();
        }

        try {
            VideoListResponse videoListResponse = youTube.videos().list("snippet")
                    .setId(songId)
                    .setKey("YOUR_YOUTUBE_API_KEY")
                    .execute();

            // Only the first returned video is used; an empty result throws, is caught below and
            // the callback is never called.
            Video video = videoListResponse.getItems().get(0);
            callback.onSongInfo(video.getId(), video.getSnippet().getTitle());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public interface SongControllerCallback {
        void onSongInfo(String id, String info);
    }

    public interface IcecastSearchListener {
        void onResult(String query, ArrayList<IcecastStation> stations);
    }


}
