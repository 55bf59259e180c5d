package tds.statref;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tds.statref.alerts.FilterSelectionAdapter;
import tds.statref.api.RemoteApi;
import tds.statref.api.RequestTask;
import tds.statref.api.ResultListener;
import tds.statref.model.JsonResponse;
import tds.statref.model.Resource;
import tds.statref.model2.ApiMethod;
import tds.statref.util.ClientConfig;
import tds.statref.util.LoadingDialog;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

public class AlertFilterListFragment extends Fragment implements DialogInterface.OnCancelListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, ResultListener, NavigatorAware {

    RequestTask loadTask = null;

    JsonResponse filterData = null;

    public int selectedPrimaryCategory = 1;

    private boolean filtersChanged = false;

    private LoadingDialog progressDialog;

    private RemoteApi filterLoader;

    private LinearLayout rootView;

    Navigator navigator;

    public int systemId = -1;

    private void setupSelectAllButtons(int sectionViewId) {
        View v = rootView.findViewById(sectionViewId);
        v.findViewById(R.id.lblAll).setTag(R.id.sr_parentid, sectionViewId);
        v.findViewById(R.id.lblAll).setOnClickListener(this);
        v.findViewById(R.id.lblNone).setTag(R.id.sr_parentid, sectionViewId);
        v.findViewById(R.id.lblNone).setOnClickListener(this);
    }

    private void setAllSelected(final int sectionViewId, final int section, final boolean selected) {
        try {
            JSONArray q;
            if (systemId == 1) {
                // Evidence Alerts have a "primary category" type structure
                q = filterData.json.getJSONArray(section);
            } else {
                // Thomson Reuters are just a flat list of filters
                q = filterData.json;
            }
            for (int i = 0; i < q.length(); ++i) {
                JSONObject subCat = q.getJSONObject(i);
                subCat.put("selected", selected);
            }
            bindCategoryList(section, q, (ListView)rootView.findViewById(sectionViewId).findViewById(R.id.listAlertFiltersCategory));
            filtersChanged = true;

        } catch (JSONException ignored) {
        }
    }

    private void bindCategoryList(int section, JSONArray q, ListView listAlertFiltersCategory) {
        final FilterSelectionAdapter a = (FilterSelectionAdapter) listAlertFiltersCategory.getAdapter();
        if (a == null) {
            listAlertFiltersCategory.setAdapter(new FilterSelectionAdapter(this, q, section));
        } else {
            a.update(this, q, section);
        }
    }

