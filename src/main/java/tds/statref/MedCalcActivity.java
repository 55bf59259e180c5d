/*
 * Shows a reference title's calculator documents and paged search results inside a WebView, with
 * back navigation over what was viewed. search() and loadDocument() save the live page and scroll
 * into the current SearchHistory entry, push a new entry and start a RemoteApi request, or read
 * the local bundle at once. onResult turns each reply into HTML for showPage, which loads it under
 * a localhost base URL. When a page finishes, MedCalcWebViewClient injects script that reports
 * scroll offsets and result clicks back through MedCalcJavascriptInterface, and restores any
 * pending scroll. The history is serialized into the saved state and rebuilt in onCreate.
 */
package tds.statref;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.TextView.OnEditorActionListener;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tds.http.HttpServer;
import tds.jni.ShadowSvrInterface;
import tds.statref.api.RemoteApi;
import tds.statref.api.RequestTask;
import tds.statref.api.ResultListener;
import tds.statref.model2.ApiMethod;
import tds.statref.model.LinkResolver;
import tds.statref.model.RawResponse;
import tds.statref.model.Resource;
import tds.statref.model.ResultPage;
import tds.statref.model.SearchResponse;
import tds.statref.model.TextResponse;
import tds.statref.model.TitleSession;
import tds.statref.util.LoadingDialog;
import tds.statref.util.StringUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

public class MedCalcActivity extends Activity implements OnClickListener, ResultListener, ConfirmDialog.ConfirmCallback
{
	/**
	 * One navigation entry: query holds the search text for a search entry or the document path
	 * for a document entry; page starts at 1 unless a page is given.
	 */
	private final class HistoryItem
	{
		public int page = 1;
		public String query;
		public int scrollPosition;
		public boolean isSearch;
		
		public HistoryItem(String query, boolean isSearch)
		{
			this.query = query;
			this.isSearch = isSearch;
		}
			
		public HistoryItem(String query, boolean isSearch, int scrollPosition)
		{
			this.query = query;
			this.isSearch = isSearch;
			this.scrollPosition = scrollPosition;
		}

		public HistoryItem(String query, boolean isSearch, int scrollPosition, int pageNum)
		{
			this.query = query;
			this.isSearch = isSearch;
			this.scrollPosition = scrollPosition;
			this.page = pageNum;
		}

		/**
		 * Two entries match when they are the same kind with equal query strings; the push methods
		 * use this so that re-showing the current entry adds nothing to the stack.
		 */
		public final boolean matches(HistoryItem item)
		{
			if (item == null)
				return false;
			return (this.isSearch == item.isSearch) && ((this.query == null && item.query == null) || this.query.equals(item.query));
		}
	}

	/**
	 * Runs on the UI thread after the page reports a result click; it highlights the clicked
	 * result in the page and requests the matching document, whose reply is handled in onResult.
	 */
	private final class ResultClickRunnable implements Runnable
	{
		int page;
		int searchIndex;
		int resultIndex;
		String resultKey;
		
		public ResultClickRunnable(int page, int searchIndex, int resultIndex, String resultKey)
		{
			this.page = page;
			this.searchIndex = searchIndex;
			this.resultIndex = resultIndex;
			this.resultKey = resultKey;
		}

		@Override
		public final void run()
		{
			ResultPage.setLastClicked(page, searchIndex, resultIndex);
			WebView wvr = (WebView) findViewById(R.id.wvMedCalc);
			wvr.loadUrl("javascript:SwapHighlight(" + page + ", " + searchIndex + ", " + resultIndex + ")");

			showProgress();
			// The local-asset mode asks for the raw document text, while the other mode fetches
			// the document by its ids.
			if (LinkResolver.useLocalAssets)
				activeSearch = searcher.fetchRawDocument(LinkResolver.medCalcTitleId, searchIndex);
			else
				activeSearch = searcher.fetchDocByIds(LinkResolver.medCalcTitleId, searchIndex, "");
		}
	};
	
	/**
	 * Copies a scroll offset reported by the page into the activity field on the UI thread, so the
	 * next history save stores it.
	 */
	private final class ScrollRunnable implements Runnable
	{
		int scrollPosition;
		
		public ScrollRunnable(int scrollPosition)
		{
			this.scrollPosition = scrollPosition;
		}

		@Override
		public final void run()
		{
			MedCalcActivity.this.scrollPosition = this.scrollPosition;
		}
	}

