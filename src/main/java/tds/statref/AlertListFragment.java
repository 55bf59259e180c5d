package tds.statref;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tds.statref.alerts.PushRegistration;
import tds.statref.alerts.UnreadCountResponse;
import tds.statref.api.RemoteApi;
import tds.statref.api.RequestTask;
import tds.statref.api.ResultListener;
import tds.statref.imagecache.ImageLoader;
import tds.statref.model.LinkResolver;
import tds.statref.model.PagePosition;
import tds.statref.model.Resource;
import tds.statref.model2.ApiMethod;
import tds.statref.util.ClientConfig;
import tds.statref.util.LoadingDialog;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

public class AlertListFragment extends Fragment implements View.OnClickListener, ResultListener, NavigatorAware, LauncherAware {

    Navigator navigator;

    RequestTask loadTask = null;

    RequestTask unreadCountTask = null;

    private ImageLoader imageLoader = null;

    private RemoteApi loader;

    private LinearLayout rootView;

    private LoadingDialog progressDialog;

    private View evidenceAlertRow;
    private View newsAlertRow;

    private int evidenceAlertId = -1;
    private int newsAlertId = -1;

    private boolean listReady = false;
    private Launcher screenLauncher;

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private View createAlertRow(Activity a, int id, String label) {
        View row = View.inflate(a, R.layout.alerts_product_row, null);
        row.setTag(R.id.sr_index, id);

        row.setOnClickListener(this);

        TouchInvisibleTextView button = (TouchInvisibleTextView) row.findViewById(R.id.productButton);
        button.setTag(R.id.sr_index, id);
        button.setOnClickListener(this);
        button.setText(label);
        button.setGravity(Gravity.CENTER);

        ImageView imageView = (ImageView) row.findViewById(R.id.productImage);
        imageView.setTag(R.id.sr_index, id);
        imageView.setOnClickListener(this);
        this.imageLoader.displayImage(String.valueOf(id), imageView);

        this.rootView.addView(row);
        return row;
    }

    private static void showLoading(View row) {
        row.findViewById(R.id.loadingProgressBar).setVisibility(View.VISIBLE);
    }

    private static void hideLoading(View row) {
        row.findViewById(R.id.loadingProgressBar).setVisibility(View.GONE);
    }

    private static void setUnreadCount(View row, int count) {
        TextView txBadge = (TextView) row.findViewById(R.id.txtUnread);
        if (count > 0) {
            txBadge.setText(String.valueOf(count));
            txBadge.setVisibility(View.VISIBLE);
        } else {
            txBadge.setText("");
            txBadge.setVisibility(View.GONE);
        }
    }

    private void requestUnreadCounts(Activity a) {
        if (!listReady) return;
        if (!LinkResolver.instance.serverConfig.pushAlertsEnabled) return;
        if (!LinkResolver.canUseLocalContent()) return;

        if (unreadCountTask != null && !unreadCountTask.isFinished()) return;

        // A row is missing when the account has no access to that alert type
        if (evidenceAlertRow != null) showLoading(evidenceAlertRow);
        if (newsAlertRow != null) showLoading(newsAlertRow);

        String deviceRegistrationId = PushRegistration.getRegistrationId(a);
        unreadCountTask = loader.fetchUnreadPushCount(deviceRegistrationId);
    }

