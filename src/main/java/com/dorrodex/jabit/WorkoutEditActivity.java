/*
 * Edits a workout on two tabbed pages, an overview and an intervals list, and then saves or
 * discards the result. onCreate picks the working workout from one of three sources: JSON saved in
 * the instance state, a JSON copy of the stored workout named by the "item_id" extra, or a new
 * default workout. That working copy and a WorkoutPlayer built on it are exposed through public
 * getters. Back and the home button go through closeEditor, which compares JSON against the stored
 * original before finishing. Save either stores the new workout or writes the edits onto the
 * stored instance, then returns its id.
 */
package com.dorrodex.jabit;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatDrawableManager;
import android.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.dorrodex.jabit.controllers.WorkoutPlayer;
import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.WorkoutSerializer;
import com.dorrodex.jabitcommon.models.Workout;

/**
 * Edits a new or an existing workout, with an overview tab and an intervals tab.
 */
public class WorkoutEditActivity extends AppCompatActivity {
    static {
        // Lets vector drawables be loaded from resources on older platforms, which the tab icons
        // and the close indicator rely on.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * The working copy that the editor changes; the stored original stays untouched until save.
     */
    private Workout workout;
    private WorkoutPlayer controller;
    private TabLayout tabLayout;
    /**
     * The stored workout, or null when creating a new one; hasChanges and the save branch both
     * test for this null.
     */
    private Workout originalWorkout;

    private void setupViewPager(ViewPager viewPager) {
        viewPager.setAdapter(new WorkoutEditActivity.WorkoutPagerAdapter(getSupportFragmentManager()));
    }

    class WorkoutPagerAdapter extends FragmentPagerAdapter {
        /**
         * setPrimaryItem is called again on every layout pass, so remembering the last primary
         * page limits the overview reload to real page switches.
         */
        Object cur = null;

        public WorkoutPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the overview and every other position is the intervals page, matching
            // getCount of 2 and the tab order used elsewhere.
            if (position == 0) {
                return new OverviewEditorFragment();
            }
            return new IntervalsEditorFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? getString(R.string.tab_overview) : getString(R.string.tab_intervals);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Reload the overview each time it becomes the current page
            if (cur != object) {
                cur = object;
                if(cur instanceof OverviewEditorFragment) {
                    ((OverviewEditorFragment) cur).reloadWorkout();
                }
            }
        }
    }

    private void closeEditor() {
        // With changes, a confirm dialog appears and only its positive button cancels and
        // finishes; with none, the editor closes at once.
        if(hasChanges()) {
            final AlertDialog.Builder builder =
                    new AlertDialog.Builder(this, R.style.AppThemeDialog);
            builder.setMessage(R.string.discard_changes_message);
            builder.setPositiveButton(R.string.discard_changes_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Send result
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });

            // The empty listener only lets the dialog dismiss, so the editor stays open with its
            // edits.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        } else {
            // Send result
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Determine if the user has made any new changes
     * @return true if the workout is new or differs from the stored one
     */
    private boolean hasChanges() {
        // not saved yet
        if(originalWorkout == null)
            return true;

        // Equality is decided on serialized JSON rather than field by field, so any field the
        // serializer writes counts as a change. A new workout always counts as changed, even if
        // untouched.
        String originalWorkoutJson = WorkoutSerializer.workoutToJson(originalWorkout);
        String currentWorkoutJson = WorkoutSerializer.workoutToJson(workout);

        return !currentWorkoutJson.contentEquals(originalWorkoutJson);
    }

    private void setTabIcons() {
        // getDrawable with a Theme argument exists only from API 21; older devices go through
        // AppCompatDrawableManager so the vector icons still inflate.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            tabLayout.getTabAt(0).setIcon(getResources().getDrawable(R.drawable.tab_overview, getTheme()));
            tabLayout.getTabAt(1).setIcon(getResources().getDrawable(R.drawable.tab_intervals, getTheme()));
        } else {
            tabLayout.getTabAt(0).setIcon(AppCompatDrawableManager.get().getDrawable(this, R.drawable.tab_overview));
            tabLayout.getTabAt(1).setIcon(AppCompatDrawableManager.get().getDrawable(this, R.drawable.tab_intervals));
        }
    }

