package com.dorrodex.jabit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.dorrodex.jabit.views.YoutubeSearchView;
import com.dorrodex.jabitapp.R;

/**
 * Shows the YouTube site; opening a video returns its id with song service "youtube".
 */
public class SelectSongActivityYouTube extends Activity implements YoutubeSearchView.YoutubeSearchViewListener {

    private View progressBar;
    private View errorText;
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_song_youtube);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = findViewById(R.id.progressBar);
        errorText = findViewById(R.id.error_text);

        YoutubeSearchView searchView = (YoutubeSearchView) findViewById(R.id.youtube_search);
        searchView.setListener(this);
        searchView.loadYoutube();
    }

    @Override
    public void onLoaded() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onError() {
        progressBar.setVisibility(View.GONE);
        errorText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onVideoSelected(final String videoId) {
        // Called from the WebView's request thread, possibly several times for one video.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (videoId == null || answered)
                    return;

                answered = true;
                Intent result = new Intent();
                result.putExtra("song_service", "youtube");
                result.putExtra("song_id", videoId);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
