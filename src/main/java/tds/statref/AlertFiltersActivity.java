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

        // After a recreation the framework has already restored the fragment into the container.
        FragmentManager fm = getSupportFragmentManager();
        filtersFragment = (AlertFilterListFragment) fm.findFragmentById(layout.getId());

        if (filtersFragment == null)
        {
            filtersFragment = new AlertFilterListFragment();
            filtersFragment.setArguments(extras);

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(layout.getId(), filtersFragment);
            transaction.commit();
        }

        filtersFragment.navigator = this;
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
        // The next onCreate receives these values as savedInstanceState and passes them on as the
        // arguments of a fragment it adds. The super call comes after, so the framework's fresh
        // state replaces any older copy of it that extras holds.
        outState.putAll(extras);

        super.onSaveInstanceState(outState);

        Tracker.trackScreen(TrackerConfig.config);
    }

}
