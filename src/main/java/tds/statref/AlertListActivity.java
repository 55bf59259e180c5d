/*
 * Runs one list of alert articles and reloads it when a screen it launched comes back. launch
 * starts screens for a result, and onActivityResult then either turns on push for the list or
 * refreshes it. The argument bundle comes from saved state or the intent extras, goes into a new
 * fragment, and is written back in onSaveInstanceState. A fourth menu item refreshes the list on
 * demand.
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
import tds.statref.model.LinkResolver;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

public class AlertListActivity extends TDSFragmentActivity implements Launcher, Navigator
{
    AlertArticleListFragment listFragment;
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
        overridePendingTransition(R.anim.slide_left_to_center, R.anim.slide_center_to_right);
    }

    @Override
    public final void launch(Class activityClass, Bundle extras)
    {
        Intent intent = new Intent(this, activityClass);
        intent.putExtras(extras);
        // Every launch uses request code 0, so onActivityResult cannot tell which screen returned
        // and does not read the code.
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.slide_right_to_center, R.anim.slide_center_to_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not read either. A null intent, or a false or absent toenablepush
        // flag, leads to a plain refresh. For example, data with toenablepush set to true while a
        // profile exists calls enablePush and skips the refresh.
        if (data != null && data.getBooleanExtra("toenablepush", false))
        {
            // With no profile, an error alert is shown and the list is neither switched to push
            // nor refreshed.
            if (LinkResolver.instance.serverConfig.hasProfile)
            {
                listFragment.enablePush();
            }
            else
            {
                Utilities.showAlert(this, "Internal application error: Not logged in to profile");
            }
        }
        else
        {
            listFragment.refresh();
        }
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

        if (savedInstanceState == null)
        {
            savedInstanceState = getIntent().getExtras();
        }

        // An empty Bundle is used when both sources are null, so onSaveInstanceState always has a
        // bundle to copy.
        extras = savedInstanceState == null ? new Bundle() : savedInstanceState;

        layout = new FragmentContainer(this);

        setContentView(layout);

        // After a recreation the framework has already restored the fragment into the container.
        FragmentManager fm = getSupportFragmentManager();
        listFragment = (AlertArticleListFragment) fm.findFragmentById(layout.getId());

        if (listFragment == null)
        {
            listFragment = new AlertArticleListFragment();
            listFragment.setArguments(extras);

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(layout.getId(), listFragment);
            transaction.commit();
        }

        // listFragment must be assigned here before any result arrives, because onActivityResult
        // and menu item 4 call it directly. The callbacks are set again so that a restored
        // fragment reaches this instance.
        listFragment.setLauncher(this);
        listFragment.navigator = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        menu.add(0, 1, 0, R.string.advanced_search);
        menu.add(0, 2, 1, R.string.bookmark_list);
        menu.add(0, 3, 2, R.string.settings);
        // Unlike the other items, this title is a literal string, not a resource; id 4 maps to
        // refresh in onMenuItemSelected.
        menu.add(0, 4, 3, "Refresh");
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
        switch (item.getItemId())
        {
        case 1:
            onSearchRequested();
            return true;
        case 2:
            // intent is declared inside case 2, but its scope is the whole switch block, so case 3
            // assigns the same variable. Moving or deleting case 2 would stop case 3 from
            // compiling.
            Intent intent = new Intent(this, BookmarkListActivity.class);
            startActivity(intent);
            return true;
        case 3:
            intent = new Intent(this, SrPreferenceActivity.class);
            startActivity(intent);
            return true;
        case 4:
            listFragment.refresh();
            return true;
        default:
            return super.onMenuItemSelected(featureId, item);
        }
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
        // These values come back as savedInstanceState. The super call comes after, so the
        // framework's fresh state replaces any older copy of it that extras holds.
        outState.putAll(extras);
        super.onSaveInstanceState(outState);
        Tracker.trackScreen(TrackerConfig.config);
    }

    @Override
    public boolean onSearchRequested()
    {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
        return false;
    }
}