    /**
     * Keeps the shown entry in current and the earlier entries on the stack; current is never on
     * the stack, so isEmpty means there is nothing to go back to.
     */
    private final class SearchHistory
	{
        private Stack<HistoryItem> stack = new Stack<HistoryItem>();
        private HistoryItem current = null;

        public SearchHistory()
		{
        }

        /**
         * On an empty stack this does nothing and current stays as it was.
         */
        public final void pop()
		{
            if (this.stack.isEmpty())
                return;

            this.current = this.stack.pop();
        }

        /**
         * Returns false with no change when the same search is already current. For example, with
         * current search "sodium", pushSearch("sodium") returns false, while pushSearch("calcium")
         * moves the "sodium" entry onto the stack.
         */
        public final boolean pushSearch(String text)
		{
            HistoryItem item = new HistoryItem(text, true);
            if (item.matches(this.current))
                return false;

            if (this.current != null)
                this.stack.push(this.current);

            this.current = item;
            return true;
        }

		public final HistoryItem getCurrent()
		{
			return this.current;
		}

        /**
         * Works like pushSearch, but for document entries.
         */
        public final boolean pushDocument(String text)
		{
            HistoryItem item = new HistoryItem(text, false);
            if (item.matches(this.current))
                return false;

            if (this.current != null)
                this.stack.push(this.current);

            this.current = item;
			return true;
        }

        /**
         * Reads the string written by serialize: the first entry becomes current and the rest are
         * pushed in order, which rebuilds the stack bottom to top.
         */
        public final void restore(String data)
		{
			if (StringUtils.isEmpty(data))
			{
				return;
			}
			
			// The limit of -1 keeps trailing empty strings, so an empty field still yields a part.
			String[] items = data.split("\u2580", -1);

			for (int i = 0; i < items.length; i++)
			{
				try
				{
					String[] parts = items[i].split("\u2584", -1);
					HistoryItem item = null;
					
					// Four fields include the page number; an entry with three fields keeps the
					// default page of 1.
					if (parts.length == 4)
						item = new HistoryItem(parts[0], Utilities.isTrue(parts[1]), Utilities.parseIntOrDefault(parts[2], 0), Utilities.parseIntOrDefault(parts[3], 1));
					else
						item = new HistoryItem(parts[0], Utilities.isTrue(parts[1]), Utilities.parseIntOrDefault(parts[2], 0));
					
					if (i == 0)
						this.current = item;
					else
						this.stack.push(item);
				}
				catch (Exception ex)
				{
					// A malformed entry, such as one with fewer than three fields, throws and is
					// skipped while the rest still load; if the first entry is the one dropped,
					// current stays null.
					continue;
				}
			}
        }

        public final boolean isEmpty()
		{
            return this.stack.isEmpty();
        }
        
        // each item is written as query, search flag, scroll position and page
        public final String serialize()
		{
            ArrayList<String> data = new ArrayList<String>();
            
            // Current is written first so that restore treats it as current again; current must be
            // non-null when this runs.
            data.add(this.current.query + "\u2584" + (this.current.isSearch ? "1" : "0") + "\u2584" + this.current.scrollPosition + "\u2584" + this.current.page);

            // get(i) walks the stack from bottom to top, the order that restore pushes back.
            for (int i = 0; i < this.stack.size(); i++)
            {
                data.add(this.stack.get(i).query + "\u2584" + (this.stack.get(i).isSearch ? "1" : "0") + "\u2584" + this.stack.get(i).scrollPosition + "\u2584" + this.stack.get(i).page);
            }

            return StringUtils.join("\u2580", data);
        }
    }

	/**
	 * Registered under the name "interface"; the WebView calls these methods off the UI thread, so
	 * each one hands its work to runOnUiThread.
	 */
	final class MedCalcJavascriptInterface
	{
		@JavascriptInterface
		public final void ResultClicked(String page, String searchIndex, String resultIndex, String resultKey)
		{
			// Unparsable values fall back to page 0, search index 1 and result index 0.
			int pg = Utilities.parseIntOrDefault(page, 0);
			int idx = Utilities.parseIntOrDefault(searchIndex, 1);
			int rsIdx = Utilities.parseIntOrDefault(resultIndex, 0);
			runOnUiThread(new ResultClickRunnable(pg, idx, rsIdx, resultKey));
		}

