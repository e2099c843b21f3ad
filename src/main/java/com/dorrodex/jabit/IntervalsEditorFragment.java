/*
 * Lets the user edit the interval list of the workout held by the hosting WorkoutEditActivity. An
 * editable RecyclerView adapter wraps that shared Workout. The two buttons append intervals (after
 * an intensity pick and a duration pick) or empty groups. Tapping a row opens IntervalEditActivity
 * for a result, and the result is written back into the same objects. Swiping deletes a row after
 * the whole workout is saved as JSON for a one-time undo. The adapter is built only once both the
 * workout (from onActivityCreated) and the list view (from onCreateView) exist. Drags go through
 * the inner ItemTouchHelper callback, which refuses drops that would break the pairing of group
 * start and end rows.
 */
package com.dorrodex.jabit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.codetroopers.betterpickers.hmspicker.HmsPickerBuilder;
import com.codetroopers.betterpickers.hmspicker.HmsPickerDialogFragment;
import com.dorrodex.jabit.adapters.IntensityAdapter;
import com.dorrodex.jabit.adapters.IntervalRecyclerViewAdapter;
import com.dorrodex.jabit.controllers.WorkoutPlayer;
import com.dorrodex.jabit.interfaces.DraggableViewHolder;
import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.WorkoutSerializer;
import com.dorrodex.jabitcommon.models.Intensity;
import com.dorrodex.jabitcommon.models.Interval;
import com.dorrodex.jabitcommon.models.IntervalGroup;
import com.dorrodex.jabitcommon.models.Workout;

public class IntervalsEditorFragment extends Fragment implements IntervalRecyclerViewAdapter.DragListener {

    /**
     * Taken from the host activity. It maps intervals to and from list indexes and is told when
     * the adapter reports a whole-data change.
     */
    private WorkoutPlayer controller;
    private IntervalRecyclerViewAdapter adapter;
    private RecyclerView intervalList;
    private Workout workout;
    private ItemTouchHelper touchHelper;
    /**
     * JSON of the workout taken just before a swipe delete. It is null when there is nothing to
     * undo, and it is cleared once restored, so each snapshot can be undone only once.
     */
    private String undoSnapshot;

    public IntervalsEditorFragment() {
        super();
    }

