/*
 * Hosts a TitleListFragment in a horizontal LinearLayout built in code, and acts as that
 * fragment's Launcher, Navigator and SearchQueryListener. Through these, the fragment opens
 * screens, dismisses itself and reports its query through this activity. onCreate takes a private
 * copy of the launching extras. onResume then reads and removes the alert keys in that copy, so it
 * forwards to an alert screen at most once. The options menu and search open only when the
 * fragment reports hasTitles, and search carries the last query the fragment sent to
 * onQueryChanged.
 */
package tds.statref;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import tds.statref.alerts.AlertArticle;
import tds.statref.model.FxDownloader;
import tds.statref.model.LinkResolver;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;

public class TitleListActivity extends TDSFragmentActivity implements SearchQueryListener, Launcher, Navigator {
    private LinearLayout fragmentContainer;
    TitleListFragment titleListFragment;
    /**
     * Holds the last query from the fragment. It stays "" until onQueryChanged runs, so an early
     * search sends SearchActivity an empty query.
     */
    private String searchQuery = "";
    Bundle extras;

    @Override
    public final void showMenu() {
        openOptionsMenu();
    }

    /**
     * Closes this screen with the reverse of the slide used by launch, so leaving mirrors
     * entering.
     */
    @Override
    public final void dismiss(Fragment sourceFragment) {
        finish();
        overridePendingTransition(R.anim.slide_left_to_center, R.anim.slide_center_to_right);
    }

    /**
     * Starts cls with the given extras and slides the new screen in from the right. onResume uses
     * this for every alert hand-off.
     */
    @Override
    public final void launch(Class cls, Bundle extras) {
        Intent intent = new Intent(this, cls);
        intent.putExtras(extras);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_to_center, R.anim.slide_center_to_left);
    }

    @Override
    public final void onQueryChanged(String query) {
        searchQuery = query;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker.traceLifecycle(TrackerConfig.DEFAULT);
        // Requires the launching intent to carry extras. onResume removes one-shot keys from this
        // copy, so a later resume does not repeat the alert hand-off. A recreated activity made
        // the hand-off already and starts without them.
        extras = savedInstanceState != null ? new Bundle() : (Bundle)getIntent().getExtras().clone();

        fragmentContainer = new LinearLayout(this);
        fragmentContainer.setId(R.id.toc_fragment_container);
        fragmentContainer.setOrientation(LinearLayout.HORIZONTAL);
        setContentView(fragmentContainer);

        // A recreated activity already has its restored fragment in the container.
        titleListFragment = (TitleListFragment) getSupportFragmentManager().findFragmentById(R.id.toc_fragment_container);
        if (titleListFragment == null) {
            titleListFragment = new TitleListFragment();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.toc_fragment_container, titleListFragment);
            transaction.commit();
        }
        titleListFragment.setLauncher(this);
        titleListFragment.navigator = this;
        titleListFragment.searchListener = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // Items are added only once the fragment has titles; otherwise the base result decides
        // whether a menu shows. Ids 1 to 4 are the ones onMenuItemSelected maps to its actions.
        if (titleListFragment != null && titleListFragment.hasTitles) {
            menu.add(0, 1, 0, R.string.advanced_search);
            menu.add(0, 2, 1, R.string.bookmark_list);
            menu.add(0, 3, 2, R.string.alerts);
            menu.add(0, 4, 3, R.string.settings);
            return true;
        } else {
            return result;
        }
    }

    @Override
    public void onDestroy()
    {
        Tracker.traceLifecycle(TrackerConfig.DEFAULT);
        // Detaches the window that onResume handed to FxDownloader.
        FxDownloader.attachWindow(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyLongPress (int keyCode, KeyEvent event)
    {
        // A long press of the search key runs the same title-guarded search as the menu item. The
        // event counts as handled even when no search starts.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            onSearchRequested();
            return true;
        } else {
            return super.onKeyLongPress(keyCode, event);
        }
    }

    @Override
    public boolean onMenuItemSelected (int featureId, MenuItem item) {

        Intent intent = null;
        // Id 1 opens search without starting an activity here. Ids 2 to 4 fall through to the
        // shared startActivity below, and other ids go to the base class.
        switch (item.getItemId()) {
            case 1: onSearchRequested(); return true;
            case 2: intent = new Intent(this, BookmarkListActivity.class); break;
            case 3: intent = new Intent(this, AlertHomeActivity.class); break;
            case 4: intent = new Intent(this, SrPreferenceActivity.class); break;
            default: return super.onMenuItemSelected(featureId, item);
         }

        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Tracker.traceLifecycle(TrackerConfig.DEFAULT);
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker.traceLifecycle(TrackerConfig.DEFAULT);
        // Restarts the login check timer on each return to this screen.
        LoginActivity.resetCheckTimer(true);
        // The window stays attached to FxDownloader while this screen is in front; onDestroy
        // clears it.
        FxDownloader.attachWindow(getWindow());

        AlertArticle articleInfo = (AlertArticle)extras.getSerializable("articleinfo");
        int systemId = extras.getInt("systemid", -1);
        boolean gotoAlertHome = extras.getBoolean("goto_alert_home", false);
        // The keys are removed right after reading and before any launch. When this screen resumes
        // after the alert screen closes, all three read as absent and nothing is launched.
        extras.remove("articleinfo");
        extras.remove("systemid");
        extras.remove("goto_alert_home");

        // An article takes priority over a bare system id, which takes priority over
        // goto_alert_home. When LinkResolver.offlineDisabled is set, each alert case lands on
        // AlertHomeActivity instead. Example: extras {systemid=7} with offline enabled launches
        // AlertListActivity with systemid 7.
        if (articleInfo != null) {
            if (LinkResolver.offlineDisabled) {
                launch(AlertHomeActivity.class, new Bundle());
            } else {
                Bundle bundle = new Bundle();
                bundle.putSerializable("articleinfo", articleInfo);
                if (systemId != -1) bundle.putInt("systemid", systemId);
                launch(AlertArticleActivity.class, bundle);
            }
        } else {
            if (systemId != -1) {
                if (LinkResolver.offlineDisabled) {
                    launch(AlertHomeActivity.class, new Bundle());
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt("systemid", systemId);
                    launch(AlertListActivity.class, bundle);
                }
            } else if (gotoAlertHome) {
                launch(AlertHomeActivity.class, new Bundle());
            }
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Searches only when the fragment has titles; the result is false in both cases.
        if (titleListFragment != null && titleListFragment.hasTitles) {
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("query", searchQuery);
            startActivity(intent);
        }
        return false;
    }

}
