/*
 * Shows the splash screen with the app's version label. Its menu icon opens the options menu of
 * the TabletActivity passed to the constructor. The lifecycle callbacks report the screen to
 * Tracker and, if no view was created, show the login error.
 */
package tds.statref;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.UserAgent;
import tds.statref.util.Utilities;

public class SplashFragment extends Fragment implements View.OnClickListener
{
	private View rootView;
	
	/**
	 * Null when the framework re-creates the fragment through the no-argument constructor; the
	 * menu icon then does nothing.
	 */
	TabletActivity activity;
	
	public SplashFragment(TabletActivity wrapper)
	{
		this.activity = wrapper;
	}

	/** For the framework, which re-creates the fragment when its activity is re-created. */
	public SplashFragment()
	{
	}
	
	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.ivMenuOpen) {
			// Guards against that null wrapper, so a click after re-creation is ignored.
			if (activity != null)
				activity.openOptionsMenu();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Tracker.setScreen(TrackerConfig.LIFECYCLE);
		
		rootView = inflater.inflate(R.layout.splash_screen, container, false);
        TextView txtSrVersion = (TextView)rootView.findViewById(R.id.txtSrVersion);
        Resources res = this.getResources();
        // The label is the version resource string, a space, and then the app version from
        // UserAgent.
        txtSrVersion.setText(res.getString(R.string.sr_version_label) + " " + UserAgent.getAppVersion());
        ImageView ivMenuOpen = (ImageView) rootView.findViewById(R.id.ivMenuOpen);
        ivMenuOpen.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Tracker.setScreen(TrackerConfig.LIFECYCLE);
		// A null rootView means onCreateView never ran, so the login error is shown instead.
		if (rootView == null)
			Utilities.showLoginError(getActivity(), null, false);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Tracker.setScreen(TrackerConfig.LIFECYCLE);
		if (rootView == null)
			Utilities.showLoginError(getActivity(), null, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Tracker.setScreen(TrackerConfig.LIFECYCLE);

	}

}
