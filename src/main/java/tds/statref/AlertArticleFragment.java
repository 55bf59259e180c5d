/*
 * Shows one alert article. onCreateView reads an AlertArticle from saved state or arguments, wires
 * the header buttons and sets up the SrWebView. The first onResume then starts one RemoteApi fetch
 * of the article HTML and shows a loading dialog. onResult sets the title and loads the returned
 * HTML into the web view, and the web view client closes the dialog once the page finishes. Links
 * clicked in the page go through a confirm dialog, and onConfirmed opens a confirmed URL outside
 * the app. refresh, onCreateView and onPageFinished all move nextRefreshTime, so
 * presenter.notifyClientActive calls are at least timeoutMillis apart.
 */
package tds.statref;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tds.statref.alerts.AlertArticle;
import tds.statref.api.RemoteApi;
import tds.statref.api.RequestTask;
import tds.statref.api.ResultListener;
import tds.statref.model.LinkResolver;
import tds.statref.model.Resource;
import tds.statref.model.TextResponse;
import tds.statref.model2.ApiMethod;
import tds.statref.util.AppSettings;
import tds.statref.util.ClientConfig;
import tds.statref.util.LoadingDialog;
import tds.statref.util.StringUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

public class AlertArticleFragment extends Fragment implements View.OnClickListener,
		ResultListener, NavigatorAware, LauncherAware, ConfirmDialog.ConfirmCallback, Refreshable
{
	/**
	 * Injected through setNavigator; used by the back and menu buttons, and to dismiss the screen
	 * when the article argument is invalid.
	 */
	Navigator navigator;
	/**
	 * Sixty seconds: the minimum gap between client-active notifications, and how far each view
	 * creation or finished page pushes nextRefreshTime ahead.
	 */
	protected final long timeoutMillis = 60000;
	/**
	 * Starts at Long.MIN_VALUE, so a refresh that arrives before onCreateView passes the time
	 * check.
	 */
	protected long nextRefreshTime = Long.MIN_VALUE;

	@Override
	public final void refresh()
	{
		// Fires only once the deadline has passed. For example, with a page finishing at time t, a
		// refresh at t+30000 does nothing, while one at t+60001 notifies and moves the deadline to
		// t+120001.
		if (Utilities.currentTimeMillis() > nextRefreshTime) {
			nextRefreshTime = Utilities.currentTimeMillis() + timeoutMillis;
			presenter.notifyClientActive();
		}
	}
	
	/**
	 * Null until the first onResume creates the fetch. Later resumes reuse it instead of fetching
	 * again, and onDestroy cancels it if it is unfinished.
	 */
	RequestTask articleTask = null;
	/**
	 * Set only by onPageFinished; while it is false, each onResume shows the loading dialog again.
	 */
	private boolean pageLoaded = false;
	LoadingDialog loadingDialog;
	
	/**
	 * Read from the "articleinfo" bundle key and saved back under the same key; its title and rank
	 * decide the header text.
	 */
	public AlertArticle articleInfo = null;
	private LinearLayout articleView;
	/**
	 * Created only for a valid article, so a null value means nothing is fetched; RemoteApi
	 * reports back through onResult or onFailure.
	 */
	private RemoteApi presenter;

	public AlertArticleFragment()
	{
	}
	
	// ======================================================================================================
	// Custom Methods
	
	protected final void hideLoadingDialog()
	{
		// The null and isShowing checks let any callback call this, whether or not a dialog was
		// ever shown.
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
	}

	/**
	 * Handles loading events of the document web view: it ends the loading state, shows load
	 * errors in place, refuses certificate errors and intercepts navigation.
	 */
	public WebViewClient webViewClient = new WebViewClient() {
		
		@Override
		public void onLoadResource(WebView view, String url)
		{
			Tracker.logEvent(TrackerConfig.RESOURCE_LOAD);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// A finished page counts as client activity, so the next refresh must wait a full
			// timeoutMillis from this point.
			nextRefreshTime = Utilities.currentTimeMillis() + timeoutMillis;
			try {
				Activity activity = getActivity();
				// The callback can arrive after the fragment has detached; in that case the dialog
				// and the loaded flag are left as they are.
				if (activity == null)
					return;
				hideLoadingDialog();
				pageLoaded = true;
			}
			catch (Exception error) {
			}
		}
		
		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale)
		{
		}
		                      
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			SrWebView srView = (SrWebView) articleView.findViewById(R.id.wvDocument);
			// The error description replaces the page content in the same view, and the loading
			// dialog is closed.
			srView.loadData(description, "text/html", "UTF-8");
			hideLoadingDialog();
		}

		@SuppressLint("NewApi")
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			handler.cancel(); // Refuse pages whose certificate cannot be verified
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Navigation away from the loaded article never happens in place: returning true
			// cancels it and turns it into a prompt. The internet-access sentence is added only
			// when LinkResolver.useLocalAssets is set.
			String confirmMsg = "This link requires that we leave the STAT!Ref application and open the full web browser.  ";
			confirmMsg += (LinkResolver.useLocalAssets) ? "This requires internet access.  " : "";
			confirmMsg += "Do you want to do this?";
			// The URL travels as the dialog parameter and comes back to onConfirmed with the key
			// "goexternal".
			ConfirmDialog.showConfirm("goexternal", AlertArticleFragment.this, getActivity(), "Follow Link?", confirmMsg, url);
			return true;
		}
	};
	
	public WebChromeClient webChromeClient = new WebChromeClient()
	{
		
	};
	
	@Override
	public final void onConfirmed(String key, boolean result, Object param)
	{
		Activity activity = getActivity();
		if (activity == null)
			return;
		// Acts only on a positive answer that carries a URL; a declined prompt, a null parameter
		// or another key does nothing.
		if (result == true && param != null)
		{
			String url = null;
			if (key.equals("goexternal")) {
				url = (String) param;
				// ACTION_VIEW hands the URL to another app outside this one.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		}
	}
	
	@Override
	public final void onResult(ApiMethod method, Resource resource)
	{
		Activity activity = getActivity();
		if (activity == null)
			return;
		// Only the AlertArticleHtml result is handled; results of other methods are ignored.
		if (method == ApiMethod.AlertArticleHtml) {
			TextResponse textResponse = (TextResponse) resource;
			TextView tvArticleTitle = (TextView) articleView.findViewById(R.id.lblAlertTitle);
			// An empty title falls back by rank: rank 1 shows the evidence-alerts label, and any
			// other rank shows the news-feed label.
			if (!StringUtils.isEmpty(articleInfo.title))
				tvArticleTitle.setText(articleInfo.title);
			else
				tvArticleTitle.setText((articleInfo.rank == 1) ? R.string.evidencealerts : R.string.medicalnewsfeed);
			SrWebView srView = (SrWebView)articleView.findViewById(R.id.wvDocument);
			String baseUrl = LinkResolver.instance.getBaseUrl();
			// The resolver's base URL lets relative links and assets in the HTML resolve. A null
			// MIME type lets WebView use its default, text/html.
			srView.loadDataWithBaseURL(baseUrl, textResponse.text, null, "UTF-8", null);
		}
	}

	@Override
	public final void onFailure(ApiMethod method, Resource resource)
	{
		hideLoadingDialog();
		Utilities.handleMessage(resource, getActivity());
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.btnBack) {
			navigator.dismiss(this);
		}
        else if (view.getId() == R.id.ivMenuOpen) {
        	navigator.showMenu();
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Tracker.setScreen(TrackerConfig.LIFECYCLE);

		// Without a launcher the screen shows the login error and returns an empty layout.
		// articleView then stays null, so onResume and onPause show the login error again.
		if (this.launcher == null) {
			Utilities.showLoginError(getActivity(), null, false);
			return new LinearLayout(getActivity());
		}
		// Pushes the refresh deadline ahead, so a refresh right after the screen opens does not
		// notify.
		nextRefreshTime = Utilities.currentTimeMillis() + timeoutMillis;

		Bundle params = null;
		// Saved state is preferred over the launch arguments, so a re-created fragment keeps the
		// same article.
		if (savedInstanceState != null)
			params = savedInstanceState;
		else
			params = getArguments();

		if (params != null) {
			articleInfo = (AlertArticle) params.getSerializable("articleinfo");
		}

		articleView = (LinearLayout)inflater.inflate(R.layout.alert_article_screen, container, false);
		ImageView btnBack = (ImageView) articleView.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		ImageView ivMenuOpen = (ImageView) articleView.findViewById(R.id.ivMenuOpen);
		ivMenuOpen.setOnClickListener(this);

		// A missing article or rank -1 counts as invalid. The title says so, the screen is
		// dismissed, and no presenter is created.
		if (articleInfo == null || articleInfo.rank == -1) {
			TextView tvArticleTitle = (TextView) articleView.findViewById(R.id.lblAlertTitle);
			tvArticleTitle.setText("Invalid Argument");
			navigator.dismiss(this);
		}
		else {
			float textSize = AppSettings.getDocFontSize();
			SrWebView srView = (SrWebView)articleView.findViewById(R.id.wvDocument);

			srView.setWebChromeClient(this.webChromeClient);
			srView.setWebViewClient(this.webViewClient);
			srView.getSettings().setJavaScriptEnabled(true);
			srView.setZoomControlsEnabled(false);
			srView.indicatorEnabled = false;
			// With LOAD_NO_CACHE the web view loads resources from the network instead of the
			// cache.
			srView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			srView.getSettings().setLoadWithOverviewMode(false);
			srView.getSettings().setUseWideViewPort(false); // default
			// Base size 16 is scaled by the user's font factor: a factor of 1.25 gives 20, and the
			// cast truncates, so 1.3 gives 20 rather than 20.8.
			srView.getSettings().setDefaultFontSize((int)(16 * textSize));
			srView.setActivity(getActivity());
			srView.setScrollListener(this);

			presenter = new RemoteApi(this);
		}

		return articleView;
	}

	@Override
	public void onDestroy() {
		Tracker.setScreen(TrackerConfig.LIFECYCLE);

		try {
			// An unfinished fetch is cancelled as the fragment is destroyed. Any exception is
			// swallowed, so super.onDestroy still runs.
			if (articleTask != null && !articleTask.isFinished())
				articleTask.cancel(false);
		}
		catch (Exception error) {
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		Tracker.setScreen(TrackerConfig.LIFECYCLE);
		// The dialog is closed on pause; onResume shows it again if the page is still loading.
		hideLoadingDialog();
		if (articleView == null)
			Utilities.showLoginError(getActivity(), null, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		Tracker.setScreen(TrackerConfig.LIFECYCLE);

		if (articleView == null) {
			Utilities.showLoginError(getActivity(), null, false);
			return;
		}

		// A screen dismissed for a missing article has no presenter and fetches nothing.
		if (presenter == null)
			return;

		// The fetch starts on the first resume only; later resumes keep the stored task.
		if (articleTask == null)
			articleTask = presenter.fetchAlertArticleHtml(articleInfo);

		// The dialog is shown while the page is unfinished or the fetch is still running. The old
		// dialog is hidden first, so only one is on screen.
		if (!pageLoaded || (articleTask != null && !articleTask.isFinished())) {
			Activity activity = getActivity();
			if (activity == null)
				return;
			hideLoadingDialog();
			loadingDialog = LoadingDialog.show(activity, "");
		}

		if (ClientConfig.hideMenu) {
			Activity activity = getActivity();
			if (activity == null)
				return;
			// When the menu is hidden, the soft keyboard is also closed for this view's window.
			InputMethodManager imService = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imService.hideSoftInputFromWindow(articleView.getWindowToken(), 0);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Tracker.setScreen(TrackerConfig.LIFECYCLE);

		outState.putSerializable("articleinfo", articleInfo);
	}

	Launcher launcher;
	@Override
	public void setLauncher(Launcher launcher) {
		this.launcher = launcher;
	}

	@Override
	public void setNavigator(Navigator navigator) {
		this.navigator = navigator;
	}
}
