/*
 * Shows and edits the summary of the workout held by the hosting WorkoutEditActivity: title,
 * description, total duration, intensity and charts of the interval profile. onCreateView finds
 * the views and wires the listeners. bindWorkout fills the views and needs both those views and
 * the workout. reloadWorkout fetches the workout from the activity on onActivityCreated and on
 * each onResume, then binds it again. Title, description and intensity edits are written straight
 * into the shared Workout object rather than into a copy. A focus sink view takes focus on touch
 * and hides the soft keyboard.
 */
package com.dorrodex.jabit;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.app.Fragment;
import android.widget.ListPopupWindow;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dorrodex.jabit.adapters.IntensityAdapter;
import com.dorrodex.jabit.controllers.WorkoutPlayer;
import com.dorrodex.jabit.views.WorkoutHeartrateView;
import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.DisplayUtils;
import com.dorrodex.jabitcommon.models.Intensity;
import com.dorrodex.jabitcommon.models.Workout;
import com.dorrodex.jabitcommon.views.IntensityView;
import com.dorrodex.jabitcommon.views.WorkoutOverviewView;

public class OverviewEditorFragment extends Fragment {

    private Workout workout;
    private IntensityView intensityView;
    private TextView intensityLabel;
    private View rootView;
    private TextView durationView;
    private WorkoutOverviewView overviewView;
    private WorkoutHeartrateView heartRateView;
    private WorkoutHeartrateView powerView;
    private WorkoutHeartrateView cadenceView;
    private TextInputEditText descriptionEdit;
    private TextInputEditText titleEdit;
    private View heartRateLabel;
    private View cadenceLabel;
    private View powerLabel;
    private ListPopupWindow intensityPopup;

    public OverviewEditorFragment() {
    }

    /**
     * Builds a new WorkoutPlayer over the workout each time, only to compute the duration and
     * decide which charts to show. It does nothing until both the views and the workout are
     * present.
     */
    private void bindWorkout() {
        if (workout == null || rootView == null) return;

        WorkoutPlayer controller = new WorkoutPlayer(getContext(), workout);

        // setText fires the text watchers added in onCreateView, which write the same text back
        // into the workout.
        titleEdit.setText(workout.getName());
        descriptionEdit.setText(workout.getDescription());
        durationView.setText(DisplayUtils.formatDurationWords(controller.getTotalDuration() * 1000));

        updateIntensity();

        overviewView.setWorkout(controller);
        heartRateView.setWorkout(controller);
        powerView.setWorkout(controller);
        cadenceView.setWorkout(controller);

        // Each chart is removed from layout (GONE) when the workout has no targets of its kind,
        // and its label copies the chart's visibility.
        heartRateView.setVisibility(controller.hasHeartrateTargets() ? View.VISIBLE : View.GONE);
        heartRateLabel.setVisibility(heartRateView.getVisibility());
        powerView.setVisibility(controller.hasPowerTargets() ? View.VISIBLE : View.GONE);
        powerLabel.setVisibility(powerView.getVisibility());
        cadenceView.setVisibility(controller.hasCadence() ? View.VISIBLE : View.GONE);
        cadenceLabel.setVisibility(cadenceView.getVisibility());
    }

    /**
     * Updates both the intensity icon and the label, which uses the enum's toString.
     */
    private void updateIntensity() {
        Intensity intensity = workout.getIntensity();
        intensityView.setIntensity(intensity);
        intensityLabel.setText(intensity.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadWorkout();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.workout_edit_overview, container, false);

        final View focusSink = rootView.findViewById(R.id.focus_sink);

        focusSink.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Moving focus to the sink takes it away from the text fields. Returning false
                // leaves the touch unconsumed, so other handlers still see it.
                if (!(v instanceof TextInputEditText)) focusSink.requestFocus();
                return false;
            }
        });
        focusSink.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the soft keyboard whenever focus lands on the sink, so tapping outside the
                // text fields dismisses it.
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusSink.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        titleEdit = (TextInputEditText) rootView.findViewById(R.id.edit_title);
        descriptionEdit = (TextInputEditText) rootView.findViewById(R.id.edit_description);
        durationView = (TextView) rootView.findViewById(R.id.duration);
        intensityView = (IntensityView) rootView.findViewById(R.id.intensity);
        intensityLabel = (TextView) rootView.findViewById(R.id.intensityLabel);
        overviewView = (WorkoutOverviewView) rootView.findViewById(R.id.overview);

        rootView.findViewById(R.id.overview_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card switches to the intervals tab only when the host is a
                // WorkoutEditActivity; in any other host the tap does nothing.
                if (getActivity() != null && getActivity() instanceof WorkoutEditActivity)
                    ((WorkoutEditActivity) getActivity()).selectIntervalsTab();
            }
        });
        heartRateLabel = rootView.findViewById(R.id.tvOverviewHeartRate);
        heartRateView = (WorkoutHeartrateView) rootView.findViewById(R.id.overviewHeartRate);
        powerLabel = rootView.findViewById(R.id.tvOverviewPower);
        powerView = (WorkoutHeartrateView) rootView.findViewById(R.id.overviewPower);
        cadenceLabel = rootView.findViewById(R.id.tvOverviewCadence);
        cadenceView = (WorkoutHeartrateView) rootView.findViewById(R.id.overviewCadence);

        View layoutIntensity = rootView.findViewById(R.id.intensityLayout);

        intensityPopup = new ListPopupWindow(getActivity());
        intensityPopup.setAdapter(new IntensityAdapter(getContext()));
        intensityPopup.setAnchorView(layoutIntensity);
        intensityPopup.setWidth(DisplayUtils.dpToPx(150, getContext()));
        // The popup is a plain choice list, so the soft keyboard is not needed for it.
        intensityPopup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
        intensityPopup.setModal(true);
        intensityPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used as an Intensity ordinal, so the adapter's rows must
                // follow Intensity.values() order.
                Intensity value = Intensity.values()[position];
                workout.setIntensity(value);
                intensityPopup.dismiss();
                updateIntensity();
            }
        });

        layoutIntensity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.requestFocus();
                intensityPopup.show();
            }
        });

        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable newText) {
                // Text changes that happen before a workout is loaded are ignored rather than
                // stored.
                if (workout != null) workout.setName(newText.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        titleEdit.setSelectAllOnFocus(true);

        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable newText) {
                if (workout != null) workout.setDescription(newText.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        descriptionEdit.setSelectAllOnFocus(true);

        // On a recreated view the workout is already known, so the fields are filled at once. On
        // first creation the workout is still null and bindWorkout returns early.
        bindWorkout();

        return rootView;
    }

    /**
     * Does nothing while the fragment is detached or hosted by another activity type.
     */
    public void reloadWorkout() {
        if (getActivity() == null || !(getActivity() instanceof WorkoutEditActivity)) return;
        this.workout = ((WorkoutEditActivity) getActivity()).getWorkout();
        bindWorkout();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        reloadWorkout();
    }

}
