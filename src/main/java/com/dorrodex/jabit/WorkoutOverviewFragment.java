/*
 * Shows a summary of one workout: its name, description, total duration and intensity, plus charts
 * of its heart rate, power and cadence targets. onCreate finds the workout by the id given to
 * newInstance, and onCreateView binds the views and fills them. onResume fills them again. Each
 * fill builds a new WorkoutPlayer from the workout, which supplies the duration, the chart data
 * and which kinds of target exist.
 */
package com.dorrodex.jabit;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrodex.jabit.controllers.WorkoutPlayer;
import com.dorrodex.jabit.views.WorkoutHeartrateView;
import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.DisplayUtils;
import com.dorrodex.jabitcommon.models.Intensity;
import com.dorrodex.jabitcommon.models.Workout;
import com.dorrodex.jabitcommon.views.IntensityView;
import com.dorrodex.jabitcommon.views.WorkoutOverviewView;

public class WorkoutOverviewFragment extends android.app.Fragment {
    private Workout workout;
    private IntensityView intensityView;
    private TextView intensityLabelView;
    private TextView durationView;
    private TextView titleView;
    private TextView descriptionView;
    private WorkoutOverviewView overviewView;
    private WorkoutHeartrateView heartRateView;
    private WorkoutHeartrateView powerView;
    private View rootView;
    private View heartRateLabel;
    private View powerLabel;
    private WorkoutHeartrateView cadenceView;
    private View cadenceLabel;

    static WorkoutOverviewFragment newInstance(String workoutId) {
        WorkoutOverviewFragment fragment = new WorkoutOverviewFragment();
        Bundle args = new Bundle();
        args.putString("item_id", workoutId);
        fragment.setArguments(args);
        return fragment;
    }

    private void populateViews() {
        // Does nothing when no workout was found or the view has not been created yet.
        if (workout != null && rootView != null) {
            WorkoutPlayer player = new WorkoutPlayer(getContext(), workout);
            titleView.setText(workout.getName());
            descriptionView.setText(workout.getDescription());
            // An empty description hides its view instead of leaving a blank gap.
            descriptionView.setVisibility(TextUtils.isEmpty(workout.getDescription()) ? View.GONE : View.VISIBLE);
            // getTotalDuration is multiplied by 1000 before formatting, so 1800 is passed as
            // 1800000.
            durationView.setText(DisplayUtils.formatDurationWords(player.getTotalDuration() * 1000));
            updateIntensity();
            overviewView.setWorkout(player);

            heartRateView.setWorkout(player);
            powerView.setWorkout(player);
            cadenceView.setWorkout(player);

            // Each chart is shown only when the workout has that kind of target. Its label copies
            // the chart's visibility, so the two always appear together.
            heartRateView.setVisibility(player.hasHeartrateTargets() ? View.VISIBLE : View.GONE);
            heartRateLabel.setVisibility(heartRateView.getVisibility());

            powerView.setVisibility(player.hasPowerTargets() ? View.VISIBLE : View.GONE);
            powerLabel.setVisibility(powerView.getVisibility());

            cadenceView.setVisibility(player.hasCadence() ? View.VISIBLE : View.GONE);
            cadenceLabel.setVisibility(cadenceView.getVisibility());
        }
    }

    private void updateIntensity() {
        // Called only from populateViews after its null check, so workout is non-null here.
        Intensity intensity = workout.getIntensity();
        intensityView.setIntensity(intensity);
        intensityLabelView.setText(intensity.toString());
    }

    @Override
    public void onResume() {
        super.onResume();
        populateViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.workout_detail_overview, container, false);

        titleView = (TextView) rootView.findViewById(R.id.title);
        descriptionView = (TextView) rootView.findViewById(R.id.description);
        durationView = (TextView) rootView.findViewById(R.id.duration);
        intensityView = (IntensityView) rootView.findViewById(R.id.intensity);
        intensityLabelView = (TextView) rootView.findViewById(R.id.intensityLabel);
        overviewView = (WorkoutOverviewView) rootView.findViewById(R.id.overview);
        heartRateLabel = rootView.findViewById(R.id.tvOverviewHeartRate);
        heartRateView = (WorkoutHeartrateView) rootView.findViewById(R.id.overviewHeartRate);
        powerLabel = rootView.findViewById(R.id.tvOverviewPower);
        powerView = (WorkoutHeartrateView) rootView.findViewById(R.id.overviewPower);
        cadenceLabel = rootView.findViewById(R.id.tvOverviewCadence);
        cadenceView = (WorkoutHeartrateView) rootView.findViewById(R.id.overviewCadence);

        // onCreate has already run, so a workout that was found is shown at once; onResume fills
        // the views again.
        populateViews();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments().containsKey("item_id")) {
            workout = App.getInstance().getWorkoutStore().findById(getArguments().getString("item_id"));
        }
    }
}
