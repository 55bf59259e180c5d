/*
 * Holds one search's state (query, title list, stem flag, filter flags, result count, page) and
 * drives it through a RemoteApi whose answers come back in onResult and onFailure. A Search answer
 * resets to page 1 and then shows a no-data screen, hands off to SpellingSuggestionsActivity when
 * misspellings are reported, or draws the page links and fetches page 1. A SearchResult answer
 * renders that page's HTML into the WebView. Tapping a page link moves the underline and fetches
 * that page. Taps inside the HTML reach ResultsJavascriptInterface, which posts a ResultClickTask
 * to open a document or another screen through the launcher.
 */
package tds.statref;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.TextView.OnEditorActionListener;

import tds.statref.api.ResultListener;
import tds.statref.api.RemoteApi;
import tds.statref.model.LinkResolver;
import tds.statref.model.Resource;
import tds.statref.model.ResultPage;
import tds.statref.model.SearchResponse;
import tds.statref.model2.ApiMethod;
import tds.statref.util.AppSettings;
import tds.statref.util.ClientConfig;
import tds.statref.util.LoadingDialog;
import tds.statref.util.StringUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

/**
 * Shows one page of search results in a WebView with numbered page links. Launcher, navigator,
 * title and state callbacks must be set before the view is created.
 */