		/**
		 * Called by the scroll listener that onPageFinished injects into each loaded page.
		 */
		@JavascriptInterface
		public final void ScrollPositionIs(String scrollPosition)
		{
			runOnUiThread(new ScrollRunnable(Utilities.parseIntOrDefault(scrollPosition, 0)));
		}
	}

	private Pattern filePathPattern;
    RemoteApi searcher;
    String query;
    boolean showResults;
    /**
     * Total hits from the last search; buildPageNumbers derives the number of page buttons from
     * it.
     */
    private int resultCount;
    private int pageNumber;
    /**
     * Last scroll offset the page reported; showPage sets it back to 0 for each new page.
     */
    private int scrollPosition;
    /**
     * Offset to apply once the next page finishes loading; -1 means none.
     */
    private int pendingScroll;
    String placeholder;
    private LoadingDialog progressDialog;
    /**
     * The latest request; onResume checks it to show the progress dialog again if the request is
     * still running.
     */
    RequestTask activeSearch;

    private SearchHistory history;
    /**
     * In-page search text taken from a document link; onPageFinished runs it once and then clears
     * it.
     */
    private String pendingSearchText;

	public MedCalcActivity()
	{
		this.query = "";
		this.placeholder = "";
		this.showResults = false;
		// The lazy group may span line breaks and stops at the first quote-bracket.
		this.filePathPattern = Pattern.compile("<filepath=\"(.*?)\">", Pattern.DOTALL);
		this.resultCount = 0;
		this.scrollPosition = -1;
		this.pendingScroll = -1;
		this.activeSearch = null;
		this.pendingSearchText = null;
		// The clients are built here so that onCreate can attach them to the WebView.
		this.webViewClient = new MedCalcWebViewClient();
		this.chromeClient = new MedCalcChromeClient();
	}

	/**
	 * With no earlier entry, a confirm dialog tagged "leavemedcalc" asks whether to close, and
	 * onConfirmed handles the answer; otherwise the previous entry is shown again.
	 */
	private void goBack()
	{
		if (this.history.isEmpty())
		{
			ConfirmDialog.showConfirm("leavemedcalc", this, this, "Are you sure?", "Do you want to close " + this.getString(R.string.medcalcTitle) + "?", null);
			return;
		}
		// showHistoryItem goes through search or loadDocument, which find that the popped entry
		// matches current, so nothing new is pushed.
		this.history.pop();
		showHistoryItem(this.history.getCurrent());
	}

	/**
	 * An empty search box only shows an alert and sends no request.
	 */
	private void search(int page, int scrollPosition)
	{
		EditText txtSearch = (EditText) findViewById(R.id.txtSearch);
		this.query = txtSearch.getText().toString();

		if (StringUtils.isEmpty(query))
		{
			Utilities.showAlert(this, "Please enter a search query.");
			return;
		}

		// Stores the live page and scroll in the outgoing entry, so going back returns to the same
		// place.
		if (history.getCurrent() != null)
		{
			history.getCurrent().page = this.pageNumber;
			history.getCurrent().scrollPosition = this.scrollPosition;
		}

		history.pushSearch(this.query);
		
		// After pushSearch, current is either the new entry or the matching existing one; either
		// way it takes the requested page and scroll.
		history.getCurrent().scrollPosition = scrollPosition;
		history.getCurrent().page = page;

		showProgress();
		activeSearch = searcher.searchMedCalc(query, page, scrollPosition);
		
		// Hides the soft keyboard once the search has been sent.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
	}

	/**
	 * Handles one kind of query string: for example "calc.htm?search=dose" loads "calc.htm" and
	 * sets the pending in-page search to "dose", while other query strings are dropped; the
	 * history keeps the full path.
	 */
	private void loadDocument(final String path)
	{
		if (history.getCurrent() != null)
		{
			history.getCurrent().page = this.pageNumber;
			history.getCurrent().scrollPosition = this.scrollPosition;
		}

		history.pushDocument(path);
		String fileName = path;
		String temp = null;

		int idx = fileName.indexOf("?");
		if (idx >= 0)
		{
			temp = fileName.substring(idx + 1);
			fileName = fileName.substring(0, idx);
			
			if (temp.startsWith("search="))
			{
				pendingSearchText = temp.substring("search=".length());
			}
		}
		
		// read the document from the local bundle
		if (LinkResolver.useLocalAssets)
		{
			// The bundle is read at once and fed straight to onResult as a BundleItem, so both
			// modes render through the same branch.
			byte[] document = ShadowSvrInterface.getBundleObject(LinkResolver.medCalcTitleId, fileName);
			onResult(ApiMethod.BundleItem, new RawResponse(document, new String[] { String.valueOf(LinkResolver.medCalcTitleId), fileName }));
		}
		else
		{
			showProgress();
			searcher.fetchBundleItem(LinkResolver.medCalcTitleId, fileName);
		}
	}

