/*
 * Shows a pull-to-refresh list of alert articles for one system and lets the user turn push
 * notifications for new articles on or off. Each server call goes through a RemoteApi built with
 * this fragment as its listener, and its answer comes back to onResult or onFailure, which pick
 * the handling by ApiMethod. The latest request is kept in pendingTask so that onResume fetches
 * only once and cancelling or destroying can stop it. The last list response in alertData holds
 * the push flag the checkbox shows, so push changes update that flag and then redraw the adapter.
 * Activities for login, filters and article detail are opened through the injected launcher.
 */
package tds.statref;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import tds.statref.alerts.AlertArticle;
import tds.statref.alerts.AlertArticleAdapter;
import tds.statref.alerts.AlertArticlesResponse;
import tds.statref.alerts.PushRegistration;
import tds.statref.api.RemoteApi;
import tds.statref.api.RequestTask;
import tds.statref.api.ResultListener;
import tds.statref.model.LinkResolver;
import tds.statref.model.RegisterPushResponse;
import tds.statref.model.Resource;
import tds.statref.model.TextResponse;
import tds.statref.model2.ApiMethod;
import tds.statref.util.ClientConfig;
import tds.statref.util.LoadingDialog;
import tds.statref.util.StringUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.UiTask;
import tds.statref.util.Utilities;

