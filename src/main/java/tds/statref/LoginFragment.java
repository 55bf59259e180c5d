/*
 * Collects a user name and password and registers the device to that profile through RemoteApi,
 * sending the push registration id along. onResult handles the RegisterDeviceToProfile reply: on
 * success it may launch the alert filters screen, sets RESULT_FIRST_USER with the stored arguments
 * and dismisses; on failure it shows a toast. The arguments bundle comes from saved state,
 * fragment arguments or a new Bundle, and onSaveInstanceState writes it back so it survives
 * recreation. A progress dialog shows while the request runs, and cancelling that dialog cancels
 * the request.
 */
package tds.statref;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import tds.statref.alerts.PushRegistration;
import tds.statref.api.RemoteApi;
import tds.statref.api.RequestTask;
import tds.statref.api.ResultListener;
import tds.statref.model.RegisterDeviceResponse;
import tds.statref.model.Resource;
import tds.statref.model2.ApiMethod;
import tds.statref.util.ClientConfig;
import tds.statref.util.LoadingDialog;
import tds.statref.util.StringUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

public final class LoginFragment extends Fragment
		implements DialogInterface.OnCancelListener, View.OnClickListener, ResultListener,
		NavigatorAware, LauncherAware
{
	/**
	 * Current registration request; cleared when the progress dialog is cancelled.
	 */
	RequestTask task = null;
	private RemoteApi service;
	private Launcher launcher;
	Navigator navigator;
	private LoadingDialog progress;
	private View rootView;
	/**
	 * Never null after onCreateView; its contents go into both result Intents and into saved
	 * state.
	 */
	private Bundle arguments;

	private void showProgress()
	{
		FragmentActivity a = this.getActivity();
		if (a == null)
		{
			return;
		}
		hideProgress();
		// This fragment is passed as the listener, so cancelling the dialog reaches onCancel and
		// stops the request.
		progress = LoadingDialog.show(a, "", true, this);
	}

	private void hideProgress()
	{
		if (progress != null && progress.isShowing())
		{
			progress.dismiss();
		}
	}

	/**
	 * Fills both fields and starts registration as if the user had typed and submitted them, but
	 * without the empty check in onClick; it needs rootView and service from onCreateView.
	 */
	public final void login(String user, String pass, Activity a)
	{
		EditText txtUser = (EditText) rootView.findViewById(R.id.txtUser);
		EditText txtPass = (EditText) rootView.findViewById(R.id.txtPass);
		txtUser.setText(user);
		txtPass.setText(pass);
		task = service.registerDeviceToProfile(
				user, pass, PushRegistration.getRegistrationId(a));
		showProgress();
	}

	@Override
	public final void onResult(ApiMethod method, Resource result)
	{
		FragmentActivity a = this.getActivity();
		if (a == null)
		{
			return;
		}

		hideProgress();

		if (method == ApiMethod.RegisterDeviceToProfile)
		{
			RegisterDeviceResponse resp = (RegisterDeviceResponse) result;

			if (resp.success)
			{
				// Alert filters open only when "toenablepush" is absent or false and
				// ClientConfig.clientFlag is off; the launch gets a copy of the arguments.
				if (!arguments.getBoolean("toenablepush", false))
				{
					if (!ClientConfig.clientFlag)
					{
						Bundle b = new Bundle();
						if (arguments != null)
						{
							b.putAll(arguments);
						}
						launcher.launch(AlertFiltersActivity.class, b);
					}
				}
				// Every success returns RESULT_FIRST_USER with the arguments as extras, whether or
				// not the filters screen was launched.
				Intent returnIntent = new Intent();
				returnIntent.putExtras(arguments);
				a.setResult(Activity.RESULT_FIRST_USER, returnIntent);
				navigator.dismiss(this);
			} else
			{
				// A blank server error falls back to "Unknown error".
				if (!StringUtils.isBlank(resp.error))
				{
					Utilities.showToast(a, resp.error);
				} else
				{
					Utilities.showToast(a, "Unknown error");
				}
			}
		}
	}

	@Override
	public final void setLauncher(Launcher l)
	{
		launcher = l;
	}

	@Override
	public final void setNavigator(Navigator n)
	{
		navigator = n;
	}

	@Override
	public final void onFailure(ApiMethod method, Resource result)
	{
		hideProgress();
		Utilities.handleMessage(result, this.getActivity());
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		// Only cancelling the progress dialog stops the request; cancel(true) may interrupt it,
		// and clearing task keeps onResume from showing progress again.
		if ((dialog == progress) && (task != null))
		{
			task.cancel(true);
			task = null;
		}
	}

	@Override
	public final void onClick(View v)
	{
		Activity a = this.getActivity();
		if (a == null)
		{
			return;
		}

		// Both fields are read for every button because Create Account passes them along.
		EditText txtUser = (EditText) rootView.findViewById(R.id.txtUser);
		EditText txtPass = (EditText) rootView.findViewById(R.id.txtPass);
		String user = txtUser.getText().toString();
		String pass = txtPass.getText().toString();

		if (v.getId() == R.id.btnLogin)
		{
			if ((StringUtils.isEmpty(user)) || (StringUtils.isEmpty(pass)))
			{
				Utilities.showToast(a, "Please provide a user name and password");
			} else
			{
				task = service.registerDeviceToProfile(
						user, pass, PushRegistration.getRegistrationId(a));
				showProgress();
			}
		} else if (v.getId() == R.id.btnBack)
		{
			Intent returnIntent = new Intent();
			returnIntent.putExtras(arguments);
			a.setResult(Activity.RESULT_CANCELED, returnIntent);
			navigator.dismiss(this);
		} else if (v.getId() == R.id.btnCreateAccountNow)
		{
			// Opens account creation with the typed values under the keys AccountFragment reads to
			// select create mode and prefill its form.
			Bundle b = new Bundle();
			b.putBoolean("createaccount", true);
			b.putString("username", user);
			b.putString("password", pass);
			launcher.launch(MySTATRefAccountCreateOrEditActivity.class, b);
		}
	}

	@Override
	@SuppressLint("InflateParams")
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Tracker.trackScreen(TrackerConfig.screen);
		if (launcher == null)
		{
			Utilities.showLoginError(getActivity(), null, false);
			return new LinearLayout(getActivity());
		}
		// Saved state wins over fragment arguments, and a new Bundle covers the case where neither
		// exists, so arguments is never null afterwards.
		arguments = savedInstanceState;
		if (arguments == null)
		{
			arguments = getArguments();
		}
		if (arguments == null)
		{
			arguments = new Bundle();
		}
		rootView = inflater.inflate(R.layout.my_statref_account_login_screen, null);
		rootView.findViewById(R.id.btnLogin).setOnClickListener(this);
		rootView.findViewById(R.id.btnBack).setOnClickListener(this);
		rootView.findViewById(R.id.btnCreateAccountNow).setOnClickListener(this);
		service = new RemoteApi(this);
		return rootView;
	}

	@Override
	public final void onDestroy()
	{
		Tracker.trackScreen(TrackerConfig.screen);
		// Unfinished requests are cancelled without interrupting; exceptions are caught so that
		// they do not stop super.onDestroy.
		try
		{
			if ((this.task != null) && (!this.task.isFinished()))
			{
				this.task.cancel(false);
			}
		} catch (Exception ex)
		{
		}
		super.onDestroy();
	}

	@Override
	public final void onPause()
	{
		super.onPause();
		Tracker.trackScreen(TrackerConfig.screen);
		// Progress is dismissed while paused and shown again on resume if registration is still
		// running.
		hideProgress();
		if (this.rootView == null)
		{
			Utilities.showLoginError(getActivity(), null, false);
		}
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		Tracker.trackScreen(TrackerConfig.screen);
		if (this.rootView == null)
		{
			Utilities.showLoginError(getActivity(), null, false);
			return;
		}
		// Reshows progress after a pause if the registration request is still running.
		boolean working = (this.task != null) && (!this.task.isFinished());
		if (working)
		{
			showProgress();
		}
		if (ClientConfig.clientFlag)
		{
			Activity a = getActivity();
			if (a == null)
			{
				return;
			}
			((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(this.rootView.getWindowToken(), 0);
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Tracker.trackScreen(TrackerConfig.screen);
		if (arguments != null)
		{
			// Copying arguments here lets the next onCreateView pick them up from
			// savedInstanceState.
			outState.putAll(arguments);
		}
	}
}
