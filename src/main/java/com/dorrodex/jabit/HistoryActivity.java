/*
 * Shows the saved workout history as a searchable, sortable list with swipe-to-delete. A
 * background thread reads each ".hist" file in the app's "history" directory into a SortedList,
 * which orders entries by the current SortOrder. The rows actually shown come from a separate
 * list, rebuilt from the SortedList whenever the search text, sort order or data changes. The
 * SortedList is guarded by synchronizing on itself wherever the loader thread and the UI thread
 * both touch it. Menu items pick the sort order or clear all history, the search view feeds the
 * filter, and a "workouts_update" local broadcast reapplies the current search.
 */
package com.dorrodex.jabit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.widget.SearchView;
import android.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dorrodex.jabit.controllers.WorkoutPlayer;
import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.DisplayUtils;
import com.dorrodex.jabitcommon.WorkoutSerializer;
import com.dorrodex.jabitcommon.models.Workout;
import com.dorrodex.jabitcommon.views.IntensityView;
import com.dorrodex.jabitcommon.views.WorkoutOverviewView;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the query listener so every change in the toolbar search view is passed straight to
 * the adapter's filter.
 */
public class HistoryActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * Created in setupList during onCreate; the menu handlers and updateEmptyState use it without
     * a null check.
     */
    private WorkoutAdapter adapter;
    /**
     * Shown only when no workouts are loaded at all; a search that matches nothing leaves it
     * hidden, because isEmpty counts the unfiltered list.
     */
    private View emptyView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why openDetail checks it.
     */
    private MenuItem searchItem;

    /**
     * Name also breaks ties in every other order: when two workouts have equal dates, intensities
     * or lengths, they are ordered by name.
     */
    public enum SortOrder {
        Name, DateAsc, DateDesc, IntensityAsc, IntensityDesc, LengthAsc, LengthDesc
    }

    /**
     * Passes only the workout id, as the "item_id" extra, and collapses the search action view if
     * the menu already exists.
     */
    private void openDetail(Context context, Workout workout){
        Intent intent = new Intent(context, HistoryDetailActivity.class);
        intent.putExtra("item_id", workout.getId());
        startActivity(intent);
        if(searchItem != null) {
            searchItem.collapseActionView();
        }
    }

    /**
     * Disables dragging, because onMove returns false and long-press drag is off. A swipe in
     * either horizontal direction asks the adapter to confirm deletion rather than deleting at
     * once.
     */
    public class SwipeDeleteCallback extends ItemTouchHelper.Callback {
        private final WorkoutAdapter adapter;

        public SwipeDeleteCallback(WorkoutAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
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
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // START | END swipe directions, no drag
            return makeMovementFlags(0, ItemTouchHelper.START | ItemTouchHelper.END);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            // The position is looked up in the adapter's displayed list, so in a filtered view it
            // picks the workout shown in that row.
            this.adapter.confirmDelete(holder.getAdapterPosition());
        }
    }

    /**
     * Keeps two collections: every loaded workout in a sorted list, and the possibly filtered
     * snapshot in items that the RecyclerView reads. Changes to the sorted list become visible
     * only after filterWorkouts or the Filter copies them into items.
     */
    public class WorkoutAdapter extends RecyclerView.Adapter implements Filterable {

        /**
         * The activity itself; used for the files directory and for registering the local
         * broadcast receiver.
         */
        private final Context context;
        /**
         * Read by the comparator on every comparison. Assigning it alone does not reorder existing
         * entries, so sortWorkouts reinserts them.
         */
        private SortOrder sortOrder;
        /**
         * The last search text; null or empty means no filter. It is reapplied after loading,
         * sorting, deleting and on the update broadcast.
         */
        private String query;

        /**
         * Caches the row's views. workout and metrics are reassigned on every bind, so a recycled
         * holder always describes the row it currently shows.
         */
        public class WorkoutViewHolder extends RecyclerView.ViewHolder {
            public final TextView titleView;
            public final TextView timeView;
            public final TextView durationView;
            public final TextView descriptionView;
            public final IntensityView intensityView;
            public final WorkoutOverviewView overviewView;
            public final View rootView;

            public Workout workout;
            /**
             * Built anew on each bind; supplies the total duration and drives the overview view.
             */
            public WorkoutPlayer metrics;

            public WorkoutViewHolder(View view) {
                super(view);
                this.rootView = view;
                titleView = (TextView) view.findViewById(R.id.title);
                timeView = (TextView) view.findViewById(R.id.time);
                intensityView = (IntensityView) view.findViewById(R.id.intensity);
                durationView = (TextView) view.findViewById(R.id.duration);
                descriptionView = (TextView) view.findViewById(R.id.description);
                overviewView = (WorkoutOverviewView) view.findViewById(R.id.overview);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + titleView.getText() + "'";
            }
        }

        /**
         * Its SortedList callbacks for insert, remove and change are empty, so additions do not
         * notify the RecyclerView themselves; the display is refreshed through items instead.
         */
        private final SortedList<Workout> workouts;
        /**
         * Starts empty and is replaced as a whole by filterWorkouts or by publishResults.
         */
        private List<Workout> items;

        /**
         * Only re-runs the current filter over the workouts already in memory; it does not read
         * the history files again.
         */
        private final BroadcastReceiver updateReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                if("workouts_update".equals(intent.getAction())){
                    filterWorkouts(query);
                }
            }
        };

        /**
         * Order matters here: the SortedList and items must exist before filterWorkouts(null)
         * runs, and the receiver is registered before the asynchronous load starts.
         */
        public WorkoutAdapter(Context context) {
            this.context = context;

            this.sortOrder = SortOrder.DateDesc;
            this.workouts = new SortedList<>(Workout.class, new SortedList.Callback<Workout>() {
                @Override
                public int compare(Workout wo1, Workout wo2) {
                    return compareWorkouts(wo1, wo2);
                }

                @Override
                public void onInserted(int first, int second) {

                }

                @Override
                public void onRemoved(int first, int second) {

                }

                @Override
                public void onChanged(int first, int second) {

                }

                @Override
                public boolean areContentsTheSame(Workout item1, Workout item2) {
                    return contentsTheSame(item1, item2);
                }

                @Override
                public boolean areItemsTheSame(Workout item1, Workout item2) {
                    return itemsTheSame(item1, item2);
                }

                // Null names sort first and two null names compare equal; otherwise the comparison
                // is String.compareTo, which is case sensitive. For example, null against "Run"
                // gives -1, and "run" sorts after "Run".
                private int compareByName(Workout wo1, Workout wo2) {
                    if (wo1.getName() == null && wo2.getName() == null) {
                        return 0;
                    }
                    if (wo1.getName() == null) {
                        return -1;
                    }
                    if (wo2.getName() == null) {
                        return 1;
                    }

                    return wo1.getName().compareTo(wo2.getName());
                }

                // Each order compares one key and falls back to the name on a tie; the Desc
                // variants swap the result. With DateDesc, a=1000 and b=2000 gives a<b, so it
                // returns 1 and the newer wo2 comes first. Name, and any order not listed, compare
                // by name only.
                private int compareWorkouts(Workout wo1, Workout wo2) {
                    if (sortOrder == SortOrder.DateAsc) {
                        long a = wo1.getDate().getTime();
                        long b = wo2.getDate().getTime();
                        if (a == b) {
                            return compareByName(wo1, wo2);
                        }
                        return a > b ? 1 : -1;
                    } else if (sortOrder == SortOrder.DateDesc) {
                        long a = wo1.getDate().getTime();
                        long b = wo2.getDate().getTime();
                        if (a == b) {
                            return compareByName(wo1, wo2);
                        }
                        return a < b ? 1 : -1;
                    } else if (sortOrder == SortOrder.IntensityAsc) {
                        // Intensity order is the declaration order of the intensity enum, taken
                        // from its ordinal.
                        int a = wo1.getIntensity().ordinal();
                        int b = wo2.getIntensity().ordinal();
                        if (a == b) {
                            return compareByName(wo1, wo2);
                        }
                        return a > b ? 1 : -1;
                    } else if (sortOrder == SortOrder.IntensityDesc) {
                        int a = wo1.getIntensity().ordinal();
                        int b = wo2.getIntensity().ordinal();
                        if (a == b) {
                            return compareByName(wo1, wo2);
                        }
                        return a < b ? 1 : -1;
                    } else if (sortOrder == SortOrder.LengthAsc) {
                        // The duration is computed again from the workout on every comparison.
                        int a = WorkoutPlayer.workoutDuration(wo1);
                        int b = WorkoutPlayer.workoutDuration(wo2);
                        if (a == b) {
                            return compareByName(wo1, wo2);
                        }
                        return a > b ? 1 : -1;
                    } else if (sortOrder == SortOrder.LengthDesc) {
                        int a = WorkoutPlayer.workoutDuration(wo1);
                        int b = WorkoutPlayer.workoutDuration(wo2);
                        if (a == b) {
                            return compareByName(wo1, wo2);
                        }
                        return a < b ? 1 : -1;
                    }

                    return compareByName(wo1, wo2);
                }

                // Reports every pair as differing, so whenever SortedList matches an entry it
                // treats the contents as changed.
                public boolean contentsTheSame(Workout oldItem, Workout newItem) {
                    return false;
                }

                // Identity is the workout id, compared ignoring case. SortedList uses this to
                // recognise an entry it already holds.
                public boolean itemsTheSame(Workout item1, Workout item2) {
                    return item1.getId().equalsIgnoreCase(item2.getId());
                }
            });

            // Must be non-null before filterWorkouts or getItemCount run.
            this.items = new ArrayList<>();

            // Sets query to null and copies the still empty sorted list into items.
            filterWorkouts(null);

            // Unregistered in onDetachedFromRecyclerView, which runs when onDestroy removes the
            // adapter.
            LocalBroadcastManager.getInstance(this.context)
                    .registerReceiver(updateReceiver, new IntentFilter("workouts_update"));

            loadWorkoutsAsync();
        }

        /**
         * Runs file reading off the UI thread. Once every file is processed, it posts to the UI
         * thread to hide the loader, update the empty view and rebuild items with the current
         * query. A missing directory only updates the empty state. Files for which
         * readWorkoutHistory returns null are skipped.
         */
        private void loadWorkoutsAsync(){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File historyPath = new File(context.getFilesDir(), "history");
                    if (historyPath.exists()) {
                        File[] files = historyPath.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return name.endsWith(".hist");
                            }
                        });

                        for (File file : files) {
                            Workout wo = WorkoutSerializer.readWorkoutHistory(file, false);
                            if (wo != null) {
                                // The UI thread can be iterating the same list in filterWorkouts,
                                // sortWorkouts or searchWorkouts at this moment, so each add takes
                                // the shared lock.
                                synchronized (workouts) {
                                    workouts.add(wo);
                                }
                            }
                        }
                        // View updates and notifyDataSetChanged must run on the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateEmptyState();
                                filterWorkouts(query);
                            }
                        });
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateEmptyState();
                            }
                        });
                    }
                }
            }).start();
        }

        /**
         * Counts the displayed, possibly filtered, list rather than every loaded workout.
         */
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        /**
         * attachToRoot is false because RecyclerView attaches the row itself.
         */
        public WorkoutViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.history_list_content, parent, false);
            return new WorkoutViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindWorkout((WorkoutViewHolder) holder, position);
        }

        /**
         * position indexes items, the displayed list, not the sorted master list.
         */
        public void bindWorkout(final WorkoutViewHolder holder, final int position) {
            final Workout item = items.get(position);
            holder.workout = item;
            holder.metrics = new WorkoutPlayer(getBaseContext(), item);

            holder.titleView.setText(item.getName());

            // Uses the device locale's short date and short time style.
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

            holder.timeView.setText(format.format(item.getDate()));

            holder.intensityView.setUseStartColor(false);
            holder.intensityView.setRounding(3);
            holder.intensityView.setIntensity(item.getIntensity());

            // The total duration is multiplied by 1000 before formatting, so a total of 90 is
            // passed as 90000.
            holder.durationView.setText(DisplayUtils.formatDuration(holder.metrics.getTotalDuration() * 1000));

            holder.descriptionView.setText(item.getDescription());
            // Hides the description line when it is null or empty, instead of leaving a blank
            // line.
            holder.descriptionView.setVisibility(TextUtils.isEmpty(item.getDescription()) ? View.GONE : View.VISIBLE);

            holder.overviewView.setWorkout(holder.metrics);

            // The listener reads holder.workout at click time rather than capturing item, so a
            // recycled holder opens whichever workout is bound to it then.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDetail(v.getContext(), holder.workout);
                }
            });
        }

        /**
         * SortedList does not re-sort when the comparator changes, so every entry is copied out,
         * the list is cleared and all are re-added under the new order. The batch groups the
         * resulting callbacks. filterWorkouts is called while the lock is held; its own
         * synchronized block on the same list re-enters it, because Java monitors are reentrant.
         */
        public void sortWorkouts(SortOrder order) {
            synchronized (workouts) {
                workouts.beginBatchedUpdates();

                sortOrder = order;

                List<Workout> sorted = new ArrayList<>();
                for (int i = 0; i < workouts.size(); i++) {
                    sorted.add(workouts.get(i));
                }
                workouts.clear();
                workouts.addAll(sorted);
                workouts.endBatchedUpdates();

                filterWorkouts(query);
            }
        }

        /**
         * Without a query, all workouts are copied synchronously and the view refreshed. With a
         * query, the Filter computes results off the UI thread and publishes them on it, so items
         * changes later.
         */
        public void filterWorkouts(String q) {
            query = q;

            if (TextUtils.isEmpty(query)) {
                items = new ArrayList<>();
                synchronized (workouts) {
                    for (int i = 0; i < workouts.size(); i++) {
                        items.add(workouts.get(i));
                    }
                }
                notifyDataSetChanged();
            }else{
                getFilter().filter(query);
            }
        }

        /**
         * Expects text already lowercased, as performFiltering passes it. Matches a substring of
         * the lowercased name or description; for example, "run" matches "Morning Run" or a
         * description containing "RUN".
         */
        List<Workout> searchWorkouts(String text)
        {
            List<Workout> search = new ArrayList<>();
            synchronized (workouts) {
                for (int i = 0; i < workouts.size(); i++) {
                    Workout w = workouts.get(i);
                    if((w.getName() != null && w.getName().toLowerCase().contains(text)) ||
                            (w.getDescription() != null && w.getDescription().toLowerCase().contains(text))){
                        search.add(w);
                    }
                }
            }

            return search;
        }

        /**
         * Empties both lists and reloads from disk. After the clear-history dialog has deleted the
         * files, the reload finds none and shows the empty view.
         */
        public void clearAll() {
            workouts.clear();
            items.clear();
            loadWorkoutsAsync();
        }

        /**
         * Pairs with the registration in the constructor.
         */
        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(updateReceiver);
        }

        /**
         * On confirmation, the workout at the displayed position is removed from the sorted list.
         * Its history file and a sibling ".fit" file are then deleted; for example, "abc.hist"
         * also removes "abc.fit" if it exists. Finally the displayed list and empty view are
         * refreshed.
         */
        public void confirmDelete(final int position)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(HistoryActivity.this, R.style.AppThemeDialog);
            builder.setMessage(R.string.delete_workout_message);
            builder.setPositiveButton(R.string.delete_workout_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Workout item = items.get(position);
                    workouts.remove(item);
                    new File(item.getFilename()).delete();
                    File fit_file = new File(item.getFilename().replace(".hist", ".fit"));
                    if(fit_file.exists()) {
                        fit_file.delete();
                    }
                    filterWorkouts(query);
                    updateEmptyState();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Rebinding the rows redraws the row that was swiped away, since nothing was
                    // removed.
                    notifyDataSetChanged();
                }
            });
            builder.show();
        }

        /**
         * Checks every loaded workout, ignoring the current filter.
         */
        public boolean isEmpty() {
            return workouts.size() == 0;
        }

        /**
         * A new Filter is returned on each call, so each filterWorkouts with a query starts a
         * fresh filtering pass.
         */
        @Override
        public Filter getFilter() {
            return new Filter(){

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    List<Workout> filtered;
                    if(TextUtils.isEmpty(charSequence)){
                        filtered = new ArrayList<>();
                        for (int i = 0; i < workouts.size(); i++) {
                            filtered.add(workouts.get(i));
                        }
                    }else {
                        String text = charSequence.toString().toLowerCase();
                        filtered = searchWorkouts(text);
                    }

                    FilterResults results = new FilterResults();
                    results.values = filtered;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replaces items with the list built by performFiltering; this runs on the UI
                    // thread.
                    items = (List<Workout>) results.values;
                    notifyDataSetChanged();
                }

            };
        }
    }

    /**
     * Attaches the swipe helper so swipe gestures on rows reach the adapter's delete confirmation.
     */
    private void setupList(RecyclerView view) {
        adapter = new WorkoutAdapter(this);
        view.setAdapter(adapter);

        SwipeDeleteCallback touchCallback = new SwipeDeleteCallback(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(view);
    }

    /**
     * On confirmation, deletes every ".hist" and ".fit" file in the history directory, then has
     * the adapter clear its lists and reload. Cancel only dismisses the dialog.
     */
    private void showClearHistoryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppThemeDialog);
        builder.setMessage(R.string.clear_history_message);
        builder.setPositiveButton(R.string.clear_history_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File historyPath = new File(getFilesDir(), "history");

                if (historyPath.exists()) {
                    File[] files = historyPath.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".hist") ||
                                    name.endsWith(".fit");
                        }
                    });

                    for (File file : files) {
                        file.delete();
                    }
                }

                adapter.clearAll();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();

    }

    /**
     * Hides the loading indicator for good once a load finishes or a list change is made. The
     * empty view depends on the total workout count, not the filtered rows.
     */
    private void updateEmptyState(){
        findViewById(R.id.loader).setVisibility(View.GONE);
        emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        // Set up the toolbar as the action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());

        ActionBar ab = getSupportActionBar();
        if(ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        View recyclerView = findViewById(R.id.workout_list);
        assert recyclerView != null;
        setupList((RecyclerView) recyclerView);

        // Assigned after setupList has started the load. The loader reaches updateEmptyState only
        // through runOnUiThread from its own thread, which queues that call until onCreate has
        // returned.
        emptyView = findViewById(R.id.no_items);
        emptyView.setVisibility(View.GONE);

        // Reports this screen as "history" to the app's tracker.
        App.getInstance().getTracker().trackScreen("history");
    }

    @Override
    protected void onDestroy() {
        // Detaching the adapter releases its update receiver.
        ((RecyclerView) findViewById(R.id.workout_list)).setAdapter(null);
        super.onDestroy();
    }

    /**
     * Checks the date-descending item to match the adapter's default order, then routes the search
     * view's text to this activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.history_list, menu);

        MenuItem item = menu.findItem(R.id.action_sort_date_desc);
        item.setChecked(true);

        searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if(searchView != null){
            searchView.setOnQueryTextListener(this);
        }

        return true;
    }

    /**
     * Both submitting and typing reapply the filter, so the list follows each keystroke.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        adapter.filterWorkouts(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        adapter.filterWorkouts(newText);
        return true;
    }

    /**
     * Each sort item reorders the adapter and marks itself checked; the home button finishes the
     * activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_delete_all:
                showClearHistoryDialog();
                return true;
            case R.id.action_sort_date_asc:
                adapter.sortWorkouts(SortOrder.DateAsc);
                item.setChecked(true);
                return true;
            case R.id.action_sort_date_desc:
                adapter.sortWorkouts(SortOrder.DateDesc);
                item.setChecked(true);
                return true;
            case R.id.action_sort_intensity_asc:
                adapter.sortWorkouts(SortOrder.IntensityAsc);
                item.setChecked(true);
                return true;
            case R.id.action_sort_intensity_desc:
                adapter.sortWorkouts(SortOrder.IntensityDesc);
                item.setChecked(true);
                return true;
            case R.id.action_sort_name:
                adapter.sortWorkouts(SortOrder.Name);
                item.setChecked(true);
                return true;
            case R.id.action_sort_length_asc:
                adapter.sortWorkouts(SortOrder.LengthAsc);
                item.setChecked(true);
                return true;
            case R.id.action_sort_length_desc:
                adapter.sortWorkouts(SortOrder.LengthDesc);
                item.setChecked(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
