/*
 * Hosts a single SpellingSuggestionsFragment in a horizontal container built in code and serves as
 * its launcher, navigator and query listener. Its arguments come from saved state, else intent
 * extras, else an empty bundle, and carry an "isrestore" flag when the activity is recreated. The
 * fragment reports the current query text through onQueryChanged, and onSearchRequested hands both
 * the arguments and that text to SearchActivity. Launching any screen finishes this one, so it
 * leaves the back stack. The options menu offers advanced search, bookmarks, alerts and settings.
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

public class SpellingSuggestionsActivity extends TDSFragmentActivity
		implements SearchQueryListener, Launcher, Navigator {

	private LinearLayout container;
	private Bundle arguments;
	/**
	 * Starts empty and holds the latest text from onQueryChanged; it is sent as the "query" extra
	 * by onSearchRequested.
	 */
	private String queryText = "";

	@Override
	public void launch(Class activity, Bundle extras) {
		// Finishing after startActivity removes the suggestions screen from the back stack once a
		// choice is made.
		final Intent intent = new Intent(this, activity);
		intent.putExtras(extras);
		startActivity(intent);
		this.finish();
		overridePendingTransition(R.anim.slide_right_to_center,
				R.anim.slide_center_to_left);
	}

	@Override
	public void dismiss(Fragment fragment) {
		this.finish();
		overridePendingTransition(R.anim.slide_left_to_center,
				R.anim.slide_center_to_right);
	}

	@Override
	public void showMenu() {
		openOptionsMenu();
	}

	@Override
	public void onQueryChanged(String query) {
		queryText = query;
	}

	/**
	 * Back finishes with the reverse slide, the same as dismiss.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_left_to_center,
				R.anim.slide_center_to_right);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tracker.trackScreen(TrackerConfig.defaultConfig);
		// Recorded before the extras fallback, since afterwards the bundle is never null.
		boolean isRestore = savedInstanceState != null;
		if (savedInstanceState == null) {
			savedInstanceState = getIntent().getExtras();
		}
		if (savedInstanceState == null) {
			savedInstanceState = new Bundle();
		}
		this.arguments = savedInstanceState;

		container = new LinearLayout(this);
		container.setId(R.id.generic_container);
		container.setOrientation(LinearLayout.HORIZONTAL);
		setContentView(container);
		// The flag goes into the bundle that a new fragment is given, so it can tell a recreation
		// from a first launch.
		if (isRestore) {
			savedInstanceState.putBoolean("isrestore", true);
		}
		// A recreated activity already has its restored fragment in the container.
		FragmentManager fm = getSupportFragmentManager();
		SpellingSuggestionsFragment suggestionsFragment = (SpellingSuggestionsFragment) fm.findFragmentById(container.getId());
		if (suggestionsFragment == null) {
			suggestionsFragment = new SpellingSuggestionsFragment();
			suggestionsFragment.setArguments(savedInstanceState);
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(container.getId(), suggestionsFragment);
			ft.commit();
		}
		// Rewired on every onCreate so a restored fragment refers to this activity instance.
		suggestionsFragment.setLauncher(this);
		suggestionsFragment.navigator = this;
		suggestionsFragment.queryListener = this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item 1 goes through onSearchRequested; ids 2 to 4 open other screens.
		menu.add(0, 1, 0, R.string.advanced_search);
		menu.add(0, 2, 1, R.string.bookmark_list);
		menu.add(0, 3, 2, R.string.alerts);
		menu.add(0, 4, 3, R.string.settings);
		return true;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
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
			onSearchRequested();
			return true;
		case 2:
			intent = new Intent(this, BookmarkListActivity.class);
			startActivity(intent);
			return true;
		case 3:
			intent = new Intent(this, AlertHomeActivity.class);
			startActivity(intent);
			return true;
		case 4:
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
		// On a recreated activity arguments is the old saved state, so it goes in first and the
		// framework's fresh state overwrites its keys.
		outState.putAll(arguments);
		super.onSaveInstanceState(outState);
		Tracker.trackScreen(TrackerConfig.defaultConfig);
	}

	@Override
	public boolean onSearchRequested() {
		// All arguments are passed on, then "query" is replaced by the current text: with a saved
		// "query" of "hart" and "heart" reported by the fragment, SearchActivity receives "heart".
		// With no text reported yet it receives "".
		final Intent intent = new Intent(this, SearchActivity.class);
		intent.replaceExtras(arguments);
		intent.putExtra("query", queryText);
		startActivity(intent);
		return false;
	}
}
