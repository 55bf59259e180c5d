/*
 * Hosts a TocFragment in a horizontal LinearLayout built in code, and acts as its Launcher,
 * Navigator and SearchQueryListener. The activity's extras serve as the fragment's arguments. They
 * survive recreation because onSaveInstanceState copies them into the saved state, which onCreate
 * prefers over the intent. Unlike the title list, this screen shows its options menu in every
 * case, and search is scoped to the current title by passing its fxid. Launching TitleListActivity
 * returns to an existing list instead of stacking a new one.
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

import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;

public class TocActivity extends TDSFragmentActivity implements SearchQueryListener, Launcher, Navigator {

    private LinearLayout fragmentContainer;
    private Bundle extras = null;
    private String searchQuery = "";

    @Override
    public final void showMenu() {
        this.openOptionsMenu();
    }

    @Override
    public final void dismiss(Fragment sourceFragment) {
        this.finish();
        overridePendingTransition(R.anim.slide_left_to_center, R.anim.slide_center_to_right);
    }

    @Override
    public final void launch(Class cls, Bundle extras) {
        Intent intent = new Intent(this, cls);
        // FLAG_ACTIVITY_CLEAR_TOP returns to a TitleListActivity already in the task and closes
        // the screens above it, rather than piling another list on top.
        if (cls == TitleListActivity.class) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtras(extras);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_to_center, R.anim.slide_center_to_left);
    }

    @Override
    public final void onQueryChanged(String query) {
        searchQuery = query;
    }

    /**
     * Back leaves the same way dismiss does.
     */
    @Override
    public void onBackPressed() {
        // finish with the slide-right animation
        this.finish();
        overridePendingTransition(R.anim.slide_left_to_center, R.anim.slide_center_to_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker.traceLifecycle(TrackerConfig.DEFAULT);
        // Saved state wins over the intent, so a recreated activity keeps the extras stored in
        // onSaveInstanceState. An empty bundle stands in when neither exists, so later reads of
        // extras never hit null.
        extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }

        fragmentContainer = new LinearLayout(this);
        fragmentContainer.setId(R.id.toc_fragment_container);
        fragmentContainer.setOrientation(LinearLayout.HORIZONTAL);
        setContentView(fragmentContainer);

        // A recreated activity already has its restored fragment in the container.
        TocFragment tocFragment = (TocFragment) getSupportFragmentManager().findFragmentById(R.id.toc_fragment_container);
        if (tocFragment == null) {
            tocFragment = new TocFragment();
            // Only a new fragment gets the extras as arguments; a restored fragment keeps the
            // arguments it was created with.
            tocFragment.setArguments(extras);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.toc_fragment_container, tocFragment);
            transaction.commit();
        }
        tocFragment.navigator = this;
        tocFragment.setLauncher(this);
        tocFragment.searchListener = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base result is ignored and the four items are added every time. Their ids match the
        // cases in onMenuItemSelected.
        super.onCreateOptionsMenu(menu);
        menu.add(0, 1, 0, R.string.advanced_search);
        menu.add(0, 2, 1, R.string.bookmark_list);
        menu.add(0, 3, 2, R.string.alerts);
        menu.add(0, 4, 3, R.string.settings);

        return true;
    }

    @Override
    public boolean onKeyLongPress (int keyCode, KeyEvent event)
    {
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
        switch (item.getItemId()) {
            // Id 1 runs search, ids 2 to 4 share the startActivity below, and other ids go to the
            // base class.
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
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copies every key of extras, which onCreate reads back as its extras on recreation. On a
        // recreated activity extras is the old saved state, so it goes in first and the
        // framework's fresh state overwrites its keys.
        outState.putAll(extras);
        super.onSaveInstanceState(outState);
        Tracker.traceLifecycle(TrackerConfig.DEFAULT);
    }

    @Override
    public boolean onSearchRequested() {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("query", searchQuery);
        // The title id is sent as a string under "titlelist". A missing fxid reads as 0 and is
        // sent as "0".
        intent.putExtra("titlelist", String.valueOf(extras.getInt("fxid")));
        startActivity(intent);
        return false;
    }
}