public class AlertArticleListFragment
       extends Fragment
       implements DialogInterface.OnCancelListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
                  CompoundButton.OnCheckedChangeListener, ResultListener, NavigatorAware, LauncherAware
{
	Navigator navigator;
    private RemoteApi presenter;
	private LoadingDialog progressDialog;
    private LinearLayout rootView;
    private Launcher launcher;
	/**
	 * The most recent request; it stays null until the first fetch, which is what onResume checks
	 * to start loading only once.
	 */
	RequestTask pendingTask = null;
    /**
     * The last article list from the server; it stays null until the first AlertArticlesList
     * result, and setPushEnabled needs it set.
     */
    AlertArticlesResponse alertData = null;
	SwipeRefreshLayout swipeRefresh = null;
	
	/**
	 * It is read from the "systemid" argument or saved state; -1 marks a missing value and makes
	 * onCreateView dismiss the screen, and 1 picks the evidence-alerts title.
	 */
	public int systemId = -1;
	
	
	/**
	 * The checkbox state comes from alertData.registeredForPush through the adapter, so the flag
	 * is changed first and the list is then redrawn; it needs alertData and the list adapter set
	 * by an earlier list result.
	 */
	private void setPushEnabled(boolean enable)
	{
		alertData.registeredForPush = enable;
		final ListView alertList = (ListView)rootView.findViewById(R.id.alertList);
        final AlertArticleAdapter adapter = (AlertArticleAdapter)(alertList.getAdapter());
        adapter.notifyDataSetChanged();	
	}
	
	private void showLoading()
	{
		FragmentActivity activity = getActivity();
		if(activity == null)
			return;
		
		// A dialog still showing is dismissed first, so repeated calls leave only one on screen.
		hideLoading();
		if(swipeRefresh != null)
			swipeRefresh.setRefreshing(true);
		// This fragment is passed as the cancel listener, so cancelling the dialog reaches
		// onCancel, which stops the request and leaves the screen.
		progressDialog = LoadingDialog.show(activity,"",true,this);
	}
	
	
	public final void enablePush()
	{
		final FragmentActivity activity = getActivity();
		if(activity == null)
			return;
		
		showLoading();
		// The first task runs when the device registration succeeds and receives the registration
		// id as its only argument; the second runs on failure with an optional message.
		PushRegistration.register(activity, new UiTask() {
			@Override
			public final void run() {
				try
				{
					if((args == null) ||(args.length != 1))
						return;
	
					if(args[0].getClass() == String.class)
					{
						final String regId = (String)args[0];
						// The loading indicator stays up; the RegisterForPush result in onResult
						// clears it and sets the checkbox from the server's answer.
						pendingTask = presenter.registerForPush(systemId,regId);
					}
				}
				catch(Exception err)
				{
					return;
				}
			}
		},
		new UiTask() {
			@Override
			public final void run() {
				final FragmentActivity activity = getActivity();
				if(activity == null)
					return;
				
				try
				{
					if((args != null) && (args.length == 1) && (args[0].getClass() == String.class))
						Utilities.showToastWithDuration(activity, (String)args[0], true);
						
					// Failure				
					hideLoading();
					// The checkbox goes back to off, because no server registration took place.
					setPushEnabled(false);
				}
				catch(Exception err)
				{
					return;
				}
			}
		});
	}
	
	
	@Override
	public final void onResult(ApiMethod method, Resource resource)
	{
		final FragmentActivity activity = getActivity();
		if(activity == null)
			return;
		
		// Every result clears the indicators first; results for methods not handled below do
		// nothing more.
		hideLoading();
		
		if(method == ApiMethod.AlertArticlesList)
		{
			((TextView)rootView.findViewById(R.id.lblTitle)).setText(getResources().getString(systemId == 1 ? R.string.evidencealerts : R.string.medicalnewsfeed));
            alertData = (AlertArticlesResponse)resource;
			
			final String currentRegId = FcmListenerService.getToken();
			final String localRegId = PushRegistration.getRegistrationId(activity);
			final boolean currentlyRegistered = alertData.registeredForPush;
			// When the server says this device is registered but the current token differs from
			// the stored one (for example stored "a", current "b"), the server record is moved to
			// the new token.
			if(currentlyRegistered && !StringUtils.isEmpty(currentRegId) && !currentRegId.equals(localRegId)) 
			{
				showLoading();
				pendingTask = presenter.updatePushRegistration(systemId, currentRegId, localRegId);
			}
			
	        final AlertArticleAdapter adapter = new AlertArticleAdapter(this,alertData);
			final ListView alertList = (ListView)rootView.findViewById(R.id.alertList);
			alertList.setAdapter(adapter);
		}
		else if(method == ApiMethod.RegisterForPush)
		{
			final RegisterPushResponse response = (RegisterPushResponse)resource;
			final boolean registered = response.registered;
			setPushEnabled(registered);

			// The current token is stored locally whenever it is non-empty, even when the server
			// refused the registration.
			if(!StringUtils.isEmpty(FcmListenerService.getToken()))
				PushRegistration.storeRegistration(activity,FcmListenerService.getToken());

			if(!registered)
			{
				// A server error shows its own message and returns; any other refusal shows a
				// generic message.
				if(response.serverError)
				{
					Utilities.showToast(activity, "Internal Server Error");
					return;
				}
				else 
					Utilities.showToast(activity, "Unable to register for push notifications");
			}
		}
		else if(method == ApiMethod.UnregisterForPush)
		{
			final TextResponse response = (TextResponse)resource;
		
			// Both answers mean the device is no longer registered, so the checkbox is set to off;
			// any other text leaves it checked and shows an error.
			boolean success = response.text.equals("Unregistered") || response.text.equals("Not Registered");
			setPushEnabled(!success);
			
			if(!success)
			{
				Utilities.showToast(activity, "Internal Server Error");
			}					
		}
	}


	@Override
	public final void setLauncher(Launcher launcher) 
	{
		this.launcher = launcher;
	}
	
	@Override
	public final void setNavigator(Navigator navigator)
	{
		this.navigator = navigator;
	}

	
	
	public final void refresh() 
	{
		FragmentActivity activity = getActivity();
		if(activity == null)
			return;
		
		showLoading();
		// The stored registration id is sent so the server can report whether this device is
		// registered; the title stays "Refreshing..." until onResult replaces it.
		pendingTask = presenter.fetchAlertArticlesList(systemId, PushRegistration.getRegistrationId(activity));
		((TextView)rootView.findViewById(R.id.lblTitle)).setText("Refreshing...");
	}

	@Override
	public final void onFailure(ApiMethod method, Resource resource)
	{
		hideLoading();
		Utilities.handleMessage(resource, getActivity());
	}
	
	
	protected final void hideLoading()
	{
		if(swipeRefresh != null)
			swipeRefresh.setRefreshing(false);
		
		if(progressDialog != null && progressDialog.isShowing())	
			progressDialog.dismiss();
	}

	@Override
	public void onCancel(DialogInterface arg0) {
		
		try
		{
			// Only a request that is still running is asked to cancel before the screen is
			// dismissed.
			if(pendingTask != null && !pendingTask.isFinished())
				pendingTask.cancel(false);
			
			navigator.dismiss(this);
		}
		catch(Exception err) {
			return;
		}
	}
	
	
	@Override
	public void onCheckedChanged(CompoundButton view, boolean toggled) 
	{
		if(view.getId() == R.id.cbPushNewArticles)
		{
			final FragmentActivity activity = getActivity();
			if(activity == null)
				return;
			
			if(toggled)
			{
				// Without a logged-in profile the checkbox is turned back off and the login screen
				// opens with "toenablepush" set.
				if(LinkResolver.instance.serverConfig.hasProfile)
				{
					enablePush();
					return;
				}
				else
				{
					setPushEnabled(false);
					Bundle bundle = new Bundle();
					bundle.putInt("systemid",systemId);	
					bundle.putBoolean("toenablepush", true);
					launcher.launch(MySTATRefAccountLoginActivity.class, bundle);	
				}
			}
			else
			{				
				if(LinkResolver.instance.serverConfig.hasProfile)
				{
					FragmentActivity currentActivity = getActivity();
					if(currentActivity != null)
					{
						final String regId = PushRegistration.getRegistrationId(currentActivity);
						// With no stored registration id, nothing is sent and the checkbox simply
						// stays off.
						if(!StringUtils.isEmpty(regId))
						{
							showLoading();
							pendingTask = presenter.unregisterForPush(systemId, regId);
						}
					}
				}
				else
				{
					// Turning push off without a profile only shows a notice; alertData is not
					// changed.
					final String prefix = "You are not currently logged in to a profile.";
					Utilities.showToastWithDuration(activity, prefix,true);	
				}
			}
		}
	}
	
	
	@Override
	public void onClick(final View v)
	{
		if (getActivity() == null)
			return;
		
		if(v.getId() == R.id.btnBack)
		{
			navigator.dismiss(this);
		}
		else if(v.getId() == R.id.ivMenuOpen)
		{
			navigator.showMenu();
		}
		else if(v.getId() == R.id.ivRefresh)
		{
			refresh();
		}
		else if(v.getId() == R.id.btnConfigureFilters)
		{
			// Launch the alert filters screen when logged in, otherwise the login screen
			if(LinkResolver.instance.serverConfig.hasProfile) 
			{
				Bundle bundle = new Bundle();
				bundle.putInt("systemid",systemId);	
				launcher.launch(AlertFiltersActivity.class, bundle);
			}
			else
			{
				Bundle bundle = new Bundle();
				bundle.putInt("systemid",systemId);	
				launcher.launch(MySTATRefAccountLoginActivity.class, bundle);	
			}
		}
		else if(alertData != null)
		{
			// Article rows carry their article id as a String tag under sr_index; views without
			// such a tag are ignored.
			final Object tag = v.getTag(R.id.sr_index);
			if(tag != null && tag.getClass().equals(String.class))
			{
				String articleId = (String)tag;
				
				// This block finds the alert article we clicked on and launches its detail screen
				// Also set static variables for selected article id and type so that we can set their background color
				AlertArticleAdapter.selectedType = this.systemId;
				// The static selection lets the adapter highlight the chosen row, so the list is
				// redrawn right away.
				AlertArticleAdapter.selectedArticleId = articleId;
				final ListView alertList = (ListView)rootView.findViewById(R.id.alertList);
				final AlertArticleAdapter adapter = (AlertArticleAdapter)(alertList.getAdapter());
				adapter.notifyDataSetChanged();
				
				Bundle data = new Bundle();
				
				// This is a linear search by article id; the detail screen opens only when a match
				// was put into the bundle.
				for(AlertArticle article : alertData.articles)
				{					
					if(article.articleId.equals(articleId))
					{
						data.putSerializable("articleinfo", article);
						break;
					}
				}
				
				if(data.size() > 0)
					launcher.launch(AlertArticleActivity.class, data);
			}
		}
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Tracker.track(TrackerConfig.lifecycle);

	    // Without a launcher the screen cannot open other activities, so a login error is shown
	    // and an empty layout is returned instead.
	    if(launcher == null)
    	{
	    	Utilities.showLoginError(getActivity(), null, false);
	    	return new LinearLayout(getActivity());
    	}
		
		// Get the parameters
	    if(savedInstanceState == null) 
	    	savedInstanceState = getArguments();
    	// Saved state has priority over the fragment arguments; both use the "systemid" key that
    	// onSaveInstanceState writes.
    	if(savedInstanceState != null)
			systemId = Utilities.getIntOrDefault(savedInstanceState.getSerializable("systemid"), -1);
	    
	   	rootView = (LinearLayout)inflater.inflate(R.layout.alert_article_list_screen, container, false);

	   	// Bind controls to event handlers
	   	ImageView btnBack = ((ImageView)rootView.findViewById(R.id.btnBack));
	   	btnBack.setOnClickListener(this);
	   	((ImageView)rootView.findViewById(R.id.ivRefresh)).setOnClickListener(this);

	   	// Menu button
		ImageView ivMenuOpen = ((ImageView)rootView.findViewById(R.id.ivMenuOpen));
		// In dual-pane mode the menu button is hidden rather than bound.
		if(ClientConfig.dualPane)
			ivMenuOpen.setVisibility(View.GONE);
		else
			ivMenuOpen.setOnClickListener(this);
	    
	    // On this path presenter and swipeRefresh stay null, so onResume starts no fetch and the
	    // loading helpers skip the refresh indicator.
	    if(systemId == -1)
	    {	        
            final TextView noData = new TextView(getActivity());
            noData.setText("Invalid Argument");
	        final ListView alertList = (ListView)rootView.findViewById(R.id.alertList);
	        rootView.removeView(alertList);
	        rootView.addView(noData); 	        
	        navigator.dismiss(this);
	    }
	    else
	    {
	        presenter = new RemoteApi(this);
            swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.alertListSwipeRefreshLayout);
            swipeRefresh.setOnRefreshListener(this);
            swipeRefresh.setColorSchemeResources(R.color.logo_red, R.color.orange, R.color.yellow, R.color.yellowgreen);
	        btnBack.setOnClickListener(this);	        
	    }

		return rootView;
	}

	
	@Override
	public void onDestroy()
	{
		Tracker.track(TrackerConfig.lifecycle);
		try
		{
			if(pendingTask != null && !pendingTask.isFinished())
				pendingTask.cancel(false);
		}
		catch(Exception err) { }
		super.onDestroy();
	}
	

	@Override
	public void onPause()
	{
		super.onPause();
		Tracker.track(TrackerConfig.lifecycle);
		hideLoading();
		if(rootView == null)
	    	Utilities.showLoginError(getActivity(), null, false);
	}
	

	@Override
	public void onRefresh()
	{
        refresh();
	}

	
	@Override
	public void onResume()
	{
		super.onResume();
		Tracker.track(TrackerConfig.lifecycle);
		if(rootView == null)
	    	Utilities.showLoginError(getActivity(), null, false);
		else
		{
			Activity activity = getActivity();
			if(activity == null)
				return;

			// Fetch the list if no request has been made yet
			if(pendingTask == null && presenter != null)
				pendingTask = presenter.fetchAlertArticlesList(systemId, PushRegistration.getRegistrationId(activity));
		
			// Returning to a screen whose request is still running shows the indicators again,
			// since onPause hid them.
			final boolean loading = (pendingTask != null && !pendingTask.isFinished());
			if(loading)
				showLoading();

			// In dual-pane mode the soft keyboard is closed when this pane comes back.
			if(ClientConfig.dualPane)
				((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		}
	}
	

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		Tracker.track(TrackerConfig.lifecycle);
		savedInstanceState.putSerializable("systemid", systemId);
	}
}
