/*
 * Flattens a Workout's nested tree of intervals and repeat groups into one list of rows for a
 * RecyclerView, lets the user reorder, delete and re-count them, and writes the result back into
 * the same Workout. rebuildItems walks the tree in order into IntervalItem, GroupStartItem and
 * GroupEndItem entries that carry their nesting depth. syncWorkoutFromItems does the reverse and
 * rebuilds the tree from the order of those rows. Deletes change the row list first, then sync to
 * the workout, rebuild the rows and report a full change. moveItem only reorders rows and postSync
 * writes them back later, while the repeat-count buttons change a group directly. The editable
 * flag decides whether drag handles, repeat buttons and click callbacks are active, and
 * IntervalDecoration indents rows by depth.
 */
package com.dorrodex.jabit.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrodex.jabit.App;
import com.dorrodex.jabit.controllers.WorkoutPlayer;
import com.dorrodex.jabit.interfaces.DraggableViewHolder;
import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.DisplayUtils;
import com.dorrodex.jabitcommon.models.Interval;
import com.dorrodex.jabitcommon.models.IntervalGroup;
import com.dorrodex.jabitcommon.models.IntervalObject;
import com.dorrodex.jabitcommon.models.Workout;
import com.dorrodex.jabitcommon.views.IntensityView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Handles interval objects.
 */
