/*
 * Runs a single alert article screen. onCreate settles the argument bundle, builds the container
 * and adds the article fragment or reattaches a restored one, and the fragment then calls back
 * into launch, dismiss and showMenu. The options menu and a long press on the search key lead to
 * the search, bookmark or settings screens. Tracker.trackScreen is called with one shared config
 * on create, resume, pause and state save.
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
import android.view.View;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;

/**
 * Hosts one AlertArticleFragment in a FragmentContainer and serves as that fragment's Launcher and
 * Navigator. Its extras come from the restored state, or else from the starting intent's
 * extras.
 */
public class AlertArticleActivity extends TDSFragmentActivity implements Launcher, Navigator
{
    AlertArticleFragment articleFragment;
    /**
     * Never null after onCreate, because an empty Bundle is used when there is no saved state and
     * no intent extras, so putAll in onSaveInstanceState always has a bundle to copy.
     */
    Bundle extras;

    private View layout;

    @Override
    public final void showMenu()
    {
        openOptionsMenu();
    }

    @Override
    public final void dismiss(Fragment fragment)
    {
        finish();
        // Called right after finish so that this pair drives the closing transition; launch uses
        // the mirrored pair for forward moves.
        overridePendingTransition(R.anim.slide_left_to_center, R.anim.slide_center_to_right);
    }

    @Override
    public final void launch(Class activityClass, Bundle extras)
    {
        Intent intent = new Intent(this, activityClass);
        intent.putExtras(extras);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_to_center, R.anim.slide_center_to_left);
    }

    @Override
    public void onBackPressed()
    {
        finish();
        overridePendingTransition(R.anim.slide_left_to_center, R.anim.slide_center_to_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Tracker.trackScreen(TrackerConfig.config);

        // A saved bundle wins. Intent extras are read only on a first start, when no state exists
        // yet.
        if (savedInstanceState == null)
        {
            savedInstanceState = getIntent().getExtras();
        }

        extras = savedInstanceState == null ? new Bundle() : savedInstanceState;

        layout = new FragmentContainer(this);

        setContentView(layout);

        // After a recreation the framework has already restored the fragment into the container.
        FragmentManager fm = getSupportFragmentManager();
        articleFragment = (AlertArticleFragment) fm.findFragmentById(layout.getId());

        if (articleFragment == null)
        {
            articleFragment = new AlertArticleFragment();
            articleFragment.setArguments(extras);

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(layout.getId(), articleFragment);
            transaction.commit();
        }

        // Set again on every create, for a restored fragment too, so its callbacks reach this
        // activity instance and not a destroyed one.
        articleFragment.setLauncher(this);
        articleFragment.navigator = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        menu.add(0, 1, 0, R.string.advanced_search);
        menu.add(0, 2, 1, R.string.bookmark_list);
        menu.add(0, 3, 2, R.string.settings);
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_SEARCH)
        {
            onSearchRequested();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        Intent intent;
        // Item 1 returns as soon as search is opened. Items 2 and 3 only pick a target class and
        // break out to the shared startActivity below. Any other id goes to the superclass. For
        // example, the bookmark item (id 2) starts BookmarkListActivity with no custom transition.
        switch (item.getItemId())
        {
        case 1:
            onSearchRequested();
            return true;
        case 2:
            intent = new Intent(this, BookmarkListActivity.class);
            break;
        case 3:
            intent = new Intent(this, SrPreferenceActivity.class);
            break;
        default:
            return super.onMenuItemSelected(featureId, item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Tracker.trackScreen(TrackerConfig.config);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Tracker.trackScreen(TrackerConfig.config);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Copies the arguments into the saved state, so a recreated activity keeps the same values.
        // The super call comes after, so the framework's fresh state replaces any older copy of it
        // that extras holds after a recreation.
        outState.putAll(extras);

        super.onSaveInstanceState(outState);

        Tracker.trackScreen(TrackerConfig.config);
    }

    @Override
    public boolean onSearchRequested()
    {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
        // Returns false even after starting SearchActivity, and the callers in this class ignore
        // the value and return true themselves.
        return false;
    }
}
