/*
 * Runs the bookmark list screen. onCreate shows a horizontal LinearLayout with a fixed id and adds
 * a BookmarkListFragment without arguments unless one was restored. It then makes this activity
 * that fragment's launcher and navigator. launch starts whatever screen the fragment asks for,
 * with the given extras and a forward slide. The options menu offers search, the alert home screen
 * and settings, and long-pressing the search key also opens search.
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

public class BookmarkListActivity extends TDSFragmentActivity implements Launcher, Navigator
{
    BookmarkListFragment listFragment;
    private LinearLayout container;

    @Override
    public final void showMenu()
    {
        openOptionsMenu();
    }

    @Override
    public final void dismiss(Fragment fragment)
    {
        finish();
        // Set right after finish so this pair applies to the closing transition; launch uses the
        // mirrored pair.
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
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Tracker.trackScreen(TrackerConfig.config);

        container = new LinearLayout(this);
        container.setId(R.id.note_fragment_container);
        container.setOrientation(LinearLayout.HORIZONTAL);

        setContentView(container);

        // After a recreation the framework has already restored the fragment into the container.
        FragmentManager fm = getSupportFragmentManager();
        // The lookup uses the same container id as the add below, so a restored fragment is found
        // and no second one is added.
        listFragment = (BookmarkListFragment) fm.findFragmentById(R.id.note_fragment_container);
        if (listFragment == null)
        {
            listFragment = new BookmarkListFragment();

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.note_fragment_container, listFragment);
            transaction.commit();
        }
        // Set on each create, restored fragment included, so the callbacks reach this activity
        // instance.
        listFragment.setLauncher(this);
        listFragment.navigator = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        menu.add(0, 1, 0, R.string.advanced_search);
        // Here item 2 is the alerts entry, which onMenuItemSelected maps to AlertHomeActivity,
        // while the alert screens map id 2 to the bookmark list.
        menu.add(0, 2, 1, R.string.alerts);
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
        // Items 2 and 3 only pick the target and share the startActivity call after the switch.
        // Item 1 returns once search is started, and other ids go to the superclass.
        switch (item.getItemId())
        {
        case 1:
            onSearchRequested();
            return true;
        case 2:
            intent = new Intent(this, AlertHomeActivity.class);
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
        return false;
    }
}