public class IntervalRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callbacks to the screen hosting the list; every call is skipped when the adapter was given a
     * null listener.
     */
    public interface DragListener {

        void onStartDrag(RecyclerView.ViewHolder holder);

        void onDurationUpdate();

        void onIntervalClicked(Interval interval);

        void onIntervalGroupClicked(IntervalGroup intervalGroup);

        /**
         * Called after an interval object has been deleted.
         *
         * @param isGroup True when a whole group was deleted, false for a single interval.
         */
        void onIntervalObjectDeleted(boolean isGroup);
    }

    /**
     * Row for a single interval; depth is the number of groups around it, and stableId is its
     * 1-based position in the row list when the list was built.
     */
    public class IntervalItem {

        public final Interval interval;
        public final int depth;
        public final long stableId;

        public IntervalItem(Interval interval, int depth, long stableId) {
            this.interval = interval;
            this.depth = depth;
            this.stableId = stableId;
        }
    }

    /**
     * Opening row of a group, placed before the group's children; depth is the group's own nesting
     * level, so a top-level group has depth 0 while its children have depth 1.
     */
    public class GroupStartItem {

        public final IntervalGroup group;
        public final int depth;
        public final long stableId;

        public GroupStartItem(IntervalGroup group, int depth, long stableId) {
            this.group = group;
            this.depth = depth;
            this.stableId = stableId;
        }
    }

    /**
     * Closing row of a group, placed after its last child and carrying the same group and depth as
     * the matching start row.
     */
    public class GroupEndItem {

        public final IntervalGroup group;
        public final int depth;
        public final long stableId;

        public GroupEndItem(IntervalGroup group, int depth, long stableId) {
            this.group = group;
            this.depth = depth;
            this.stableId = stableId;
        }
    }

    private final Workout workout;

    /**
     * Row list mixing the three item types in tree order; each group appears as a start row, its
     * children, then an end row, and syncWorkoutFromItems relies on that pairing.
     */
    private final List<Object> items;

    private final RecyclerView recyclerView;

    private final DragListener dragListener;

    private final IntervalDecoration decoration;

    private final int cardElevation;

    /**
     * Read on every bind; a change made through setEditable shows only once rows are rebound.
     */
    private boolean editable;

    /**
     * Constructor.
     */
    public IntervalRecyclerViewAdapter(Workout workout, RecyclerView recyclerView, DragListener dragListener) {
        setHasStableIds(false);

        // create member objects
        this.workout = workout;
        this.items = new ArrayList<>();
        this.recyclerView = recyclerView;
        this.dragListener = dragListener;
        this.decoration = new IntervalDecoration(recyclerView.getContext());
        this.cardElevation = recyclerView.getResources().getDimensionPixelSize(R.dimen.card_elevation);

        // Builds the rows before the first layout so getItemCount is correct from the start.
        rebuildItems();
    }

    /**
     * Appends rows in tree order, and each stableId is the list size after the add, which is the
     * row's 1-based position. Worked: intervals [A, G{B}] give A (id 1, depth 0), start G (id 2,
     * depth 0), B (id 3, depth 1) and end G (id 4, depth 0). An object that is neither an Interval
     * nor an IntervalGroup adds no row.
     */
    private void appendItems(IntervalObject intervalObject, int level) {
        if (intervalObject instanceof IntervalGroup) {
            IntervalGroup group = (IntervalGroup)intervalObject;
            for (int i = 0; i < 1; i++) {
                items.add(new GroupStartItem(group, level, items.size() + 1));
                // Children are visited with level + 1, which makes nested rows one level deeper
                // than their group's markers.
                for (IntervalObject object : group.getIntervalGroups()) {
                    appendItems(object, level + 1);
                }
                items.add(new GroupEndItem(group, level, items.size() + 1));
            }
        } else if (intervalObject instanceof Interval) {
            items.add(new IntervalItem((Interval)intervalObject, level, items.size() + 1));
        }
    }

    /**
     * Used by the group-delete search to track nesting while it scans.
     */
    private boolean isGroupStart(int index) {
        return items.get(index) instanceof GroupStartItem && !(items.get(index) instanceof GroupEndItem);
    }

    private boolean isGroupEnd(int index) {
        return items.get(index) instanceof GroupEndItem;
    }

    /**
     * With a null workout the list stays empty and the adapter shows no rows.
     */
    private void rebuildItems() {
        items.clear();
        if (workout != null) {
            for (IntervalObject intervalObject : workout.getIntervals()) {
                appendItems(intervalObject, 0);
            }
        }
    }

    /**
     * Rebuilds the workout tree from the current row order, the inverse of rebuildItems. A stack
     * holds the groups still open, and each row goes into the innermost open group or, with none
     * open, to the top level of the workout. A group's children are reset with
     * setIntervalGroups(null) when its start row is reached, so row order alone decides
     * membership. Start and end rows must be balanced and properly nested, because an end row with
     * no open group makes Stack.pop throw EmptyStackException.
     */
    private void syncWorkoutFromItems() {
        workout.setIntervals(null);
        Stack<IntervalGroup> stack = new Stack<>();
        for (Object object : items) {
            if (object instanceof IntervalItem) {
                if (stack.size() == 0) {
                    workout.addInterval(((IntervalItem) object).interval);
                } else {
                    stack.peek().addIntervalObject(((IntervalItem) object).interval);
                }
            } else if (object instanceof GroupStartItem) {
                IntervalGroup group = ((GroupStartItem) object).group;
                group.setIntervalGroups(null);
                if (stack.size() == 0) {
                    workout.addInterval(group);
                } else {
                    stack.peek().addIntervalObject(group);
                }
                stack.push(group);
            } else if (object instanceof GroupEndItem) {
                stack.pop();
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the stableId stored on whichever item type sits at the position; any row that is not
     * a group marker is cast to IntervalItem.
     */
    @Override
    public long getItemId(int position) {
        Object object = items.get(position);
        if (object instanceof GroupStartItem) {
            return ((GroupStartItem)object).stableId;
        } else if (object instanceof GroupEndItem) {
            return ((GroupEndItem)object).stableId;
        } else {
            return ((IntervalItem)object).stableId;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final Context context = holder.itemView.getContext();

        final int viewType = getItemViewType(position);

        // All three holder types created here implement DraggableViewHolder, so every row gets
        // this drag-handle setup.
        if (holder instanceof DraggableViewHolder) {
            DraggableViewHolder dragHandleHolder = (DraggableViewHolder)holder;

            // set visibility of drag handle based on if we're editing or not
            dragHandleHolder.getDragHandle().setVisibility(editable ? View.VISIBLE : View.GONE);

            // set the drag event listener
            dragHandleHolder.getDragHandle().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the initial press starts a drag and returning true then consumes the
                    // touch; with no listener the event is passed on.
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        if (dragListener != null) {
                            dragListener.onStartDrag(holder);
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        // Type 1 is a group start row and type 2 a group end row. Group cards get one extra dp of
        // elevation per depth level and interval cards one level less, so an interval matches the
        // cards of the group around it.
        if (viewType == 1) {
            final GroupStartItem item = (GroupStartItem)items.get(position);
            final IntervalGroup group = item.group;
            GroupStartViewHolder groupStartHolder = (GroupStartViewHolder)holder;
            // The label is the repeat count followed by totalDuration times 1000 divided by the
            // repeat count, formatted as words. Worked: a count of 3 and a totalDuration of 90
            // show "3 x" with the words for 30000 ms. The repeat count must not be 0 here, and
            // RepeatDecrementListener never lowers it below 1.
            groupStartHolder.repeatCountView.setText(
                String.format(Locale.getDefault(), "%d x %s",
                    item.group.getRepeatCount(),
                    DisplayUtils.formatDurationWords(
                        WorkoutPlayer.totalDuration(item.group) * 1000 / item.group.getRepeatCount())));

            // set up the listeners for the add and remove buttons
            groupStartHolder.addButton.setOnClickListener(new RepeatIncrementListener(item.group));
            // New listeners are created on every bind, so a recycled row always acts on the group
            // it now shows.
            groupStartHolder.removeButton.setOnClickListener(new RepeatDecrementListener(item.group));

            groupStartHolder.addButton.setVisibility(editable ? View.VISIBLE : View.GONE);
            groupStartHolder.removeButton.setVisibility(editable ? View.VISIBLE : View.GONE);

            // bump up the elevation based on depth
            ((CardView)groupStartHolder.cardView).setCardElevation(
                cardElevation + DisplayUtils.dpToPx(item.depth, groupStartHolder.cardView.getContext()));

            groupStartHolder.songNameView.setText(group.getSongDisplayName());
            // The song row is visible only when songs are enabled and the display name is
            // non-empty; the name text is set either way.
            if (group.isSongEnabled() && !TextUtils.isEmpty(group.getSongDisplayName())) {
                groupStartHolder.songInfoRow.setVisibility(View.VISIBLE);
            } else {
                groupStartHolder.songInfoRow.setVisibility(View.GONE);
            }

            // while editing, a click on the card reports the group to the listener
            if (editable) {
                groupStartHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dragListener != null) {
                            dragListener.onIntervalGroupClicked(group);
                        }
                    }
                });
            } else {
                // Clearing the listener matters because holders are recycled, and a row bound
                // while editing would otherwise keep reporting clicks after editing ends.
                groupStartHolder.cardView.setOnClickListener(null);
            }
        } else if (viewType == 2) {
            final GroupEndItem item = (GroupEndItem)items.get(position);
            GroupEndViewHolder groupEndHolder = (GroupEndViewHolder)holder;
            // The end row shows the group's totalDuration times 1000 without dividing by the
            // repeat count, unlike the start row.
            groupEndHolder.lengthView.setText(
                DisplayUtils.formatDurationWords(WorkoutPlayer.totalDuration(item.group) * 1000));

            // bump up the elevation based on depth
            ((CardView)groupEndHolder.cardView).setCardElevation(
                cardElevation + DisplayUtils.dpToPx(item.depth, groupEndHolder.cardView.getContext()));
        } else {
            final IntervalItem item = (IntervalItem)items.get(position);
            final Interval interval = item.interval;
            IntervalViewHolder intervalHolder = (IntervalViewHolder)holder;
            intervalHolder.interval = interval;
            intervalHolder.intensityView.setIntensity(interval.getIntensity());
            intervalHolder.titleView.setText(interval.getDisplayName());
            intervalHolder.durationView.setText(
                    DisplayUtils.formatDuration(intervalHolder.interval.getLengthInSeconds() * 1000));
            // Each target row appears only for a non-zero value, so 0 means no target; for
            // example, target power 250 shows "250" while a heart rate of 0 hides that row.
            if (interval.getTargetHeartrate()!=0) {
                intervalHolder.heartValue.setText(String.format(Locale.getDefault(), "%d", interval.getTargetHeartrate()));
                intervalHolder.heartRow.setVisibility(View.VISIBLE);
            } else {
                intervalHolder.heartRow.setVisibility(View.GONE);
            }
            if (interval.getTargetPower()!=0) {
                intervalHolder.powerValue.setText(String.format(Locale.getDefault(), "%d", interval.getTargetPower()));
                intervalHolder.powerRow.setVisibility(View.VISIBLE);
            } else {
                intervalHolder.powerRow.setVisibility(View.GONE);
            }
            if (interval.getTargetCadence()!=0) {
                intervalHolder.cadenceValue.setText(String.format(Locale.getDefault(), "%d", interval.getTargetCadence()));
                intervalHolder.cadenceRow.setVisibility(View.VISIBLE);
            } else {
                intervalHolder.cadenceRow.setVisibility(View.GONE);
            }

            intervalHolder.songNameView.setText(interval.getSongDisplayName());
            if (interval.isSongEnabled() && !TextUtils.isEmpty(interval.getSongDisplayName())) {
                intervalHolder.songInfoRow.setVisibility(View.VISIBLE);
            } else {
                intervalHolder.songInfoRow.setVisibility(View.GONE);
            }

            // while editing, a click on the card reports the interval to the listener
            if (editable) {
                intervalHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dragListener != null) {
                            dragListener.onIntervalClicked(interval);
                        }
                    }
                });
            } else {
                intervalHolder.cardView.setOnClickListener(null);
            }

            // bump up the elevation based on depth, reduced by one here
            ((CardView)intervalHolder.cardView).setCardElevation(
                    cardElevation + DisplayUtils.dpToPx(Math.max(0, item.depth - 1), context));
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addItemDecoration(decoration);
    }

    /**
     * Only stores the flag; rows already on screen keep their old handle visibility, buttons and
     * click listeners until they are rebound, for example through refresh().
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Type codes shared with onCreateViewHolder and onBindViewHolder: 1 for a group start, 2 for a
     * group end and 0 for an interval.
     */
    @Override
    public int getItemViewType(int position) {
        Object object = items.get(position);
        if (object instanceof GroupStartItem) {
            return 1;
        } else if (object instanceof GroupEndItem) {
            return 2;
        } else {
            return editable ? 0 : 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.interval_list_content_group_start, parent, false);
            holder = new GroupStartViewHolder(view);
        } else if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.interval_list_content_group_end, parent, false);
            holder = new GroupEndViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.interval_list_content, parent, false);
            holder = new IntervalViewHolder(view);
        }

        // The holder is also stored as the view's tag, so code holding only the view can reach it.
        view.setTag(holder);
        return holder;
    }

    /**
     * Re-reads the workout after outside changes and rebinds every row.
     */
    public void refresh() {
        rebuildItems();
        notifyDataSetChanged();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeItemDecoration(decoration);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Moves an item from one position to another by swapping it step by step.
     */
    public boolean moveItem(int fromPosition, int toPosition)
    {
        // Swapping neighbours one step at a time shifts each row in between by one toward
        // fromPosition, which is the same result as removing and reinserting the row. Worked:
        // moving 1 to 3 swaps (1,2) and then (2,3), so the old rows 2 and 3 end up at 1 and 2. The
        // workout is not touched here; postSync writes the new order back.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }

        // Reports a single move so RecyclerView can animate it instead of rebinding every row.
        notifyItemMoved(fromPosition, toPosition);

        return true;
    }

    /**
     * Updates the shared workout object from the list items in a runnable posted to the RecyclerView.
     */
    public void postSync() {
        // Posting defers the write-back, rebuild and full rebind to a later turn of the view's
        // message queue instead of running them inside the current callback. After the rebuild,
        // each stable id again equals its row's 1-based position.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                syncWorkoutFromItems();
                rebuildItems();
                notifyDataSetChanged();
                if (dragListener != null) {
                    dragListener.onDurationUpdate();
                }
            }
        });
    }

    /**
     * A single interval is removed at once. A group row first asks for confirmation, and only the
     * confirming button removes the whole group from its start row to its end row.
     */
    public void deleteItem(final int position) {
        if (items.get(position) instanceof IntervalItem) {
            items.remove(position);
            syncWorkoutFromItems();
            rebuildItems();
            notifyDataSetChanged();
            if (dragListener != null) {
                dragListener.onDurationUpdate();
                dragListener.onIntervalObjectDeleted(false);
            }
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    recyclerView.getContext(), R.style.AppThemeDialog);
            builder.setMessage(R.string.delete_group_message);
            builder.setPositiveButton(R.string.delete_group_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Finds the matching marker by scanning with a nesting counter. From an end
                    // row it walks back, raising the counter on nested ends and lowering it on
                    // their starts, until it finds a start at level 0. From a start row it walks
                    // forward the mirrored way. Worked: rows [S1, S2, I, E2, E1] with position 0
                    // see S2 (level 1), I, then E2 (back to 0), and stop at E1 at level 0, so rows
                    // 0 to 4 are removed.
                    int startPos = position;
                    int endPos = position;
                    int level = 0;
                    if (items.get(position) instanceof GroupEndItem) {
                        for (int i = position - 1; i >= 0; i--) {
                            if (isGroupStart(i)) {
                                if (level == 0) {
                                    startPos = i;
                                    break;
                                } else {
                                    level--;
                                }
                            } else if (isGroupEnd(i)) {
                                level++;
                            }
                        }
                    } else {
                        for (int i = position + 1; i < items.size(); i++) {
                            if (isGroupEnd(i)) {
                                if (level == 0) {
                                    endPos = i;
                                    break;
                                } else {
                                    level--;
                                }
                            } else if (isGroupStart(i)) {
                                level++;
                            }
                        }
                    }
                    // Removing from the highest index down keeps the lower indices still to be
                    // removed valid.
                    for (int i = endPos; i >= startPos; i--) {
                        items.remove(i);
                    }
                    // Same write-back, rebuild and notify sequence as a single delete, so ids and
                    // depths are recomputed for the remaining rows.
                    syncWorkoutFromItems();
                    rebuildItems();
                    notifyDataSetChanged();

                    if (dragListener != null) {
                        dragListener.onDurationUpdate();
                        dragListener.onIntervalObjectDeleted(true);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Nothing is removed; every row is rebound from the unchanged items.
                    notifyDataSetChanged();
                }
            });
            builder.show();
        }
    }

    /**
     * View holder for interval.
     */
    public class IntervalViewHolder extends RecyclerView.ViewHolder implements DraggableViewHolder {

        /**
         * The row's root view, which binding casts to CardView for elevation and uses for clicks,
         * so the layout's root must be a CardView.
         */
        public final View cardView;
        public final View dragHandle;
        public final TextView titleView;
        public final TextView durationView;
        public final IntensityView intensityView;
        public final View heartRow;
        public final View powerRow;
        public final View cadenceRow;
        public final TextView heartValue;
        public final TextView powerValue;
        public final TextView cadenceValue;
        public final View songInfoRow;
        public final TextView songNameView;
        /**
         * Set on each bind to the interval the row currently shows.
         */
        public Interval interval;

        public IntervalViewHolder(View view) {
            super(view);

            cardView = view;
            dragHandle = view.findViewById(R.id.handle);
            titleView = (TextView)view.findViewById(R.id.title);
            durationView = (TextView)view.findViewById(R.id.duration);
            intensityView = (IntensityView)view.findViewById(R.id.intensity);
            heartRow = view.findViewById(R.id.rlHeart);
            powerRow = view.findViewById(R.id.rlPower);
            cadenceRow = view.findViewById(R.id.rlCadence);
            heartValue = (TextView)view.findViewById(R.id.tvHeart);
            powerValue = (TextView)view.findViewById(R.id.tvPower);
            cadenceValue = (TextView)view.findViewById(R.id.tvCadence);
            songInfoRow = view.findViewById(R.id.llSongInfo);
            songNameView = (TextView)view.findViewById(R.id.selectedSong);
        }

        @Override
        public View getDragHandle() {
            return dragHandle;
        }

        @Override
        public void onItemSelected() {
        }

        @Override
        public void onItemClear() {
        }

        @Override
        public String toString() {
            return super.toString() + " '" + titleView.getText() + "'";
        }
    }

    /**
     * View holder for interval group.
     */
    public class GroupStartViewHolder extends RecyclerView.ViewHolder implements DraggableViewHolder {

        public final View cardView;
        public final View dragHandle;
        public final TextView repeatCountView;
        public final View addButton;
        public final View removeButton;
        public final View songInfoRow;
        public final TextView songNameView;

        public GroupStartViewHolder(View view) {
            super(view);

            cardView = view;
            dragHandle = view.findViewById(R.id.handle);
            repeatCountView = (TextView)view.findViewById(R.id.repeat_count);
            addButton = view.findViewById(R.id.add_to_count);
            removeButton = view.findViewById(R.id.remove_from_count);
            songInfoRow = view.findViewById(R.id.llSongInfo);
            songNameView = (TextView)view.findViewById(R.id.selectedSong);
        }

        @Override
        public View getDragHandle() {
            return dragHandle;
        }

        @Override
        public void onItemSelected() {
        }

        @Override
        public void onItemClear() {
        }
    }

    /**
     * View holder for interval group end.
     */
    public class GroupEndViewHolder extends GroupStartViewHolder {

        public final TextView lengthView;

        /**
         * Inherits every lookup of the start row, run against the group-end layout, and adds the
         * length view; findViewById returns null for any of those ids that this layout lacks.
         */
        public GroupEndViewHolder(View view) {
            super(view);
            lengthView = (TextView)view.findViewById(R.id.group_length);
        }
    }

    /**
     * List item decorator.
     */
    private class IntervalDecoration extends RecyclerView.ItemDecoration {

        private final Paint paint;

        private final int margin;

        public IntervalDecoration(Context context) {
            paint = new Paint();
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(ContextCompat.getColor(context, R.color.colorSecondary));
            margin = App.getInstance().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.activity_margin);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // The first row gets top = margin, later rows a 1-pixel gap, the last row a bottom
            // margin, and every row the side margin.
            int position = parent.getChildAdapterPosition(view);
            if (position > 0) {
                outRect.top = 1;
            }
            if (position == 0) {
                outRect.top = margin;
            }
            if (position == parent.getAdapter().getItemCount() - 1) {
                outRect.bottom = margin;
            }
            outRect.left = margin;
            outRect.right = margin;

            // Intervals are indented by (depth - 1) levels of 24dp, with a minimum of zero, while
            // group markers are indented by their own depth. Worked: an outer group with a nested
            // inner group gives the outer start 0dp, an interval in the outer group 0dp, the inner
            // start 24dp, and an interval inside the inner group and the inner end 24dp each.
            // Intervals therefore line up with the markers around them. Markers also get 10dp
            // extra above a start row that isn't first and below an end row that isn't last.
            Object object = items.get(position);
            int indentWidth = DisplayUtils.dpToPx(24, parent.getContext());
            int depth = 0;

            if (object instanceof IntervalItem) {
                depth = ((IntervalItem)object).depth;
            } else if (object instanceof GroupStartItem) {
                depth = ((GroupStartItem)object).depth + 1;
                if (position > 0) {
                    // add a little space between other group items
                    outRect.top += DisplayUtils.dpToPx(10, parent.getContext());
                }
            } else if (object instanceof GroupEndItem) {
                depth = ((GroupEndItem)object).depth + 1;
                if (position < parent.getAdapter().getItemCount() - 1) {
                    // add a little space between other group items
                    outRect.bottom += DisplayUtils.dpToPx(10, parent.getContext());
                }
            }

            // reduce the depth by one to keep group content indented
            depth = Math.max(0, depth - 1);

            outRect.left += Math.max(0, depth * indentWidth);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            // no divider is drawn between interval items
            for (int i = 0, count = parent.getChildCount(); i < count-1; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            }
        }
    }

    /**
     * Used to increment the repeat count on interval groups.
     */
    private class RepeatIncrementListener implements View.OnClickListener {

        private final IntervalGroup group;

        public RepeatIncrementListener(IntervalGroup group) {
            this.group = group;
        }

        @Override
        public void onClick(View v) {
            // Raises the count with no upper bound, reports the new duration, then rebinds so both
            // group labels show it.
            group.setRepeatCount(group.getRepeatCount() + 1);
            if (dragListener != null) {
                dragListener.onDurationUpdate();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Used to decrement the repeat count on interval groups.
     */
    private class RepeatDecrementListener implements View.OnClickListener {

        private final IntervalGroup group;

        public RepeatDecrementListener(IntervalGroup group) {
            this.group = group;
        }

        @Override
        public void onClick(View v) {
            // The count never goes below 1 through this button, which keeps the start row's
            // division by the repeat count away from zero.
            if (group.getRepeatCount() > 1) {
                group.setRepeatCount(group.getRepeatCount() - 1);
                notifyDataSetChanged();
                if (dragListener != null) {
                    dragListener.onDurationUpdate();
                }
            }
        }
    }
}
