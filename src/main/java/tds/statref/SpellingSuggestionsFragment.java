/*
 * Lets the user correct a search that came back with misspellings and run it again. onCreateView
 * reads the query, title list, stemming and filter settings, then fetches spelling suggestions, or
 * reruns the search when restoring. onResult builds a table with one radio group per distinct
 * misspelled term, stored in suggestionGroups. buildSearchQuery rewrites the query from the
 * checked buttons into the search box, and every radio click rebuilds it. A submitted search
 * either launches ResultActivity, shows a toast, or loops back to a new suggestion fetch when
 * misspellings remain.
 */
package tds.statref;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Locale;
import java.util.TreeMap;

import tds.statref.api.RemoteApi;
import tds.statref.api.ResultListener;
import tds.statref.model.DelimitedRecord;
import tds.statref.model.Resource;
import tds.statref.model.SearchResponse;
import tds.statref.model.SpellingResult;
import tds.statref.model2.ApiMethod;
import tds.statref.util.AppSettings;
import tds.statref.util.ClientConfig;
import tds.statref.util.LoadingDialog;
import tds.statref.util.StringUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

public class SpellingSuggestionsFragment extends Fragment implements View.OnClickListener,
	SearchQueryBinder, ResultListener, NavigatorAware, LauncherAware
{
	LoadingDialog loadingDialog;
	Navigator navigator;
	/**
	 * Set through setQueryListener; it hears every edit of the search box, and an empty query
	 * whenever a search result arrives.
	 */
	SearchQueryListener queryListener;
	
	private View rootView;
	private RemoteApi presenter;
	private Launcher launcher;
	private SpellingResult spellingResult;
	/**
	 * The query the suggestions belong to. It is replaced by the server's query on each suggestion
	 * result, and submitSearch compares against it to detect an unchanged search.
	 */
	private String query = "";
	/**
	 * Passed unchanged to every search request and saved with the instance state.
	 */
	private String titleList = "";
	private String currentQuery = "";
	private boolean stemEnabled = false;
	private int filterType = 0;
	/**
	 * Maps the lowercased term, cut to 23 characters, to its radio group. buildSearchQuery looks
	 * words up here, and the map is cleared before each table rebuild.
	 */
	private TreeMap<String, RadioGroup> suggestionGroups = new TreeMap<String, RadioGroup>();

	public SpellingSuggestionsFragment()
	{
	}

	// ======================================================================================================
	// Custom Methods

	/** Builds the title and radio choices for one misspelled term. */
	private View buildSuggestionView(DelimitedRecord suggestionRow)
	{
		// Returns null when detached; the caller then leaves out the cell.
		Activity activity = getActivity();
		if (activity == null)
			return null;
		LinearLayout suggestionHolder = new LinearLayout(activity);
		suggestionHolder.setOrientation(LinearLayout.VERTICAL);
		suggestionHolder.setGravity(Gravity.CENTER_HORIZONTAL);
		suggestionHolder.setPadding(6, 6, 6, 0);
		TextView textView = new TextView(activity);

		SpannableString content = new SpannableString(suggestionRow.key);
		content.setSpan(new UnderlineSpan(), 0, suggestionRow.key.length(), 0);

		textView.setTextSize(20);
		textView.setText(content);
		textView.setTextColor(Color.BLACK);
		textView.setShadowLayer(1, 1, 1, activity.getResources().getColor(R.color.darkergray));
		textView.setPadding(6, 0, 0, 0);

		RadioGroup suggestionGroup = new RadioGroup(activity);
		// Each suggestion button's id is its index, which lets buildSearchQuery fetch the checked
		// button with getChildAt; the first suggestion starts checked.
		for (int i = 0; i < suggestionRow.fields.length; i++) {
			RadioButton radioButton = new RadioButton(activity);
			radioButton.setId(i);
			radioButton.setTextColor(Color.BLACK);
			radioButton.setText(suggestionRow.fields[i]);
			radioButton.setOnClickListener(this);
			if (i == 0) radioButton.setChecked(true);
			suggestionGroup.addView(radioButton);
		}
		// Special buttons
		RadioButton nochangeButton = new RadioButton(activity);
		// Ids 100000 and 100001 lie above any suggestion index. 100000 fails the index check in
		// buildSearchQuery, so the word is left unchanged; 100001 removes the term.
		nochangeButton.setId(100000);
		nochangeButton.setTextColor(Color.BLACK);
		nochangeButton.setText("No Change");
		nochangeButton.setOnClickListener(this);
		suggestionGroup.addView(nochangeButton);
		RadioButton removeButton = new RadioButton(activity);
		removeButton.setId(100001);
		removeButton.setTextColor(Color.BLACK);
		removeButton.setText("Remove Term");
		removeButton.setOnClickListener(this);
		suggestionGroup.addView(removeButton);

		// Groups are keyed by the first 23 characters of the lowercased term
		String key = suggestionRow.key.toLowerCase(Locale.US);
		if (key.length() > 23)
			key = key.substring(0, 23);
		// A term whose key is already present gets no title or group. The holder returned is then
		// empty, yet onResult still places it as a cell.
		if (!suggestionGroups.containsKey(key)) {
			suggestionGroups.put(key, suggestionGroup);
			suggestionHolder.addView(textView);
			suggestionHolder.addView(suggestionGroup);
		}
		return suggestionHolder;
	}

	private String buildSearchQuery()
	{
		// Splits on single spaces and lowercases each word, then strips punctuation to rebuild the
		// key made in buildSuggestionView. For example, "Diabetis," cleans to "diabetis"; if
		// "diabetes" is checked, the word becomes "diabetes,". Words with no group keep their
		// original case.
		String[] parts = query.split(" ");
		for (int counter = 0; counter < parts.length; counter++) {
			String orig = parts[counter];
			orig = orig.toLowerCase(Locale.US);
			String cleaned = "";
			for (int i = 0; i < orig.length(); i++) {
				// Characters in this set are dropped; letters, digits and anything else are kept.
				if ("{([])},.\\/-+_=*&^%$#@!>?|`~'\"".indexOf(orig.charAt(i)) == -1)
					cleaned += orig.charAt(i);
			}

			String key = cleaned;
			// The same 23-character cut as in buildSuggestionView, so long terms still find their
			// group.
			if (key.length() > 23)
				key = key.substring(0,23);

			RadioGroup suggestionGroup = suggestionGroups.get(key);
			if (suggestionGroup == null)
				continue; // leave word unchanged
			int selectedId = suggestionGroup.getCheckedRadioButtonId();
			// Only suggestion buttons have ids inside the child range. The two special ids and -1,
			// meaning no selection, fall through.
			if (selectedId >= 0 && selectedId < suggestionGroup.getChildCount()) {
				RadioButton radioButton = (RadioButton)suggestionGroup.getChildAt(selectedId);
				String value = radioButton.getText().toString();
				orig = orig.replaceAll(cleaned, value);
				parts[counter] = orig;
			}
			// The remove choice deletes the cleaned term from the word, so any stripped
			// punctuation stays behind.
			if (selectedId == 100001)
				parts[counter] = orig.replaceAll(cleaned, "");
		}
		// Trimming drops the space left when the first or last word was removed.
		return StringUtils.join(" ", parts).trim();
	}

	private void showLoadingDialog()
	{
		hideLoadingDialog();
		loadingDialog = LoadingDialog.show(getActivity(), "");
	}

	private void hideLoadingDialog()
	{
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
	}

	public final void submitSearch()
	{
		TextView txtSearch = (TextView) rootView.findViewById(R.id.txtSearch);
		String searchQuery = txtSearch.getText().toString();
		// Searches only non-empty text that differs from the query the suggestions were made for.
		// Identical text, including empty text when the query is also empty, gets the no-change
		// toast; other empty text gets the all-terms-removed toast.
		if (!StringUtils.isEmpty(searchQuery) && !searchQuery.equals(query)) {
			showLoadingDialog();
			presenter.search(searchQuery, titleList, "", stemEnabled, filterType);
		}
		else if (searchQuery.equals(query)) {
			Activity activity = getActivity();
			Utilities.showToast(activity, "No change has been made to the search query.");
		}
		else {
			Activity activity = getActivity();
			Utilities.showToast(activity, "You can not remove all search terms.");
		}
	}
	
	/**
	 * Sends the full search text to queryListener after each change. That includes setText calls
	 * made by onResult and onClick, because the watcher is attached in onCreateView.
	 */
	private TextWatcher queryWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			
		}
		@Override
		public void afterTextChanged(Editable editable)
		{
			if (queryListener != null) {
				TextView txtSearch = (TextView)rootView.findViewById(R.id.txtSearch);
				queryListener.onQueryChanged(txtSearch.getText().toString());
			}
		}
	};
	
	// ======================================================================================================
	// Interface Implementations
	
	@Override
	public final void setQueryListener(SearchQueryListener listener)
	{
		this.queryListener = listener;
	}
	
	@Override
	public final void onResult(ApiMethod method, Resource resource)
	{
		Activity activity = getActivity();
		if (activity == null)
			return;
		if (method == ApiMethod.SpellingSuggestions) {
			hideLoadingDialog();
			spellingResult = (SpellingResult) resource;
			// The server's query replaces the local one before the table is rebuilt from scratch.
			query = spellingResult.query;

			FragmentActivity fragmentActivity = getActivity();
			if (fragmentActivity == null)
				return;

			suggestionGroups.clear();
			TableLayout suggestionTable = (TableLayout) rootView.findViewById(R.id.tblSpellingSuggestions);
			suggestionTable.removeAllViews();
			TextView textView = (TextView) rootView.findViewById(R.id.txtHeading);

			String message = "";
			if (spellingResult != null && spellingResult.suggestions.size() != 0) {
			
				// Two terms per row only when a compact or wide layout also has multiColumn set;
				// otherwise one.
				int columncount = 1;
		        if (ClientConfig.compactLayout || ClientConfig.wideLayout)
		        	if (ClientConfig.multiColumn)
				        columncount = 2;
		        int rowCount = 0;
		        // i advances inside the inner loop. Entries with empty keys or null views use no
		        // column, so one row can consume more entries than columncount. Rows left without
		        // cells are not added.
		        for (int i = 0; i < spellingResult.suggestions.size(); ) {
			        if (i < spellingResult.suggestions.size()) {
				        TableRow row = new TableRow(fragmentActivity);
				        row.setBackgroundColor(Color.WHITE);
				        row.setGravity(Gravity.CENTER_HORIZONTAL);
				        int cnt = 0;
				        while (i < spellingResult.suggestions.size() && cnt < columncount) {
				        	if (i < spellingResult.suggestions.size() && !StringUtils.isEmpty(spellingResult.suggestions.get(i).key)) {
					        	View suggestionView = buildSuggestionView(spellingResult.suggestions.get(i));
						        if (suggestionView != null) {
						        	row.addView(suggestionView);
						    		rowCount++;
						    		cnt++;
						        }
				        	}
				        	i++;
				        }
				        if (row.getChildCount() > 0)
		        			suggestionTable.addView(row);
			        }
		        }
		        
				// rowCount counts the cells placed; with none placed, the heading says no
				// suggestions are available.
				if (rowCount > 0)
					message = "No results were found for \"" + query + "\".  Please choose from the spelling suggestions below and try your search again.";
				else
					message = "No spelling suggestions are available for \"" + query + "\".";
		        
			}
			else {
				// An empty result shows the server's message, or a default naming the query when
				// there is none.
				if (StringUtils.isEmpty(spellingResult.message))
					spellingResult.message = "No spelling suggestions are available for \"" + query + "\".";
				message = spellingResult.message;
			}
			textView.setText(message);

			// The default checks (the first suggestion for each term) give the initial corrected
			// query shown in the search box.
			currentQuery = buildSearchQuery();

			TextView txtSearch = (TextView) rootView.findViewById(R.id.txtSearch);
			txtSearch.setText(currentQuery);
		}
		else if (method == ApiMethod.Search) {
			// The listener is reset with an empty query whenever a search result comes back.
			if (queryListener != null)
				queryListener.onQueryChanged("");
			
			SearchResponse searchResult = (SearchResponse) resource;
			if (searchResult.noData) {
				hideLoadingDialog();
				Resources res = activity.getResources();
				Utilities.showToastWithDuration(activity, res.getString(R.string.search_could_not_complete), true);
			}
			else if (searchResult.hasMisspellings)
			{
				// Misspellings remain, so suggestions for the returned heading are fetched. The
				// loading dialog stays up until that result arrives.
				presenter.fetchSpellingSuggestions(searchResult.heading);
			}
			else if (searchResult.count == 0) {
				hideLoadingDialog();
				Resources res = activity.getResources();
				Utilities.showToastWithDuration(activity, res.getString(R.string.search_no_results) + searchResult.getInactiveMessage(), true);
			}
			else {
				hideLoadingDialog();
				// A successful search passes the heading, the subtitle as title list, page 1, the
				// count, and the current stemming and filter settings to ResultActivity.
				Bundle params = new Bundle();
				params.putString("query", searchResult.heading);
				params.putString("titlelist", searchResult.subtitle);
				params.putInt("page", 1);
				params.putInt("resultcount", searchResult.count);
				params.putBoolean("stem", this.stemEnabled);
				params.putInt("filtertype", this.filterType);
				launcher.launch(ResultActivity.class, params);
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

	@Override
	public final void onFailure(ApiMethod method, Resource resource)
	{
		hideLoadingDialog();
		// The return of handleMessage picks the heading: a handled failure reads as a server
		// error, an unhandled one as a cancellation.
		boolean handled = Utilities.handleMessage(resource, getActivity());
		TextView textView = (TextView) rootView.findViewById(R.id.txtHeading);
		String message = "There was an error loading the spelling suggestions from the server.  Please go back and try again later.";
		if (!handled)
			message = "Loading of spelling suggestions was cancelled.";
		textView.setText(message);
	}
	
	@Override
	public void onClick(View view)
	{
        if (view.getId() == R.id.ivSearchButton) {
        	submitSearch();
        }
		else if (view.getId() == R.id.btnBack) {
			navigator.dismiss(this);
		}
		else if (view.getId() == R.id.ivMenuOpen) {
			navigator.showMenu();
		}
        else if (view.getId() == R.id.btnSearch) {
        	submitSearch();
        }
		else {
	        // Any other view is a suggestion radio button, so the query is rebuilt from the new
	        // selection.
	        currentQuery = buildSearchQuery();
	        TextView txtSearch = (TextView)rootView.findViewById(R.id.txtSearch);
	        txtSearch.setText(currentQuery);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Tracker.setScreen(TrackerConfig.LIFECYCLE);
		// Starts true for saved state, but an "isrestore" argument can set it either way. A
		// restore reruns the search instead of fetching suggestions.
		boolean isRestoreOperation = savedInstanceState != null;

		Bundle params = null;
		if (savedInstanceState != null) {
			params = savedInstanceState;
		}
		else
			params = getArguments();

		if (params != null) {
			// Missing strings become empty, so later comparisons and splits never see null.
			query = Utilities.nullToEmpty(params.getString("query"));
			titleList = Utilities.nullToEmpty(params.getString("titlelist"));
			// Missing stem or filter values fall back to the app-wide settings.
			stemEnabled = params.getBoolean("stem", AppSettings.isStemmingEnabled());
			filterType = params.getInt("filtertype", AppSettings.getFilterFlags());
			isRestoreOperation = params.getBoolean("isrestore", isRestoreOperation);
		}
		currentQuery = query;

		rootView = inflater.inflate(R.layout.spelling_suggestions_screen, container, false);
		ImageView btnBack = (ImageView) rootView.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		ImageView ivMenuOpen = (ImageView) rootView.findViewById(R.id.ivMenuOpen);
		// With the menu hidden, the menu icon is removed from the layout and gets no click
		// listener.
		if (ClientConfig.hideMenu) {
			ivMenuOpen.setVisibility(View.GONE);
		}
		else {
			ivMenuOpen.setOnClickListener(this);
		}

		Button btnSearch = (Button) rootView.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);

		ImageView ivSearchButton = (ImageView) rootView.findViewById(R.id.ivSearchButton);
		ivSearchButton.setOnClickListener(this);

		TextView txtSearch = (TextView) rootView.findViewById(R.id.txtSearch);
		txtSearch.setText(currentQuery);
		txtSearch.addTextChangedListener(queryWatcher);
		txtSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// The keyboard's search action submits just like the two search buttons.
		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {		
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					submitSearch();
					return true;
				}
				return false;
			}
        });
		
		// The dialog goes up before the request; the first result or failure hides it.
		showLoadingDialog();
		presenter = new RemoteApi(this);
		if (!isRestoreOperation)
			presenter.fetchSpellingSuggestions(query);
		else
			presenter.search(query, titleList, "", stemEnabled, filterType);

		return rootView;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		hideLoadingDialog();
		Tracker.logEvent(TrackerConfig.LIFECYCLE);
		if (rootView == null)
			Utilities.showLoginError(getActivity(), null, false);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Tracker.logEvent(TrackerConfig.LIFECYCLE);
		if (rootView == null)
			Utilities.showLoginError(getActivity(), null, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Tracker.setScreen(TrackerConfig.LIFECYCLE);

		// isrestore is not written here. Saved state alone makes onCreateView treat the next
		// creation as a restore, so the search is rerun.
		outState.putSerializable("query", query);
		outState.putSerializable("titlelist", titleList);
		outState.putBoolean("stem", stemEnabled);
		outState.putInt("filtertype", filterType);
	}

}
