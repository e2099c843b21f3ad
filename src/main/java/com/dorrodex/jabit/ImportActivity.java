/*
 * Imports workouts from the data URI of the launching intent. onCreate reads and parses that data
 * on a background task and accepts either a single workout or a list. handleWorkouts then
 * branches: nothing parsed shows an error, one workout asks for confirmation and saves it, and
 * several show a selectable, sortable, filterable list in WorkoutListAdapter. The import menu
 * action passes the selection to setWorkouts, which waits for the workout store to load, compares
 * the selection against stored workouts by id and serialized JSON, and asks whether to overwrite
 * before a background task saves it and closes the activity.
 */
package com.dorrodex.jabit;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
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

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class ImportActivity extends android.support.v7.app.AppCompatActivity {
	private Toolbar toolbar;
	/**
	 * Shared by the parse task in onCreate and the save task in importWorkouts; each creates a new
	 * dialog before starting and dismisses it in onPostExecute or onCancelled.
	 */
	private ProgressDialog progressDialog;

	/**
	 * The selection passed to setWorkouts; checkDuplicates and the save task both loop over it, so
	 * it has to be set before either of them runs.
	 */
	private List<Workout> workouts;

	/**
	 * Waits for the workout store to load before the duplicate check, since findById is only
	 * checked against loaded data.
	 */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"workouts_update".equals(action)) return;

			// If the store is still not loaded, the receiver stays registered and waits for a
			// later broadcast.
			if (!App.getInstance().getWorkoutStore().loaded)
				return;

			// The import's own saves raise this broadcast again, so the check runs once only.
			android.support.v4.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			checkDuplicates();
		}
	};
	/**
	 * Null until onCreateOptionsMenu runs; updateImportButton does nothing while it is null.
	 */
	private MenuItem importMenuItem;
	/**
	 * Only built by showWorkoutList, which runs when two or more workouts were parsed; the
	 * select-all, import and sort menu actions call it directly.
	 */
	private ImportActivity.WorkoutListAdapter adapter;

	/**
	 * Orders for the import list; when two workouts tie on intensity or length they fall back to
	 * name order.
	 */
	public enum SortOrder {
		Name,
		IntensityAsc, // low to high
		IntensityDesc, // high to low
		LengthAsc, // short to long
		LengthDesc // long to short
	}

	/**
	 * A new adapter is made on each call, so its selection starts again from the constructor's
	 * default of every workout selected.
	 */
	private void showWorkouts(RecyclerView recyclerView, List<Workout> workouts) {
		adapter = new ImportActivity.WorkoutListAdapter(this, workouts);
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Used for the single-workout path: it saves with no duplicate check and then closes.
	 */
	private void importWorkout(Workout workout) {
		try {
			App.getInstance().getWorkoutStore().saveWorkout(workout);
		} catch (Exception e) {
			// ignore save errors
		}

		finish();
	}

	private void handleWorkouts(final List<Workout> workouts) {
		// Covers both a failed read, where readWorkouts returns null, and a parse that yields an
		// empty list.
		if (workouts == null || workouts.size() == 0) {
			// show error
			new AlertDialog.Builder(this)
					.setTitle(R.string.import_title)
					.setMessage(R.string.import_fail)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).show();
			return;
		}

		// For one workout the dialog names it, using "Workout" when the name is empty; OK saves
		// and closes, and Cancel closes without saving.
		if (workouts.size() == 1) {
			final Workout w = workouts.get(0);

			new AlertDialog.Builder(this)
					.setTitle(R.string.import_title)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							importWorkout(w);
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
							finish();
						}
					})
					.setMessage(getString(R.string.import_message, TextUtils.isEmpty(w.getName()) ? "Workout" : w.getName()))
					.show();

			return;
		}

		showWorkoutList(workouts);
	}

	private void showWorkoutList(List<Workout> workouts) {
		// The content view is set only here, so the error and single-workout paths show their
		// dialogs over an activity with no layout.
		setContentView(R.layout.activity_import);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);

		toolbar.setTitle(R.string.action_import_workouts);

		android.app.ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}


		showWorkouts((RecyclerView) findViewById(R.id.workout_list), workouts);
		// Rebuilding the menu lets onCreateOptionsMenu find the new adapter and set the import
		// item's title and enabled state.
		invalidateOptionsMenu();
	}

	/**
	 * With overwrite true every workout is saved; with false, any workout whose id is already in
	 * the store is skipped. For example, with new workout A and already-stored B and overwrite
	 * false, only A is saved.
	 */
	private void importWorkouts(boolean overwrite) {
		AsyncTask<Boolean, Void, Void> task = new AsyncTask<Boolean, Void, Void>() {
			@Override
			protected Void doInBackground(Boolean... params) {
				boolean overwrite = params[0];

				for (Workout w : workouts) {
					Workout dupe = App.getInstance().getWorkoutStore().findById(w.getId());
					if (!overwrite && dupe != null)
						continue;

					App.getInstance().getWorkoutStore().saveWorkout(w);
				}

				return null;
			}

			@Override
			protected void onCancelled(Void s) {
				progressDialog.dismiss();
			}

			@Override
			protected void onPostExecute(Void s) {
				super.onPostExecute(s);
				progressDialog.dismiss();
				// The activity closes once the loop ends, whether or not any workouts were
				// skipped.
				finish();
			}
		};

		progressDialog = new ProgressDialog(this, R.style.AppThemeDialog);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage("Importing...");
		progressDialog.show();

		task.execute(overwrite);
	}

	/**
	 * A null or empty selection does nothing; updateImportButton already disables the action when
	 * nothing is selected.
	 */
	private void setWorkouts(List<Workout> workouts) {
		if (workouts == null || workouts.size() == 0)
			return;

		this.workouts = workouts;
		// Runs the check at once if the store is loaded; otherwise updateReceiver runs it after a
		// workouts_update broadcast arrives with the store loaded.
		if (App.getInstance().getWorkoutStore().loaded)
			checkDuplicates();
		else
			android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("workouts_update"));
	}

	/**
	 * A workout counts as a conflict only when a stored workout has the same id and different
	 * serialized JSON. For example, if A matches its stored copy exactly and B differs, the dialog
	 * appears because of B. With no conflicts, importWorkouts(false) still skips A because its id
	 * is already stored.
	 */
	private void checkDuplicates() {
		boolean foundDupe = false;
		for (Workout w : workouts) {
			Workout dupe = App.getInstance().getWorkoutStore().findById(w.getId());
			if (dupe == null) continue;

			String json1 = WorkoutSerializer.workoutToJson(w);
			String json2 = WorkoutSerializer.workoutToJson(dupe);

			if (json1.contentEquals(json2)) continue;

			foundDupe = true;
			break;
		}

		if (foundDupe) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.import_title)
					.setPositiveButton(R.string.import_dups_overwrite, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							importWorkouts(true);
						}
					})
					.setNegativeButton(R.string.import_dups_ignore, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							importWorkouts(false);
						}
					})
					.setMessage(R.string.import_dups_message)
					.show();
		} else
			importWorkouts(false);
	}

	/**
	 * Runs on the background task from onCreate. It returns null when no stream opens or any
	 * exception is thrown, and handleWorkouts treats null as a failed import.
	 */
	public List<Workout> readWorkouts(Uri uri) {
		InputStream is = null;
		List<Workout> list = null;
		try {
			// content URIs are opened through the content resolver; any other scheme is opened as
			// a java.net.URL connection.
			if ("content".equals(uri.getScheme()))
				is = getContentResolver().openInputStream(uri);
			else {
				URL url;
				URLConnection urlConnection;

				url = new URL(uri.toString());
				urlConnection = url.openConnection();
				urlConnection.connect();

				is = urlConnection.getInputStream();
			}

			if (is == null) return null;

			String result = WorkoutSerializer.readStream(is);
			// A single-workout parse is tried first and the list parse only if that gives null, so
			// a document holding one workout becomes a one-element list.
			Workout workout = WorkoutSerializer.parseWorkout(result);
			if (workout != null) {
				list = new ArrayList<>(1);
				list.add(workout);
			} else
				list = WorkoutSerializer.parseWorkoutList(result);


		} catch (Exception e) {
			Log.d("IMPORT", e.toString());
		} finally {
			// Closing in finally frees the stream on both the success and exception paths; a close
			// error is ignored because the result is already set.
			try {
				if (is != null) is.close();
			} catch (IOException e) {
			}
		}

		return list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AsyncTask<Intent, Void, List<Workout>> task = new AsyncTask<Intent, Void, List<Workout>>() {
			@Override
			protected List<Workout> doInBackground(Intent... params) {
				// The task gets the launching intent; with no data URI it returns null, and
				// handleWorkouts shows the error dialog.
				if (params.length > 0) {
					Uri uri = params[0].getData();
					if (uri != null)
						return readWorkouts(uri);
				}
				return null;
			}

			@Override
			protected void onCancelled(List<Workout> workouts) {
				progressDialog.dismiss();
			}

			@Override
			protected void onPostExecute(List<Workout> workouts) {
				super.onPostExecute(workouts);
				progressDialog.dismiss();
				handleWorkouts(workouts);
			}
		};

		progressDialog = new ProgressDialog(this, R.style.AppThemeDialog);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage("Processing...");
		progressDialog.show();

		Intent intent = getIntent();
		task.execute(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.import_list, menu);

		MenuItem item = menu.findItem(R.id.action_sort_name);
		// Name is the adapter's starting sort order, so its menu item starts checked.
		item.setChecked(true);

		importMenuItem = menu.findItem(R.id.action_import_workout);

		// The adapter can be built before or after the menu, and whichever comes second brings the
		// import item up to date.
		if (adapter != null)
			adapter.updateImportButton();

		return true;
	}

	@Override
	protected void onDestroy() {
		// Covers leaving the activity while setWorkouts is still waiting for the store to load.
		android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_select_all:
				adapter.toggleSelectAll();
				return true;
			case R.id.action_import_workout:
				// Passes the adapter's own selection list, which the save task then loops over.
				this.setWorkouts(adapter.selectedWorkouts);
				return true;
			case R.id.action_sort_intensity_asc:
				adapter.setSortOrder(SortOrder.IntensityAsc);
				item.setChecked(true);
				return true;
			case R.id.action_sort_intensity_desc:
				adapter.setSortOrder(SortOrder.IntensityDesc);
				item.setChecked(true);
				return true;
			case R.id.action_sort_name:
				adapter.setSortOrder(SortOrder.Name);
				item.setChecked(true);
				return true;
			case R.id.action_sort_length_asc:
				adapter.setSortOrder(SortOrder.LengthAsc);
				item.setChecked(true);
				return true;
			case R.id.action_sort_length_desc:
				adapter.setSortOrder(SortOrder.LengthDesc);
				item.setChecked(true);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Holds every parsed workout in a SortedList ordered by sortOrder, builds filteredWorkouts
	 * from it for display, and keeps selectedWorkouts as the set the import action uses.
	 */
	public class WorkoutListAdapter extends RecyclerView.Adapter<ImportActivity.WorkoutListAdapter.WorkoutViewHolder> implements Filterable {

		/**
		 * The master list. Its insert, remove and change callbacks are empty, so the RecyclerView
		 * refreshes only through notifyDataSetChanged after filteredWorkouts is rebuilt.
		 */
		private final android.support.v7.util.SortedList<Workout> sortedList;
		private final Context context;
		private SortOrder sortOrder;
		private String filterQuery;
		private List<Workout> filteredWorkouts;

		/**
		 * Membership is checked with contains and remove, so it depends on Workout's equals.
		 */
		private ArrayList<Workout> selectedWorkouts;


		public WorkoutListAdapter(Context context, List<Workout> list) {

			this.context = context;
			this.sortOrder = SortOrder.Name;

			this.sortedList = new android.support.v7.util.SortedList<>(Workout.class, new android.support.v7.util.SortedList.Callback<Workout>() {

				// Workouts with a null name sort before any named workout, and two null names
				// compare as equal.
				private int compareByName(Workout w1, Workout w2) {
					if (w1.getName() == null && w2.getName() == null)
						return 0;
					if (w1.getName() == null)
						return -1;
					if (w2.getName() == null)
						return 1;

					return w1.getName().compareTo(w2.getName());
				}

				// Reads sortOrder on every comparison, so a new order takes effect only after the
				// items are re-added, as setSortOrder does. Under IntensityDesc, intensity
				// ordinals 2 and 0 give -1 for the ordinal-2 workout, which puts it first.
				public int compareWorkouts(Workout w1, Workout w2) {
					if (sortOrder == SortOrder.IntensityAsc) {
						int i1 = w1.getIntensity().ordinal();
						int i2 = w2.getIntensity().ordinal();

						if (i1 == i2)
							return compareByName(w1, w2);

						return i1 > i2 ? 1 : -1;
					}
					if (sortOrder == SortOrder.IntensityDesc) {
						int i1 = w1.getIntensity().ordinal();
						int i2 = w2.getIntensity().ordinal();

						if (i1 == i2)
							return compareByName(w1, w2);

						return i1 < i2 ? 1 : -1;
					}
					if (sortOrder == SortOrder.LengthAsc) {
						int i1 = WorkoutPlayer.workoutDuration(w1);
						int i2 = WorkoutPlayer.workoutDuration(w2);

						if (i1 == i2)
							return compareByName(w1, w2);

						return i1 > i2 ? 1 : -1;
					}
					if (sortOrder == SortOrder.LengthDesc) {
						int i1 = WorkoutPlayer.workoutDuration(w1);
						int i2 = WorkoutPlayer.workoutDuration(w2);

						if (i1 == i2)
							return compareByName(w1, w2);

						return i1 < i2 ? 1 : -1;
					}

					return compareByName(w1, w2);
				}

				@Override
				public int compare(Workout w1, Workout w2) {
					return compareWorkouts(w1, w2);
				}

				@Override
				public void onInserted(int position, int count) {

				}

				@Override
				public boolean areContentsTheSame(Workout oldItem, Workout newItem) {
					return contentsTheSame(oldItem, newItem);
				}

				@Override
				public boolean areItemsTheSame(Workout item1, Workout item2) {
					return idsEqual(item1, item2);
				}

				@Override
				public void onRemoved(int position, int count) {

				}

				@Override
				public void onChanged(int position, int count) {

				}

				// SortedList uses this to decide whether two entries are the same item; ids are
				// compared ignoring case.
				public boolean idsEqual(Workout w1, Workout w2) {
					return w1.getId().equalsIgnoreCase(w2.getId());
				}

				public boolean contentsTheSame(Workout w1, Workout w2) {
					return false;
				}
			});

			for (Workout w: list) {
				this.sortedList.add(w);
			}

			this.selectedWorkouts = new ArrayList<>();
			this.filteredWorkouts = new ArrayList<>();

			// setFilter(null) copies the whole sorted list into filteredWorkouts, and every
			// workout then starts out selected.
			this.setFilter(null);
			this.selectedWorkouts.addAll(filteredWorkouts);
			this.updateImportButton();
		}

		@Override
		public ImportActivity.WorkoutListAdapter.WorkoutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Inflate the layout, initialize the View Holder
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.workout_list_content, parent, false);
			return new ImportActivity.WorkoutListAdapter.WorkoutViewHolder(view);
		}

		@Override
		public void onBindViewHolder(final ImportActivity.WorkoutListAdapter.WorkoutViewHolder holder, int position) {
			// Positions index filteredWorkouts rather than sortedList, so the rows follow both the
			// sort order and the filter.
			Workout workout = filteredWorkouts.get(position);
			holder.workout = workout;
			// A WorkoutPlayer is built on each bind and supplies the row's duration and overview
			// graph.
			holder.metrics = new WorkoutPlayer(ImportActivity.this.getBaseContext(), workout);

			holder.titleView.setText(workout.getName());

			holder.intensityView.setUseStartColor(false);
			holder.intensityView.setRounding(3);
			holder.intensityView.setIntensity(workout.getIntensity());

			// The total duration is multiplied by 1000 before DisplayUtils.formatDuration formats
			// it.
			holder.durationView.setText(DisplayUtils.formatDuration(holder.metrics.getTotalDuration() * 1000));
			holder.descriptionView.setText(workout.getDescription());
			holder.descriptionView.setVisibility(TextUtils.isEmpty(workout.getDescription()) ? View.GONE : View.VISIBLE);

			holder.overviewView.setWorkout(holder.metrics);

			if (selectedWorkouts.contains(holder.workout))
				holder.checkView.setVisibility(View.VISIBLE);
			else
				holder.checkView.setVisibility(View.INVISIBLE);

			// A tap toggles the workout's selection and check mark in place, then updates the
			// count on the import button.
			holder.root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (!selectedWorkouts.contains(holder.workout)) {
						selectedWorkouts.add(holder.workout);
						holder.checkView.setVisibility(View.VISIBLE);
					} else {
						selectedWorkouts.remove(holder.workout);
						holder.checkView.setVisibility(View.INVISIBLE);
					}

					updateImportButton();
				}
			});
		}

		@Override
		public int getItemCount() {
			return filteredWorkouts.size();
		}

		public void setSortOrder(SortOrder order) {

			synchronized (sortedList) {
				// Re-add all items so they are sorted by the new order
				sortedList.beginBatchedUpdates();

				sortOrder = order;

				// The items are copied out first because clear() empties the list this loop reads
				// from.
				List<Workout> workouts = new ArrayList<>();
				for (int i = 0; i < sortedList.size(); i++) {
					Workout w = sortedList.get(i);
					workouts.add(w);
				}

				sortedList.clear();
				sortedList.addAll(workouts);
				sortedList.endBatchedUpdates();


				// Re-applying the filter rebuilds filteredWorkouts from the reordered list;
				// without it the rows would keep the old order.
				setFilter(filterQuery);
			}
		}

		public void setFilter(String query) {
			filterQuery = query;

			// An empty query copies the list right away. A non-empty query goes through Filter,
			// which runs performFiltering off the main thread and swaps filteredWorkouts later in
			// publishResults.
			if (TextUtils.isEmpty(filterQuery)) {
				filteredWorkouts = new ArrayList<>();
				for (int i = 0; i < sortedList.size(); i++) {
					Workout w = sortedList.get(i);
					filteredWorkouts.add(w);
				}

				this.notifyDataSetChanged();
			} else {
				getFilter().filter(filterQuery);
			}
		}

		/**
		 * Expects a query that is already lowercase, as performFiltering passes it. A workout
		 * matches when its lowercased name or description contains the query, so "hill" matches
		 * the name "Hill Repeats".
		 */
		List<Workout> filterWorkouts(String query) {

			List<Workout> filterThese = new ArrayList<>();

			for (int i = 0; i < sortedList.size(); i++) {
				Workout w = sortedList.get(i);
				boolean foundMatch = false;
				if (w.getName() != null) {
					if (w.getName().toLowerCase().contains(query)) {
						foundMatch = true;
					}
				}
				if (w.getDescription() != null && !foundMatch) {
					if (w.getDescription().toLowerCase().contains(query)) {
						foundMatch = true;
					}
				}

				if (foundMatch) {
					filterThese.add(w);
				}
			}

			return filterThese;
		}

		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected Filter.FilterResults performFiltering(CharSequence charSequence) {
					List<Workout> filterThese;
					if (TextUtils.isEmpty(charSequence)) {
						filterThese = new ArrayList<>();
						for (int i = 0; i < sortedList.size(); i++) {
							Workout w = sortedList.get(i);
							filterThese.add(w);
						}
					} else {
						String filterString = charSequence.toString().toLowerCase();
						filterThese = filterWorkouts(filterString);
					}

					FilterResults results = new FilterResults();
					results.values = filterThese;
					return results;
				}

				@Override
				protected void publishResults(CharSequence charSequence, Filter.FilterResults results) {
					filteredWorkouts = (List<Workout>) results.values;
					notifyDataSetChanged();
				}
			};
		}

		public void toggleSelectAll() {
			// Only the counts are compared. With 3 workouts shown and 3 selected the selection is
			// cleared; with 2 of 3 selected all 3 become selected.
			boolean allSelected = selectedWorkouts.size() == filteredWorkouts.size();

			selectedWorkouts.clear();
			if (!allSelected) {
				selectedWorkouts.addAll(filteredWorkouts);
			}

			updateImportButton();
			this.notifyDataSetChanged();
		}

		/**
		 * With nothing selected the action is disabled and shows its plain title; otherwise the
		 * title includes the selected count.
		 */
		public void updateImportButton() {
			if (importMenuItem != null) {
				if (selectedWorkouts.size() == 0) {
					importMenuItem.setTitle(R.string.action_import_workout);
					importMenuItem.setEnabled(false);
				} else {
					importMenuItem.setTitle(getString(R.string.action_import_workout_selected, selectedWorkouts.size()));
					importMenuItem.setEnabled(true);
				}
			}
		}

		/**
		 * Holds references to the row's views; workout and metrics are replaced on each bind.
		 */
		public class WorkoutViewHolder extends RecyclerView.ViewHolder {
			public final View root;
			public final TextView titleView;
			public final IntensityView intensityView;
			public final TextView durationView;
			public final TextView descriptionView;
			public final WorkoutOverviewView overviewView;
			public final View checkView;
			public Workout workout;
			public WorkoutPlayer metrics;

			public WorkoutViewHolder(View view) {
				super(view);
				root = view;

				titleView = (TextView) view.findViewById(R.id.title);
				intensityView = (IntensityView) view.findViewById(R.id.intensity);
				durationView = (TextView) view.findViewById(R.id.duration);
				descriptionView = (TextView) view.findViewById(R.id.description);
				overviewView = (WorkoutOverviewView) view.findViewById(R.id.overview);
				checkView = view.findViewById(R.id.checkView);
			}

			@Override
			public String toString() {

				return super.toString() + " '" + titleView.getText() + "'";
			}
		}
	}

}