public class ResultFragment extends Fragment implements OnClickListener, SearchQueryBinder,
		ResultListener, NavigatorAware, LauncherAware {

	/**
	 * Text for the search box, taken only from the bundle key "queryentry"; saveState never writes
	 * it, so it survives only through arguments.
	 */
	private String queryEntry = "";
	private String query;
	private String titleList;
	/**
	 * Flags and stem setting are captured from AppSettings at search time, reused when a restored
	 * search is rerun, and forwarded to spelling suggestions.
	 */
	private int filterType;
	private boolean stem;
	/**
	 * Drives how many page links are drawn; reset to 0 by both empty-result screens.
	 */
	private int resultCount;
	private int page;
	/**
	 * True after a response with no data, which lets search() rerun even when the box still holds
	 * the same text.
	 */
	private boolean noResults;

	private Launcher activityLauncher;
	private View rootView;
	private LoadingDialog progressPopup;
	/**
	 * Created in onCreateView and replaced by a new instance when a Search answer arrives, before
	 * page results are fetched.
	 */
	private RemoteApi searchController;

	/**
	 * Neither callback is null-checked, so both must be set before any result arrives; stateSaver
	 * gets the full bundle after each Search answer and only the page number after a page tap.
	 */
	StringCallback titleCallback;
	ResultCallback stateSaver;

	Navigator navigator;
	SearchQueryListener queryListener;

	public ResultFragment() {
		stem = false;
		filterType = 0;
		page = 1;
		noResults = false;
	}

	/**
	 * Keys match those read back in onCreateView, except "queryentry" and "isrestore", which are
	 * only read.
	 */
	private void saveState(Bundle savedInstanceState) {
		savedInstanceState.putSerializable("resultcount", resultCount);
		savedInstanceState.putSerializable("page", page);
		savedInstanceState.putSerializable("query", query);
		savedInstanceState.putSerializable("titlelist", titleList);
		savedInstanceState.putBoolean("stem", stem);
		savedInstanceState.putInt("filtertype", filterType);
	}

	// Show the page numbers (at most 20). If page number is the current
	// selected page, underline it
	private void showPageNumbers() {
		LinearLayout pageNumbers = (LinearLayout) rootView
				.findViewById(R.id.hllPageNumbers);
		pageNumbers.removeAllViews();
		// Ten results per page, rounded up and capped at 20 links: 35 results give 3 + 1 = 4
		// links, 250 give 25 capped to 20, and 0 gives none.
		int pageCount = Math.min(20, resultCount / 10
				+ (resultCount % 10 == 0 ? 0 : 1));
		for (int index = 1; index <= pageCount; index++) {
			TextView holder = new TextView(getActivity());
			// The page number rides in the tag so onClick can read it back without parsing the
			// text.
			holder.setTag(R.id.sr_page, index);
			SpannableString content = new SpannableString(String.valueOf(index));
			if (index == page)
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			holder.setText(content, BufferType.SPANNABLE);
			holder.setOnClickListener(this);
			holder.setTextColor(ColorStateList.valueOf(Color.BLUE));
			holder.setTextSize(28);
			holder.setPadding(20, 10, 20, 10);
			holder.setShadowLayer(1, 1, 1, Color.argb(128, 0, 0, 0));
			pageNumbers.addView(holder);
		}
	}

	/**
	 * Returns early when detached, because getResources needs the activity; page and count are
	 * reset so the page bar empties.
	 */
	private void showNoData() {
		final Activity context = getActivity();
		if (context == null) {
			return;
		}
		page = 1;
		resultCount = 0;
		showPageNumbers();
		WebView results = (WebView) rootView.findViewById(R.id.wvResults);
		Resources resources = context.getResources();
		results.loadDataWithBaseURL(LinkResolver.instance.getBaseUrl(),
				resources.getString(R.string.search_results_no_data), null,
				"UTF-8", null);
		TextView screenTitle = (TextView) rootView.findViewById(R.id.lblTitle);
		titleCallback.onStringReceived("STAT!Ref Results - No Data");
		screenTitle.setText("No Data");
	}

	/**
	 * Same reset as showNoData, but with an inline message and the current query in the heading.
	 */
	private void showNoResults() {
		if (getActivity() == null) {
			return;
		}
		page = 1;
		resultCount = 0;
		showPageNumbers();
		WebView results = (WebView) rootView.findViewById(R.id.wvResults);
		results.loadDataWithBaseURL(LinkResolver.instance.getBaseUrl(),
				"No search results", null, "UTF-8", null);
		TextView screenTitle = (TextView) rootView.findViewById(R.id.lblTitle);
		titleCallback.onStringReceived("STAT!Ref Results - No Results");
		screenTitle.setText("0 Results for: " + query);
	}

	/**
	 * Any open dialog is dismissed first, so only one is ever tracked; a failure to show one is
	 * swallowed.
	 */
	private void showProgress() {
		try {
			hideProgress();
			progressPopup = LoadingDialog.show(getActivity(), "");
		} catch (Exception ex) {
		}
	}

	private void hideProgress() {
		if (progressPopup != null && progressPopup.isShowing()) {
			progressPopup.dismiss();
		}
	}

	/**
	 * Runs only for non-empty text when the last search found no data, a title list filter is set,
	 * or the text differs from query; with query "heart", an empty title list and noResults false,
	 * typing "heart" again does nothing. The title list is cleared so the new search is not
	 * filtered, and stem and filter flags are reread from settings.
	 */
	public final void search() {
		TextView searchInput = (TextView) rootView
				.findViewById(R.id.txtSearch);
		String value = searchInput.getText().toString();
		if (!StringUtils.isEmpty(value)
				&& (noResults || !titleList.equals("") || !value
						.equals(query))) {
			showProgress();
			titleList = "";
			this.stem = AppSettings.isStemmingEnabled();
			this.filterType = AppSettings.getFilterFlags();
			this.searchController.search(value, "");
		}
	}

	@Override
	public void setQueryListener(SearchQueryListener listener) {
		queryListener = listener;
	}

	/**
	 * Everything is skipped once the fragment is detached, and any exception inside is swallowed.
	 */
	@Override
	public void onResult(ApiMethod apiMethod, Resource result) {
		try {
			if (getActivity() == null)
				return;
			if (apiMethod == ApiMethod.SearchResult) {
				hideProgress();
				final ResultPage resultPage = (ResultPage) result;
				noResults = false;
				// Three outcomes: the server flag gives the no-data screen, an empty list gives
				// the no-results message, and otherwise the rendered HTML is shown.
				if (resultPage.noResults) {
					noResults = true;
					showNoData();
				} else if (resultPage.results.size() > 0) {
					final String html = resultPage.renderHtml();
					final WebView resultHolder = (WebView) rootView
							.findViewById(R.id.wvResults);
					resultHolder.loadDataWithBaseURL(
							LinkResolver.instance.getBaseUrl(), html, null,
							"UTF-8", null);
					titleCallback.onStringReceived("STAT!Ref Results Page " + page);
				} else {
					showNoResults();
				}
			} else if (apiMethod == ApiMethod.Search) {
				// A fresh Search answer clears the listener's query text.
				if (queryListener != null) {
					queryListener.onQueryChanged("");
				}
				final SearchResponse response = (SearchResponse) result;
				// The server's heading replaces the typed query, and the count and subtitle become
				// the new result count and title list.
				page = 1;
				query = response.heading;
				resultCount = response.count;
				titleList = response.subtitle;
				noResults = false;
				if (response.noData) {
					hideProgress();
					noResults = true;
					showNoData();
				} else {
					// With misspellings, query, title list, stem and filter go to
					// SpellingSuggestionsActivity instead of results being shown here.
					if (response.hasMisspellings) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("query", query);
						bundle.putSerializable("titlelist", titleList);
						bundle.putBoolean("stem", stem);
						bundle.putInt("filtertype", filterType);
						this.activityLauncher.launch(
								SpellingSuggestionsActivity.class, bundle);
						if (ClientConfig.dismissAfterSearch) {
							this.navigator.dismiss(this);
						}
					} else {
						TextView screenTitle = (TextView) rootView
								.findViewById(R.id.lblTitle);
						screenTitle.setText(resultCount + " Results for: "
								+ query);
						showPageNumbers();
						// A new RemoteApi bound to this fragment fetches the page; its answer
						// returns through the SearchResult branch.
						this.searchController = new RemoteApi(this);
						this.searchController.fetchSearchResult(page);
					}
				}
				// State is pushed in every Search outcome, including no data and misspellings.
				Bundle state = new Bundle();
				saveState(state);
				stateSaver.onStateChanged(state);
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public void setLauncher(Launcher launcher) {
		activityLauncher = launcher;
	}

	@Override
	public void setNavigator(Navigator navigator) {
		this.navigator = navigator;
	}

	@Override
	public void onFailure(ApiMethod apiMethod, Resource message) {
		hideProgress();
		Utilities.handleMessage(message, getActivity());
	}

	/**
	 * The three fixed buttons are handled first; any other clicked view is treated as a page link
	 * whose tag holds its page number.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnBack) {
			this.navigator.dismiss(this);
			return;
		} else if (v.getId() == R.id.ivMenuOpen) {
			this.navigator.showMenu();
			return;
		} else if (v.getId() == R.id.ivSearchButton) {
			search();
			return;
		}
		LinearLayout pageNumbers = (LinearLayout) rootView
				.findViewById(R.id.hllPageNumbers);
		int children = pageNumbers.getChildCount();
		// Finds the link for the old page and replaces its text with an unstyled span, which drops
		// the underline.
		for (int index = 0; index < children; index++) {
			TextView holder = (TextView) pageNumbers.getChildAt(index);
			Integer tag = (Integer) holder.getTag(R.id.sr_page);
			if (tag != null && tag == page) {
				SpannableString spanned = new SpannableString(
						String.valueOf(page));
				holder.setText(spanned, BufferType.SPANNABLE);
				break;
			}
		}
		TextView holder = (TextView) v;
		Integer tag = (Integer) holder.getTag(R.id.sr_page);
		// The page is updated before the fetch so the title set in onResult names the new page.
		page = tag;
		SpannableString spanned = new SpannableString(String.valueOf(page));
		spanned.setSpan(new UnderlineSpan(), 0, spanned.length(), 0);
		holder.setText(spanned, BufferType.SPANNABLE);
		showProgress();
		searchController.fetchSearchResult(page);
		stateSaver.onPageChanged(page);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Runs the fragment's onCreate from inside onCreateView.
		super.onCreate(savedInstanceState);
		Tracker.trackScreen(TrackerConfig.defaultConfig);
		// Without a launcher a login error is shown and an empty layout returned; rootView stays
		// null, which onPause and onResume check.
		if (activityLauncher == null) {
			Utilities.showLoginError(getActivity(), null, false);
			return new LinearLayout(getActivity());
		}
		// Framework-saved state counts as a restore; otherwise the arguments are used, and an
		// "isrestore" flag inside them overrides the default.
		boolean isRestore = savedInstanceState != null;
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}
		if (savedInstanceState != null) {
			resultCount = savedInstanceState.getInt("resultcount", 0);
			page = savedInstanceState.getInt("page", 1);
			queryEntry = Utilities.nullToEmpty(savedInstanceState
					.getString("queryentry"));
			query = Utilities.nullToEmpty(savedInstanceState.getString("query"));
			titleList = Utilities.nullToEmpty(savedInstanceState
					.getString("titlelist"));
			// Missing stem and filter values fall back to the current settings.
			stem = savedInstanceState.getBoolean("stem",
					AppSettings.isStemmingEnabled());
			filterType = savedInstanceState.getInt("filtertype",
					AppSettings.getFilterFlags());
			isRestore = savedInstanceState.getBoolean("isrestore", isRestore);
		}
		rootView = inflater.inflate(R.layout.result_screen, container, false);
		final TextView screenTitle = (TextView) rootView
				.findViewById(R.id.lblTitle);
		// Only a count of exactly 1 drops the plural: 1 gives "1 Result for: x", 0 gives "0
		// Results for: x".
		screenTitle.setText(resultCount + " Result"
				+ (resultCount == 1 ? "" : "s") + " for: " + query);
		final TextView searchInput = (TextView) rootView
				.findViewById(R.id.txtSearch);
		searchInput.setText(!StringUtils.isEmpty(queryEntry) ? queryEntry
				: query);
		searchInput.addTextChangedListener(searchTextWatcher);
		searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchInput.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});

		// Show page numbers
		showPageNumbers();
		// Wire up JavaScript to content
		WebView resultHolder = (WebView) rootView.findViewById(R.id.wvResults);
		// JavaScript is needed for the page to call ResultClicked on the object exposed as
		// "interface" and for the SwapHighlight call made after a tap.
		resultHolder.getSettings().setJavaScriptEnabled(true);
		resultHolder.getSettings().setBuiltInZoomControls(false);
		resultHolder.getSettings().setSupportZoom(false);
		resultHolder.addJavascriptInterface(new ResultsJavascriptInterface(),
				"interface");

		((ImageView) rootView.findViewById(R.id.btnBack))
				.setOnClickListener(this);
		ImageView menuButton = ((ImageView) rootView
				.findViewById(R.id.ivMenuOpen));
		if (ClientConfig.hideMenu) {
			menuButton.setVisibility(View.GONE);
		} else {
			menuButton.setOnClickListener(this);
		}
		((ImageView) rootView.findViewById(R.id.ivSearchButton))
				.setOnClickListener(this);
		// The dialog is hidden again when onResult or onFailure runs.
		showProgress();
		this.searchController = new RemoteApi(this);
		// A zero count first shows the no-results placeholder; the request below still goes out
		// and may replace it.
		if (this.resultCount == 0) {
			showNoResults();
		}
		// A restore reruns the full search with the saved values, which returns through the Search
		// branch; otherwise only the saved page is fetched.
		if (isRestore) {
			this.searchController
					.search(query, titleList, "", stem, filterType);
		} else {
			searchController.fetchSearchResult(page);
		}
		return rootView;
	}

	/**
	 * Only afterTextChanged acts, passing the box's full text to queryListener on every edit.
	 */
	private final TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if (queryListener != null) {
				final TextView searchInput = (TextView) rootView
						.findViewById(R.id.txtSearch);
				queryListener.onQueryChanged(searchInput.getText().toString());
			}
		}
	};

	/**
	 * Hiding the dialog here keeps it from outliving the screen; a null rootView means
	 * onCreateView took its early return.
	 */
	@Override
	public void onPause() {
		super.onPause();
		hideProgress();
		Tracker.trackScreen(TrackerConfig.defaultConfig);
		if (rootView == null) {
			Utilities.showLoginError(getActivity(), null, false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Tracker.trackScreen(TrackerConfig.defaultConfig);
		if (rootView == null) {
			Utilities.showLoginError(getActivity(), null, false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Tracker.trackScreen(TrackerConfig.defaultConfig);
		saveState(savedInstanceState);
	}

	/**
	 * Exposed to the WebView page as "interface". The WebView calls it off the UI thread, so the
	 * work is posted with runOnUiThread; unparsable ids become 0, 1 and 0.
	 */
	final class ResultsJavascriptInterface {
		@JavascriptInterface
		public final void ResultClicked(String fxid, String docid,
				String sectionId, String dateModified) {
			FragmentActivity context = getActivity();
			if (context != null) context.runOnUiThread(
					new ResultClickTask(Utilities.parseIntOrDefault(fxid, 0),
							Utilities.parseIntOrDefault(docid, 1),
							Utilities.parseIntOrDefault(sectionId, 0),
							dateModified));
		}
	}

	private final class ResultClickTask implements Runnable {
		int fxid;
		int docId;
		int sectionId;
		String dateModified;

		public ResultClickTask(int fxid, int docId, int sectionId,
				String dateModified) {
			this.fxid = fxid;
			this.docId = docId;
			this.sectionId = sectionId;
			this.dateModified = dateModified;
		}

		@Override
		public final void run() {
			FragmentActivity context = getActivity();
			if (context == null) {
				return;
			}
			final Bundle bundle = new Bundle();
			// An fxid of -10 only shows the activation help dialog. A match on
			// LinkResolver.medCalcTitleId opens MedCalcActivity with the query. Neither highlights
			// or opens a document.
			if (fxid == -10) {
				// Shows the help dialog and stops; nothing is highlighted or launched.
				Utilities
						.showDialog(
								context,
								"To download and/or activate titles, return to the Title List.  Inactive titles have a download icon on the right.  Simply tap the title, and it will be downloaded or activated as needed.",
								R.drawable.download, "Activating a Title");
				return;
			} else if (fxid == LinkResolver.medCalcTitleId) {
				bundle.putString("query", query);
				bundle.putBoolean("showresults", true);
				activityLauncher.launch(MedCalcActivity.class, bundle);
				return;
			}
			// Records the tapped item and highlights it in the page; fxid 5, docId 12, sectionId 3
			// runs "javascript:SwapHighlight(5, 12, 3)". The section id is not passed to
			// DocumentActivity.
			ResultPage.setLastClicked(fxid, docId, sectionId);
			WebView resultHolder = (WebView) rootView
					.findViewById(R.id.wvResults);
			resultHolder.loadUrl("javascript:SwapHighlight(" + fxid + ", "
					+ docId + ", " + sectionId + ")");
			bundle.putInt("fxid", fxid);
			bundle.putInt("docid", docId);
			bundle.putString("datemodified", dateModified);
			activityLauncher.launch(DocumentActivity.class, bundle);
		}
	}
}