    /**
     * Builds a fresh editable adapter over the workout and attaches it with a new drag and swipe
     * helper. It does nothing until both the workout and the list view exist, which is why
     * refreshIntervals can call it from either lifecycle step.
     */
    private void setupRecycler(RecyclerView view) {

        if (workout == null || intervalList == null) return;

        adapter = new IntervalRecyclerViewAdapter(workout, view, this);
        adapter.setEditable(true);
        view.setHasFixedSize(true);
        view.setItemAnimator(new DefaultItemAnimator());
        view.setAdapter(adapter);
        // This observer only sees whole-data changes (onChanged); item-level move, insert or
        // remove notifications do not reach the controller through it.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                controller.onIntervalsChanged();
            }
        });

        IntervalDragCallback callback = new IntervalDragCallback(adapter);
        // Detaches the helper from the previous list first, so a rebuild never leaves two helpers
        // handling touches.
        if (touchHelper != null) touchHelper.attachToRecyclerView(null);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(intervalList);
    }

    /**
     * Parses the snapshot into the existing Workout object rather than replacing it, so the
     * adapter and controller that hold that object see the restored list.
     */
    private void restoreUndo() {
        if (undoSnapshot != null) {
            WorkoutSerializer.parseWorkoutFor(undoSnapshot, this.workout);
            undoSnapshot = null;
            refreshIntervals();
        }
    }

    private void refreshIntervals() {
        // Lazily builds the adapter the first time both the workout and the view are ready, and
        // again for a new list view. After that it only refreshes the data.
        if (adapter == null || intervalList.getAdapter() != adapter) {
            setupRecycler(intervalList);
        } else
            adapter.refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.workout_edit_intervals, container, false);

        intervalList = (RecyclerView) root.findViewById(R.id.interval_list);
        assert (intervalList != null);

        // On a recreated view the workout is already set and the adapter still points at the old
        // list, so this rebuilds it. On first creation the workout is still null here and the call
        // does nothing.
        refreshIntervals();

        Button btnAddInterval = (Button) root.findViewById(R.id.btnAddInterval);
        btnAddInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddIntervalDialog();
            }
        });

        ((Button) root.findViewById(R.id.btnAddGroup)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addIntervalGroup();
            }
        });

        return root;
    }

    /**
     * Two steps: a list dialog picks the intensity, then an hours/minutes/seconds picker sets the
     * length. The interval is added only when the picker is confirmed.
     */
    private void showAddIntervalDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext(), R.style.AppThemeDialog);
        IntensityAdapter intensities = new IntensityAdapter(this.getContext(), R.layout.intensity_list_content_wizard);

        builder.setAdapter(intensities, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int itemIndex) {
                // The row index is used as an Intensity ordinal, so the adapter's rows must follow
                // Intensity.values() order.
                final Intensity intensity = Intensity.values()[itemIndex];

                HmsPickerBuilder hmsPickerBuilder = new HmsPickerBuilder()

                        .setFragmentManager(IntervalsEditorFragment.this.getFragmentManager())
                        .setStyleResId(R.style.BetterPickersDialogFragment_Light)
                        .setTimeInSeconds(0)
                        .addHmsPickerDialogHandler(new HmsPickerDialogFragment.HmsPickerDialogHandlerV2() {
                            @Override
                            public void onDialogHmsSet(int reference, boolean isNegative, int hours, int minutes, int seconds) {
                                Interval interval = new Interval();

                                interval.setIntensity(intensity);
                                // For example, 1 h 2 min 5 s gives 3600 + 120 + 5 = 3725 seconds.
                                interval.setLengthInSeconds(hours * 60 * 60 + minutes * 60 + seconds);

                                workout.addInterval(interval);
                                refreshIntervals();
                                // The new interval was appended, so the last row is the one just
                                // added.
                                intervalList.scrollToPosition(adapter.getItemCount() - 1);
                            }
                        });
                hmsPickerBuilder.show();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Appends an empty IntervalGroup to the end of the workout and scrolls to the last row.
     */
    private void addIntervalGroup() {
        IntervalGroup group = new IntervalGroup();
        workout.addInterval(group);
        refreshIntervals();
        intervalList.scrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * Must run before a delete so that undo restores the deleted item.
     */
    private void snapshotWorkout() {
        undoSnapshot = WorkoutSerializer.workoutToJson(workout);
    }

    /**
     * Request codes 3 and 11 match the ones used by onIntervalClicked and onIntervalGroupClicked.
     * The returned index defaults to -1 when the extra is missing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            // we got an interval back from the editor
            Interval original = controller.getInterval(data.getIntExtra("interval_index", -1));
            // A cleared song is left out of the JSON, so the old one is cleared first.
            original.setSongService(null);
            original.setSongId(null);
            original.setSongDisplayName(null);
            String intervalData = data.getStringExtra("interval_data");
            // The edited interval is parsed into the existing object in place, so every holder of
            // that Interval sees the change.
            WorkoutSerializer.parseIntervalFor(intervalData, original);
        } else if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
            // we got an interval group back from the editor

            IntervalGroup original = controller.getIntervalGroup(data.getIntExtra("interval_index", -1));

            // An unknown group index ends here without refreshing the list.
            if (original == null) return;

            // Only the three song fields are taken from a group result; the rest of the group is
            // left as it was.
            original.setSongService(data.getStringExtra("sound_service"));
            original.setSongId(data.getStringExtra("sound_id"));
            original.setSongDisplayName(data.getStringExtra("sound_name"));
        } else {
            // Cancelled results and other request codes leave the list untouched.
            return;
        }

        refreshIntervals();
    }

    /**
     * The host must be a WorkoutEditActivity, or these casts throw a ClassCastException. Runs
     * after onCreateView, so this is normally where the adapter is first built.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.workout = ((WorkoutEditActivity) this.getActivity()).getWorkout();
        this.controller = ((WorkoutEditActivity) this.getActivity()).getController();
        refreshIntervals();
    }

    @Override
    public void onDurationUpdate() {

    }

    /**
     * Sends the interval's index and JSON to the editor; the answer comes back through
     * onActivityResult with code 3.
     */
    @Override
    public void onIntervalClicked(Interval interval) {
        Intent intent = new Intent(this.getContext(), IntervalEditActivity.class);

        intent.putExtra("workout_id", workout.getId());
        intent.putExtra("interval_index", controller.indexOf(interval));
        intent.putExtra("interval_data", WorkoutSerializer.intervalToJson(interval));
        this.startActivityForResult(intent, 3);
    }

    /**
     * Offers undo from the snapshot taken in onSwiped.
     */
    @Override
    public void onIntervalObjectDeleted(boolean isGroup) {
        Snackbar.make(this.getView(), isGroup ? R.string.delete_group : R.string.delete_interval, Snackbar.LENGTH_LONG)
                .setActionTextColor(ContextCompat.getColor(App.getInstance(), R.color.colorPrimary))
                .setAction(R.string.delete_undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        restoreUndo();
                        // restoreUndo already refreshes when a snapshot exists; this call also
                        // refreshes when there was none.
                        refreshIntervals();
                    }
                })
                .show();
    }

    @Override
    public void onIntervalGroupClicked(IntervalGroup group) {
        Intent intent = new Intent(this.getContext(), IntervalEditActivity.class);

        intent.putExtra("workout_id", workout.getId());
        intent.putExtra("interval_index", controller.indexOf(group));
        intent.putExtra("interval_group_data", WorkoutSerializer.groupToJson(group));
        this.startActivityForResult(intent, 11);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        // The only way a drag starts, since long-press dragging is turned off in the callback.
        touchHelper.startDrag(holder);
    }

    /**
     * Drags move rows vertically, and swipes left or right delete them.
     */
    public class IntervalDragCallback extends ItemTouchHelper.Callback {

        private final IntervalRecyclerViewAdapter adapter;

        public IntervalDragCallback(IntervalRecyclerViewAdapter recyclerAdapter) {
            this.adapter = recyclerAdapter;
        }

        public int getMovementFlags(RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        }

        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

            // Moves the item at every step of the drag. Returning true tells ItemTouchHelper the
            // move happened, so the held row keeps tracking the target position.
            this.adapter.moveItem(viewHolder.getAdapterPosition(),target.getAdapterPosition());
            return true;
        }

        @Override
        public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {

            // Replays the rows as if the dragged end marker sat at the target: view type 1 is
            // counted as a group start and type 2 as a group end, and the dragged row is skipped.
            // The drop is kept only if the level never goes below 0 and ends at 0. Example with
            // rows start(0), interval(1), end(2), dragging the end: target 1 gives +1 at i=0, -1
            // at i=1, skip at i=2, so the level is 0 and the drop is allowed. Target 0 drops to -1
            // at i=0, so it is refused.
            if (current instanceof IntervalRecyclerViewAdapter.GroupEndViewHolder) {

                // prevent drops that orphan the ending group marker

                int treeLevel = 0;
                boolean invalidDrop = false;
                for (int i = 0; i < adapter.getItemCount(); i++) {

                    if (i == target.getAdapterPosition()) treeLevel--;
                    if (treeLevel < 0) break;

                    if (i != current.getAdapterPosition()) {

                        if (adapter.getItemViewType(i) == 1) treeLevel++;
                        else if (adapter.getItemViewType(i) == 2) treeLevel--;
                    }
                    if (treeLevel < 0) break;
                }
                if (treeLevel != 0) {
                    invalidDrop = true;
                }

                if (invalidDrop) return false;
            } else if (current instanceof IntervalRecyclerViewAdapter.GroupStartViewHolder) {

                // prevent drops of a group start at or after its own group end marker

                int ownEnd = current.getAdapterPosition() + 1;
                // Walks forward to the end marker that closes the dragged group, skipping the
                // pairs of groups nested in it.
                for (int level = 0; ownEnd < adapter.getItemCount(); ownEnd++) {
                    if (adapter.getItemViewType(ownEnd) == 1) level++;
                    else if (adapter.getItemViewType(ownEnd) == 2 && level-- == 0) break;
                }

                // Example with rows start(0), interval(1), end(2), interval(3), dragging the
                // start: ownEnd stops at 2, so targets 2 and 3 are refused. If no matching end
                // exists, ownEnd reaches the item count and this check refuses nothing.
                if (target.getAdapterPosition() >= ownEnd) return false;
            }

            // Rows that are not group markers, and marker drops that passed the checks, fall back
            // to the default rule.
            return super.canDropOver(recyclerView, current, target);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
            // The snapshot is taken before the delete, since once the item is gone it can no
            // longer be captured.
            snapshotWorkout();
            this.adapter.deleteItem(viewHolder.getAdapterPosition());
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Tells the holder when a drag or swipe begins. The idle state is skipped because
            // clearView handles the end of the gesture.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                if (viewHolder instanceof DraggableViewHolder) {
                    ((DraggableViewHolder) viewHolder).onItemSelected();
                }
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (viewHolder instanceof DraggableViewHolder) {
                ((DraggableViewHolder) viewHolder).onItemClear();
            }
            // Runs once the gesture and its animation have finished, after each drag or swipe.
            adapter.postSync();
        }
    }
}
