/*
 * Runs the alert home screen. onCreate builds the container, adds an AlertListFragment without
 * arguments or reattaches the restored one, and registers this activity as that fragment's
 * launcher and navigator. The fragment then opens further screens through launch and closes this
 * one through dismiss. The options menu and the long-press search key lead to the search, bookmark
 * or settings screens.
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

public class AlertHomeActivity extends TDSFragmentActivity implements Launcher, Navigator
{
    AlertListFragment homeFragment;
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
        overridePendingTransition(R.anim.slide_left_to_center, R.anim.slide_center_to_right);
    }

    @Override
    public final void launch(Class activityClass, Bundle extras)
    {
        // Starts the activity with the given extras and then sets the forward slide, the mirror of
        // the pair dismiss uses.
        Intent intent = new Intent(this, activityClass);
        intent.putExtras(extras);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_to_center, R.anim.slide_center_to_left);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Tracker.trackScreen(TrackerConfig.config);

        layout = new FragmentContainer(this);

        setContentView(layout);

        // After a recreation the framework has already restored the fragment into the container.
        FragmentManager fm = getSupportFragmentManager();
        homeFragment = (AlertListFragment) fm.findFragmentById(layout.getId());

        if (homeFragment == null)
        {
            // Created with no arguments, and this class saves no state of its own beyond what the
            // framework keeps.
            homeFragment = new AlertListFragment();

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(layout.getId(), homeFragment);
            transaction.commit();
        }

        // Set again on each create, a restored fragment included, so its callbacks reach this
        // activity instance.
        homeFragment.setLauncher(this);
        homeFragment.navigator = this;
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
        // Items 2 and 3 break out to the shared startActivity call, and item 1 returns after
        // opening search. Ids other than 1 to 3 go to the superclass. For example, the settings
        // item (id 3) starts SrPreferenceActivity.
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
    public boolean onSearchRequested()
    {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
        // Returning false does not undo the start, and the callers here return true on their own.
        return false;
    }
}
