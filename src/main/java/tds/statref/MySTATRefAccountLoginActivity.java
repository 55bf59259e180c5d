package tds.statref;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import tds.statref.util.StringUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;

/**
 * Hosts a LoginFragment inside a FragmentContainer and acts as its launcher and navigator. It
 * also feeds credentials returned from launched screens back into the fragment.
 */
public class MySTATRefAccountLoginActivity extends TDSFragmentActivity implements Launcher, Navigator {
    /**
     * The LoginFragment which will handle all of the heavy-lifting.
     */
    LoginFragment loginFragment;
    Bundle arguments;
    private View container;

    @Override
    public final void showMenu() {
        openOptionsMenu();
    }


    @Override
    public final void dismiss(Fragment f) {
        finish();
        overridePendingTransition(R.anim.slide_left_to_center, R.anim.slide_center_to_right);
    }

    @Override
    public final void launch(Class cls, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        intent.putExtras(bundle);
        // Started for a result so that onActivityResult can receive credentials from the launched
        // screen. The request code is not checked there.
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.slide_right_to_center, R.anim.slide_center_to_left);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            String email = data.getStringExtra("un");
            String password = data.getStringExtra("pw");

            boolean uHasValue = StringUtils.isEmpty(email) == false;
            boolean pHasValue = StringUtils.isEmpty(password) == false;

            // A login starts only on RESULT_FIRST_USER with both the "un" and "pw" extras
            // non-empty. Any other result, or missing data, is ignored.
            if (resultCode == RESULT_FIRST_USER && uHasValue && pHasValue) {
                loginFragment.login(email, password, this);
            }
        }
    }


    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_left_to_center,
                R.anim.slide_center_to_right);
    }

    /**
     * If on creation savedInstanceState has a non-null value, then it is being restored from a
     * previous state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker.track(TrackerConfig.DEFAULT);


        container = new FragmentContainer(this);

        setContentView(container);

        // On restore the saved bundle replaces the intent extras. onSaveInstanceState copies
        // arguments into it, so the same values come back. With neither present, an empty bundle
        // is used.
        Bundle extras =
                (savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState;
        arguments = (extras == null) ? new Bundle() : extras;

        // After a recreation the framework has already restored the fragment into the container.
        loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentById(container.getId());
        if (loginFragment == null) {
            // Create a new Fragment to be placed in the activity layout
            loginFragment = new LoginFragment();
            loginFragment.setArguments(arguments);

            // Add the fragment to the 'container' FragmentContainer
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(container.getId(), loginFragment);
            transaction.commit();
        }

        // Callbacks are wired before the fragment's view is created, which is when it first calls
        // back into this activity.
        loginFragment.setLauncher(this);
        loginFragment.navigator = this;

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item ids 1 to 3 must match the cases in onMenuItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.advanced_search);
        menu.add(Menu.NONE, 2, 1, R.string.bookmark_list);
        menu.add(Menu.NONE, 3, 2, R.string.settings);
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            onSearchRequested();
            return true;
        }

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case 1:
                onSearchRequested();
                return true;

            case 2:
                i = new Intent(this, BookmarkListActivity.class);
                startActivity(i);
                return true;

            case 3:
                i = new Intent(this, SrPreferenceActivity.class);
                startActivity(i);
                return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onPause() {
        super.onPause();
        Tracker.track(TrackerConfig.DEFAULT);
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker.track(TrackerConfig.DEFAULT);
    }

    /**
     * Save any data that needs to be preserved across configuration changes (such as a rotation).
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copied into the saved state so that onCreate can rebuild arguments from it after a
        // configuration change. The super call comes after, so the framework's fresh state
        // replaces any older copy of it.
        outState.putAll(arguments);
        super.onSaveInstanceState(outState);
        Tracker.track(TrackerConfig.DEFAULT);
    }

    /**
     * Handles when the user initiates a new search (user hits the search button on the device).
     * Opens the search screen.
     */
    @Override
    public boolean onSearchRequested() {
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
        return false;
    }

}
