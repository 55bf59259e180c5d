/*
 * Shows a form for creating or editing an account profile and submits it through RemoteApi, which
 * reports back to onResult or onFailure. On first resume the country list is fetched; its result
 * fills the spinner and then, in edit mode, starts a profile-details fetch whose result fills the
 * fields, while in create mode the current form becomes the baseline instead. hasChanges compares
 * readForm against that baseline and decides both whether cancelling asks for confirmation and
 * whether submit proceeds. A successful submit stores the entered user and password in
 * resultIntent and asks the Navigator to dismiss the fragment.
 */
package tds.statref;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import tds.statref.api.RemoteApi;
import tds.statref.api.RequestTask;
import tds.statref.api.ResultListener;
import tds.statref.model.PairListResource;
import tds.statref.model.ProfileDetailsResponse;
import tds.statref.model.Resource;
import tds.statref.model.TextResponse;
import tds.statref.model2.ApiMethod;
import tds.statref.util.ClientConfig;
import tds.statref.util.LoadingDialog;
import tds.statref.util.StringUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

public final class AccountFragment extends Fragment
		implements View.OnClickListener, ResultListener, NavigatorAware, LauncherAware,
		ConfirmDialog.ConfirmCallback
{
	/**
	 * Holds the country-list or profile-details request; onDestroy cancels it if unfinished and
	 * onResume shows progress while it runs.
	 */
	RequestTask task = null;
	private RemoteApi service;
	private Launcher launcher;
	Navigator navigator;
	private LoadingDialog progress;
	private View rootView;

	/**
	 * Set from the "createaccount" bundle entry in onCreateView; selects create wording, hides the
	 * old-password fields, skips the profile fetch and is passed to createOrChangeProfile.
	 */
	private boolean createMode = false;
	/**
	 * Ensures the country list is requested only on the first resume.
	 */
	private boolean loaded = false;
	/**
	 * Becomes true once the form has its initial content; until then readForm returns null, so
	 * hasChanges is false.
	 */
	private boolean profileLoaded = false;

	/**
	 * Spinner source: keys are shown as labels and stored as city, and the value at the same index
	 * is stored as profileType.
	 */
	private PairListResource countries = null;

	/**
	 * Baseline the form is compared to: the server profile in edit mode, or the form as first
	 * filled in create mode.
	 */
	private ProfileDetailsResponse profile = null;

	/**
	 * Set only after a successful submit, with the entered user and password under "un" and "pw".
	 */
	public Intent resultIntent = null;

	/**
	 * Replaces any shown dialog with a new one, so progress refers only to the latest; does
	 * nothing when detached.
	 */
	private void showProgress()
	{
		FragmentActivity a = this.getActivity();
		if (a == null)
		{
			return;
		}
		hideProgress();
		progress = LoadingDialog.show(a, "");
	}

	private void hideProgress()
	{
		if (progress != null && progress.isShowing())
		{
			progress.dismiss();
		}
	}

	/**
	 * Reads through rootView, so it works only after onCreateView has inflated the layout.
	 */
	private String textOf(int id)
	{
		return ((EditText) rootView.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a ProfileDetailsResponse from the current fields, or null until loading has finished;
	 * text fields map by view id as written below, and the spinner supplies city and profileType.
	 */
	private ProfileDetailsResponse readForm()
	{
		if (!profileLoaded || countries == null)
		{
			return null;
		}

		ProfileDetailsResponse form = new ProfileDetailsResponse();

		form.profileId = textOf(R.id.txtUser);
		// Field mapping goes by view id: country is txtPhone.
		form.oldPassword = textOf(R.id.txtOldPass);
		form.password = textOf(R.id.txtPass);
		form.passwordRetype = textOf(R.id.txtPassRetype);
		form.email = textOf(R.id.txtTitle);
		form.firstName = textOf(R.id.txtFirstName);
		form.lastName = textOf(R.id.txtLastName);
		form.organization = textOf(R.id.txtState);
		form.country = textOf(R.id.txtPhone);

		// Example: with three countries and index 1 selected, city is keys[1] and profileType is
		// values[1]; a position outside 0..2, such as -1 with nothing selected, leaves both null.
		int selectedIndex = ((Spinner) rootView.findViewById(R.id.spinnerCountry))
				.getSelectedItemPosition();
		if (selectedIndex < 0 || selectedIndex >= countries.keys.size())
		{
			return form;
		}

		form.city = countries.keys.get(selectedIndex);
		form.profileType = countries.values.get(selectedIndex);

		return form;
	}

	/**
	 * True when any compared field differs from the baseline or any password field has text; city
	 * is not compared, and the result is false before the baseline or the form exist.
	 */
	private boolean hasChanges()
	{
		if (profile == null)
		{
			return false;
		}

		ProfileDetailsResponse form = readForm();
		if (form == null)
		{
			return false;
		}

		boolean changes = (form != null) && (!StringUtils.equalsNullSafe(this.profile.profileId, form.profileId) || !StringUtils.equalsNullSafe(this.profile.email, form.email) || !StringUtils.equalsNullSafe(this.profile.firstName, form.firstName) || !StringUtils.equalsNullSafe(this.profile.lastName, form.lastName) || !StringUtils.equalsNullSafe(this.profile.organization, form.organization) || !StringUtils.equalsNullSafe(this.profile.profileType, form.profileType) || !StringUtils.equalsNullSafe(this.profile.country, form.country));
		if (changes)
		{
			return true;
		}

		// Password fields have no baseline, so any text in them counts as a change; a password
		// prefilled in create mode therefore lets submit proceed without further edits.
		return !StringUtils.isEmpty(form.oldPassword) || !StringUtils.isEmpty(form.password) || !StringUtils.isEmpty(form.passwordRetype);
	}

	/**
	 * Asks for confirmation under the tag "cancel" when there are unsaved changes, otherwise
	 * dismisses at once; onConfirmed completes the confirmed case.
	 */
	public final void cancel()
	{
		FragmentActivity a = this.getActivity();
		if (a == null)
		{
			return;
		}
		if (hasChanges())
		{
			ConfirmDialog.showConfirm("cancel", this, a, "Cancel?", "Are you sure you want to cancel?", null);
		} else
		{
			navigator.dismiss(this);
		}
	}

	/**
	 * Dismisses only for a confirmed dialog tagged "cancel"; a declined dialog leaves the form
	 * open.
	 */
	@Override
	public final void onConfirmed(String tag, boolean confirmed, Object details)
	{
		if (confirmed)
		{
			if ("cancel".equals(tag))
			{
				navigator.dismiss(this);
			}
		}
	}

	@Override
	public final void onResult(ApiMethod method, Resource result)
	{
		FragmentActivity a = this.getActivity();
		if (a == null)
		{
			return;
		}

		// The country list arrives first because onResume requests it, and the profile fetch
		// starts only after countries is set, which the details branch relies on when it selects a
		// spinner entry.
		if (method == ApiMethod.CountryList)
		{
			countries = (PairListResource) result;

			CharSequence[] countryNames = new CharSequence[countries.keys.size()];
			for (int i = 0; i < countries.keys.size(); i++)
			{
				countryNames[i] = countries.keys.get(i);
			}
			ArrayAdapter<CharSequence> countryAdapter = new ArrayAdapter<CharSequence>(a, android.R.layout.simple_spinner_item, countryNames);
			((Spinner) rootView.findViewById(R.id.spinnerCountry)).setAdapter(countryAdapter);

			// Create mode has no server profile: marking it loaded lets readForm run, and its
			// result, including any prefilled user and password, becomes the baseline.
			if (createMode)
			{
				profileLoaded = true;
				profile = readForm();
				hideProgress();
				return;
			}

			task = service.fetchProfileDetails();
		} else if (method == ApiMethod.ProfileDetails)
		{
			hideProgress();

			profile = (ProfileDetailsResponse) result;
			// A noProfile response shows a login error but, like a found profile, becomes the
			// baseline and sets profileLoaded.
			if (!profile.noProfile)
			{
				((EditText) rootView.findViewById(R.id.txtUser)).setText(profile.profileId);
				((EditText) rootView.findViewById(R.id.txtFirstName)).setText(profile.firstName);
				((EditText) rootView.findViewById(R.id.txtLastName)).setText(profile.lastName);
				((EditText) rootView.findViewById(R.id.txtPhone)).setText(profile.country);
				((EditText) rootView.findViewById(R.id.txtState)).setText(profile.organization);
				((EditText) rootView.findViewById(R.id.txtTitle)).setText(profile.email);

				// Selects the first spinner entry whose value equals profileType; with no match
				// the spinner keeps its default position.
				for (int i = 0; i < countries.keys.size(); i++)
				{
					if (StringUtils.equalsNullSafe(countries.values.get(i), profile.profileType))
					{
						((Spinner) rootView.findViewById(R.id.spinnerCountry)).setSelection(i);
						break;
					}
				}
			} else
			{
				Utilities.showLoginError(a, "This device is not associated with a profile.  Please log in again", false);
			}
			profileLoaded = true;
		} else if (method == ApiMethod.CreateOrChangeProfile)
		{
			hideProgress();
			TextResponse resp = (TextResponse) result;

			// Server replies are plain status strings; a blank one is reported as no response, and
			// unrecognised text is shown to the user as it is.
			if (StringUtils.isBlank(resp.text))
			{
				Utilities.showAlert(a, "Error: No response was received from the server.");
			}
			else if (resp.text.equals("SUCCESS"))
			{
				resultIntent = new Intent();
				resultIntent.putExtra("un", textOf(R.id.txtUser));
				resultIntent.putExtra("pw", textOf(R.id.txtPass));
				navigator.dismiss(this);
			}
			else if (resp.text.equals("NOSESSION") || resp.text.equals("##SESSION_NOT_ACTIVE"))
			{
				Utilities.showAlert(a, "Your session has expired and could not be automatically renewed.  Please return to the login screen and try again.");
			}
			else if (resp.text.equals("NOPROFILE"))
			{
				Utilities.showAlert(a, "Error: Your device is not associated with a My STAT!Ref Account.");
			}
			else if (resp.text.equals("##MISSING_DEVICE_ID"))
			{
				Utilities.showAlert(a, "Error: Missing device ID.  Please restart your device and try again.  If this problem persists, contact STAT!Ref technical support.");
			}
			else
			{
				Utilities.showAlert(a, resp.text);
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

	/**
	 * Any failed request, including a submit, hides progress and leaves the message handling to
	 * Utilities; getActivity may be null here.
	 */
	@Override
	public final void onFailure(ApiMethod method, Resource result)
	{
		hideProgress();
		Utilities.handleMessage(result, this.getActivity());
	}

	@Override
	public final void onClick(View src)
	{
		FragmentActivity a = this.getActivity();
		if (a == null)
		{
			return;
		}
		// Back and Cancel both go through cancel(), so both confirm before discarding changes.
		if ((src.getId() == R.id.btnBack) || (src.getId() == R.id.btnCancel))
		{
			cancel();
		} else if (src.getId() == R.id.btnSubmit)
		{
			// Unchanged forms only get a message; otherwise the passwords must match before
			// progress is shown and the request is sent.
			if (hasChanges())
			{
				ProfileDetailsResponse form = readForm();
				if (form != null)
				{
					// The comparison is null-safe, so two empty password fields count as matching.
					if (!StringUtils.equalsNullSafe(form.password, form.passwordRetype))
					{
						Utilities.showAlert(
								a,
								"Password and Retype Password do not match");
					} else
					{
						showProgress();

						service.createOrChangeProfile(
								createMode,
								form.profileId, form.oldPassword, form.password,
								form.email, form.firstName, form.lastName,
								form.organization, form.profileType,
								form.country);
					}
				}
			} else
			{
				// Example: in create mode this reads "You have not entered anything."
				Utilities.showAlert(a, "You have not "
						+ (createMode ? "entered" : "changed")
						+ " anything.");
			}
		}
	}

	/**
	 * Reads the mode and prefill values, inflates and wires the form, and creates the RemoteApi
	 * that reports to this fragment. Without a Launcher set through setLauncher beforehand, it
	 * shows a login error and returns an empty layout, leaving rootView null for onResume and
	 * onPause to detect.
	 */
	@Override
	@SuppressLint("InflateParams")
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Tracker.trackScreen(TrackerConfig.screen);
		if (launcher == null)
		{
			Utilities.showLoginError(getActivity(), null, false);
			return new LinearLayout(getActivity());
		}

		String username = null;
		String password = null;

		Bundle b;
		// This class writes none of these keys on save, so saved state is read only when something
		// else put them there. A recreated fragment reads them from its arguments, which it keeps.
		if (savedInstanceState != null && savedInstanceState.containsKey("createaccount"))
		{
			b = savedInstanceState;
		} else
		{
			b = getArguments();
		}
		if (b != null)
		{
			createMode = b.getBoolean("createaccount");
			username = b.getString("username");
			password = b.getString("password");
		}

		rootView = inflater.inflate(R.layout.my_statref_account_create_edit_screen, null);
		if (createMode)
		{
			TextView lblDescription = (TextView) rootView.findViewById(R.id.lblDescription);
			// Reuses the edit-mode description by replacing the word "update" with "create".
			lblDescription.setText(lblDescription.getText().toString().replace("update", "create"));
			// A new account has no old password, so its label and field are hidden; readForm still
			// reads the hidden field.
			rootView.findViewById(R.id.lblOldPass).setVisibility(View.GONE);
			rootView.findViewById(R.id.txtOldPass).setVisibility(View.GONE);
			((TextView) rootView.findViewById(R.id.lblPass)).setText("Password *");
			((TextView) rootView.findViewById(R.id.lblPassRetype)).setText("Retype Password *");
			if (!StringUtils.isBlank(username))
			{
				((EditText) rootView.findViewById(R.id.txtUser)).setText(username);
			}
			if (!StringUtils.isBlank(password))
			{
				((EditText) rootView.findViewById(R.id.txtPass)).setText(password);
			}
		}
		rootView.findViewById(R.id.btnBack).setOnClickListener(this);
		rootView.findViewById(R.id.btnCancel).setOnClickListener(this);
		rootView.findViewById(R.id.btnSubmit).setOnClickListener(this);
		// RemoteApi delivers its results to onResult and onFailure of this fragment.
		service = new RemoteApi(this);
		return rootView;
	}

	@Override
	public final void onDestroy()
	{
		Tracker.trackScreen(TrackerConfig.screen);
		try
		{
			// cancel(false) does not interrupt a running request; exceptions are caught so that
			// they do not stop super.onDestroy.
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
		// Progress is dismissed while paused; onResume shows it again if the request is still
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
		// First resume only: starts the country-list request, and onResult carries the rest of the
		// loading from there.
		if (!loaded)
		{
			loaded = true;
			task = service.fetchCountryList();
		}
		boolean working = (task != null) && (!task.isFinished()) && (loaded);
		if (working)
		{
			showProgress();
		}
		// When ClientConfig.clientFlag is set, the soft keyboard is hidden on every resume.
		if (ClientConfig.clientFlag)
		{
			Activity a = getActivity();
			if (a == null)
			{
				return;
			}
			((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		}
	}
}