    @Override
    public final void setNavigator(Navigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public final void setLauncher(Launcher launcher) {
        this.screenLauncher = launcher;
    }

    @Override
    public final void onResult(ApiMethod m, Resource r) {
        final Activity a = getActivity();
        if (a == null) return;
        dismissProgress();

        if (m == ApiMethod.AlertProductList) {
            UnreadCountResponse productList = (UnreadCountResponse) r;
            boolean hasSomeAlert = false;

            evidenceAlertId = productList.unreadCount;
            newsAlertId = productList.pushCount;

            if (evidenceAlertId >= 0) {
                evidenceAlertRow = createAlertRow(a, productList.unreadCount, "Evidence Alerts");
                hideLoading(evidenceAlertRow);
                hasSomeAlert = true;
            }
            if (newsAlertId >= 0) {
                newsAlertRow = createAlertRow(a, productList.pushCount, "Medical News Feed");
                hideLoading(newsAlertRow);
                hasSomeAlert = true;
            }

            listReady = true;

            if (LinkResolver.offlineDisabled) {
                TextView txNotice = new TextView(a);
                txNotice.setText("This feature requires an active server session, and can not be used in offline mode.");
                int d = Utilities.getDensityTenths();
                txNotice.setPadding(d, d, d, d);
                rootView.addView(txNotice);
            } else {
                requestUnreadCounts(a);
            }

            if (hasSomeAlert == false) {
                TextView txNotice = new TextView(a);
                txNotice.setText("We're sorry.  Your account does not have access to any Alert types.");
                rootView.addView(txNotice);
            }

        } else if (m == ApiMethod.UnreadPushCount) {
            try {
                if (a.isFinishing()) return;

                PagePosition status = (PagePosition) r;

                if (evidenceAlertRow != null) {
                    hideLoading(evidenceAlertRow);
                    setUnreadCount(evidenceAlertRow, status.evidenceUnread);
                }
                if (newsAlertRow != null) {
                    hideLoading(newsAlertRow);
                    setUnreadCount(newsAlertRow, status.newsUnread);
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public final void onFailure(ApiMethod m, Resource r) {
        dismissProgress();

        Utilities.handleMessage(r, getActivity());
    }

    @Override
    public void onClick(View v) {
        FragmentActivity a = getActivity();
        if (a == null) return;

        if (v.getId() == R.id.btnBack) {
            navigator.dismiss(this);
            return;

        } else if (v.getId() == R.id.ivMenuOpen) {
            navigator.showMenu();
            return;
        }

        Object alertIdTag = v.getTag(R.id.sr_index);
        if (alertIdTag != null && alertIdTag.getClass().equals(Integer.class)) {
            if (LinkResolver.offlineDisabled) {
                Utilities.showToastWithDuration(a, "This feature requires an active server session, and can not be used in offline mode.", true);
                return;
            }
            int alertId = (Integer)alertIdTag;
            int systemId = -1;
            if (alertId == evidenceAlertId) {
                systemId = 1;
            } else if (alertId == newsAlertId)  {
                systemId = 2;
            }

            Bundle b = new Bundle();
            b.putSerializable("systemid", systemId);
            screenLauncher.launch(AlertListActivity.class, b);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker.trace(TrackerConfig.defaultLevel);

        if (this.screenLauncher == null) {
            Utilities.showLoginError(getActivity(), null, false);
            return new LinearLayout(getActivity());
        }

        this.rootView = new LinearLayout(getActivity());
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(Color.WHITE);

        rootView.addView(inflater.inflate(R.layout.top_bar, null));

        if (ClientConfig.tabletLayout) {
            rootView.findViewById(R.id.llTopBarWrapper).setVisibility(View.GONE);

        } else {
            ((TextView) rootView.findViewById(R.id.lblTitle)).setText(R.string.sr_alerts);
            ((ImageView) rootView.findViewById(R.id.btnBack)).setOnClickListener(this);
            ((ImageView) rootView.findViewById(R.id.ivMenuOpen)).setOnClickListener(this);
        }

        this.imageLoader = new ImageLoader(getActivity().getApplicationContext());
        loader = new RemoteApi(this);
        return rootView;

    }

    @Override
    public void onDestroy() {
        Tracker.trace(TrackerConfig.defaultLevel);
        try {
            if (imageLoader != null) this.imageLoader.stop();
            if (loadTask != null && !loadTask.isFinished()) {
                loadTask.cancel(false);
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Tracker.trace(TrackerConfig.defaultLevel);
        dismissProgress();

        if (rootView == null) {
            Utilities.showLoginError(getActivity(), null, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker.trace(TrackerConfig.defaultLevel);

        if (rootView == null) {
            Utilities.showLoginError(getActivity(), null, false);
            return;
        }

        if (loadTask == null) {
            loadTask = loader.fetchAlertProductList();
        }
        if (loadTask != null && !loadTask.isFinished()) {
            FragmentActivity a = getActivity();
            if (a != null) {
                dismissProgress();
                progressDialog = LoadingDialog.show(a, "");
            }
        }

        requestUnreadCounts(getActivity()); // Get unread counts for Evidence & News.

        if (ClientConfig.tabletLayout) {
            Activity a = getActivity();
            if (a == null) return;
            InputMethodManager inputManager = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
    }
}
