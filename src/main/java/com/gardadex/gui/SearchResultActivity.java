/*
 * Shows a channel's search results, titled with the channel name and subtitled with the current
 * query, both taken from the launching intent. A query submitted in the action bar search view, or
 * a searchAction call, hands the channel key and query to the SearchResultFragment's
 * refresFragment when online. onActivityResult passes results on to the same fragment.
 */
package com.gardadex.gui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.gardadex.util.Util;
import com.solmetia.mychannels.R;

public class SearchResultActivity extends BaseAdActivity {

	protected static final String TAG = SearchResultActivity.class
			.getSimpleName();
	private String channelName;
	/**
	 * Read from the "channelname" extra, while channelName comes from "name".
	 */
	private String channelKey;
	private String query;
	private MenuItem searchMenuItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.search_result);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// With no extras all three fields stay null, and so do the title and subtitle set
			// below.
			if (getIntent() != null && getIntent().getExtras() != null) {
				channelKey = getIntent().getStringExtra("channelname");
				channelName = getIntent().getStringExtra("name");

				query = getIntent().getStringExtra("query");

			}
			getSupportActionBar().setTitle(channelName);
			getSupportActionBar().setSubtitle(query);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public MenuItem getSearchMenuItem() {
		return searchMenuItem;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.

		getMenuInflater().inflate(R.menu.chanelcontent_menuoptions, menu);

		// Kept so the submit handler can collapse it through getSearchMenuItem.
		searchMenuItem = menu.findItem(R.id.search);
		final SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(searchMenuItem); // SearchView
		searchView
				.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

					@Override
					public boolean onQueryTextChange(String arg0) {

						return false;
					}

					@Override
					public boolean onQueryTextSubmit(String str) {

						Log.i(TAG, "Search Query is:" + str);
						if (Util.isInternetOn(SearchResultActivity.this)) {
							// The query is replaced only when online, so an offline submit leaves
							// the old query in the subtitle.
							query = str;
							SearchResultFragment srf = (SearchResultFragment) getSupportFragmentManager()
									.findFragmentById(R.id.searchresult_fragment);
							srf.refresFragment(channelKey, query);

						} else {
							Toast.makeText(
									SearchResultActivity.this,
									"You do not have internet connection at the moment. Please try again.",
									Toast.LENGTH_LONG).show();
						}

						// Collapses and clears the search view whether or not the search ran.
						MenuItem searchMenuItem = getSearchMenuItem();
						if (searchMenuItem != null) {
							MenuItemCompat.collapseActionView(searchMenuItem);
							SearchView searchView = (SearchView) MenuItemCompat
									.getActionView(searchMenuItem); // SearchView
							searchView.setQuery("", false);
						}
						getSupportActionBar().setSubtitle(query);
						// Returning false leaves SearchView free to run its own default submit
						// handling as well.
						return false;
					}
				});

		return true;
	}

	/**
	 * A Facebook login that a share in the results started comes back to this
	 * activity; the fragment hands it on.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		getSupportFragmentManager().findFragmentById(R.id.searchresult_fragment)
				.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reruns the stored query for the stored channel; it takes a View so it can serve as a click
	 * handler.
	 */
	public void searchAction(View v) {
		try {
			if (Util.isInternetOn(SearchResultActivity.this)) {

				SearchResultFragment srf = (SearchResultFragment) getSupportFragmentManager()
						.findFragmentById(R.id.searchresult_fragment);
				srf.refresFragment(channelKey, query);

			} else {
				Toast.makeText(
						this,
						"You do not have internet connection at the moment. Please try again.",
						Toast.LENGTH_LONG).show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
