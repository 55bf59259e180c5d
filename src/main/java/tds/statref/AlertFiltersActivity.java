package tds.statref;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;

/**
 * Hosts AlertFilterListFragment. It implements only Navigator, so it sets no launcher and adds no
 * options menu items of its own.
 */
public class AlertFiltersActivity extends TDSFragmentActivity implements Navigator
{
    AlertFilterListFragment filtersFragment;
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

        // A restored bundle takes priority over the intent extras.
        if (savedInstanceState == null)
        {
            savedInstanceState = getIntent().getExtras();
        }

        // extras is never null after this line.
        extras = savedInstanceState == null ? new Bundle() : savedInstanceState;

        layout = new FragmentContainer(this);

        setContentView(layout);

        filtersFragment = new AlertFilterListFragment();
        filtersFragment.navigator = this;
        filtersFragment.setArguments(extras);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(layout.getId(), filtersFragment);
        transaction.commit();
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
        super.onSaveInstanceState(outState);

        Tracker.trackScreen(TrackerConfig.config);

        // The next onCreate receives these values as savedInstanceState and passes them on as the
        // fragment's arguments.
        outState.putAll(extras);
    }

}
