/*
 * Lets the user choose the song attached to an interval group: none, silence, a YouTube pick or a
 * local audio file. onCreate restores the group from saved state, or else from the fragment
 * arguments, and also stores it as intervalObject. Every song choice therefore writes straight
 * into the group that onSaveInstanceState serializes and getIntervalGroup returns. Tapping the
 * icon or the song name animates the picker panel open. Each choice sets the song service, id and
 * name, refreshes the icon and name, and posts the collapse animation. Both pickers are separate
 * activities whose results arrive in onActivityResult. YouTube ids then get a background title
 * lookup, and local files are named from their content metadata.
 */
package com.dorrodex.jabit;

import android.app.Activity;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrodex.jabit.controllers.SongController;
import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.DisplayUtils;
import com.dorrodex.jabitcommon.WorkoutSerializer;
import com.dorrodex.jabitcommon.models.IntervalGroup;
import com.dorrodex.jabitcommon.models.IntervalObject;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

public class SongPickerFragment extends android.app.Fragment implements View.OnClickListener {

    protected View rootView;
    protected IntervalGroup intervalGroup;
    protected int colorPrimary;
    protected int colorAccent;
    private ImageView musicIcon;
    private TextView songNameView;
    private View youtubeButton;
    private View localAudioButton;
    private View audioNoneButton;
    private View silenceButton;
    protected LinearLayout buttonContainer;

    /**
     * The most recent lookup; startSongLookup interrupts it before starting another.
     */
    private Thread songLookupThread;
    /**
     * The same object as intervalGroup once onCreate finds a group, and null otherwise.
     */
    protected IntervalObject intervalObject;

    // Collapses the picker buttons back to zero height
    private final Runnable collapseButtonsRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any other queued copy of this collapse, so several posts produce a single
            // animation.
            buttonContainer.removeCallbacks(collapseButtonsRunnable);