    private void showPrimaryCategory(Context context, int position) {
        selectedPrimaryCategory = position;
        if (filterData == null) return;
        if (filterData.json.length() < 11) {
            Utilities.showAlert(context, "Failed to load filters.  This app may be out of date.");
            navigator.dismiss(this);
            return;
        }
        if (position == 0) {
            setupCategorySection(context, R.id.rlAlertFiltersCategory0, "Disciplines", 0);
            setupCategorySection(context, R.id.rlAlertFiltersCategory1, "Categories", 3);
            setupCategorySection(context, R.id.rlAlertFiltersCategory2, "Populations", 6);
            hideSection(R.id.rlAlertFiltersCategory3);
        } else if (position == 1) {
            setupCategorySection(context, R.id.rlAlertFiltersCategory0, "Specialties", 1);
            setupCategorySection(context, R.id.rlAlertFiltersCategory1, "Categories", 4);
            setupCategorySection(context, R.id.rlAlertFiltersCategory2, "Populations", 7);
            setupCategorySection(context, R.id.rlAlertFiltersCategory3, "Settings", 9);
        } else if (position == 2) {
            setupCategorySection(context, R.id.rlAlertFiltersCategory0, "Specialties", 2);
            setupCategorySection(context, R.id.rlAlertFiltersCategory1, "Categories", 5);
            setupCategorySection(context, R.id.rlAlertFiltersCategory2, "Populations", 8);
            setupCategorySection(context, R.id.rlAlertFiltersCategory3, "Settings", 10);
        }

        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        ((ScrollView)rootView.findViewById(R.id.svAlertFilterLists)).scrollTo(0, 0);
                    }
                }, 8);

    }

    private void setupCategorySection(Context context, int relativeLayoutId, String categoryTitle, int section) {
        View rl = rootView.findViewById(relativeLayoutId);
        rl.setVisibility(View.VISIBLE);
        ((TextView)rl.findViewById(R.id.lblCategoryName)).setText(categoryTitle);
        rl.findViewById(R.id.lblAll).setTag(R.id.sr_index, section);
        rl.findViewById(R.id.lblNone).setTag(R.id.sr_index, section);
        try {
            JSONArray q = filterData.json.getJSONArray(section);
            bindCategoryList(section, q, (ListView) rl.findViewById(R.id.listAlertFiltersCategory));

        } catch (JSONException e) {
            Utilities.showAlert(context, "Failed to load filters.  Data from server was not as expected.");
            navigator.dismiss(this);
        }
    }

    @Override
    public final void setNavigator(Navigator navigator) {
        this.navigator = navigator;

    }

    private boolean isLoading() {
        return (loadTask == null) ? false : !loadTask.isFinished();
    }

    @Override
    public final void onResult(ApiMethod m, Resource r) {
        final FragmentActivity a = getActivity();
        if (a == null) return;
        dismissProgress();

        if (m == ApiMethod.EvidenceAlertsFilterData) {
            ((TextView)rootView.findViewById(R.id.lblAlertTitle)).setText(getResources().getString(R.string.evidencealerts));
            rootView.findViewById(R.id.sgPrimaryFilterCategories).setVisibility(View.VISIBLE);
            filterData = (JsonResponse) r;

            if (filterData.json.length() >= 11) {
                showPrimaryCategory(a, selectedPrimaryCategory);

            } else {
                Utilities.showAlert(a, "Failed to load filters.  This app may be out of date.");
                navigator.dismiss(this);
            }

        } else if (m == ApiMethod.ThomsonReutersFilterData) {
            ((TextView)rootView.findViewById(R.id.lblAlertTitle)).setText(getResources().getString(R.string.medicalnewsfeed));
            filterData = (JsonResponse) r;

            if (filterData.json.length() > 0) {
                View rl = rootView.findViewById(R.id.rlAlertFiltersCategory0);
                rl.setVisibility(View.VISIBLE);
                ((TextView)rl.findViewById(R.id.lblCategoryName)).setText("Categories");
                rl.findViewById(R.id.lblAll).setTag(R.id.sr_index, 0);
                rl.findViewById(R.id.lblNone).setTag(R.id.sr_index, 0);
                FilterSelectionAdapter adapter = new FilterSelectionAdapter(this, filterData.json, 0);
                ((ListView)rl.findViewById(R.id.listAlertFiltersCategory)).setAdapter(adapter);

            } else {
                Utilities.showAlert(a, "Failed to load filters.  This app may be out of date.");
                navigator.dismiss(this);
            }
        }
    }

    @Override
    public final void onFailure(ApiMethod m, Resource r) {
        dismissProgress();
        Utilities.handleMessage(r, getActivity());
    }

    private void hideSection(int id) {
        View rl = rootView.findViewById(id);
        rl.setVisibility(View.GONE);
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        try {
            if (loadTask != null && !loadTask.isFinished()) {
                loadTask.cancel(false);
            }
            navigator.dismiss(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        CheckBox cb = (CheckBox) buttonView;
        int parentId = (Integer)cb.getTag(R.id.sr_parentid);
        int index = (Integer)cb.getTag(R.id.sr_index);
        if (parentId == -1 || index == -1) {
            return;
        }
        try {
            JSONArray q;
            if (systemId == 1) {
                // Evidence Alerts have a "primary category" type structure
                q = filterData.json.getJSONArray(parentId);
            } else {
                // Thomson Reuters are just a flat list of filters
                q = filterData.json;
            }

            JSONObject subCat = q.getJSONObject(index);
            subCat.put("selected", isChecked);
            this.filtersChanged = true;

        } catch (JSONException ignored) {
        }
    }
    @Override
    public void onClick(View v) {
        FragmentActivity a = getActivity();
        if (a == null) return;

        if (v.getId() == R.id.btnBack) {
            submitFilters();
            navigator.dismiss(this);
            return;

        } else if (v.getId() == R.id.lblAll) {
            int sectionViewId = (Integer)v.getTag(R.id.sr_parentid);
            int sectionIndex = (Integer)v.getTag(R.id.sr_index);
            setAllSelected(sectionViewId, sectionIndex, true);

        } else if (v.getId() == R.id.lblNone) {
            int sectionViewId = (Integer)v.getTag(R.id.sr_parentid);
            int sectionIndex = (Integer)v.getTag(R.id.sr_index);
            setAllSelected(sectionViewId, sectionIndex, false);

        } else if (systemId == 1) {
            //
            // Evidence Alerts: primary category selected
            //
            if (v.getId() == R.id.rbMedicine) {
                showPrimaryCategory(a, 0);
                return;

            } else if (v.getId() == R.id.rbNursing) {
                showPrimaryCategory(a, 1);
                return;

            } else if (v.getId() == R.id.rbRehab) {
                showPrimaryCategory(a, 2);
                return;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker.trace(TrackerConfig.defaultLevel);

        Bundle b = savedInstanceState;
        if (b==null) b = getArguments();

        if (b != null) {
            systemId = b.getInt("systemid", -1);
            selectedPrimaryCategory = b.getInt("selectedprimarycategory", 0);
        }

        this.rootView = (LinearLayout)inflater.inflate(R.layout.alert_filter_list_screen, container, false);
        ((ImageView) rootView.findViewById(R.id.btnBack)).setOnClickListener(this);

        hideSection(R.id.rlAlertFiltersCategory0);
        hideSection(R.id.rlAlertFiltersCategory1);
        hideSection(R.id.rlAlertFiltersCategory2);
        hideSection(R.id.rlAlertFiltersCategory3);

        setupSelectAllButtons(R.id.rlAlertFiltersCategory0);

        if (systemId == 1) {
            rootView.findViewById(R.id.rbMedicine).setOnClickListener(this);
            rootView.findViewById(R.id.rbNursing).setOnClickListener(this);
            rootView.findViewById(R.id.rbRehab).setOnClickListener(this);
            setupSelectAllButtons(R.id.rlAlertFiltersCategory1);
            setupSelectAllButtons(R.id.rlAlertFiltersCategory2);
            setupSelectAllButtons(R.id.rlAlertFiltersCategory3);
        }

        filterLoader = new RemoteApi(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        Tracker.trace(TrackerConfig.defaultLevel);
        try {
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
            return;
        }

        submitFilters();

    }

    private void submitFilters() {
        if (filtersChanged && filterData != null) {
            if (isLoading()) return;
            filtersChanged = false;
            loadTask = filterLoader.setAlertFilterData(systemId, filterData);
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
            if (systemId == 1) {
                loadTask = filterLoader.fetchEvidenceAlertsFilterData();

            } else if (systemId == 2) {
                loadTask = filterLoader.fetchThomsonReutersFilterData();

            } else {
                navigator.dismiss(this);
            }
        }
        if (isLoading()) {
            FragmentActivity a = getActivity();
            if (a != null) {
                dismissProgress();
                progressDialog = LoadingDialog.show(a, "", true, this);
            }
        }

        if (ClientConfig.tabletLayout) {
            Activity a = getActivity();
            if (a == null) return;
            InputMethodManager inputManager = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Tracker.trace(TrackerConfig.defaultLevel);
        outState.putInt("systemid", systemId);
        outState.putInt("selectedprimarycategory", selectedPrimaryCategory);
    }
}
