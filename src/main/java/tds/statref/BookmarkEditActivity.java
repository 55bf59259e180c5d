/*
 * Hosts the bookmark editing fragment in a horizontal LinearLayout and keeps the index of the
 * edited bookmark across recreation. onCreate reads index from saved state, or from the intent
 * extras on a first start, and passes that same bundle to a new fragment as its arguments. It then
 * registers this activity as the fragment's launcher, navigator and change listener.
 * Tracker.trackScreenEvent is called on create, resume, pause and state save.
 */
package tds.statref;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

public class BookmarkEditActivity extends TDSFragmentActivity implements BookmarkChangeListener, Launcher, Navigator
{
    BookmarkEditFragment editFragment;
    private LinearLayout container;
    int bookmarkIndex;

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
    }

    @Override
    public final void onBookmarkChanged()
    {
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

        Tracker.trackScreenEvent(TrackerConfig.config);

        container = new LinearLayout(this);
        // The fixed id lets findFragmentById locate a fragment the framework restored into this
        // view.
        container.setId(R.id.note_fragment_container);
        container.setOrientation(LinearLayout.HORIZONTAL);

        setContentView(container);

        if (savedInstanceState == null)
        {
            savedInstanceState = getIntent().getExtras();
        }
        if (savedInstanceState != null)
        {
            // -1 is passed as the fallback to getIntOrDefault. If both bundles are null, this line
            // is skipped and the field keeps its int default of 0.
            bookmarkIndex = Utilities.getIntOrDefault(savedInstanceState.getSerializable("index"), -1);
        }

        // After a recreation the framework has already restored the fragment into the container.
        FragmentManager fm = getSupportFragmentManager();
        editFragment = (BookmarkEditFragment) fm.findFragmentById(R.id.note_fragment_container);

        if (editFragment == null)
        {
            editFragment = new BookmarkEditFragment();
            // The bundle here is the saved state, the intent extras, or null when neither exists.
            editFragment.setArguments(savedInstanceState);

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.note_fragment_container, editFragment);
            transaction.commit();
        }

        editFragment.setLauncher(this);
        editFragment.navigator = this;
        // All three callbacks are set again on each create, so a restored fragment reaches this
        // instance.
        editFragment.listener = this;

    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        // Long-pressing the search key opens SearchActivity through onSearchRequested and consumes
        // the event.
        if (keyCode == KeyEvent.KEYCODE_SEARCH)
        {
            onSearchRequested();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Tracker.trackScreenEvent(TrackerConfig.config);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Tracker.trackScreenEvent(TrackerConfig.config);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // index is added after super, into the outState the framework has already filled.
        super.onSaveInstanceState(outState);
        Tracker.trackScreenEvent(TrackerConfig.config);
        // Stored under "index" as a Serializable so that getSerializable in onCreate reads it
        // back.
        outState.putSerializable("index", bookmarkIndex);
    }

    @Override
    public boolean onSearchRequested()
    {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
        return false;
    }
}
