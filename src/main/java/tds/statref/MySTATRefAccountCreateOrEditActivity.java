package tds.statref;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;

/**
 * Hosts a single AccountFragment and serves as its launcher and navigator.
 */
public class MySTATRefAccountCreateOrEditActivity extends TDSFragmentActivity implements Launcher, Navigator
{
	Bundle arguments;
	AccountFragment fragment;
	private View contentView;

	@Override
	public final void showMenu()
	{
        this.openOptionsMenu();
    }

	@Override
	public final void dismiss(Fragment f)
	{
		// RESULT_FIRST_USER is set only when the fragment produced a result intent; otherwise the
		// caller sees the default result.
		if (this.fragment.resultIntent != null)
			setResult(RESULT_FIRST_USER, this.fragment.resultIntent);

		this.finish();
		this.overridePendingTransition(R.anim.slide_left_to_center, R.anim.slide_center_to_right);
	}

	@Override
	public final void launch(Class screen, Bundle arguments)
	{
		Intent intent = new Intent(this, screen);
		intent.putExtras(arguments);
		this.startActivity(intent);
		this.overridePendingTransition(R.anim.slide_right_to_center, R.anim.slide_center_to_left);
	}

    @Override
	public void onBackPressed()
	{
		// Back is left to the fragment's cancel rather than finishing the activity here.
		this.fragment.cancel();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Tracker.track(TrackerConfig.ACTIVITY);

		// Saved state wins over intent extras. A missing bundle becomes an empty one, so
		// setArguments and putAll always receive a Bundle.
		Bundle extras = (savedInstanceState == null) ? getIntent().getExtras(): savedInstanceState;
		if (extras == null)
			extras = new Bundle();
		
		this.arguments = extras;
		this.contentView = new FragmentContainer(this);
        this.setContentView(this.contentView);

        // After a recreation the framework has already restored the fragment into the container.
        FragmentManager fragman = getSupportFragmentManager();
        this.fragment = (AccountFragment) fragman.findFragmentById(this.contentView.getId());
        if (this.fragment == null)
        {
            this.fragment = new AccountFragment();
            this.fragment.setArguments(extras);

            FragmentTransaction trans = fragman.beginTransaction();
            trans.add(this.contentView.getId(), this.fragment);
            trans.commit();
        }
        this.fragment.setLauncher(this);
        this.fragment.navigator = this;
	}

	@Override
    public void onPause()
	{
        super.onPause();
		Tracker.track(TrackerConfig.ACTIVITY);
    }

	@Override
    public void onResume()
	{
        super.onResume();
		Tracker.track(TrackerConfig.ACTIVITY);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        // Saves the original arguments again, so a recreated activity keeps the same bundle. The
        // super call comes after, so the framework's fresh state replaces any older copy of it.
        outState.putAll(this.arguments);
        super.onSaveInstanceState(outState);
        Tracker.track(TrackerConfig.ACTIVITY);
    }
}
