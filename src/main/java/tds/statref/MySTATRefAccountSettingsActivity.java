/*
 * Shows which accounts the server reports for this device and lets the user forget the device's
 * assigned account or edit the current one. onResume starts a profile-registration-status request
 * through a RemoteApi built with this activity, and a loading dialog stays up while that
 * RequestTask is unfinished. Answers arrive in onResult, which picks the visible labels by which
 * emails the response holds, and failures arrive in onFailure. Tapping Forget sends a forget
 * request keyed by the push registration id, and its response again decides which label set is
 * shown.
 */
package tds.statref;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import tds.statref.api.RemoteApi;
import tds.statref.api.RequestTask;
import tds.statref.api.ResultListener;
import tds.statref.model.ForgetDeviceResponse;
import tds.statref.model.LinkResolver;
import tds.statref.model.ProfileRegStatusResponse;
import tds.statref.model.Resource;
import tds.statref.alerts.PushRegistration;
import tds.statref.model2.ApiMethod;
import tds.statref.util.StringUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

public class MySTATRefAccountSettingsActivity extends TDSFragmentActivity implements
        View.OnClickListener, ResultListener {

    private RemoteApi presenter;
    private tds.statref.util.LoadingDialog progressDialog;
    /**
     * Last request started here; onResume fetches status only while this is null, so a forget
     * request stored here also stops a later status fetch on this instance.
     */
    RequestTask request = null;

    /**
     * Leaves only the no-account label visible and hides every assigned-account and
     * current-account view.
     */
    private void showNoAccount() {
        findViewById(R.id.lblNoAccountLabel).setVisibility(
                View.VISIBLE);

        findViewById(R.id.lblAssignedAccountLabel)
                .setVisibility(View.GONE);
        findViewById(R.id.lblAssignedAccountEmail)
                .setVisibility(View.GONE);
        findViewById(R.id.lblAssignedAccountForget)
                .setVisibility(View.GONE);
        findViewById(R.id.lblCurrentAccountOverrideLabel)
                .setVisibility(View.GONE);
        findViewById(R.id.lblCurrentAccountLabel)
                .setVisibility(View.GONE);
        findViewById(R.id.lblCurrentAccountEmail)
                .setVisibility(View.GONE);
        findViewById(R.id.lblCurrentAccountEdit).setVisibility(
                View.GONE);
    }

    /**
     * Shows only the current-account label, email and edit link, hiding the no-account label and
     * all assigned-account views.
     */
    private void showAccountDetails() {
        findViewById(R.id.lblNoAccountLabel).setVisibility(View.GONE);

        findViewById(R.id.lblAssignedAccountLabel)
                .setVisibility(View.GONE);
        findViewById(R.id.lblAssignedAccountEmail)
                .setVisibility(View.GONE);
        findViewById(R.id.lblAssignedAccountForget)
                .setVisibility(View.GONE);
        findViewById(R.id.lblCurrentAccountOverrideLabel)
                .setVisibility(View.GONE);
        findViewById(R.id.lblCurrentAccountLabel).setVisibility(
                View.VISIBLE);
        findViewById(R.id.lblCurrentAccountEmail).setVisibility(
                View.VISIBLE);
        findViewById(R.id.lblCurrentAccountEdit)
                .setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing once the activity is finishing; otherwise drops any open dialog first, so calls
     * from both onClick and onResume keep at most one dialog showing.
     */
    private void showProgress() {
        if (!isFinishing()) {
            hideProgress();
            progressDialog = tds.statref.util.LoadingDialog.show(this, "");
        }
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The dialog is hidden before the isFinishing check, so it is dismissed even when the activity
     * is closing.
     */
    @Override
    public final void onResult(ApiMethod apiMethod, Resource result) {
        hideProgress();

        if (!isFinishing()) {
            if (apiMethod == ApiMethod.ProfileRegStatus) {
                ((TextView) findViewById(R.id.lblAccountSettings))
                        .setText("My STAT!Ref Account");

                ProfileRegStatusResponse response = (ProfileRegStatusResponse) result;
                // Assigned means the profile email tied to the device; current means the temporary
                // login email; each counts only when non-empty.
                boolean haveAssigned =
                        (StringUtils.isEmpty(response.deviceProfileEmail) == false);
                boolean haveCurrent =
                        (StringUtils.isEmpty(response.tempLoginEmail) == false);

                if (haveAssigned) {
                    ((TextView) findViewById(R.id.lblAssignedAccountEmail))
                            .setText(response.deviceProfileEmail);
                }

                if (haveCurrent) {
                    ((TextView) findViewById(R.id.lblCurrentAccountEmail))
                            .setText(response.tempLoginEmail);
                }

                // With both present, the assigned label and email are struck through and the
                // override label, current email and forget link are shown; for example assigned
                // "a" and current "b" shows both emails with "a" crossed out.
                if (haveAssigned && haveCurrent) {
                    TextView lblTemp = (TextView) findViewById(R.id.lblAssignedAccountLabel);
                    lblTemp.setVisibility(View.VISIBLE);
                    lblTemp.setPaintFlags(lblTemp.getPaintFlags()
                            | Paint.STRIKE_THRU_TEXT_FLAG);

                    lblTemp = (TextView) findViewById(R.id.lblAssignedAccountEmail);
                    lblTemp.setVisibility(View.VISIBLE);
                    lblTemp.setPaintFlags(lblTemp.getPaintFlags()
                            | Paint.STRIKE_THRU_TEXT_FLAG);

                    findViewById(R.id.lblAssignedAccountForget)
                            .setVisibility(View.VISIBLE);
                    findViewById(R.id.lblCurrentAccountOverrideLabel)
                            .setVisibility(View.VISIBLE);
                    findViewById(R.id.lblCurrentAccountEmail)
                            .setVisibility(View.VISIBLE);
                }
                else if (haveAssigned) {
                    findViewById(R.id.lblAssignedAccountLabel)
                            .setVisibility(View.VISIBLE);
                    findViewById(R.id.lblAssignedAccountEmail)
                    .setVisibility(View.VISIBLE);
                    findViewById(R.id.lblAssignedAccountForget)
                    .setVisibility(View.VISIBLE);
                }
                else if (haveCurrent) {
                    // showAccountDetails already shows the edit link, so the return skips the
                    // shared step below.
                    showAccountDetails();
                    return;
                }
                else {
                    showNoAccount();
                    return;
                }

                // Reached only by the two branches that have an assigned account.
                findViewById(R.id.lblCurrentAccountEdit).setVisibility(
                        View.VISIBLE);
            }
            else if (apiMethod == ApiMethod.ForgetDeviceProfile) {
                // loggedIn picks which label set to show, and unregistered separately adds an
                // alert.
                ForgetDeviceResponse response = (ForgetDeviceResponse) result;
                if (response.loggedIn) {
                    showAccountDetails();
                }
                else {
                    showNoAccount();
                }

                if (response.unregistered) {
                    Utilities
                            .showAlert(
                                    this,
                                    "This device has been unregistered for push notifications from STAT!Ref Alerts.");
                }
            }
        }
    }

    @Override
    public final void onFailure(ApiMethod apiMethod, Resource resource) {
        // The dialog is hidden even while finishing; the error message is shown only while the
        // activity is still running.
        hideProgress();
        if (!isFinishing()) {
            Utilities.handleMessage(resource, this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBack) {
            finish();
            overridePendingTransition(R.anim.slide_left_to_center,
                    R.anim.slide_center_to_right);
        }
        else if (v.getId() == R.id.lblAssignedAccountForget) {
            // The forget request is keyed by the push registration id, and replacing request lets
            // onResume show the dialog again if the activity pauses before it finishes.
            String deviceId = PushRegistration.getRegistrationId(this);
            request = presenter.forgetDeviceProfile(deviceId);
            showProgress();
        }
        else if (v.getId() == R.id.lblCurrentAccountEdit) {
            Bundle args = new Bundle();
            args.putBoolean("createaccount", false);

            Intent i = new Intent(this,
                    MySTATRefAccountCreateOrEditActivity.class);
            i.putExtras(args);
            startActivity(i);
            overridePendingTransition(R.anim.slide_right_to_center,
                    R.anim.slide_center_to_left);
        }
    }

    /**
     * Only wires clicks and builds the RemoteApi; the status fetch waits for onResume, after the
     * session check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker.track(TrackerConfig.DEFAULT);

        setContentView(R.layout.my_statref_account_settings_screen);

        findViewById(R.id.btnBack).setOnClickListener(this);

        findViewById(R.id.lblAssignedAccountForget).setOnClickListener(
                this);
        findViewById(R.id.lblCurrentAccountEdit).setOnClickListener(
                this);
        presenter = new RemoteApi(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Tracker.track(TrackerConfig.DEFAULT);
        // onResume shows it again while the request is still unfinished.
        hideProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker.track(TrackerConfig.DEFAULT);

        // Without a session the screen closes at once, and no status is fetched.
        if (LinkResolver.canUseLocalContent() == false) {
            Utilities
                    .showToast(
                            this,
                            "You must be logged in before you can manage your My STAT!Ref account.");
            finish();
            return;
        }

        if (request == null) {
            request = presenter.fetchProfileRegStatus();
        }

        // A request already finished, or a fresh one still running, decides whether the dialog
        // reappears after a pause.
        boolean inProgress = (request != null && request.isFinished() == false);
        if (inProgress) {
            showProgress();
        }
    }
}
