/*
 * Edits one workout interval's name, length, intensity, target heart rate, power and cadence, and
 * its song, writing every change straight into the Interval model the fragment holds. The interval
 * is rebuilt from JSON in onCreate, taken from saved state first and from the arguments second,
 * and is written back to JSON in onSaveInstanceState; other code reads it through getInterval.
 * Each target metric has a hidden seek bar. A tap fades it in, moving it writes to the model, and
 * it fades out and disables itself 3 s after the last touch or change. Tapping the song row
 * expands a 230 dp strip of source buttons; each choice sets the song service, id and display
 * name, then collapses the strip. YouTube names are filled in later by a background lookup, and
 * local names come from a content provider query. The view fields are filled in onCreateView, and
 * the display and click methods rely on them.
 */
package com.dorrodex.jabit;

import android.animation.ValueAnimator;
import android.app.Activity;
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
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.widget.ListPopupWindow;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.codetroopers.betterpickers.hmspicker.HmsPickerBuilder;
import com.codetroopers.betterpickers.hmspicker.HmsPickerDialogFragment;
import com.dorrodex.jabit.adapters.IntensityAdapter;
import com.dorrodex.jabit.controllers.SongController;
import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.DisplayUtils;
import com.dorrodex.jabitcommon.WorkoutSerializer;
import com.dorrodex.jabitcommon.models.Intensity;
import com.dorrodex.jabitcommon.models.Interval;
import com.dorrodex.jabitcommon.views.IntensityView;

import java.util.Locale;

/**
 * Acts as its own click, seek-bar and duration-dialog handler. Each callback tells its sources
 * apart by comparing the passed view or seek bar reference with the fields below.
 */
public class IntervalEditFragment extends android.app.Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, HmsPickerDialogFragment.HmsPickerDialogHandlerV2 {

    private TextInputEditText nameEdit;
    private TextInputLayout nameLayout;
    private TextView durationText;
    private IntensityView intensityView;
    private TextView intensityLabel;
    private ImageView heartIcon;
    private ImageView powerIcon;
    private ImageView cadenceIcon;
    private ImageView musicIcon;
    private SeekBar heartSeekBar;
    private SeekBar powerSeekBar;
    private SeekBar cadenceSeekBar;
    private TextView targetHeartRateText;
    private TextView targetPowerText;
    private TextView targetCadenceText;
    private LinearLayout buttonContainer;
    /**
     * The model being edited. It is set in onCreate from saved state or arguments, and the
     * listeners below write into it directly, so it must be non-null before any view callback
     * fires.
     */
    private Interval interval;
    /**
     * Icon tints: activeTint (accent color) marks a set target or song and inactiveTint (primary
     * color) an unset one. Both are loaded in onCreate.
     */
    private int inactiveTint;
    private int activeTint;
    private ListPopupWindow popupWindow;
    private TextView songNameText;
    /**
     * The most recent song lookup thread. Starting a new lookup interrupts it.
     */
    private Thread songThread;
    private View heartRateLayout;
    private View powerLayout;
    private View cadenceLayout;

    private View rootView;

