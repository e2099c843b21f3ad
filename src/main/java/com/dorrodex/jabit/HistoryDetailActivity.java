/*
 * Loads one saved workout record by its id and fills a detail screen from it: name, date,
 * duration, intensity, description and up to three charts. A single WorkoutPlayer built from the
 * workout serves as the data source for the duration and for every chart. The menu exports the
 * workout as FIT or TCX. Each export first creates the target file, then lets the exporter write
 * it, then hands its content uri to a share chooser. Failure shows a toast instead.
 */
package com.dorrodex.jabit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.jabit.controllers.FitExporter;
import com.dorrodex.jabit.controllers.TcxWriter;
import com.dorrodex.jabit.controllers.WorkoutPlayer;
import com.dorrodex.jabit.views.WorkoutHeartrateView;
import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.DisplayUtils;
import com.dorrodex.jabitcommon.WorkoutSerializer;
import com.dorrodex.jabitcommon.models.Workout;
import com.dorrodex.jabitcommon.views.IntensityView;
import com.dorrodex.jabitcommon.views.WorkoutOverviewView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;

/**
 * Shows one recorded workout ("item_id" = base name of its .hist file) with its charts, and
 * exports it as FIT or TCX.
 */
public class HistoryDetailActivity extends Activity {

    private String itemId;
    private Workout workout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The id is null when the finished workout was not recorded; there is nothing to show.
        itemId = getIntent().getStringExtra("item_id");
        if (itemId != null) {
            // Records live in the app's files under history/ with the id as base name; the FIT
            // export reuses that base name.
            workout = WorkoutSerializer.readWorkoutHistory(new File(getFilesDir(), "history/" + itemId + ".hist"), true);
        }
        // With no workout loaded, the screen closes before any layout is set, and the return keeps
        // the rest of onCreate from touching a null workout.
        if (workout == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_history_detail);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // workout_done gives a fixed title in place of the workout's name.
        if (getIntent().getBooleanExtra("workout_done", false)) {
            setTitle(R.string.workout_done);
        } else {
            setTitle(workout.getName());
        }

        WorkoutPlayer player = new WorkoutPlayer(this, workout);

        ((TextView) findViewById(R.id.title)).setText(workout.getName());
        ((TextView) findViewById(R.id.date)).setText(DateFormat.getDateTimeInstance().format(workout.getDate()));
        ((TextView) findViewById(R.id.duration)).setText(DisplayUtils.formatDurationWords(player.getTotalDuration() * 1000));
        ((IntensityView) findViewById(R.id.intensity)).setIntensity(workout.getIntensity());

        TextView description = (TextView) findViewById(R.id.description);
        description.setText(workout.getDescription());
        // A null or empty description hides the view instead of leaving a blank gap.
        description.setVisibility(TextUtils.isEmpty(workout.getDescription()) ? View.GONE : View.VISIBLE);

        ((WorkoutOverviewView) findViewById(R.id.overview)).setWorkout(player);

        // A chart and its label show when the record holds values or targets of that kind.
        showChart(R.id.overviewHeartRate, R.id.tvOverviewHeartRate, player,
                player.hasHeartrateData() || player.hasHeartrateTargets());
        showChart(R.id.overviewPower, R.id.tvOverviewPower, player,
                player.hasPowerData() || player.hasPowerTargets());
        showChart(R.id.overviewCadence, R.id.tvOverviewCadence, player,
                player.hasCadenceData() || player.hasCadence());
    }

    /**
     * The chart gets the player even when hidden, and its label copies the chart's visibility so
     * both show or hide together.
     */
    private void showChart(int chartId, int labelId, WorkoutPlayer player, boolean visible) {
        WorkoutHeartrateView chart = (WorkoutHeartrateView) findViewById(chartId);
        chart.setWorkout(player);
        chart.setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(labelId).setVisibility(chart.getVisibility());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.history_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_export_fit:
                exportFit();
                return true;
            case R.id.action_export_tcx:
                exportTcx();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The FIT file sits next to the .hist file, so deleting the record also deletes it.
     */
    private void exportFit() {
        File file = new File(getFilesDir(), "history/" + itemId + ".fit");
        try {
            // The exporter writes only into a file that exists.
            file.createNewFile();
        } catch (IOException e) {
            // A failed create is only logged; the exporter's result then decides whether sharing
            // goes on.
            e.printStackTrace();
        }
        shareFile(file, FitExporter.export(this, file, workout));
    }

    private void exportTcx() {
        File exportDir = new File(getFilesDir(), "exports");
        File file = new File(exportDir, itemId + ".tcx");
        try {
            // Only the single exports directory is made, as getFilesDir already exists; if it can
            // neither be found nor made, no file is created and the writer's result decides the
            // outcome.
            if (exportDir.exists() || exportDir.mkdir()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        shareFile(file, TcxWriter.writeWorkout(this, file, workout));
    }

    private void shareFile(File file, boolean written) {
        // A false result from the exporter or writer stops here with a short toast.
        if (!written) {
            Toast.makeText(this, "Export failed", Toast.LENGTH_SHORT).show();
            return;
        }

        // getUriForFile throws IllegalArgumentException for a file outside the paths the provider
        // under this authority shares, so both history and exports have to be among them.
        Uri uri = FileProvider.getUriForFile(this, "com.dorrodex.jabitapp", file);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // Lets the app chosen in the chooser read the content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("*/*");

        startActivity(Intent.createChooser(intent, "Export workout"));
    }
}
