/*
 * Hosts a single DocumentFragment in a horizontal LinearLayout and keeps an arguments bundle that
 * describes the open document. onCreate takes extras from pendingExtras, then from the Intent,
 * then from an empty bundle; the fragment gets a copy and is wired back to this activity for
 * navigation, launching and titles. As the fragment reports onDocumentOpening and
 * onDocumentLoaded, fxid, docid and content are written into arguments, and saveState copies
 * arguments out so a recreated activity can reopen the same document. The activity also supplies
 * the options menu and the slide transitions used for back and launch.
 */
package tds.statref;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.livefront.bridge.Bridge;

import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;

public class DocumentActivity extends TDSFragmentActivity implements StringCallback, ScreenCallbacks, StateHolder, Launcher {
    /**
     * Stays -1 until extras or fragment callbacks provide a title id; only a positive value limits
     * search.
     */
    int fxId = -1;
    private Bundle arguments = null;
    /**
     * Filled by restoreState and read once in onCreate right after Bridge.restoreInstanceState, so
     * a bundle delivered during that call takes priority over the Intent extras.
     */
    private Bundle pendingExtras = null;

    private LinearLayout container;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker.trackActivity(TrackerConfig.LIFECYCLE);

        // Restore state saved through Bridge.
        Bridge.restoreInstanceState(this, savedInstanceState);

        Bundle extras = pendingExtras;
        // Clear the pending extras since they've been read.
        pendingExtras = null;

        // If no extras were found, get whatever was passed as Intent extras
        if (extras == null) extras = getIntent().getExtras();

        // If no extras whatsoever were passed to the screen, then let's at least start with something...
        if(extras == null) extras = new Bundle();

        // We'll hang on to whatever arguments we were passed.
        arguments = extras;

        // Reads the fxid extra, using -1 when it is absent.
        fxId = arguments.getInt("fxid", -1);

        // Setup the layout for the activity.
        container = new LinearLayout(this);
        container.setId(R.id.document_fragment_container);
        container.setOrientation(LinearLayout.HORIZONTAL);
        setContentView(container);
        setTitle("Document Loading...");

        // A recreated activity already has its restored fragment in the container.
        DocumentFragment newFragment = (DocumentFragment) getSupportFragmentManager().findFragmentById(R.id.document_fragment_container);
        if (newFragment == null) {
            newFragment = new DocumentFragment();
            // The fragment gets a shallow copy, so later changes to arguments here do not change
            // the fragment's own bundle.
            newFragment.setArguments((Bundle) extras.clone());

            // Add the fragment to the container layout
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.document_fragment_container, newFragment);
            transaction.commit();
        }
        // The wiring runs for both new and restored fragments, because these references are not
        // part of the fragment's saved state.
        newFragment.setNavigationListener(this);
        newFragment.setLauncher(this);
        newFragment.titleCallback = this;
        // Removing the key keeps it out of the arguments that saveState later copies out.
        arguments.remove("startupdialog");
    }


    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // Long-pressing search opens the search screen.
            onSearchRequested();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }


    @Override
    public boolean onSearchRequested() {
        Intent i = new Intent(this, SearchActivity.class);
        // Passes the current title as a one-item title list only when fxId is positive.
        if (fxId > 0) {
            i.putExtra("titlelist", String.valueOf(fxId));
        }
        startActivity(i);
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The item ids Menu.FIRST to Menu.FIRST + 3 must match the cases in onMenuItemSelected.
        menu.add(0, Menu.FIRST, 0, R.string.advanced_search);
        menu.add(0, Menu.FIRST + 1, 1, R.string.bookmark_list);
        menu.add(0, Menu.FIRST + 2, 2, R.string.alerts);
        menu.add(0, Menu.FIRST + 3, 3, R.string.settings);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Search goes through onSearchRequested; the other items fall through to a single
            // startActivity call.
            case Menu.FIRST:
                onSearchRequested();
                return true;
            case Menu.FIRST + 1:
                intent = new Intent(this, BookmarkListActivity.class);
                break;
            case Menu.FIRST + 2:
                intent = new Intent(this, AlertHomeActivity.class);
                break;
            case Menu.FIRST + 3:
                intent = new Intent(this, SrPreferenceActivity.class);
                break;
            default:
                return super.onMenuItemSelected(featureId, item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Tracker.trackActivity(TrackerConfig.LIFECYCLE);
    }


    @Override
    public void onBookmarksChanged() {
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker.trackActivity(TrackerConfig.LIFECYCLE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Tracker.trackActivity(TrackerConfig.LIFECYCLE);
        Bridge.saveInstanceState(this, outState);
    }

    @Override
    public void onBackPressed() {
        // Finishes with a slide to the right, the reverse of the animation used by launch.
        finish();
        overridePendingTransition(R.anim.slide_left_to_center, R.anim.slide_center_to_right);
    }

    @Override
    public void startScreen(Bundle extras) {
        // Opens a new document screen with the given extras and finishes this one, so the old
        // screen is not left behind it.
        Intent intent = new Intent(this, DocumentActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBack() {
        finish();
        overridePendingTransition(R.anim.slide_left_to_center, R.anim.slide_center_to_right);
    }

    @Override
    public void onStringReceived(String string) {
        // The activity titlebar displays the value of the string.
        setTitle(string);
    }

    @Override
    public void onDocumentOpening(int fxid, int docId, int offset, String docAddress) {
        // The stored fxId only grows here; for example, with fxId 5, a report of 3 keeps 5, but
        // the value is still written to arguments.
        if(fxid > fxId) fxId = fxid;
        arguments.putInt("fxid", fxId);
    }

    @Override
    public void onDocumentLoaded(int fxid, int docId, String title, String content) {
        setTitle(title);

        // Position is stored only when both fxid and docId are known, so -1 in either updates
        // just the title.
        if(fxid != -1 && docId != -1) {
            fxId = fxid;
            arguments.putInt("fxid", fxId);
            arguments.putInt("docid", docId);
            arguments.putString("doccontent", content);
        }
    }

    @Override
    public void saveState(Bundle outState) {
        // Everything in arguments is copied out, including doccontent, so the saved state can be
        // large.
        outState.putAll(arguments);
    }

    @Override
    public void restoreState(Bundle inState) {
        // Only stored here; onCreate uses it and then clears it.
        pendingExtras = inState;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void showMenu() {
        openOptionsMenu();
    }


    @Override
    public void launch(Class target, Bundle extras) {
        // Opens the target screen with the given extras and a slide-in from the right.
        Intent intent = new Intent(this, target);
        intent.putExtras(extras);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_to_center, R.anim.slide_center_to_left);
    }

}