    /**
     * Builds a readable song label for a picked local audio URI and stores it as the interval's
     * display name. Runs on the calling thread, which is the main thread when it comes from
     * onActivityResult. It falls back from the provider's artist and title, to its display name,
     * to the last path segment, to a fixed placeholder, and appends the duration when the provider
     * reports one.
     */
    private void loadLocalSongName(Uri uri) {
        String name = null;
        String artist = null;
        int durationMs = 0;

        // Only content URIs are queried. Other schemes skip straight to the path fallback below.
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {

                    int idx;
                    idx = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                    if (idx != -1) {
                        artist = cursor.getString(idx);
                    }

                    idx = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                    if (idx != -1) {
                        name = cursor.getString(idx);
                    }

                    // With a title but no artist, for example title "Intro", the label becomes
                    // "Unknown - Intro". Without a title, the provider's display name is used as
                    // it is.
                    if (!TextUtils.isEmpty(name)) {
                        if (TextUtils.isEmpty(artist)) {
                            artist = "Unknown";
                        }
                        name = artist + " - " + name;
                    } else {
                        name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }

                    // Extract duration
                    idx = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                    if (idx != -1) {
                        durationMs = cursor.getInt(idx);
                    }
                }
            } finally {
                // The finally block closes the cursor even when a column read throws.
                if (cursor != null) cursor.close();
            }
        }

        // Path fallback: a path of "/music/track.mp3" is cut after the last slash to give
        // "track.mp3". A path without a slash is kept whole.
        if (name == null) {
            name = uri.getPath();
            int cut = name.lastIndexOf('/');
            if (cut != -1) {
                name = name.substring(cut + 1);
            }
        }

        // An empty result, such as a path ending in a slash, gets the generic placeholder.
        if (TextUtils.isEmpty(name)) {
            name = "Unknown song";
        }

        // Append formatted duration
        if (durationMs > 0) {
            String durationFormatted = DisplayUtils.formatDurationWords(durationMs);
            name += " (" + durationFormatted + ")";
        }

        // updateSongView is called last so the row shows the finished label and the active tint.
        interval.setSongDisplayName(name);
        updateSongView();
    }


    /**
     * Applies a lookup result only if it matches the song currently set, compared
     * case-insensitively, so a late reply for an earlier choice is dropped. The check and the
     * update are posted to the main thread, where the song is chosen, because the callback comes
     * from the lookup thread; once the fragment has left its activity the result is dropped.
     */
    private void updateSongInfo(final String id, final String name) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (interval.getSongId() != null && id != null && id.equalsIgnoreCase(interval.getSongId())) {
                    interval.setSongDisplayName(name);
                    updateSongView();
                }
            });
        }
    }

    /**
     * Checks read access to external storage before opening the local picker. When access is
     * missing it requests it with code 10 and returns. onRequestPermissionsResult opens the picker
     * only after a grant.
     */
    private void requestLocalSongPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int result = ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission
                    .READ_EXTERNAL_STORAGE);
            if (result != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission
                        .READ_EXTERNAL_STORAGE}, 10);
                return;
            }
        }
        startLocalSongPicker();
    }

    private void startLocalSongPicker() {
        Intent intent = new Intent(getContext(), SelectSongActivityLocal.class);
        // Request code 5 routes the result to the local-audio branch of onActivityResult.
        startActivityForResult(intent, 5);
    }

    private View silenceButton;
    private View noAudioButton;
    private View youtubeButton;
    private View localAudioButton;

    /**
     * Removes any song: service, id and display name all become null. It then refreshes the row,
     * schedules the strip to collapse after 10 ms and logs an empty service name.
     */
    private void clearSong() {
        interval.setSongService(null);
        interval.setSongId(null);
        interval.setSongDisplayName(null);
        updateSongView();
        buttonContainer.postDelayed(collapseButtonsRunnable, 10);
        App.getInstance().getTracker().logItemView("", "service", "sound");
    }

    /**
     * Chooses silence: service "silence", no id, and a localized display name, so the row shows
     * text rather than its hint.
     */
    private void selectSilence() {
        interval.setSongService("silence");
        interval.setSongId(null);
        interval.setSongDisplayName(getString(R.string.audio_silence_song_name));
        updateSongView();
        buttonContainer.postDelayed(collapseButtonsRunnable, 10);
        App.getInstance().getTracker().logItemView("silence", "service", "sound");
    }

    /**
     * Pushes every field of the interval into the views and does nothing while interval is null.
     * The length is stored in seconds but formatted from milliseconds, so 90 s is passed as 90000.
     * The targets are drawn with emptyWhenZero true, so unset ones show their hints.
     */
    private void updateViews() {
        if (interval != null) {
            nameEdit.setText(interval.getName());
            durationText.setText(DisplayUtils.formatDurationWords(interval.getLengthInSeconds() * 1000));
            updateIntensity();
            updateHeartRateDisplay(true);
            updatePowerDisplay(true);
            updateCadenceDisplay(true);
            updateSongView();
        }
    }

    private void updateIntensity() {
        Intensity intensity = interval.getIntensity();
        intensityView.setIntensity(intensity);
        intensityLabel.setText(intensity.toString());
    }

    private void updateSongView() {
        // The drawable is mutated before tinting so the tint applies to this icon's own copy of
        // the drawable state.
        Drawable d = musicIcon.getDrawable().mutate();
        DrawableCompat.setTint(d, (!interval.isSongEnabled()) ? inactiveTint : activeTint);

        // When no song is enabled the text is set empty, which lets the "No song set" hint show.
        String name = interval.isSongEnabled() ? interval.getSongDisplayName() : "";
        songNameText.setText(name);
    }

    /**
     * Fades the heart seek bar out over 500 ms and disables it so the invisible bar takes no
     * touches. It is posted 3 s after each reveal, touch or change.
     */
    private final Runnable hideHeartRunnable = new Runnable() {
        @Override
        public void run() {
            final ViewPropertyAnimatorCompat animation = ViewCompat.animate(heartSeekBar);
            animation.alpha(0f);
            animation.setDuration(500L);
            animation.setListener(new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {
                }

                @Override
                public void onAnimationEnd(View view) {
                    animation.setListener(null);
                    // The value text is cleared only if the target is still zero, so the hint
                    // reappears. A set target stays visible after the bar hides.
                    if (interval.getTargetHeartrate() == 0) {
                        targetHeartRateText.setText("");
                    }
                }

                @Override
                public void onAnimationCancel(View view) {
                }
            });
            animation.start();
            heartSeekBar.setEnabled(false);
        }
    };

    /**
     * Fades the heart seek bar in, enables it and restarts its 3 s auto-hide timer.
     */
    private void revealHeartRateSlider() {
        if (interval.getTargetHeartrate() == 0) {
            // A zero target shows 50, the value the bar's lowest position stands for.
            targetHeartRateText.setText(String.format(Locale.getDefault(), "%d", 50));
        }
        // Any pending hide is removed first, so repeated taps restart the timer instead of queuing
        // several hides.
        heartSeekBar.removeCallbacks(hideHeartRunnable);
        // The bar runs with an offset of 50: a target of 70 puts it at progress 20. A target of 50
        // or less, including zero, gives progress 0.
        heartSeekBar.setProgress(Math.max(0, interval.getTargetHeartrate() - 50));
        ViewPropertyAnimatorCompat animation = ViewCompat.animate(heartSeekBar);
        animation.alpha(1f);
        animation.setDuration(500L);
        animation.start();
        heartSeekBar.setEnabled(true);
        heartSeekBar.postDelayed(hideHeartRunnable, 3000);
    }

    private final Runnable hidePowerRunnable = new Runnable() {
        @Override
        public void run() {
            final ViewPropertyAnimatorCompat animation = ViewCompat.animate(powerSeekBar);
            animation.alpha(0f);
            animation.setDuration(500L);
            animation.setListener(new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {
                }

                @Override
                public void onAnimationEnd(View view) {
                    animation.setListener(null);
                    if (interval.getTargetPower() == 0) {
                        targetPowerText.setText("");
                    }
                }

                @Override
                public void onAnimationCancel(View view) {
                }
            });
            animation.start();
            powerSeekBar.setEnabled(false);
        }
    };

    /**
     * Same reveal as for heart rate, except that progress equals the target power with no offset,
     * and a zero target shows "0".
     */
    private void revealPowerSlider() {
        if (interval.getTargetPower() == 0) {
            targetPowerText.setText(String.format(Locale.getDefault(), "%d", 0));
        }
        powerSeekBar.clearAnimation();
        powerSeekBar.removeCallbacks(hidePowerRunnable);
        powerSeekBar.setProgress(interval.getTargetPower());
        ViewPropertyAnimatorCompat animation = ViewCompat.animate(powerSeekBar);
        animation.alpha(1f);
        animation.setDuration(500L);
        animation.start();
        powerSeekBar.setEnabled(true);
        powerSeekBar.postDelayed(hidePowerRunnable, 3000);
    }

    private final Runnable hideCadenceRunnable = new Runnable() {
        @Override
        public void run() {
            final ViewPropertyAnimatorCompat animation = ViewCompat.animate(cadenceSeekBar);
            animation.alpha(0f);
            animation.setDuration(500L);
            animation.setListener(new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {
                }

                @Override
                public void onAnimationEnd(View view) {
                    animation.setListener(null);
                    if (interval.getTargetCadence() == 0) {
                        targetCadenceText.setText("");
                    }
                }

                @Override
                public void onAnimationCancel(View view) {
                }
            });
            animation.start();
            cadenceSeekBar.setEnabled(false);
        }
    };

    /**
     * Same reveal as for power: progress equals the target cadence, and a zero target shows "0".
     */
    private void revealCadenceSlider() {
        if (interval.getTargetCadence() == 0) {
            targetCadenceText.setText(String.format(Locale.getDefault(), "%d", 0));
        }
        cadenceSeekBar.removeCallbacks(hideCadenceRunnable);
        cadenceSeekBar.setProgress(interval.getTargetCadence());
        ViewPropertyAnimatorCompat animation = ViewCompat.animate(cadenceSeekBar);
        animation.alpha(1f);
        animation.setDuration(500L);
        animation.start();
        cadenceSeekBar.setEnabled(true);
        cadenceSeekBar.postDelayed(hideCadenceRunnable, 3000);
    }

    /**
     * Shrinks the source button strip to zero height over 300 ms, fading it as it shrinks. It is
     * posted with a 10 ms delay after each song choice.
     */
    private final Runnable collapseButtonsRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any other queued copy of this runnable so it doesn't start a second collapse.
            buttonContainer.removeCallbacks(collapseButtonsRunnable);
            // The animation starts from the current height, so a collapse that interrupts an
            // expand continues from wherever the strip is.
            ValueAnimator anim = ValueAnimator.ofInt(buttonContainer.getHeight(), 0).setDuration(300);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    Integer value = (Integer) valueAnimator.getAnimatedValue();
                    float full = DisplayUtils.dpToPx(230, buttonContainer.getContext());
                    // Alpha follows height as a fraction of the full 230 dp. At 3x density the
                    // full height is 690 px, so 345 px gives alpha 0.5 and 0 px makes the strip
                    // invisible.
                    float alpha = (float) value / full;
                    buttonContainer.setAlpha(alpha);
                    // The height is written into the existing layout params, and requestLayout
                    // makes the parent apply it on every frame.
                    buttonContainer.getLayoutParams().height = value;
                    buttonContainer.requestLayout();
                }
            });
            anim.setInterpolator(new DecelerateInterpolator());
            anim.start();
        }
    };

    /**
     * Grows the strip from its current height to 230 dp over 300 ms, using the same
     * height-to-alpha rule as the collapse.
     */
    private void expandButtons() {
        // Removes a queued collapse first so it can't undo this expand.
        youtubeButton.removeCallbacks(collapseButtonsRunnable);
        ValueAnimator anim = ValueAnimator.ofInt(buttonContainer.getHeight(), DisplayUtils.dpToPx(230, getContext())).setDuration(300);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Integer value = (Integer) valueAnimator.getAnimatedValue();
                float full = DisplayUtils.dpToPx(230, getContext());
                float alpha = (float) value / full;
                buttonContainer.setAlpha(alpha);
                buttonContainer.getLayoutParams().height = value;
                buttonContainer.requestLayout();
            }
        });
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
    }

    private void startYoutubePicker() {
        Intent intent = new Intent(getContext(), SelectSongActivityYouTube.class);
        // Request code 4 routes the result to the YouTube branch of onActivityResult.
        startActivityForResult(intent, 4);
    }

    /**
     * Fetches the song's display name on a new thread. Any previous lookup thread is interrupted.
     * If the callback runs on the interrupted thread, its reply is skipped. updateSongInfo also
     * drops replies whose id no longer matches.
     */
    private void startSongLookup(final String id) {
        if (songThread != null) songThread.interrupt();
        songThread = new Thread(new Runnable() {
            @Override
            public void run() {
                SongController.getInstance().fetchSongInfo(id, new SongController.SongControllerCallback() {
                    @Override
                    public void onSongInfo(final String id, final String name) {
                        if (!Thread.currentThread().isInterrupted()) {
                            updateSongInfo(id, name);
                        }
                    }
                });
            }
        });
        songThread.start();
    }

    /**
     * Tints the heart icon and shows the target. For zero, emptyWhenZero true gives empty text so
     * the hint shows. False gives a single space, which hides the hint while the user drags the
     * bar down to zero.
     */
    private void updateHeartRateDisplay(boolean emptyWhenZero) {
        Drawable d = heartIcon.getDrawable();
        DrawableCompat.setTint(d, (interval.getTargetHeartrate() == 0) ? inactiveTint : activeTint);
        if (interval.getTargetHeartrate() == 0) {
            targetHeartRateText.setText(emptyWhenZero ? "" : " ");
        } else {
            targetHeartRateText.setText(String.valueOf(interval.getTargetHeartrate()));
        }
    }


    /**
     * Same as the heart display, for target power.
     */
    private void updatePowerDisplay(boolean emptyWhenZero) {
        Drawable d = powerIcon.getDrawable();
        DrawableCompat.setTint(d, (interval.getTargetPower() == 0) ? inactiveTint : activeTint);
        if (interval.getTargetPower() == 0) {
            targetPowerText.setText(emptyWhenZero ? "" : " ");
        } else {
            targetPowerText.setText(String.valueOf(interval.getTargetPower()));
        }
    }

    /**
     * Same as the heart display, for target cadence.
     */
    private void updateCadenceDisplay(boolean emptyWhenZero) {
        Drawable d = cadenceIcon.getDrawable();
        DrawableCompat.setTint(d, (interval.getTargetCadence() == 0) ? inactiveTint : activeTint);
        if (interval.getTargetCadence() == 0) {
            targetCadenceText.setText(emptyWhenZero ? "" : " ");
        } else {
            targetCadenceText.setText(String.valueOf(interval.getTargetCadence()));
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.interval_edit, container, false);
        // Any touch on the background steals focus from the name field; the focus listener
        // below then hides the keyboard.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!(v instanceof TextInputEditText)) {
                    rootView.requestFocus();
                    return true;
                }
                return false;
            }
        });
        rootView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm =  (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(rootView.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        nameEdit = (TextInputEditText) rootView.findViewById(R.id.edit_description);
        nameLayout = (TextInputLayout) rootView.findViewById(R.id.edit_description_layout);
        durationText = (TextView) rootView.findViewById(R.id.duration);
        intensityView = (IntensityView) rootView.findViewById(R.id.intensity);
        intensityLabel = (TextView) rootView.findViewById(R.id.intensityLabel);
        heartIcon = (ImageView) rootView.findViewById(R.id.ic_heart);
        powerIcon = (ImageView) rootView.findViewById(R.id.ic_power);
        cadenceIcon = (ImageView) rootView.findViewById(R.id.ic_cadence);
        heartRateLayout = rootView.findViewById(R.id.layout_heart_rate);
        heartRateLayout.setOnClickListener(this);
        powerLayout = rootView.findViewById(R.id.layout_power);
        powerLayout.setOnClickListener(this);
        cadenceLayout = rootView.findViewById(R.id.layout_cadence);
        cadenceLayout.setOnClickListener(this);

        targetHeartRateText = (TextView) rootView.findViewById(R.id.target_heart_rate);
        targetPowerText = (TextView) rootView.findViewById(R.id.target_power);
        targetCadenceText = (TextView) rootView.findViewById(R.id.target_cadence);
        // The hints show whenever the matching text is empty, which is how an unset target is
        // presented.
        targetHeartRateText.setHint("No target heart rate set");
        targetPowerText.setHint("No target power set");
        targetCadenceText.setHint("No target cadence set");
        
        heartSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar_heart);
        // All three seek bars start invisible and disabled. They only appear through the reveal
        // methods.
        heartSeekBar.setAlpha(0f);
        heartSeekBar.setEnabled(false);
        heartSeekBar.setOnSeekBarChangeListener(this);
        targetHeartRateText.setOnClickListener(this);
        powerSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar_power);
        powerSeekBar.setAlpha(0f);
        powerSeekBar.setEnabled(false);
        powerSeekBar.setOnSeekBarChangeListener(this);
        targetPowerText.setOnClickListener(this);
        cadenceSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar_cadence);
        cadenceSeekBar.setAlpha(0f);
        cadenceSeekBar.setEnabled(false);
        cadenceSeekBar.setOnSeekBarChangeListener(this);
        targetCadenceText.setOnClickListener(this);

        musicIcon = (ImageView) rootView.findViewById(R.id.ic_music);
        songNameText = (TextView) rootView.findViewById(R.id.music_song_name);
        songNameText.setHint("No song set");
        songNameText.setOnClickListener(this);
        youtubeButton = rootView.findViewById(R.id.btnPickYoutube);
        youtubeButton.setOnClickListener(this);

        localAudioButton = rootView.findViewById(R.id.btnPickLocalAudio);
        localAudioButton.setOnClickListener(this);
        silenceButton = rootView.findViewById(R.id.btnSilence);
        silenceButton.setOnClickListener(this);
        noAudioButton = rootView.findViewById(R.id.btnAudioNone);
        noAudioButton.setOnClickListener(this);
        buttonContainer = (LinearLayout) rootView.findViewById(R.id.button_container);
        // The button strip starts at height 0, so it is collapsed until the song row is tapped.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) buttonContainer.getLayoutParams();
        lp.height = 0;
        buttonContainer.setLayoutParams(lp);

        // Views are filled here only when onCreate already has an interval.
        if (interval != null) {
            updateViews();
        }

        // The watcher is attached after the initial fill, so that fill does not pass through it.
        // Every later change to the text, including the setText in the intensity listener, is
        // written into the interval's name.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                interval.setName(s.toString());
            }
        });

        View intensityLayout = rootView.findViewById(R.id.intensityLayout);

        // The intensity chooser is a 150 dp modal list anchored under the intensity row. Setting
        // INPUT_METHOD_NOT_NEEDED keeps the soft keyboard out of its way.
        popupWindow = new ListPopupWindow(getActivity());
        popupWindow.setAdapter(new IntensityAdapter(getContext()));
        popupWindow.setAnchorView(intensityLayout);
        popupWindow.setWidth(DisplayUtils.dpToPx(150, getContext()));
        popupWindow.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
        popupWindow.setModal(true);
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes Intensity.values(), so the adapter's rows must follow
                // the enum's declaration order.
                Intensity intensity = Intensity.values()[position];
                interval.setIntensity(intensity);
                popupWindow.dismiss();
                updateIntensity();
                // The name field is refreshed because the Interval may change its name when the
                // intensity changes.
                nameEdit.setText(interval.getName());
            }
        });
        intensityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.show();
            }
        });

        durationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens an hours/minutes/seconds picker seeded with the current length. The chosen
                // value comes back through onDialogHmsSet.
                new HmsPickerBuilder()
                        .setFragmentManager(getFragmentManager())
                        .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                        .setTimeInSeconds(interval.getLengthInSeconds())
                        .addHmsPickerDialogHandler(IntervalEditFragment.this)
                        .show();
            }
        });

        heartIcon.setOnClickListener(this);
        powerIcon.setOnClickListener(this);
        cadenceIcon.setOnClickListener(this);
        musicIcon.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and results without data change nothing. super is still called below.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 4) {
                String songService = data.getStringExtra("song_service");
                String songId = data.getStringExtra("song_id");
                interval.setSongService(songService);
                interval.setSongId(songId);
                // The raw id is shown as a placeholder name until the lookup started next replaces
                // it.
                interval.setSongDisplayName(songId);
                startSongLookup(songId);
                buttonContainer.postDelayed(collapseButtonsRunnable, 10);
                App.getInstance().getTracker().logItemView(songService, "service", "sound");
            } else if (requestCode == 5) {
                Uri uri = data.getData();
                if (uri != null) {
                    interval.setSongService("local");
                    interval.setSongId(uri.toString());


                    // Takes a persistable read grant so the stored URI stays readable after the
                    // app restarts. A failure is caught and the song is still set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        try {
                            getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (Exception e) {
                        }
                    }

                    loadLocalSongName(uri);
                    buttonContainer.postDelayed(collapseButtonsRunnable, 10);
                    App.getInstance().getTracker().logItemView("local", "service", "sound");
                }
            }
            // Refreshes the song row for either request code once a result was accepted.
            updateSongView();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only code 10, the storage request from requestLocalSongPermission, is handled. A denial
        // leaves the song unchanged.
        switch (requestCode) {
            case 10:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocalSongPicker();
                }
            break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeTint = ContextCompat.getColor(getContext(), R.color.colorAccent);
        inactiveTint = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        setHasOptionsMenu(true);
        // Saved state comes first, so edits made before a configuration change win over the
        // original arguments.
        if (savedInstanceState != null && savedInstanceState.containsKey("interval_data")) {
            interval = WorkoutSerializer.deserializeInterval(savedInstanceState.getString("interval_data"));
            savedInstanceState.remove("interval_data");
        }

        // When nothing was restored, the arguments must be present, since getArguments is
        // dereferenced here. Without the key, interval stays null.
        if (interval == null && getArguments().containsKey("interval_data")) {
            interval = WorkoutSerializer.deserializeInterval(getArguments().getString("interval_data"));
        }
    }

    /**
     * Returns the live, edited model rather than a copy. It is null if neither saved state nor
     * arguments held interval data.
     */
    public Interval getInterval() {
        return interval;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (interval != null) {
            // Stored under the same key that onCreate reads back.
            String intervalData = WorkoutSerializer.intervalToJson(interval);
            outState.putString("interval_data", intervalData);
        }
    }

    @Override
    public void onClick(View view) {
        // Each metric can be revealed from its icon, its value text or its whole row. The music
        // icon and song name expand the source buttons.
        if (view == heartIcon || view == targetHeartRateText || view == heartRateLayout) {
            revealHeartRateSlider();
        } else if (view == powerIcon || view == targetPowerText || view == powerLayout) {
            revealPowerSlider();
        } else if (view == cadenceIcon || view == targetCadenceText || view == cadenceLayout) {
            revealCadenceSlider();
        } else if (view == musicIcon || view == songNameText) {
            expandButtons();
        } else if (view == noAudioButton) {
            clearSong();
        } else if (view == youtubeButton) {
            startYoutubePicker();
        } else if (view == localAudioButton) {
            requestLocalSongPermission();
        } else if (view == silenceButton) {
            selectSilence();
        }
    }

    @Override
    public void onDialogHmsSet(int reference, boolean isNegative, int hours, int minutes, int seconds) {
        // Combines the picker fields into seconds: 1 h 2 min 5 s gives 3600 + 120 + 5 = 3725.
        // isNegative is not used.
        interval.setLengthInSeconds(hours * 3600 + minutes * 60 + seconds);
        updateViews();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so progress set by a reveal is also written into the interval.
        // Each change restarts the 3 s hide timer.
        if (seekBar == heartSeekBar) {
            heartSeekBar.removeCallbacks(hideHeartRunnable);
            heartSeekBar.postDelayed(hideHeartRunnable, 3000);
            // Progress 0 means no heart rate target. Any other position adds the 50 offset, so
            // progress 20 stores 70.
            if (progress == 0) {
                interval.setTargetHeartrate(0);
            } else {
                interval.setTargetHeartrate(progress + 50);
            }
            updateHeartRateDisplay(false);
        } else if (seekBar == powerSeekBar) {
            powerSeekBar.removeCallbacks(hidePowerRunnable);
            powerSeekBar.postDelayed(hidePowerRunnable, 3000);
            // Power and cadence store progress as it is, so progress 0 clears the target.
            interval.setTargetPower(progress);
            updatePowerDisplay(false);
        } else if (seekBar == cadenceSeekBar) {
            cadenceSeekBar.removeCallbacks(hideCadenceRunnable);
            cadenceSeekBar.postDelayed(hideCadenceRunnable, 3000);
            interval.setTargetCadence(progress);
            updateCadenceDisplay(false);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // A touch restarts the hide timer, so the bar doesn't fade just as the user grabs it.
        if (seekBar == heartSeekBar) {
            heartSeekBar.removeCallbacks(hideHeartRunnable);
            heartSeekBar.postDelayed(hideHeartRunnable, 3000);
        } else if (seekBar == powerSeekBar) {
            powerSeekBar.removeCallbacks(hidePowerRunnable);
            powerSeekBar.postDelayed(hidePowerRunnable, 3000);
        } else if (seekBar == cadenceSeekBar) {
            cadenceSeekBar.removeCallbacks(hideCadenceRunnable);
            cadenceSeekBar.postDelayed(hideCadenceRunnable, 3000);
        }
    }

    /**
     * Nothing is needed here: the bar still fades 3 s after the last touch start or progress
     * change.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