	/**
	 * Any view other than the three buttons is taken to be a page-number TextView from
	 * buildPageNumbers.
	 */
	@Override
	public void onClick(View v) 
	{
		// pressed the back button
		if (v.getId() == R.id.btnBack)
		{
			goBack();
		}
		// pressed the TOC button
		else if (v.getId() == R.id.ivToc)
		{
			loadDocument("intro.htm");
		}
		else if (v.getId() == R.id.ivSearchButton)
		{
			search(1, 0);
		}
		// a page number button
		else
		{
			// Rebuilds the old page button's text without a span, which removes its underline.
			LinearLayout hcPageNumbers = (LinearLayout) findViewById(R.id.hllPageNumbers);
			int pageControlCount = hcPageNumbers.getChildCount();
			for (int i = 0; i < pageControlCount; i++)
			{
				TextView tvPage = (TextView) hcPageNumbers.getChildAt(i);
				Integer pn = (Integer) tvPage.getTag(R.id.sr_page);
				if ((pn != null) && (pn == this.pageNumber))
				{
					SpannableString spanString = new SpannableString(String.valueOf(this.pageNumber));
					tvPage.setText(spanString, BufferType.SPANNABLE);
					break;
				}
			}

			TextView tvClicked = (TextView) v;
			// The page number comes from the tag that buildPageNumbers set.
			this.pageNumber = (Integer) v.getTag(R.id.sr_page);
			SpannableString spanStr = new SpannableString(String.valueOf(this.pageNumber));
			spanStr.setSpan(new UnderlineSpan(), 0, spanStr.length(), 0);
			tvClicked.setText(spanStr, BufferType.SPANNABLE);

			showProgress();
			// Fetches the chosen results page from the top for the same query, with no new history
			// entry.
			this.activeSearch = searcher.fetchMedCalcSearchResult(this.pageNumber, 0, this.query);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Tracker.track(TrackerConfig.ACTIVITY);
		
		this.history = new SearchHistory();
		setContentView(R.layout.medcalc_screen);
		
		// With no saved state, the launching intent's extras serve as the starting values.
		if (savedInstanceState == null)
			savedInstanceState = getIntent().getExtras();
		
		if (savedInstanceState != null)
		{
			this.query = Utilities.nullToEmpty(savedInstanceState.getString("query"));
			this.showResults = savedInstanceState.getBoolean("showresults", false);
			this.history.restore(Utilities.nullToEmpty(savedInstanceState.getString("history")));
		}
		
		EditText txtSearch = (EditText) findViewById(R.id.txtSearch);
		if (!StringUtils.isEmpty(this.query))
			txtSearch.setText(this.query);
		
		txtSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		txtSearch.setOnEditorActionListener(new OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int action, KeyEvent event)
			{
				// Pressing the keyboard's search action starts a search on page 1.
				if (action == EditorInfo.IME_ACTION_SEARCH)
				{
					MedCalcActivity.this.search(1,  0);
					return true;
				}
				return false;
			}
		});

		SrWebView wvr = (SrWebView) findViewById(R.id.wvMedCalc);
		wvr.setWebChromeClient(chromeClient);
		wvr.setWebViewClient(webViewClient);
		// JavaScript must be on for the injected scripts and for the "interface" bridge.
		wvr.getSettings().setJavaScriptEnabled(true);
		wvr.setZoomControlsEnabled(false);
		wvr.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wvr.getSettings().setLoadWithOverviewMode(false);
		wvr.getSettings().setUseWideViewPort(false);
		wvr.addJavascriptInterface(new MedCalcJavascriptInterface(), "interface");

		// searcher has to exist before search or loadDocument runs below.
		this.searcher = new RemoteApi(this);

		((ImageView)findViewById(R.id.btnBack)).setOnClickListener(this);
		((ImageView)findViewById(R.id.ivToc)).setOnClickListener(this);
		((ImageView)findViewById(R.id.ivSearchButton)).setOnClickListener(this);

