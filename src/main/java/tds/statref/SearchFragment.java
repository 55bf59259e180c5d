/*
 * Search screen. onCreateView restores the query, title id, stemming flag and filter bits from
 * saved state or arguments, inflates the layout, shows progress and asks RemoteApi for the title
 * list. When that list reaches onResult, the spinner is filled and the search button is revealed.
 * Every edit to the text, spinner or checkboxes re-reads the widgets into the shared fields and
 * reports them to searchListener. search() sends the query through presenter, and onResult routes
 * the reply to a toast, the spelling screen or the result screen via launcher, which must be set
 * before onCreateView.
 */
package tds.statref;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import tds.statref.api.RemoteApi;
import tds.statref.api.ResultListener;
import tds.statref.imagecache.TocInfo;
import tds.statref.model.LinkResolver;
import tds.statref.model.Resource;
import tds.statref.model.SearchResponse;
import tds.statref.model2.ApiMethod;
import tds.statref.util.AppSettings;
import tds.statref.util.ClientConfig;
import tds.statref.util.LoadingDialog;
import tds.statref.util.StringUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

public class SearchFragment extends Fragment implements View.OnClickListener, SearchQueryBinder, ResultListener, NavigatorAware, LauncherAware {

	private View rootView;
	private RemoteApi presenter;
	private LoadingDialog progressDialog;
	/**
	 * Optional; every use is null-checked.
	 */
	SearchQueryListener queryListener;
	/**
	 * Called from the widget listeners without a null check, so it must be assigned before any
	 * text, spinner or checkbox change fires.
	 */
	SearchListener searchListener;
	/**
	 * Holds the "titlelist" argument, which is parsed into selectedTitleId.
	 */
	private String titleListKey;
	private String queryText;
	/**
	 * 0 means all titles and matches spinner position 0; search sends it as an empty title string.
	 */
	private int selectedTitleId;
	/**
	 * Filled by onResult; spinner position p shows entries[p-1], because position 0 is the "All
	 * Titles" item.
	 */
	private TocInfo titleList;
    private boolean stemming = false;
    /**
     * Bitmask built by readFilterFlags: tables 2, images 4, references 8, headings 16, documents
     * 32, videos 128.
     */
    private int filterFlags = 0;

    private Launcher launcher;

    public SearchFragment() {
        queryText = "";
        stemming = false;
        filterFlags = 0;
    }