    public Workout getWorkout() {
        return workout;
    }

    public WorkoutPlayer getController() {
        return controller;
    }

    public void selectIntervalsTab() {
        // Index 1 is the intervals page in the adapter order.
        tabLayout.getTabAt(1).select();
    }

    @Override
    public void onBackPressed() {
        closeEditor();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workout_edit);

        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);

        AppBarLayout appbar = (AppBarLayout)findViewById(R.id.app_bar);
        appbar.setExpanded(true);

        // Fetch original workout data
        if(getIntent().hasExtra("item_id") && !TextUtils.isEmpty(getIntent().getStringExtra("item_id"))) {
            originalWorkout = App.getInstance().getWorkoutStore().findById(getIntent().getStringExtra("item_id"));
        }

        // Create workout
        if(savedInstanceState != null && savedInstanceState.containsKey("item")) {
            // restore the unsaved edits
            String workoutJson = savedInstanceState.getString("item");
            // Restored edits from a recreated activity win over the stored copy, so unsaved
            // changes survive rotation.
            workout = WorkoutSerializer.parseWorkout(workoutJson);
            savedInstanceState.remove("item");
        } else {
            if(getIntent().hasExtra("item_id") && !TextUtils.isEmpty(getIntent().getStringExtra("item_id"))) {
                // Editing existing workout,so make a copy
                String workoutJson = WorkoutSerializer.workoutToJson(originalWorkout);
                // A JSON round trip gives a separate editable copy, so hasChanges can compare it
                // against originalWorkout.
                workout = WorkoutSerializer.parseWorkout(workoutJson);
            } else {
                // Creating new workout
                workout = new Workout();
                workout.setName(getString(R.string.new_workout_name));
                ActionBar actionBar = getSupportActionBar();
                // Only a new workout changes the title; existing workouts keep the layout's title.
                actionBar.setTitle(R.string.title_workout_add);
            }
        }

        // Built after the working workout is chosen because the player is bound to that instance.
        controller = new WorkoutPlayer(this, workout);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);

        // This creates the tabs from the adapter's page titles, so it must run before setTabIcons
        // and any getTabAt call.
        tabLayout.setupWithViewPager(viewPager);

        setTabIcons();

        if(getIntent().hasExtra("selected_tab")) {
            // The caller can open the editor on a chosen tab; without the extra the first tab
            // stays selected.
            tabLayout.getTabAt(getIntent().getIntExtra("selected_tab", 0)).select();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }

        App.getInstance().getTracker().logItemView(workout == null ? "" : workout.getId(), "overview", "editor");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // The edit menu is inflated only when the superclass agrees that the menu should be shown.
        if(result) {
            getMenuInflater().inflate(R.menu.workout_edit, menu);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            closeEditor();
            return true;
        } else if(item.getItemId() == R.id.action_save) {
            // A new workout is saved as is. For an existing one, the edits are parsed onto
            // originalWorkout, so the store saves the same instance it returned from findById.
            if(originalWorkout == null) {
                App.getInstance().getWorkoutStore().saveWorkout(workout);
            } else {
                String workoutJson = WorkoutSerializer.workoutToJson(workout);
                WorkoutSerializer.parseWorkoutFor(workoutJson, originalWorkout);
                App.getInstance().getWorkoutStore().saveWorkout(originalWorkout);
            }

            // Send result
            Intent resultIntent = new Intent();
            // The caller receives the id under "workout_id" together with RESULT_OK.
            resultIntent.putExtra("workout_id", workout.getId());
            setResult(RESULT_OK, resultIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // The key "item" is the one onCreate checks to restore unsaved edits after recreation.
        if(workout != null) {
            String workoutJson = WorkoutSerializer.workoutToJson(workout);
            outBundle.putString("item", workoutJson);
        }
    }
}