		TitleSession.checkTitleOpen(LinkResolver.medCalcTitleId);

		// A restored history resumes its current entry; otherwise showResults chooses between
		// searching the restored query and opening the intro page.
		if (history.getCurrent() != null)
			showHistoryItem(history.getCurrent());
		else
		{
			if (this.showResults)
				this.search(1, 0);
			else
				this.loadDocument("intro.htm");
		}
	}

	@Override
	public void onDestroy() 
	{
		Tracker.track(TrackerConfig.ACTIVITY);
		// Errors while destroying the WebView are swallowed, so super.onDestroy still runs.
		try
		{
			SrWebView wvMedCalc = (SrWebView) findViewById(R.id.wvMedCalc);
			if (wvMedCalc != null)
				wvMedCalc.destroy();
		}
		catch (Exception ex) {}
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			this.search(1, 0);
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Tracker.track(TrackerConfig.ACTIVITY);

		// The dialog is dismissed on pause; onResume shows it again if the request has not
		// finished.
		this.hideProgress();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Tracker.track(TrackerConfig.ACTIVITY);
		
		TitleSession.checkTitleOpen(LinkResolver.medCalcTitleId);

		boolean searching = (this.activeSearch != null) && !this.activeSearch.isFinished();
		if (searching)
			showProgress();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		Tracker.track(TrackerConfig.ACTIVITY);

		// Writes the same keys that onCreate reads back.
		outState.putString("query", ((EditText)findViewById(R.id.txtSearch)).getText().toString());
		outState.putBoolean("showresults", this.showResults);
		outState.putString("history", this.history.serialize());
	}
	
	@Override
	public boolean onSearchRequested()
	{
		this.search(1, 0);
		return false;
	}
	
	private void setPageNumbersHidden(boolean hidden)
	{
		findViewById(R.id.svPageNumbers).setVisibility(hidden ? View.GONE : View.VISIBLE);
	}
	
	@SuppressWarnings("deprecation")
	private void buildPageNumbers()
	{
		LinearLayout hcPageNumbers = (LinearLayout) findViewById(R.id.hllPageNumbers);
		hcPageNumbers.removeAllViews();
		// This is the ceiling of resultCount / 10, capped at 20 buttons: 37 hits give 4 pages, and
		// 250 hits give 25, cut to 20.
		int numPages = this.resultCount / 10 + ((this.resultCount % 10 != 0) ? 1 : 0);
		numPages = Math.min(20, numPages);
		
		for (int i = 1; i <= numPages; i++)
		{
			TextView tv = new TextView(this);
			tv.setTag(R.id.sr_page, Integer.valueOf(i));
			
			SpannableString spanString = new SpannableString(String.valueOf(i));
			
			// The current page's button is underlined, so pageNumber must be set before this runs.
			if (i == this.pageNumber)
			{
				spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
			}
			tv.setText(spanString, BufferType.SPANNABLE);
			tv.setOnClickListener(this);
			tv.setTextColor(ColorStateList.valueOf(Color.BLUE));
			tv.setTextSize(28f);
			tv.setPadding(20, 10, 20, 10);
			tv.setShadowLayer(1f, 1f, 1f, Color.argb(128,  0, 0, 0));
			
			hcPageNumbers.addView(tv);
		}
	}
	
	private void showProgress()
	{
		// Any open dialog is dismissed first, so only one is ever showing.
		hideProgress();
		this.progressDialog = LoadingDialog.show(this, "");
	}
	
	private void hideProgress()
	{
		if ((this.progressDialog != null) && (this.progressDialog.isShowing()))
			this.progressDialog.dismiss();
	}

	@Override
	public void onConfirmed(String messageTag, boolean result, Object data)
	{
		if (messageTag.equals("leavemedcalc"))
		{
			if (result)
			{
				this.finish();
				overridePendingTransition(R.anim.slide_left_to_center, R.anim.slide_center_to_right);
			}
		}
		else if (result && (data != null))
		{
			// For "goexternal" the data is the link URL, which ACTION_VIEW hands to the system
			// browser.
			if (messageTag.equals("goexternal"))
			{
				String url = (String)data;
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		}
	}

	@Override
	public final void onResult(ApiMethod method, Resource model)
	{
		if (method == ApiMethod.MedCalcSearch)
		{
			SearchResponse response = (SearchResponse) model;
			// A count of zero or less ends here with a toast; noData tells a failed search apart
			// from one with no hits.
			this.resultCount = response.count;
			if (response.count <= 0)
			{
				this.hideProgress();
				Resources res = this.getResources();
				Utilities.showToastWithDuration(this, response.noData ? res.getString(R.string.search_could_not_complete) : (res.getString(R.string.search_no_results) + response.getInactiveMessage()), true);
				return;
			}

			// The page and the second request argument come from response fields 1 and 2,
			// defaulting to 1 and 0.
			this.pageNumber = Utilities.parseIntOrDefault(response.fields[1], 1);

			this.showProgress();
			this.activeSearch = searcher.fetchMedCalcSearchResult(this.pageNumber, Utilities.parseIntOrDefault(response.fields[2], 0), this.query);

			this.buildPageNumbers();
		}
		else if (method == ApiMethod.MedCalcSearchResult)
		{
			ResultPage response = (ResultPage) model; 
			String html = null;
			// noResults marks a failed engine call, while an empty result list means the query
			// found nothing.
			if (response.noResults)
			{
				html = "Unable to access the search engine. Please try again later.";
				this.showPage(html, null);
			}
			else
			{
				if (response.results.size() <= 0)
				{
					html = "No results were found for your query: " + TextUtils.htmlEncode(this.query);
					this.showPage(html, null);
				}
				else
				{
					html = response.renderHtml();
					// The offset from field 2 is applied by onPageFinished after the page loads.
					this.pendingScroll = Utilities.parseIntOrDefault(response.fields[2], 0);
					this.showPage(html, this.resultCount + " Results for: " + this.query);
					// This comes after showPage because showPage always hides the page numbers.
					this.setPageNumbersHidden(false);
				}
			}
			this.hideProgress();
		}
		else if (method == ApiMethod.RawDocument)
		{
			// Known status texts become short messages; any other text should hold a filepath tag,
			// for example `<filepath="dose.htm">` leads to loadDocument("dose.htm").
			TextResponse response = (TextResponse) model;
			if (response.text.length() == 0)
				this.showPage("<html><body>This document could not be found.</body></html>", null);
			else if (response.text.equals("You do not currently have access to this title."))
				this.showPage("<html><body>" + response.text + "</body></html>", null);
			else if (response.text.startsWith("The title ") && response.text.endsWith(" has reached its user limit for this subscription.  Please try again later."))
				this.showPage("<html><body>" + TextUtils.htmlEncode(response.text) + "</body></html>", null);
			else if (response.text.equals("##Title is Closed"))
				this.showPage("<html><body>This title is currently unavailable.</body></html>", null);
			else if (response.text.equals("##PARAMETER_ERROR"))
				this.showPage("<html><body>This document is currently unavailable.</body></html>", null);
			else
			{
				String text = response.text;
				String document = "";
				Matcher m = this.filePathPattern.matcher(text);
				if (m.find())
					document = m.group(1);
				
				if (StringUtils.isEmpty(document))
					this.showPage("<html><body>Unable to locate the requested document.</body></html>", null);
				else
					this.loadDocument(document);
			}
		}
		else if (method == ApiMethod.BundleItem)
		{
			// The bundle bytes are turned into a string and shown as they are.
			this.showPage(Utilities.bytesToString(((RawResponse)model).body), null);
		}
		else if (method == ApiMethod.DocByIds)
		{
			// Saves the live page and scroll, then records the document under the key from the
			// Bundleitemkey header.
			TextResponse response = (TextResponse) model;
			if (this.history.getCurrent() != null)
			{
				this.history.getCurrent().page = this.pageNumber;
				this.history.getCurrent().scrollPosition = this.scrollPosition;
			}
			this.history.pushDocument(response.headers.getHeader("Bundleitemkey"));
			this.showPage(response.text, null);
		}
	}

	@Override
	public final void onFailure(ApiMethod method, Resource model)
	{
		this.hideProgress();
		// Any failure dismisses the progress dialog before the message is handled.
		Utilities.handleMessage(model, this);
	}

	private void showPage(String html, String title)
	{
		TextView header = (TextView) findViewById(R.id.txtMedCalcTitle);
		header.setText((title == null) ? getString(R.string.medcalcTitle) : title);
		this.setPageNumbersHidden(true);
		
		SrWebView wvr = (SrWebView) findViewById(R.id.wvMedCalc);
		// A port of zero or less means the local server is not running, and an error page replaces
		// the content.
		int port = HttpServer.instance.getPort();
		if (port <= 0)
			html = "<html><body>There was an error loading the requested information.  The embedded web server is not running.<br/><br/>Please close the STAT!Ref process and try again later. If this problem persists, contact STAT!Ref support.</body></html>";
		else if ((html == null) || html.equals("##Title is Closed"))
			html = "<html><body>" + this.getString(R.string.medcalcTitle) + " is currently unavailable. Please try again later.</body></html>";

		this.scrollPosition = 0;
		// Relative links in the HTML resolve under /m/fxid<id>/ on localhost, the prefix that
		// shouldOverrideUrlLoading removes to get a bundle path.
		String baseUrl = "http://localhost:" + port + "/m/fxid" + LinkResolver.medCalcTitleId + "/";
		wvr.loadDataWithBaseURL(baseUrl, html, null, "UTF-8", null);
		this.hideProgress();
	}

	private void showHistoryItem(HistoryItem item)
	{
		if (item == null)
			return;

		// These are read first because search and loadDocument overwrite the current entry, which
		// is this item, with the live page and scroll.
		int pageNumber = item.page;
		int scrollPosition = item.scrollPosition;
		if (item.isSearch)
		{
			EditText txtSearch = (EditText) findViewById(R.id.txtSearch);
			txtSearch.setText(item.query);
			this.search(pageNumber, scrollPosition);
		}
		else
		{
			// Set before loading, so onPageFinished scrolls the reloaded document back into place.
			this.pendingScroll = scrollPosition;
			this.loadDocument(item.query);
		}
	}

	@Override
	public void onBackPressed() 
	{
		this.goBack();
	}
	
	private class MedCalcWebViewClient extends WebViewClient
	{
		@Override
		public final void onLoadResource(WebView view, String url)
		{
			Tracker.trackLoad(TrackerConfig.RESOURCE);
		}

		@Override
		public final void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			
			// The pending scroll is used once and reset, so later loads do not reuse it.
			final int savedScroll = MedCalcActivity.this.pendingScroll;
			MedCalcActivity.this.pendingScroll = -1;
			MedCalcActivity.this.scrollPosition = 0;

			MedCalcActivity.this.runOnUiThread(new Runnable()
			{
				@Override
				public final void run() 
				{
					SrWebView wvr = (SrWebView) findViewById(R.id.wvMedCalc);
					if (wvr == null)
						return;
					
					if (!StringUtils.isEmpty(pendingSearchText))
					{
						// Single quotes become spaces so the text cannot end the JavaScript string
						// literal.
						wvr.loadUrl("javascript:doSearch('" + pendingSearchText.replace('\'', ' ') + "');");
						pendingSearchText = null;
					}
					
					// Each load brings a new window, so the scroll listener is added again every
					// time.
					wvr.loadUrl("javascript:window.addEventListener('scroll',function(){interface.ScrollPositionIs(document.body.scrollTop);},false);");

					if (savedScroll >= 0)
						wvr.loadUrl("javascript:window.scrollTo(0, " + savedScroll + ");");
				}
			});
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			MedCalcActivity.this.showPage(description, null);
		}
		
		@SuppressLint("NewApi")
		@Override
		public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			// Any certificate error stops the load.
			handler.cancel();
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (url.toLowerCase(Locale.US).equals("invoke://back"))
			{
				MedCalcActivity.this.goBack();
			}
			else if (url.toLowerCase(Locale.US).contains("://localhost"))
			{
				String srchStr = "/m/fxid" + LinkResolver.medCalcTitleId + "/";
				int index = url.indexOf(srchStr);
				if (index >= 0)
				{
					String file = url.substring(index + srchStr.length());
					MedCalcActivity.this.loadDocument(file);
				}
			}
			else
			{
				String goExternal = "This link will open in the full web browser.  " + 
					(LinkResolver.useLocalAssets ? "This requires internet access.  " : "") + 
					"Do you want to do this?";

				// The URL is passed as the dialog data, and onConfirmed opens it if the user
				// agrees.
				ConfirmDialog.showConfirm("goexternal", MedCalcActivity.this, MedCalcActivity.this, "Follow Link?", goExternal, url);
			}

			return true;
		}
	}
	
	private class MedCalcChromeClient extends WebChromeClient
	{}

	public WebViewClient webViewClient;
	public WebChromeClient chromeClient;
}
