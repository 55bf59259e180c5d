/*
 * Hosts a single SearchFragment in a vertical container built in code and serves as its launcher,
 * navigator and search listener. The arguments bundle comes from saved state, else intent extras,
 * else an empty bundle; a new fragment gets it, onSearchChanged updates it, and
 * onSaveInstanceState copies it out so a recreated activity starts from the latest search. The
 * options menu opens the bookmark list, alerts and settings, and a long press on the search key
 * runs the fragment's search.
 */
package tds.statref;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;

public class SearchActivity extends TDSFragmentActivity implements Launcher,
		Navigator, SearchListener {

	private LinearLayout container;
	/**
	 * Shared with a new fragment as its arguments, so puts from onSearchChanged also reach that
	 * bundle.
	 */
	private Bundle arguments;

	SearchFragment searchFragment;

	@Override
	public void launch(Class activity, Bundle extras) {
		final Intent intent = new Intent(this, activity);
		// New activities slide in from the right while this one slides out left.
		intent.putExtras(extras);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_right_to_center,
				R.anim.slide_center_to_left);
	}

	@Override
	public void dismiss(Fragment fragment) {
		// Closes the whole activity whichever fragment asks.
		this.finish();
		overridePendingTransition(R.anim.slide_left_to_center,
				R.anim.slide_center_to_right);
	}

	@Override
	public void showMenu() {
		openOptionsMenu();
	}

	@Override
	public void onSearchChanged(String query, int titleList, boolean stem,
			int filterType) {
		// The title list id is stored as a decimal string, 7 becoming "7", to match the string key
		// read elsewhere.
		arguments.putString("query", query);
		arguments.putString("titlelist", String.valueOf(titleList));
		arguments.putBoolean("stem", stem);
		arguments.putInt("filtertype", filterType);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tracker.trackScreen(TrackerConfig.defaultConfig);

		if (savedInstanceState == null) {
			savedInstanceState = getIntent().getExtras();
		}
		if (savedInstanceState == null) {
			savedInstanceState = new Bundle();
		}
		this.arguments = savedInstanceState;

		container = new LinearLayout(this);
		container.setId(R.id.generic_container);
		container.setOrientation(LinearLayout.VERTICAL);
		setContentView(container);

		// A recreated activity already has its restored fragment in the container.
		FragmentManager fm = getSupportFragmentManager();
		searchFragment = (SearchFragment) fm.findFragmentById(container.getId());
		if (searchFragment == null) {
			searchFragment = new SearchFragment();
			searchFragment.setArguments(savedInstanceState);
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(container.getId(), searchFragment);
			ft.commit();
		}
		// Rewired on every onCreate so a restored fragment refers to this activity instance.
		searchFragment.setLauncher(this);
		searchFragment.searchListener = this;
		searchFragment.navigator = this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 1 to 3 are the ones matched in onMenuItemSelected.
		menu.add(0, 1, 0, R.string.bookmark_list);
		menu.add(0, 2, 1, R.string.alerts);
		menu.add(0, 3, 2, R.string.settings);
		return true;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// Only a long press of the search key is handled; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			onSearchRequested();
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case 1:
			intent = new Intent(this, BookmarkListActivity.class);
			startActivity(intent);
			return true;
		case 2:
			intent = new Intent(this, AlertHomeActivity.class);
			startActivity(intent);
			return true;
		case 3:
			intent = new Intent(this, SrPreferenceActivity.class);
			startActivity(intent);
			return true;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Tracker.trackScreen(TrackerConfig.defaultConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		Tracker.trackScreen(TrackerConfig.defaultConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The latest search values are copied into saved state, so onCreate receives them on
		// recreation. On a recreated activity arguments is the old saved state, so it goes in first
		// and the framework's fresh state overwrites its keys.
		outState.putAll(arguments);
		super.onSaveInstanceState(outState);
		Tracker.trackScreen(TrackerConfig.defaultConfig);
	}

	@Override
	public boolean onSearchRequested() {
		try {
			// Any exception from search is ignored. False is always returned.
			searchFragment.search();
		} catch (Exception ex) {
		}
		return false;
	}
}
