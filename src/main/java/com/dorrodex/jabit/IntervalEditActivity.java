package com.dorrodex.jabit;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.WorkoutSerializer;
import com.dorrodex.jabitcommon.models.IntervalGroup;

/**
 * Hosts the editor of one interval ("interval_data") or the audio picker of an interval group
 * ("interval_group_data"). Save answers with the edited values and the echoed "interval_index".
 */
public class IntervalEditActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interval_edit);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the fragment with its own saved state.
        if (savedInstanceState == null) {
            // Both fragments read their data from the arguments under the extra's key.
            Fragment fragment = getIntent().hasExtra("interval_data") ? new IntervalEditFragment() : new SongPickerFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(R.id.interval_edit_container, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.workout_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up cancels; no data goes back to the caller.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        } else if (id == R.id.action_save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        // The fragment added in onCreate, or the one restored in its place.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.interval_edit_container);

        Intent result = new Intent();
        // Echoed unchanged, or -1 when the caller gave no index.
        result.putExtra("interval_index", getIntent().getIntExtra("interval_index", -1));
        if (fragment instanceof IntervalEditFragment) {
            result.putExtra("interval_data", WorkoutSerializer.intervalToJson(((IntervalEditFragment) fragment).getInterval()));
        } else {
            // Any fragment that is not the interval editor is treated as the song picker.
            IntervalGroup group = ((SongPickerFragment) fragment).getIntervalGroup();
            // An audio choice answers with three separate extras rather than JSON.
            result.putExtra("sound_service", group.getSongService());
            result.putExtra("sound_id", group.getSongId());
            result.putExtra("sound_name", group.getSongDisplayName());
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
