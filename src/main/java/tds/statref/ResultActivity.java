package tds.statref;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;

/**
 * Hosts a ResultFragment and serves as its launcher, navigator, title and state-saver
 * callbacks. It also keeps the fragment's latest query for the search screen.
 */
public class ResultActivity extends TDSFragmentActivity implements SearchQueryListener, StringCallback, Launcher, Navigator, ResultCallback {

    private Bundle arguments;

    @Override
    public final void showMenu() {
        openOptionsMenu();
    }


    @Override
    public final void onPageChanged(int result) {
    }

    @Override
    public final void onStateChanged(Bundle args) {
    }


    @Override
    public final void dismiss(Fragment f) {
        finish();
        overridePendingTransition(R.anim.slide_left_to_center, R.anim.slide_center_to_right);
    }

    @Override
    public final void launch(Class cls, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        intent.putExtras(bundle);
        // Started without a result, unlike the login activity's launch.
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_to_center, R.anim.slide_center_to_left);
    }

    @Override
    public final void onStringReceived(String value) {
        setTitle(value);
    }

    /**
     * Starts empty rather than null, so the search intent always carries a non-null query.
     */
    private String query = "";

    @Override
    public final void onQueryChanged(String q) {
        query = q;
    }


    private LinearLayout container;


    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_left_to_center, R.anim.slide_center_to_right);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * If on creation savedInstanceState has a non-null value, then it is being restored from a
     * previous state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker.track(TrackerConfig.DEFAULT);

        boolean isRestore = (savedInstanceState != null);

        // On restore the saved bundle replaces the intent extras, and onSaveInstanceState copies
        // arguments into it. With neither present, an empty bundle is used.
        Bundle extras = (savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState;
        arguments = (extras == null) ? new Bundle() : extras;

        container = new LinearLayout(this);
        // A fixed id is required because the fragment transaction below targets
        // R.id.generic_container. It must be set before the fragment is added.
        container.setId(R.id.generic_container);
        container.setOrientation(LinearLayout.VERTICAL);

        setContentView(container);

        setTitle("STAT!Ref Results");

        if (isRestore) {
            // Tells a new fragment its arguments came from saved state. The flag stays in arguments,
            // so it is saved again on the next onSaveInstanceState.
            arguments.putBoolean("isrestore", true);
        }

        // A recreated activity already has its restored fragment in the container.
        ResultFragment resultFragment = (ResultFragment) getSupportFragmentManager().findFragmentById(R.id.generic_container);
        if (resultFragment == null) {
            resultFragment = new ResultFragment();
            resultFragment.setArguments(arguments);

            // Add the fragment to the 'container' layout
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.generic_container, resultFragment);
            transaction.commit();
        }
        resultFragment.setLauncher(this);
        resultFragment.navigator = this;
        resultFragment.titleCallback = this;
        resultFragment.stateSaver = this;
        resultFragment.queryListener = this;

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item ids 1 to 4 must match the cases in onMenuItemSelected.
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
        Intent i;
        switch (item.getItemId()) {
            case 1:
                onSearchRequested();
                return true;

            case 2:
                i = new Intent(this, BookmarkListActivity.class);
                startActivity(i);
                return true;

            case 3:
                i = new Intent(this, AlertHomeActivity.class);
                startActivity(i);
                return true;

            case 4:
                i = new Intent(this, SrPreferenceActivity.class);
                startActivity(i);
                return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onPause() {
        super.onPause();
        Tracker.track(TrackerConfig.DEFAULT);
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker.track(TrackerConfig.DEFAULT);
    }

    /**
     * Save any data that needs to be preserved across configuration changes (such as a rotation).
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copied into the saved state so that onCreate can rebuild arguments, including
        // "isrestore", after a configuration change. On a recreated activity arguments is the old
        // saved state, so it goes in first and the framework's fresh state overwrites its keys.
        outState.putAll(arguments);
        super.onSaveInstanceState(outState);
        Tracker.track(TrackerConfig.DEFAULT);
    }

    /**
     * Handles when the user initiates a new search (user hits the search button on the device).
     * Opens the search screen with the current arguments and query.
     */
    @Override
    public boolean onSearchRequested() {
        Intent intent = new Intent(this, SearchActivity.class);
        // Extras are replaced first and the query is put afterwards, so the current query
        // overrides any QUERY value already in arguments.
        intent.replaceExtras(arguments);
        intent.putExtra(SearchManager.QUERY, query);
        startActivity(intent);
        return false;
    }

}