    // title spinner listener
	private AdapterView.OnItemSelectedListener titleSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Maps a spinner position back to a title id, for example position 3 gives
			// entries.get(2).titleId and position 0 gives 0.
			selectedTitleId = (position == 0) ? 0 : titleList.entries.get(position-1).titleId;
            readFilterFlags();
			searchListener.onSearchChanged(readQuery(), selectedTitleId, stemming, filterFlags);
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) { }
	};

    // search query entry listener
	private TextWatcher queryTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
		@Override
		public void afterTextChanged(Editable e) {
            // Flags are re-read here so the listener gets current checkbox states along with the
            // new text.
            readFilterFlags();
			searchListener.onSearchChanged(readQuery(), selectedTitleId, stemming, filterFlags);
			if(queryListener != null) {
				queryListener.onQueryChanged(queryText);
			}
		}
	};

    // filter checkbox listener
	private CompoundButton.OnCheckedChangeListener filterCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			readFilterFlags();
			searchListener.onSearchChanged(readQuery(), selectedTitleId, stemming, filterFlags);
		}
	};

    /**
     * Returns value if the box exists and is checked, else 0; a missing view or any exception adds
     * no bit.
     */
    private int checkedFlagValue(int resId, int value) {
        try {
            CheckBox cb = (CheckBox) rootView.findViewById(resId);
            if (cb != null && cb.isChecked()) return value;
        } catch (Exception e) { }
        return 0;
    }

    /**
     * Sets the state before attaching filterCheckedListener, so restoring a box in onCreateView
     * does not report a change to searchListener.
     */
    private void setCheckBoxChecked(int resId, boolean value) {
        CheckBox cb = (CheckBox) rootView.findViewById(resId);
        if (cb != null) {
        	cb.setChecked(value);
            cb.setOnCheckedChangeListener(filterCheckedListener);
        }
    }
	
	/**
	 * Builds the entries as "All Titles" followed by every title name, reselects selectedTitleId
	 * and only then reveals and wires the search button, so a search cannot start before titles
	 * are loaded.
	 */
	private void populateTitleSpinner(Activity context) {
		CharSequence[] cs = new CharSequence[titleList.entries.size() + 1];
        cs[0] = "All Titles";
		for (int i = 0; i < titleList.entries.size(); i++) {
            cs[i + 1] = titleList.entries.get(i).titleName;
		}
		Spinner spinner = (Spinner) rootView.findViewById(R.id.spinnerTitles);
		ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item, cs);
		arrayAdapter.setDropDownViewResource(R.layout.title_spinner_entry);
		spinner.setAdapter(arrayAdapter);
		int selectedItem = 0;
		// Example: selectedTitleId 42 found at entries index 2 selects position 3; an id not found
		// in the list falls back to position 0.
		if (selectedTitleId > 0) {
			for (int i = 0; i < titleList.entries.size(); i++) {
				if (titleList.entries.get(i).titleId == selectedTitleId) {
					selectedItem = i + 1;
					break;
				}
			}
		}
		spinner.setSelection(selectedItem);
		spinner.setOnItemSelectedListener(titleSelectedListener);
        Button button = (Button)rootView.findViewById(R.id.btnSearch);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this);
	}

    /**
     * Each box adds a distinct bit, so the sum equals a bitwise OR; headings plus images gives 16
     * + 4 = 20. cbStemming is cast and read without a null check, unlike the others.
     */
    private void readFilterFlags() {
        stemming = ((CheckBox) rootView.findViewById(R.id.cbStemming)).isChecked();
        filterFlags = 0;
        filterFlags += checkedFlagValue(R.id.cbHeadings, 16);
        filterFlags += checkedFlagValue(R.id.cbDocuments, 32);
        filterFlags += checkedFlagValue(R.id.cbTables, 2);
        filterFlags += checkedFlagValue(R.id.cbReferences, 8);
        filterFlags += checkedFlagValue(R.id.cbImages, 4);
        filterFlags += checkedFlagValue(R.id.cbVideos, 128);
    }

	/**
	 * Dismisses any earlier dialog first so progressDialog refers to the only one showing;
	 * failures while showing are ignored.
	 */
	private final void showProgress() {
        try {
            hideProgress();
            progressDialog = LoadingDialog.show(this.getActivity(),"");
        } catch (Exception e) { }
	}

	private final void hideProgress() {
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

    /**
     * Side effect: caches the field text in queryText. search and onSaveInstanceState depend on
     * this before they read queryText.
     */
    public final String readQuery() {
        TextView t = (TextView)rootView.findViewById(R.id.txtSearch);
        queryText = t.getText().toString();
        return queryText;
    }

	@Override
	public final void setQueryListener(SearchQueryListener l) {
		queryListener = l;
	}

	/**
	 * Returns early when the fragment is detached, because toasts, errors and launches all need
	 * the activity.
	 */
	@Override
	public final void onResult(ApiMethod method, Resource resource) {
        try {
            Activity activity = getActivity();
            if(activity == null) return;
            hideProgress();
            if(method == ApiMethod.Search) {
                if(queryListener != null) {
                    // Clears the query listener's text before the reply is acted on.
                    queryListener.onQueryChanged("");
                }
                SearchResponse response = (SearchResponse)resource;
                Bundle options = new Bundle();
                // Checked in order: no data, then misspellings, then zero hits, then results. Both
                // launch branches pass heading as "query", subtitle as "titlelist" and the current
                // stemming and filter values.
                if(response.noData) {
                    Utilities.showToastWithDuration(activity, activity.getResources().getString(R.string.search_could_not_complete), true);
                } else if(response.hasMisspellings) {
                    options.putString("query", response.heading);
                    options.putString("titlelist", response.subtitle);
                    options.putBoolean("stem", stemming);
                    options.putInt("filtertype", filterFlags);
                    this.launcher.launch(SpellingSuggestionsActivity.class, options);
                } else if(response.count == 0) {
                    Utilities.showToastWithDuration(activity, activity.getResources().getString(R.string.search_no_results) + response.getInactiveMessage(), true);
                } else {
                    options.putString("query", response.heading);
                    options.putString("titlelist", response.subtitle);
                    options.putInt("resultcount", response.count);
                    options.putBoolean("stem", stemming);
                    options.putInt("filtertype", filterFlags);
                    this.launcher.launch(ResultActivity.class, options);
                }
            } else if(method == ApiMethod.TitleList || method == ApiMethod.SearchTitleList) {
                titleList = (TocInfo)resource;
                // Expiry and server error messages are checked only when local assets are in use;
                // otherwise the list is always shown.
                if(LinkResolver.useLocalAssets && titleList.isExpired) {
                    Utilities.showLoginError(activity, "Your subscription has expired.  If you believe this is in error, please verify the current date and time in your device's settings, "
                            + "then try logging in with your account credentials.", true);
                } else if(LinkResolver.useLocalAssets && !StringUtils.isEmpty(titleList.errorMessage)) {
                    Utilities.showLoginError(activity, titleList.errorMessage, true);
                } else
                    populateTitleSpinner(activity);
            }
        } catch (Exception e) { }
	}

	@Override
	public final void setLauncher(Launcher l) {
		launcher = l;
	}

    Navigator navigator;
	@Override
	public final void setNavigator(Navigator n){
		navigator = n;
	}

	/**
	 * Refreshes queryText and the flags from the widgets, then does nothing for an empty query.
	 */
	public final void search() {
        readQuery();
        readFilterFlags();
		if (!StringUtils.isEmpty(queryText)) {
			showProgress();
			// A title id of 0 or less is sent as an empty title string to search all titles;
			// otherwise the decimal id, for example "42".
			if (selectedTitleId <= 0) {
				presenter.search(queryText, "", "", stemming, filterFlags);
			} else {
				presenter.search(queryText, String.valueOf(selectedTitleId), "", stemming, filterFlags);
			}
		}
	}

	@Override
	public final void onFailure(ApiMethod method, Resource resource) {
		hideProgress();
		Utilities.handleMessage(resource, getActivity());
	}

	@Override
	public void onClick(View v) {
		// btnBack and ivMenuOpen are wired only when the top bar is shown, and navigator must be
		// set by then.
		final int id = v.getId();
		if (id == R.id.btnBack) {
            navigator.dismiss(this);
		} else if (id == R.id.ivMenuOpen) {
			navigator.showMenu();
		} else if (id == R.id.btnSearch) {
            search();
		}
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Tracker.track(TrackerConfig.SEARCH_SCREEN);

		// Without a launcher, result screens cannot be opened, so a login error is shown and an
		// empty layout returned. rootView stays null, which onPause and onResume check.
		if(this.launcher == null) {
			Utilities.showLoginError(getActivity(), null, false);
			return new LinearLayout(this.getActivity());
		}
		// Saved state takes precedence over the launch arguments.
		Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
		if(args != null) {
			titleListKey = Utilities.nullToEmpty(args.getString("titlelist"));
			selectedTitleId = Utilities.parseIntOrDefault(titleListKey, 0);
			// "queryentry" wins over "query"; onSaveInstanceState writes only "query", so a
			// restored query arrives through the fallback.
			queryText = Utilities.nullToEmpty(args.getString("queryentry"));
            if(StringUtils.isEmpty(queryText))
			    queryText = Utilities.nullToEmpty(args.getString("query"));
            // Missing keys fall back to the app-wide stemming and filter settings.
            stemming = args.getBoolean("stem", AppSettings.isStemmingEnabled());
            filterFlags = args.getInt("filtertype", AppSettings.getFilterFlags());
		}
		rootView = inflater.inflate(R.layout.search_screen, container, false);
		// Progress stays up until onResult or onFailure hides it after the title list request.
		showProgress();
		TextView entry = (TextView)rootView.findViewById(R.id.txtSearch);
		entry.setText(queryText);
		entry.addTextChangedListener(queryTextWatcher);
		entry.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        entry.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        search();
                        return true;
                    }
                    return false;
                }
            });

        ((Button)rootView.findViewById(R.id.btnSearch)).setVisibility(View.GONE);

        setCheckBoxChecked(R.id.cbStemming, stemming);
        // Each box is derived from one bit; filterFlags 20 checks Headings (16) and Images (4) and
        // leaves the rest clear.
        setCheckBoxChecked(R.id.cbHeadings, (filterFlags & 16) > 0);
        setCheckBoxChecked(R.id.cbDocuments, (filterFlags & 32) > 0);
        setCheckBoxChecked(R.id.cbReferences, (filterFlags & 8) > 0);
        setCheckBoxChecked(R.id.cbTables, (filterFlags & 2) > 0);
        setCheckBoxChecked(R.id.cbImages, (filterFlags & 4) > 0);
        setCheckBoxChecked(R.id.cbVideos, (filterFlags & 128) > 0);

        if(ClientConfig.hideTopBar) {
            rootView.findViewById(R.id.rlTopBar).setVisibility(View.GONE);
            rootView.findViewById(R.id.topBarBottomBorder).setVisibility(View.GONE);
        } else {
            ((ImageView)rootView.findViewById(R.id.btnBack)).setOnClickListener(this);
            ((ImageView)rootView.findViewById(R.id.ivMenuOpen)).setOnClickListener(this);
        }
		// This fragment receives both title list variants and search replies through onResult.
		presenter = new RemoteApi(this);
        if(LinkResolver.useLocalAssets)
            presenter.fetchSearchTitleList();
        else
		    presenter.fetchTitleList();
		return rootView;
	}

    @Override
    public void onPause() {
        super.onPause();
        hideProgress();
        Tracker.track(TrackerConfig.SEARCH_SCREEN);
        // A null rootView means onCreateView returned early without a launcher.
        if (rootView == null) {
            Utilities.showLoginError(getActivity(), null, false);
        }
    }

	@Override
	public void onResume() {
		super.onResume();
        Tracker.track(TrackerConfig.SEARCH_SCREEN);
        if (rootView == null) {
            Utilities.showLoginError(getActivity(), null, false);
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Tracker.track(TrackerConfig.SEARCH_SCREEN);
		// These keys must match the ones read in onCreateView. readQuery refreshes queryText before
		// it is stored.
		outState.putSerializable("titlelist", String.valueOf(selectedTitleId));
        // Skipped when onCreateView returned early, since readQuery dereferences rootView;
        // queryText then keeps its restored or empty value.
        if (rootView != null) readQuery();
		outState.putSerializable("query", queryText);
        outState.putBoolean("stem", stemming);
        outState.putInt("filtertype", filterFlags);
	}
}
