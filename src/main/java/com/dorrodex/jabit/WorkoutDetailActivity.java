/*
 * Shows one workout, chosen by the "item_id" extra, in a two-tab pager (overview and intervals),
 * with menu actions to edit, copy and share it and a floating button that hands it back to the
 * caller. workoutId is shared state: both pages, the menu actions and the button read it, and the
 * copy action repoints it to the new copy. The button finishes with RESULT_OK and a "workout_id"
 * extra only when the workout exists and has a nonzero duration, while Up finishes with
 * RESULT_CANCELED. Sharing writes the workout as JSON into an exports folder under the app's files
 * directory and offers it through a FileProvider URI.
 */
package com.dorrodex.jabit;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.widget.Toolbar;
import android.support.v7.widget.AppCompatDrawableManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dorrodex.jabit.controllers.WorkoutPlayer;
import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.WorkoutSerializer;
import com.dorrodex.jabitcommon.models.Workout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;

public class WorkoutDetailActivity extends android.support.v7.app.AppCompatActivity {

    static {
        // Enables AppCompat's handling of vector drawables referenced from resources. The flag is
        // process-wide and is set once when the class loads, before any layout here is inflated.
        android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private String workoutId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workout_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);

        workoutId = getIntent().getStringExtra("item_id");

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        setupViewPager(viewPager, savedInstanceState);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager builds the tabs from the adapter's page titles, so it must follow
        // setting the adapter. setupTabIcons must come after it because it addresses tabs 0 and 1.
        tabLayout.setupWithViewPager(viewPager);

        setupTabIcons();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFabClicked(view);
            }
        });

        android.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        App.getInstance().getTracker().logItemView(workoutId, "overview", "workout");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        // The menu is inflated only when the superclass reports that a menu should be shown.
        if (result) {
            getMenuInflater().inflate(R.menu.workout_detail, menu);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        } else if (id == R.id.action_edit) {
            Intent intent = new Intent(this, WorkoutEditActivity.class);
            intent.putExtra("item_id", workoutId);
            // The current tab position lets the editor open on the same page.
            intent.putExtra("selected_tab", tabLayout.getSelectedTabPosition());

            android.support.v4.app.ActivityCompat.startActivity(this, intent, null);
            return true;
        } else if (id == R.id.action_copy) {
            Workout workout = App.getInstance().getWorkoutStore().findById(workoutId);
            if (workout != null) {
                // The copy gets " copy" appended to its name ("Tabata" becomes "Tabata copy") and
                // is saved before the editor opens, so the editor can find it by id. If the
                // workout is not found, the action falls through to super.
                Workout workoutCopy = new Workout(workout);
                workoutCopy.setName(workoutCopy.getName() + " copy");

                App.getInstance().getWorkoutStore().saveWorkout(workoutCopy);

                Intent intent = new Intent(this, WorkoutEditActivity.class);
                intent.putExtra("item_id", workoutCopy.getId());

                android.support.v4.app.ActivityCompat.startActivity(this, intent, null);

                workoutId = workoutCopy.getId();
                // A fresh adapter is installed because getItem reads workoutId when it creates a
                // page.
                viewPager.setAdapter(new DetailPagerAdapter(getSupportFragmentManager()));

                return true;
            }
        } else if (id == R.id.action_share) {
            // Share returns nothing itself, so the call continues to super after exporting.
            exportWorkout();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Any failure, such as serialization, a file write or a missing workout, is caught and
     * printed, and the user sees no message.
     */
    private void exportWorkout() {
        try {
            Workout workout = App.getInstance().getWorkoutStore().findById(workoutId);
            String json = WorkoutSerializer.workoutToJson(workout);

            // If the exports folder is missing and cannot be created, the export stops silently.
            File exportDir = new File(getFilesDir(), "exports");
            if (!exportDir.exists() && !exportDir.mkdir())
                return;

            String workoutName = workout.getName();
            if (TextUtils.isEmpty(workoutName))
                workoutName = getString(R.string.new_workout_name);
            // A slash in the name would point into a subfolder of exports that does not exist.
            workoutName = workoutName.replace('/', '_');

            File file = new File(exportDir, workoutName + ".workout");
            // Tries name.workout, then name_1 up to name_100. For example, if "Tabata.workout" and
            // "Tabata_1.workout" exist, it writes "Tabata_2.workout". If all 101 names are taken,
            // nothing is exported.
            for (int i = 1; file.exists() && i <= 100; i++) {
                file = new File(exportDir, workoutName + "_" + i + ".workout");
            }

            if (file.exists())
                return;

            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                // try-with-resources closes the stream even when the write fails. The JSON is
                // encoded as UTF-8.
                outputStream.write(json.getBytes(Charset.forName("UTF-8")));
            }

            // The authority must match a FileProvider the app declares, with paths covering the
            // exports folder. Otherwise getUriForFile throws IllegalArgumentException, which the
            // catch below absorbs.
            Uri uri = FileProvider.getUriForFile(this, "com.dorrodex.jabitapp", file);

            if (uri != null) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // The read grant lets the receiving app open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("*/*");

                startActivity(Intent.createChooser(intent, "Export workout"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onFabClicked(View view) {
        Workout workout = App.getInstance().getWorkoutStore().findById(workoutId);

        // The nonzero duration check keeps a missing or empty workout from being handed back.
        if (workout != null && WorkoutPlayer.workoutDuration(workout) != 0) {
            Intent result = new Intent();
            result.putExtra("workout_id", workout.getId());
            setResult(RESULT_OK, result);

            finish();
        }
    }

    private void setupViewPager(ViewPager viewPager, Bundle savedInstanceState) {
        viewPager.setAdapter(new DetailPagerAdapter(getSupportFragmentManager()));
    }

    private void setupTabIcons() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later the drawables are loaded with the activity theme. Older
            // versions go through AppCompatDrawableManager, which can load vectors there.
            tabLayout.getTabAt(0).setIcon(getResources().getDrawable(R.drawable.tab_overview, getTheme()));
            tabLayout.getTabAt(1).setIcon(getResources().getDrawable(R.drawable.tab_intervals, getTheme()));
        } else {
            tabLayout.getTabAt(0).setIcon(AppCompatDrawableManager.get().getDrawable(this, R.drawable.tab_overview));
            tabLayout.getTabAt(1).setIcon(AppCompatDrawableManager.get().getDrawable(this, R.drawable.tab_intervals));
        }
    }

    /**
     * Exactly two pages: position 0 is the overview, and any other position is the intervals page.
     */
    class DetailPagerAdapter extends FragmentPagerAdapter {

        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public android.app.Fragment getItem(int position) {
            if (position == 0) {
                // Each page is built with the workoutId current at the moment it is created.
                return WorkoutOverviewFragment.newInstance(workoutId);
            } else {
                return WorkoutIntervalsFragment.newInstance(workoutId);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getString(R.string.tab_overview);
            }
            return getString(R.string.tab_intervals);
        }
    }
}
