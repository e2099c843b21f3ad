/*
 * Shows the intervals of one workout in a RecyclerView; the workout is found by the id passed
 * through newInstance. onCreate looks the workout up in the app's workout store. onCreateView and
 * onResume each install a new IntervalRecyclerViewAdapter for it, so the list is rebuilt every
 * time the fragment resumes. If the arguments carry no id, workout stays null and the list gets no
 * adapter.
 */
package com.dorrodex.jabit;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrodex.jabit.adapters.IntervalRecyclerViewAdapter;
import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.models.Workout;

public class WorkoutIntervalsFragment extends android.app.Fragment {
    private Workout workout;
    private RecyclerView intervalList;

    private void setupAdapter(RecyclerView intervalList) {
        if (workout != null) {
            intervalList.setAdapter(new IntervalRecyclerViewAdapter(workout, intervalList, null));
        }
    }

    static WorkoutIntervalsFragment newInstance(String workoutId) {
        WorkoutIntervalsFragment fragment = new WorkoutIntervalsFragment();
        Bundle args = new Bundle();
        args.putString("item_id", workoutId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * root is not used; the adapter goes on the intervalList field set in onCreateView.
     */
    private void populateIntervals(View root) {
        setupAdapter(intervalList);
    }

    @Override
    public void onResume() {
        super.onResume();
        View root = getView();
        if (root != null) {
            populateIntervals(root);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.workout_detail_intervals, container, false);

        intervalList = (RecyclerView) rootView.findViewById(R.id.interval_list);
        assert intervalList != null;

        if (workout != null) {
            populateIntervals(rootView);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // getArguments must be non-null, which newInstance ensures.
        if (getArguments().containsKey("item_id")) {
            workout = App.getInstance().getWorkoutStore().findById(getArguments().getString("item_id"));
        }
    }
}
