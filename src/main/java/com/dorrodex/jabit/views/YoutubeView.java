/*
 * A WebView that hosts a player page read from a raw resource and drives it with javascript: URLs.
 * The page's script calls back through the PlayerBridge object named Android, and each callback is
 * posted to the UI thread. The page lifecycle runs NotLoaded, then Loaded when the frame is ready,
 * then WaitingForList once setVideoList ids are sent, then HasList when the player reports state
 * 5. playVideo, pause, resume and stop only set the wanted state in playing and selectedIndex.
 * syncPlayback turns that wanted state into player calls, and only in HasList. Player state
 * reports fade the view's alpha, and onDraw hides the content while a switch is pending or nothing
 * is playing or paused.
 */
package com.dorrodex.jabit.views;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dorrodex.jabitapp.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Youtube view
 */
public class YoutubeView extends WebView {
    /**
     * The playback state the app asked for, not what the player reports. syncPlayback sends play
     * or pause according to it.
     */
    private boolean playing;
    // Path to clip view
    private Path clipPath;
    /**
     * Page and list lifecycle; only setState and sendVideoList logic move it forward.
     */
    private ViewState state;
    // States of Youtube player
    private int playerState;
    /**
     * Index into videoIds of the requested video, -1 for none. loadedIndex is the last index sent
     * with playVideoAt; while the two differ, onDraw hides the content.
     */
    private int selectedIndex;
    private ArrayList<String> videoIds;
    private int loadedIndex;
    /**
     * Set by pause to remember whether playback was on; resume consumes and clears it.
     */
    private boolean playOnResume;
    // Position to seek
    private int pendingSeek;

    public YoutubeView(Context context) {
        super(context);
        init(context);
    }