            // Shrinks the panel from its current height to 0 over 300 ms.
            final ValueAnimator ani = ValueAnimator.ofInt(buttonContainer.getHeight(), 0).setDuration(300);
            ani.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    Integer value = (Integer) animator.getAnimatedValue();
                    // Alpha follows height as a fraction of the full 230 dp panel, so at 115 dp
                    // the alpha is 0.5.
                    float ratio = value.floatValue() / (float) DisplayUtils.dpToPx(230, buttonContainer.getContext());
                    buttonContainer.setAlpha(ratio);
                    buttonContainer.getLayoutParams().height = value.intValue();
                    buttonContainer.requestLayout();
                }
            });
            ani.setInterpolator(new DecelerateInterpolator());
            ani.start();
        }
    };

    private void readSongFromUri(Uri uri) {
        String title = null;
        int duration = 0;
        // Only content URIs are queried; any other scheme falls through to the path-based name
        // below.
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
            try {
                // Reads only the first row. A null or empty cursor leaves title null and duration
                // 0.
                if (cursor != null && cursor.moveToFirst()) {
                    String artist = null;
                    int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                    if (columnIndex != -1) {
                        artist = cursor.getString(columnIndex);
                    }

                    columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                    if (columnIndex != -1) {
                        title = cursor.getString(columnIndex);
                    }

                    // With no title the display name is used as it is. With a title the artist is
                    // put in front, so an empty artist and the title "Intro" give "Unknown -
                    // Intro".
                    if (TextUtils.isEmpty(title)) {
                        title = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    } else {
                        if (TextUtils.isEmpty(artist)) {
                            artist = "Unknown";
                        }
                        title = artist + " - " + title;
                    }

                    // MediaStore DURATION is in milliseconds. A missing column leaves 0, so no
                    // duration is appended.
                    columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                    if (columnIndex != -1) {
                        duration = cursor.getInt(columnIndex);
                    }
                }
            } finally {
                // Closed in finally, so the cursor is released even if a column read throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Falls back to the last path segment, so /music/run.mp3 becomes run.mp3. A path ending in
        // a slash leaves an empty name, which becomes "Unknown song" below.
        if (title == null) {
            title = uri.getPath();
            int index = title.lastIndexOf('/');
            if (index != -1) {
                title = title.substring(index + 1);
            }
        }
        if (TextUtils.isEmpty(title)) {
            title = "Unknown song";
        }

        // The formatted duration is appended in parentheses only when it is positive.
        if (duration > 0) {
            title = title + " (" + DisplayUtils.formatDurationWords(duration) + ")";
        }

        // Shows the name at once; unlike a YouTube pick, no background lookup follows.
        intervalObject.setSongDisplayName(title);
        updateSongView();
    }

    /**
     * Called on the lookup thread. The name is applied only if the song id still matches, ignoring
     * case, so a late reply for an older pick is dropped. The check and the update are moved to the
     * UI thread, where the song is chosen; once the fragment has left its activity the reply is
     * dropped.
     */
    private void updateSongName(final String id, final String title) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (intervalObject.getSongId() != null && id != null
                            && id.equalsIgnoreCase(intervalObject.getSongId())) {
                        intervalObject.setSongDisplayName(title);
                        updateSongView();
                    }
                }
            });
        }
    }

    private void refreshIfIntervalSet() {
        // updateSongView reads intervalObject, which is set only when onCreate found a group.
        if (intervalGroup != null) {
            updateSongView();
        }
    }

    private void updateSongView() {
        Drawable icon = musicIcon.getDrawable().mutate();
        // Tints the icon with the accent colour when a song is enabled and the primary colour
        // otherwise. It is mutated first, so other views using the icon keep their colour.
        android.support.v4.graphics.drawable.DrawableCompat.setTint(icon, intervalObject.isSongEnabled() ? colorAccent : colorPrimary);
        // With no song enabled, the empty text lets the "No song set" hint show.
        songNameView.setText(intervalObject.isSongEnabled() ? intervalObject.getSongDisplayName() : "");
    }

    private void animateButtonsOpen() {
        // Cancels a collapse still queued from an earlier choice, so it cannot shrink the panel
        // that is opening.
        youtubeButton.removeCallbacks(collapseButtonsRunnable);

        // Grows from the current height to 230 dp, so a half-collapsed panel continues from where
        // it is. Alpha follows height as in the collapse.
        final ValueAnimator ani = ValueAnimator.ofInt(buttonContainer.getHeight(), DisplayUtils.dpToPx(230, getContext())).setDuration(300);
        ani.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                Integer value = (Integer) animator.getAnimatedValue();
                float ratio = value.floatValue() / (float) DisplayUtils.dpToPx(230, getContext());
                buttonContainer.setAlpha(ratio);
                buttonContainer.getLayoutParams().height = value.intValue();
                buttonContainer.requestLayout();
            }
        });
        ani.setInterpolator(new DecelerateInterpolator());
        ani.start();
    }

    private void launchYoutubePicker() {
        Intent intent = new Intent(getContext(), SelectSongActivityYouTube.class);
        // Request code 4 sends the result to the YouTube branch of onActivityResult.
        startActivityForResult(intent, 4);
    }

    private void pickLocalAudio() {
        // Below API 21 the permission check is skipped. Otherwise a missing grant is requested
        // with code 10, and onRequestPermissionsResult starts the picker if it is approved.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
                ContextCompat.checkSelfPermission(getContext(), READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            startLocalPicker();
        } else {
            requestPermissions(new String[]{READ_EXTERNAL_STORAGE}, 10);
        }
    }

    private void startLocalPicker() {
        Intent selectAudio = new Intent(getContext(), SelectSongActivityLocal.class);
        // Request code 5 sends the result to the local-file branch of onActivityResult.
        startActivityForResult(selectAudio, 5);
    }

    private void selectAudioNone() {
        // Clearing service, id and name marks the interval as having no song; the tracker logs an
        // empty service name.
        intervalObject.setSongService(null);
        intervalObject.setSongId(null);
        intervalObject.setSongDisplayName(null);
        updateSongView();
        // The collapse is queued rather than run here, and when it runs it removes any other
        // queued copy, so only one animation plays.
        buttonContainer.postDelayed(collapseButtonsRunnable,10);

        App.getInstance().getTracker().logItemView("","service","sound");
    }

    private void selectSilence() {
        // Silence is a service with no id; its display name is a fixed string resource.
        intervalObject.setSongService("silence");
        intervalObject.setSongId(null);
        intervalObject.setSongDisplayName(getString(R.string.audio_silence_song_name));
        updateSongView();
        buttonContainer.postDelayed(collapseButtonsRunnable,10);

        App.getInstance().getTracker().logItemView("silence","service","sound");
    }

    private void startSongLookup(final String songId) {
        // Interrupts the previous lookup so its reply is skipped. The flag is read on whichever
        // thread runs the callback, and the id match in updateSongName catches any reply that gets
        // past it.
        if (songLookupThread != null) {
            songLookupThread.interrupt();
        }
        songLookupThread = new Thread(new Runnable() {
            @Override
            public void run() {
                SongController.getInstance().fetchSongInfo(songId, new SongController.SongControllerCallback() {
                    @Override
                    public void onSongInfo(String id, String title) {
                        if (!Thread.currentThread().isInterrupted()) {
                            updateSongName(id, title);
                        }
                    }
                });
            }
        });
        songLookupThread.start();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.interval_group_edit, container, false);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The listener sits on rootView, so a touch that no child consumed moves focus to
                // the root and is consumed. The focus listener below then hides the keyboard.
                if (!(view instanceof TextInputEditText)) {
                    rootView.requestFocus();
                    return true;
                }
                return false;
            }
        });

        rootView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        musicIcon = (ImageView) rootView.findViewById(R.id.ic_music);
        songNameView = (TextView) rootView.findViewById(R.id.music_song_name);
        songNameView.setHint("No song set");
        songNameView.setOnClickListener(this);

        youtubeButton = rootView.findViewById(R.id.btnPickYoutube);
        youtubeButton.setOnClickListener(this);

        localAudioButton = rootView.findViewById(R.id.btnPickLocalAudio);
        localAudioButton.setOnClickListener(this);

        silenceButton = rootView.findViewById(R.id.btnSilence);
        silenceButton.setOnClickListener(this);

        audioNoneButton = rootView.findViewById(R.id.btnAudioNone);
        audioNoneButton.setOnClickListener(this);

        buttonContainer = (LinearLayout) rootView.findViewById(R.id.button_container);
        // The panel starts at zero height, so the buttons stay hidden until animateButtonsOpen
        // runs.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) buttonContainer.getLayoutParams();
        lp.height = 0;
        buttonContainer.setLayoutParams(lp);

        // Runs only after the views above have been looked up, because updateSongView uses them.
        if (intervalGroup != null) {
            refreshIfIntervalSet();
        }

        musicIcon.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled pick, or a result without data, changes nothing.
        if (resultCode == Activity.RESULT_OK && intent != null) {
            if (requestCode == 4) {
                String service = intent.getStringExtra("song_service");
                final String songId = intent.getStringExtra("song_id");
                intervalObject.setSongService(service);
                intervalObject.setSongId(songId);
                // The id stands as the name until startSongLookup finds the title.
                intervalObject.setSongDisplayName(songId);
                startSongLookup(songId);
                buttonContainer.postDelayed(collapseButtonsRunnable, 10);

                App.getInstance().getTracker().logItemView(service,"service","sound");

            } else if (requestCode == 5) {
                Uri uri = intent.getData();
                if (uri != null) {
                    intervalObject.setSongService("local");
                    // The URI string becomes the song id; readSongFromUri below supplies the name.
                    intervalObject.setSongId(uri.toString());

                    // On API 19 and later this keeps read access to the file across restarts. If
                    // the provider offers no persistable grant, the exception is ignored and only
                    // the temporary grant remains.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        try {
                            getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (Exception ignored) {
                        }
                    }

                    readSongFromUri(uri);
                    buttonContainer.postDelayed(collapseButtonsRunnable, 10);

                    App.getInstance().getTracker().logItemView("local","service","sound");

                }
            }

            // Refreshes the view for any OK result that carries data, whatever its request code.
            updateSongView();
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10: {
                // A denied or empty result leaves the picker closed until the button is tapped
                // again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocalPicker();
                }
                return;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        colorAccent = ContextCompat.getColor(getContext(), R.color.colorAccent);
        colorPrimary = ContextCompat.getColor(getContext(), R.color.colorPrimary);

        setHasOptionsMenu(true);

        // Saved state takes priority over the arguments, and its key is removed once parsed.
        if (savedInstanceState != null && savedInstanceState.containsKey("interval_group_data")) {
            intervalGroup = WorkoutSerializer.parseIntervalGroup(savedInstanceState.getString("interval_group_data"));
            savedInstanceState.remove("interval_group_data");
        }

        // Read only when saved state held no group. The fragment must have arguments, or
        // getArguments returns null and this line throws.
        if (intervalGroup == null && getArguments().containsKey("interval_group_data")) {
            intervalGroup = WorkoutSerializer.parseIntervalGroup(getArguments().getString("interval_group_data"));
        }

        if (intervalGroup != null) {
            // Without a group, intervalObject stays null.
            intervalObject = intervalGroup;
        }
    }

    public IntervalGroup getIntervalGroup() {
        return intervalGroup;
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (intervalGroup != null) {
            // Stored as JSON under the same key that onCreate parses after the fragment is
            // recreated.
            out.putString("interval_group_data", WorkoutSerializer.groupToJson(intervalGroup));
        }
    }

    @Override
    public void onClick(View view) {
        // Both the icon and the song name open the panel; each other button makes a choice.
        if (view == musicIcon || view == songNameView) {
            animateButtonsOpen();
        } else if (view == audioNoneButton) {
            selectAudioNone();
        } else if (view == youtubeButton) {
            launchYoutubePicker();
        } else if (view == localAudioButton) {
            pickLocalAudio();
        } else if (view == silenceButton) {
            selectSilence();
        }
    }
}
