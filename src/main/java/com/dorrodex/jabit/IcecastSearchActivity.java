/*
 * Lets the user browse Icecast radio stations and pick one, which is handed back to the calling
 * activity. onCreate asks SongController for a station list with no search term, and submitting a
 * query in the toolbar's search view shows the progress bar and asks again with that term. Results
 * come back through onResult, which sets the caption, replaces the adapter's stations and hides
 * the progress bar. Tapping a station ends the activity with RESULT_OK and an intent holding the
 * station's name, description and url.
 */
package com.dorrodex.jabit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.SearchView;
import android.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dorrodex.jabit.adapters.IcecastStationsRecyclerViewAdapter;
import com.dorrodex.jabit.controllers.SongController;
import com.dorrodex.jabit.models.IcecastStation;
import com.dorrodex.jabitapp.R;

import java.util.ArrayList;

/**
 * The activity is its own listener for three things: query events from the search view, station
 * taps from the adapter and search results from SongController.
 */
public class IcecastSearchActivity extends android.support.v7.app.AppCompatActivity
		implements SearchView.OnQueryTextListener, IcecastStationsRecyclerViewAdapter.OnSelectedListener, SongController.IcecastSearchListener {

	private RecyclerView recyclerView;
	private IcecastStationsRecyclerViewAdapter adapter;
	/**
	 * Set in onCreateOptionsMenu, and onQueryTextSubmit reads it to reach the search view, so it
	 * is in place whenever a query can be submitted.
	 */
	private MenuItem searchMenuItem;
	private View progressBar;
	private TextView searchTermView;

	@Override
	public boolean onQueryTextSubmit(String query) {
		progressBar.setVisibility(View.VISIBLE);
		SongController.getInstance().searchIcecast(query, this);

		// Clearing focus takes the cursor out of the search field once the query has been sent.
		SearchView view = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(searchMenuItem);
		if(view != null) { view.clearFocus();}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the search view's default handling, so a search runs
		// only when a query is submitted.
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_icecast_search);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The toolbar must be set as the action bar before getSupportActionBar() is
		// called, or getSupportActionBar() has no bar to enable the up button on.
		this.setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		recyclerView = (RecyclerView) findViewById(R.id.rvStations);
		adapter = new IcecastStationsRecyclerViewAdapter(recyclerView, this);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

		progressBar = findViewById(R.id.progressBar);
		searchTermView = (TextView)findViewById(R.id.tvSearchTerm);
		// Load stations without a search term
		SongController.getInstance().searchIcecast(null, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.icecast_search, menu);
		searchMenuItem = menu.findItem(R.id.action_search);

		SearchView view = (SearchView) android.support.v4.view.MenuItemCompat.getActionView(searchMenuItem);
		// Listen for search queries
		if(view != null) {view.setOnQueryTextListener(this);}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemSelected(IcecastStation station) {
		Intent i = new Intent();
		i.putExtra("name", station.mName);
		i.putExtra("description", station.mDescription);
		i.putExtra("url", station.mUrl);
		// The caller gets the chosen station back as three string extras keyed name, description
		// and url.
		setResult(RESULT_OK, i);
		finish();
	}

	@Override
	public void onResult(String searchTerm, ArrayList<IcecastStation> stations) {
		// A null term is the startup request from onCreate and gets the random-list caption; any
		// other term is formatted into the caption string.
		if (searchTerm == null) { searchTermView.setText(R.string.radio_search_random); }
		else { searchTermView.setText(getString(R.string.radio_search_term, searchTerm)); }

		adapter.replaceStations(stations);
		progressBar.setVisibility(View.GONE);
	}
}