    public YoutubeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public YoutubeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @SuppressLint("NewApi")
    public YoutubeView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    public YoutubeView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        init(context);
    }

    private void init(Context context) {
        state = ViewState.NotLoaded;

        clipPath = new Path();
        // A 1x1 rectangle at the origin. Clipping to it in onDraw leaves at most one pixel
        // visible.
        clipPath.addRect(0, 0, 1, 1, Path.Direction.CW);

        if (!this.isInEditMode()) {
            getSettings().setJavaScriptEnabled(true);
        }

        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setWebChromeClient(new WebChromeClient());

        // Exposes PlayerBridge to the page's script as the object Android. The player page must
        // call the @JavascriptInterface methods by these exact names.
        addJavascriptInterface(new PlayerBridge(context), "Android");
    }

    private void onPlayerError(int error) {
    }

    /**
     * Runs on the UI thread via PlayerBridge. For example, with pendingSeek 90, a report of 1
     * after 2 sends seekTo(90) and fades alpha from its current value to 1 over one second. A
     * repeated 1 only calls syncPlayback.
     */
    private void onPlayerStateChanged(int state) {
        boolean stateChanged = false;
        int previousState = playerState;
        // -1	未开始
        // 0	已结束
        // 1	正在播放
        // 2	暂停
        // 3	正在缓冲
        // 5	已插入视频
        if (state == -1 || state == 0 || state == 1 || state == 2) {
            stateChanged = (playerState != state);
            playerState = state;
        }
        ObjectAnimator animator;
        // 已插入视频时：等待列表则进入HasList，否则仅在播放时同步
        if (state == 5) {
            if (this.state == ViewState.WaitingForList) {
                setState(ViewState.HasList);
            } else if (!playing) {
                return;
            }
            // Once HasList is reached, this pushes the wanted state. It starts the selected video
            // with playVideoAt or sends pauseVideo.
            syncPlayback();
            return;
        } else if (state == 1) {
            // Runs on every playing report. If pause was requested meanwhile, this sends
            // pauseVideo. If the selection changed, it starts the new index.
            syncPlayback();
            if (!stateChanged) {
                return;
            }
            // 如果有预制的seek值则播放时会跳转到预制位置
            if (pendingSeek != 0) {
                int newTime = pendingSeek;
                pendingSeek = 0;
                // seekTo receives whole seconds, because playVideo already divided the millisecond
                // offset by 1000.
                loadUrl("javascript:seekTo(" + newTime + ");");
            }
            // Coming back from pause fades in from the current alpha, which may be partway toward
            // 0.1. Any other start fades in from 0.
            animator = ObjectAnimator.ofFloat(this, "alpha", (previousState == 2 ? getAlpha() : 0), 1);
        } else if (state == 2 || state == 0) {
            if (!stateChanged) {
                return;
            }
            // Paused or ended dims the view to 0.1 instead of hiding it.
            animator = ObjectAnimator.ofFloat(this, "alpha", 1, 0.1f);
        } else {
            // Unstarted (-1) and buffering (3) end here without an animation.
            return;
        }
        animator.setDuration(1000).start();
    }

    private void loadPlayerPage() {
        String result = null;
        // If reading the resource throws, the exception is dropped and result stays null. Nothing
        // is loaded and the state stays NotLoaded.
        try (InputStream in = getResources().openRawResource(R.raw.youtube_player)) {
            byte[] b = new byte[in.available()];
            in.read(b);
            result = new String(b);
        } catch (Exception e) {
        }

        if (result != null) {
            // The base URL makes relative references and the page origin resolve against that
            // host.
            loadDataWithBaseURL("http://www.youtube.com", result, "text/html", "utf-8", null);
        }
    }

    /**
     * Builds, for example, javascript:setVideoList(['id1', 'id2']); with ids quoted and comma
     * separated. videoIds is non-null on both paths in setState that reach here.
     */
    private void sendVideoList() {
        String script = "javascript:setVideoList([";
        boolean first = true;
        for (String id : videoIds) {
            // Only ids of exactly 11 letters, digits, underscores or hyphens are put into the
            // script; any other entry is skipped.
            if (!Pattern.matches("^[a-zA-Z0-9_-]{11}$", id)) {
                continue;
            }
            if (first) {
                first = false;
            } else {
                script += ", ";
            }
            script += "'" + id + "'";
        }
        script += "]);";
        loadUrl(script);
    }

    /**
     * Does nothing before HasList. For example, with selectedIndex 2, loadedIndex -1 and playing,
     * it sends playVideoAt(2) and records 2. The next call then sends playVideo. When not playing
     * it always sends pauseVideo.
     */
    private void syncPlayback() {
        if (state == ViewState.HasList) {
            String script;
            if (playing) {
                if (loadedIndex != selectedIndex) {
                    loadedIndex = selectedIndex;
                    script = "javascript:playVideoAt(" + loadedIndex + ");";
                    loadUrl(script);
                    return;
                }
                script = "javascript:playVideo();";
            } else {
                script = "javascript:pauseVideo();";
            }
            loadUrl(script);
        }
    }

    /**
     * Trace of the first use: setVideoList asks for WaitingForList while NotLoaded, which loads
     * the page. The frame-ready callback asks for Loaded, and with a list present that falls
     * through to WaitingForList and sends the list. The player's state 5 then asks for HasList.
     */
    private void setState(ViewState newState) {
        // 只响应可以响应的状态变化
        if (newState == state) {
            return;
        }
        // Only Loaded and HasList are stored directly. WaitingForList is stored only below when a
        // list is actually sent, and NotLoaded is never assigned here.
        if (newState == ViewState.Loaded) {
            state = ViewState.Loaded;
        } else if (newState == ViewState.HasList) {
            state = ViewState.HasList;
        }
        // While the page is not loaded, any request, including WaitingForList, starts loading the
        // player page.
        if (state == ViewState.NotLoaded) {
            loadPlayerPage();
        } else if (newState == ViewState.WaitingForList || (state == ViewState.Loaded && videoIds != null)) {
            state = ViewState.WaitingForList;
            sendVideoList();
        }
    }

    public void resume() {
        // Playback restarts only if the last pause found it playing.
        if (playOnResume) {
            playing = true;
        }
        playOnResume = false;
        syncPlayback();
    }

    /**
     * The offset is in milliseconds: 90500 gives a pendingSeek of 90 seconds. An id not in the
     * list, or no list yet, gives index -1.
     */
    public void playVideo(String id, boolean resume, int offset) {
        // Setting -1 makes syncPlayback issue playVideoAt even when the same index is asked for
        // again.
        loadedIndex = -1;
        selectedIndex = videoIds != null ? videoIds.indexOf(id) : -1;
        // playing is forced true so syncPlayback starts the video, then set to resume. With resume
        // false, the next playing report makes syncPlayback send pauseVideo.
        playing = true;
        pendingSeek = offset / 1000;
        syncPlayback();
        playing = resume;
    }

    public void pause() {
        // Remembered for resume; stop leaves playOnResume unchanged.
        playOnResume = playing;
        playing = false;
        syncPlayback();
    }

    public void stop() {
        playing = false;
        syncPlayback();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 切换视频中或未在播放/暂停时隐藏内容
        if ((selectedIndex != loadedIndex) ||
                (playerState != 1 && playerState != 2)) {
            // REPLACE discards the canvas clip for the 1x1 path, so only that path can be drawn.
            // For example, right after playVideo sets loadedIndex -1 the page stays hidden until a
            // new index is sent.
            canvas.clipPath(clipPath, Region.Op.REPLACE);
        }
        super.onDraw(canvas);
    }

    public void setVideoList(List<String> videoIds) {
        // 播放列表变化时
        if (this.videoIds == null || videoIds == null || !TextUtils.join(":", this.videoIds).equals(TextUtils.join(":", videoIds))) {
            // A copy is stored, and a null argument becomes an empty list. The selection is
            // cleared because old indices may no longer match.
            this.videoIds = videoIds != null ? new ArrayList<>(videoIds) : new ArrayList<String>();
            selectedIndex = -1;
            setState(ViewState.WaitingForList);
        }
    }

    /**
     * Lifecycle stages in order. setState explains how each one is reached.
     */
    @Keep
    private enum ViewState {
        NotLoaded,
        Loaded,
        WaitingForList,
        HasList
    }

    /**
     * Youtube player bridge
     */
    public class PlayerBridge {
        final Context context;

        PlayerBridge(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void onYoutubeFrameLoaded() {
        }

        @JavascriptInterface
        public void onYoutubeFrameReady() {
            // @JavascriptInterface methods run on a WebView background thread, so each one posts
            // its work to this view's UI thread before touching any state.
            post(new Runnable() {
                public void run() {
                    setState(ViewState.Loaded);
                }
            });
        }

        @JavascriptInterface
        public void onStateChange(final int state) {
            post(new Runnable() {
                public void run() {
                    onPlayerStateChanged(state);
                }
            });
        }

        @JavascriptInterface
        public void onError(final int error) {
            post(new Runnable() {
                public void run() {
                    onPlayerError(error);
                }
            });
        }
    }
}
