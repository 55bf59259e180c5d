/*
 * Shows a frameless dialog that looks up one query term and renders the returned definition in a
 * WebView. onCreateView reads the query from saved state or arguments, sets up the WebView with
 * its JavaScript bridge and clients, and asks RemoteApi for the query; the answer comes back
 * through onResult, which wraps the HTML in a full XHTML page and loads it. Links tapped in the
 * page are routed through LinkResolver in shouldOverrideUrlLoading. Dictionary links fetch another
 * result, document links go through the launcher, and external or attachment links go through a
 * confirmation whose answer arrives in onConfirmed. The showingQuery flag and cachedDefinition let
 * the back button return to the first definition when local assets are used.
 */
package tds.statref;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import tds.http.HttpServer;
import tds.statref.api.RemoteApi;
import tds.statref.api.ResultListener;
import tds.statref.model.FxBundle;
import tds.statref.model.LinkResolver;
import tds.statref.model.Marker;
import tds.statref.model.Resource;
import tds.statref.model.ResourceCache;
import tds.statref.model.TextResponse;
import tds.statref.model2.ApiMethod;
import tds.statref.model2.Constants;
import tds.statref.util.AppSettings;
import tds.statref.util.ClientConfig;
import tds.statref.util.StringUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

public final class DictionaryDialogFragment extends DialogFragment implements ResultListener, LauncherAware, ConfirmDialog.ConfirmCallback {
    /**
     * At most one progress dialog is kept here; showLoading dismisses the previous one before
     * creating a new one.
     */
    private ProgressDialog loadingDialog;
    private View rootView;
    private RemoteApi requester;
    private Launcher launcher;
    /**
     * The looked-up term, read from the "query" key of saved state or arguments, and the only
     * value onSaveInstanceState stores.
     */
    String query;
    /**
     * Stays 0 until page script calls DocInfoReceived; it is used to resolve tapped links and to
     * find the bundle for video playback.
     */
    int fxId = 0;
    /**
     * Passed as the history URL to loadDataWithBaseURL; it is empty when local assets are used.
     */
    String historyUrl = "";
    /**
     * Raw body HTML of the last query result that was neither empty nor "0"; the back button
     * replays it in local-asset mode.
     */
    String cachedDefinition = "";
    /**
     * True while the page shows the query result; onResult sets it from the method, and link
     * handlers clear it before fetching.
     */
    boolean showingQuery = true;

    /**
     * Android recreates fragments through this public no-argument constructor, so state must come
     * from arguments or saved state rather than constructor parameters.
     */
    public DictionaryDialogFragment() {
    }

    /**
     * The launcher is set only here or in setLauncher and is not saved in instance state. If it
     * is still null when the view is created, onCreateView shows the login error instead of the
     * dialog.
     */
    public static DictionaryDialogFragment newInstance(Launcher launcher) {
        DictionaryDialogFragment f = new DictionaryDialogFragment();
        f.launcher = launcher;

        // Theme 0 keeps the default dialog theme, with the frame removed.
        f.setStyle(DialogFragment.STYLE_NO_FRAME, 0);

        return f;
    }

    /**
     * One listener serves both the back and close buttons and tells them apart by view id.
     */
    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btnBack) {
                SrWebView webView = ((SrWebView) rootView.findViewById(R.id.wvDocument));

                // With local assets there is no usable WebView history, so going back means
                // showing the cached query result again, wrapped in its page as onResult does.
                if (LinkResolver.useLocalAssets) {
                    if (!StringUtils.isEmpty(cachedDefinition)) {
                        String definition = cachedDefinition;
                        showingQuery = true;
                        webView.hideIndicator();
                        // Passing the cache through onResult as a query result rebuilds the page
                        // with the current font settings and sets showingQuery back to true; the
                        // cached text is never "0", so it is re-cached unchanged.
                        onResult(ApiMethod.DictionaryQuery, new TextResponse(definition));

                        // force the back button to be hidden since we are back at the original definition
                        ((ImageView) rootView.findViewById(R.id.btnBack)).setVisibility(View.GONE);
                    }
                } else if (webView.canGoBack()) {
                    // In remote mode, back relies on the WebView history, which starts at
                    // historyUrl.
                    Utilities.showToast(getActivity(), "Going back...");
                    webView.hideIndicator();
                    webView.goBack();
                }
            } else if (view.getId() == R.id.btnClose) {
                SrWebView webView = ((SrWebView) rootView.findViewById(R.id.wvDocument));
                // The indicator is hidden before dismissing so it does not stay on the WebView
                // after the dialog closes.
                webView.hideIndicator();
                DictionaryDialogFragment.this.dismiss();
            }
        }
    };

    /**
     * Exposed to page script under the name "interface" in onCreateView; Android runs these
     * methods on a WebView background thread, not the UI thread.
     */
    final class DictionaryJavascriptInterface {
        @JavascriptInterface
        public float GetInitialZoomMultiplier() {
            // The page always gets a zoom multiplier of 1.0, so any zoom comes from the viewport
            // settings and font size.
            return 1.0F;
        }

        /**
         * The page may call either overload, with 10 or 14 strings; both keep only fxId, parsed
         * with 0 as the default.
         */
        @JavascriptInterface
        public void DocInfoReceived(String fxId,
                                    String docId,
                                    String docLabel,
                                    String baseUrl,
                                    String localFileName,
                                    String contentType,
                                    String isResource,
                                    String isContributed,
                                    String docRights,
                                    String contributedBy) {

            // only the fxId value is kept
            DictionaryDialogFragment.this.fxId = Utilities.parseIntOrDefault(fxId, 0);
        }

        @JavascriptInterface
        public void DocInfoReceived(String fxId,
                                    String docId,
                                    String docLabel,
                                    String baseUrl,
                                    String localFileName,
                                    String contentType,
                                    String isResource,
                                    String isContributed,
                                    String bookPhoto,
                                    String editLock,
                                    String editLockStart,
                                    String editLockExpired,
                                    String editTakeoverWarn,
                                    String editStealPrompt) {

            // only the fxId value is kept
            DictionaryDialogFragment.this.fxId = Utilities.parseIntOrDefault(fxId, 0);

        }

        /**
         * Word clicks and scroll offsets from the page are accepted and ignored here.
         */
        @JavascriptInterface
        public void DocumentWordClick(String wordText) {

        }

        @JavascriptInterface
        public void DocumentScrollOffset(String newScrollOffset) {
        }

        @JavascriptInterface
        public void CreateNote(String noteType, String noteHtml) {
            // not supported in Dictionary mode
        }

        @JavascriptInterface
        public void TryAgain() {
            // not supported in Dictionary mode
        }

        @JavascriptInterface
        public void PlayVideo(String videoPath, String videoOffset, String videoLength) {

            // getActivity is null once the fragment is detached; then the request is dropped
            // instead of being posted to the UI thread.
            Activity activity = getActivity();
            // Only handle if the activity is still valid.
            if (activity != null) activity.runOnUiThread(new VideoLauncher(videoPath, videoOffset, videoLength));
        }

        /**
         * Runs an activity that plays the video as part of
         * the specified bundle item.  Must be executed
         * on the main thread.
         */
        private final class VideoLauncher implements Runnable {
            /**
             * Kept as text and parsed only inside run, so bad values are reported to the user on
             * the UI thread.
             */
            String offsetText;
            String lengthText;
            String mediaName;

            public VideoLauncher(String mediaName, String offsetText, String lengthText) {
                this.mediaName = mediaName;
                this.offsetText = offsetText;
                this.lengthText = lengthText;
            }

            @Override
            public void run() {
                // Grab the bundle that's holding this item
                FragmentActivity activity = getActivity();

                // The fragment may have been detached between posting this runnable and running
                // it.
                if (activity == null) return;

                // Looks up the bundle path for the fxId last reported by DocInfoReceived; a null
                // path ends with a toast.
                String bundlePath = ResourceCache.getStringResource(fxId);
                if (bundlePath == null) {
                    Utilities.showToastWithDuration(activity, "Unable to play media due to an internal error.", true);
                    return;
                }

                FxBundle bundle = new FxBundle(bundlePath);

                // -1 marks text that did not parse; for example, an offset of "abc" becomes -1 and
                // shows the corrupted-media alert instead of starting playback.
                long offset = Utilities.parseLongOrDefault(offsetText, -1L);
                long length = Utilities.parseLongOrDefault(lengthText, -1L);

                if (offset == -1 || length == -1) {
                    Utilities.showAlert(activity, "This media could not be found. The title may be corrupted and may need to be deleted and re-downloaded. If this problem persists, please contact support.");
                    return;
                }

                // Verify the bundle exists.  Error out if not.
                File bf = bundle.getFile();
                // A missing bundle file ends here without any message to the user.
                if (!bf.exists()) {
                    return;
                }

                // All the checks have been done, start the intent for a video.
                Intent intent = new Intent(activity, VideoActivity.class);

                // Store the bundle params in the bundle
                Bundle b = new Bundle();
                // The video screen gets the byte range, the title id and the media name as extras.
                b.putLong("offset", offset);
                b.putLong("length", length);
                b.putInt("fxid", fxId);
                b.putString("name", mediaName);
                intent.putExtras(b);

                startActivity(intent);
            }
        }
    }

    public WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onLoadResource(WebView view, String url) {
            // Every resource the page loads is reported to the tracker.
            Tracker.trackFragment(TrackerConfig.RESOURCE_LOAD);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Any exception in this block, such as a failed view lookup, is ignored, so finishing
            // a page cannot crash the dialog.
            super.onPageFinished(view, url);
            try {

                // Closes the progress dialog opened by showLoading for the query or for a followed
                // link.
                hideLoading();
                ((TextView) rootView.findViewById(R.id.txtLoading)).setVisibility(View.GONE);

                WebView wv = ((WebView) rootView.findViewById(R.id.wvDocument));

                ImageView backButton = (ImageView) rootView.findViewById(R.id.btnBack);

                // update the back button visibility; with local assets it is shown on any page but the initial definition
                if (LinkResolver.useLocalAssets) {
                    backButton.setVisibility(showingQuery ? View.GONE : View.VISIBLE);
                } else {
                    // In remote mode, visibility follows the WebView history, so it is hidden on
                    // the first loaded page.
                    backButton.setVisibility(wv.canGoBack() ? View.VISIBLE : View.GONE);
                }

            } catch (Exception e) {
            }
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every branch returns true, so the WebView never navigates by itself; each marker
            // type is handled here or dropped.
            LinkResolver resolver = LinkResolver.instance;
            // Resolution uses the fxId last reported by the page, which is 0 before any
            // DocInfoReceived call.
            Marker marker = resolver.resolve(url, fxId);

            switch (marker.getType()){

                // An unrecognised link still shows the invalid-link toast, then requests a
                // dictionary result for marker.index, just like a dictionary link.
                case Constants.DEFAULT_TYPE: {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        String errorDetail = "This link is invalid. Please go back and re-load the definition, then try again. If this problem persists, contact technical support.";
                        Utilities.showToastWithDuration(activity, errorDetail, true);
                        showLoading();
                        // Clearing the flag before the fetch means the back button is shown when
                        // the new result finishes loading.
                        showingQuery = false;
                        requester.fetchDictionaryResult(marker.index);
                    }
                    return true;
                }
                case Constants.DICTIONARY: {
                    showLoading();
                    showingQuery = false;
                    // The result arrives in onResult as a non-query method, so cachedDefinition
                    // keeps the original definition.
                    requester.fetchDictionaryResult(marker.index);
                    return true;
                }
                case Constants.LOCAL_MEDIA: {
                    String filename = marker.getLabel();
                    // For example, "chart.pdf" gives ".pdf", and the extension text is passed to
                    // HttpServer for the type description used in the message.
                    String extension = "." + MimeTypeMap.getFileExtensionFromUrl(filename);
                    String type = HttpServer.getFileTypeDescription(extension);
                    String message = "This is a link to a file attachment (" + type + "). The file will be downloaded to your device so you can open it in your choice of app. Do you want to continue?";
                    String title = "Download attachment?";
                    // If the description is "HTML File", the wording switches from a download to
                    // opening the page in the browser.
                    if (type.equals("HTML File")) {
                        message = "This is a link to an embedded web page. The page will be loaded in your device's web browser. Do you want to continue?";
                        title = "Load web browser?";
                    }

                    // The label is handed over as the dialog data; onConfirmed opens it with
                    // ACTION_VIEW if the user agrees.
                    ConfirmDialog.showConfirm("getspecialbundleitem", DictionaryDialogFragment.this, getActivity(), title, message, marker.getLabel());
                    return true;
                }

                case Constants.VIDEO:
                case Constants.EXTERNAL:
                case Constants.SITE_OTHER:
                case Constants.MEDIA:
                case Constants.PHONE:
                case Constants.PDF: {
                    // Only a video in local-asset mode skips the confirmation; every other type in
                    // this group asks before leaving the app.
                    if (marker.getType() == Constants.VIDEO && LinkResolver.useLocalAssets) {
                        // With local assets the video is opened in the document screen.
                        Bundle b = new Bundle();
                        String mediaName = marker.getLabel();
                        b.putInt("fxid", fxId);
                        b.putString("videokey", mediaName);
                        // launcher is non-null here because onCreateView returns an empty view
                        // without a WebView when it is null.
                        launcher.launch(DocumentActivity.class, b);
                        if (ClientConfig.closeDialogsOnLaunch) DictionaryDialogFragment.this.dismiss();
                    } else {
                        // Videos get browser wording, and other links get a generic leave-app
                        // prompt that adds an internet notice in local-asset mode.
                        ConfirmDialog.showConfirm("goexternal", DictionaryDialogFragment.this, getActivity(), marker.getType() == Constants.VIDEO ? "Open Web Browser?" : "Follow Link?", marker.getType() == Constants.VIDEO ?
                                "This video will be opened in your device's web browser.  You may return to STAT!Ref by pressing your device's back button.  Do you want to continue?\n\nPlease note: Video playback may not work on all devices." :
                                ("This link requires that we leave the STAT!Ref application and open the full web browser.  " +
                                        (LinkResolver.useLocalAssets ? "This requires internet access.  " : "") +
                                        "Do you want to do this?"), marker.getLabel());
                    }
                    return true;
                }
                case Constants.DOCUMENT:
                case Constants.FIGURE: {
                    // go to a document page
                    Bundle b = new Bundle();
                    String label = marker.getLabel();
                    // With no label, the marker's fxId, docId and offset carry the document.
                    if(StringUtils.isEmpty(label)) {
                        b.putInt("fxid", marker.fxId);
                        b.putInt("docid", marker.docId);
                        b.putInt("offset", marker.offset);
                    }
                    else {
                        b.putString("documenturl", marker.getLabel());
                    }

                    // A non-empty label is passed as "documenturl"; otherwise the marker's numeric
                    // ids are passed.
                    launcher.launch(DocumentActivity.class, b);

                    // With closeDialogsOnLaunch set, the dictionary closes so the document screen
                    // is not covered by it.
                    if (ClientConfig.closeDialogsOnLaunch) {
                        DictionaryDialogFragment.this.dismiss();
                    }
                    return true;
                }
                // Other marker types are consumed and ignored.
                default: {
                    return true;
                }
            }
        }
    };

    /**
     * Set as a plain client with no overrides, so the WebView's default handling applies.
     */
    public WebChromeClient chromeClient = new WebChromeClient() {
    };

    @Override
    public void onConfirmed(String tag, boolean confirmed, Object data) {
        // If they clicked OK on the dialog that asks to go to the browser...
        if (confirmed && data != null && (tag.equals("goexternal") || tag.equals("getspecialbundleitem"))) {
            // Build the Android Intent for the URL
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) data));

            // Start the intent, it'll launch the browser to the provided URL.
            startActivity(intent);
        }
    }

    @Override
    public void onResult(ApiMethod method, Resource result) {
        // A result that arrives after the fragment is detached is dropped, because the page and
        // toasts need the activity.
        if (getActivity() == null) return;

        // Only the two dictionary methods are rendered; other results are ignored.
        if (method == ApiMethod.DictionaryQuery || ((method == ApiMethod.DictionaryResult))) {

            // Both dictionary methods are expected to deliver a TextResponse.
            String documentHtml = ((TextResponse) result).text;

            // catch connectivity failure
            if (StringUtils.isEmpty(documentHtml)) {
                // The message is also written back into result.text, because the page body below
                // is taken from result.text and not from documentHtml.
                documentHtml = LinkResolver.useLocalAssets ?
                        "An unknown error has occurred." :
                        "No data was received.  Are you still connected to the internet?";

                ((TextResponse) result).text = documentHtml;
            } else if (method == ApiMethod.DictionaryQuery) {
                // catch missed search term
                if (!documentHtml.equals("0")) {
                    // Only query results update the cache, so results reached through links never
                    // replace the original definition.
                    cachedDefinition = documentHtml;

                } else {
                    // 0 was returned by the result so this search indicates "not in dictionary"
                    String errorHtml = TextUtils.htmlEncode(query) + " was not found in the dictionary.";
                    ((TextResponse) result).text = errorHtml;
                }
            }


            // The body text is wrapped in a full XHTML page with a viewport, scripts and styles
            // before loading.
            StringBuilder html = new StringBuilder();

            // Create an XHTML 1.0 Transitional doc header to declare the document type
            html.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            html.append("\r\n");
            html.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
            html.append("\r\n");
            html.append("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head>");

            // Inject an entry to control the viewport parameters for Android by specifying the device DPI
            html.append("<meta id=\"viewport\" name=\"viewport\" content=\"target-densitydpi=").append(ClientConfig.targetDensityDpi)
                    .append(", width=device-width, maximum-scale=8, minimum-scale=1, initial-scale=1, user-scalable=yes\">");

            // The scripts are appended inside the head, before the style blocks.
            DocumentFragment.appendScripts(html);

            // apply font size
            float fontZoom = AppSettings.getDocFontSize();
            // The size overrides are written only when the zoom is not 1; for example, 1.5 gives
            // 12.0pt thumbnail links and tocPath, and 15.0pt captions and footnotes.
            if (fontZoom != 1) {
                html.append("<style type=\"text/css\">");

                // note that these are point values rather than pixel values
                html.append(".ppThumbnailLinks{font-size: ").append(8f * fontZoom).append("pt;}");
                html.append(".ppThumbnailCaption{font-size: ").append(10f * fontZoom).append("pt;}");
                html.append(".tocPath{font-size: ").append(8f * fontZoom).append("pt;}");
                html.append(".footnote{font-size: ").append(10f * fontZoom).append("pt;}");

                html.append("</style>");
            }


            // Append the <style> definition for the page that controls the image and page scaling
            html.append("<style type=\"text/css\">");
            html.append("img{max-width: 100%;}");
            html.append("#documentWrapper{width: 100%;}");
            // Screens narrower than 400 give audio players only 20px of right padding; wider ones
            // get 40px on both sides.
            html.append(ClientConfig.screenWidth < 400 ? "audio{padding-right: 20px; box-sizing: border-box;}" : "audio{padding-left: 40px; padding-right: 40px; box-sizing: border-box;}");
            html.append("</style>");

            html.append("</head><body>");

            // body
            html.append("<div id=\"documentWrapper\">").append(((TextResponse) result).text).append("</div>");

            html.append("<script type=\"text/javascript\">");
            // After the window loads, FitContentToWindow runs only if the page defines it.
            html.append("$(window).load(function() { if(typeof FitContentToWindow == 'function') FitContentToWindow(); });");
            html.append("</script>");

            html.append("</body></html>");


            // Query results count as the initial definition, and link results do not;
            // onPageFinished uses this to show or hide the back button.
            showingQuery = (method == ApiMethod.DictionaryQuery);

            documentHtml = html.toString();

            WebView webView = ((WebView) rootView.findViewById(R.id.wvDocument));

            // The resolver's base URL lets relative links and assets resolve; a null MIME type
            // makes the WebView treat the data as text/html.
            webView.loadDataWithBaseURL(LinkResolver.instance.getBaseUrl(), documentHtml, null, "UTF-8", historyUrl);

        }
    }

    @Override
    public void onFailure(ApiMethod method, Resource result) {
        // The progress dialog is closed before the failure is reported, so the message is not
        // hidden behind it.
        hideLoading();
        Utilities.handleMessage(result, getActivity());
    }


    @Override
    public void setLauncher(Launcher launcher) {
        // The launcher is not saved with the fragment, so the host must set it again here after
        // recreation.
        this.launcher = launcher;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker.trackFragment(TrackerConfig.LIFECYCLE);

        // Without a launcher, no request is made and rootView stays null, so onPause and onResume
        // show the login error too.
        if (launcher == null) {
            // An empty layout is returned so the dialog still has a view; with rootView null, the
            // lifecycle methods repeat the login error.
            Utilities.showLoginError(getActivity(), null, false);
            return new LinearLayout(getActivity());
        }

        // make sure saved data is restored and passed into the fields
        Bundle data = null;
        // Saved state takes priority over arguments, so a recreated dialog reissues the same
        // query.
        if (savedInstanceState != null)
            data = savedInstanceState;
        else {
            data = this.getArguments();
        }

        if (data != null) {
            // A missing key becomes an empty string, which the check below rejects.
            query = Utilities.nullToEmpty(data.getString("query"));
        }

        // An empty query also leaves rootView null, so onPause and onResume show the login error
        // as well.
        if (StringUtils.isEmpty(query)) {
            Utilities.showToastWithDuration(getActivity(), "Invalid Dictionary Search Query", true);
            return new LinearLayout(getActivity());
        }

        rootView = inflater.inflate(R.layout.dictionary_screen, container, false);

        LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        rootView.setLayoutParams(vp);

        float fontZoom = AppSettings.getDocFontSize();

        WebView webView = ((WebView) this.rootView.findViewById(R.id.wvDocument));

        SrWebView srWebView = (SrWebView) webView;
        srWebView.setActivity(getActivity());
        srWebView.setZoomControlsEnabled(true);
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(webViewClient);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setUseWideViewPort(true);
        // The default font size scales with the document setting and is truncated, for example 16
        // × 1.1 = 17.6 becomes 17.
        webView.getSettings().setDefaultFontSize((int) (16 * fontZoom));


        DictionaryDialogFragment.DictionaryJavascriptInterface dji = new DictionaryDialogFragment.DictionaryJavascriptInterface();
        // Page script reaches the methods of dji through this name.
        webView.addJavascriptInterface(dji, "interface");

        // Set the document title
        TextView titleText = ((TextView) this.rootView.findViewById(R.id.txtDictTitle));
        titleText.setText(query + " - Dictionary");


        ImageView closeButton = (ImageView) this.rootView.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(this.buttonClickListener);

        ImageView backButton = (ImageView) this.rootView.findViewById(R.id.btnBack);
        backButton.setOnClickListener(this.buttonClickListener);
        // The button starts hidden; onPageFinished decides its visibility after each load.
        backButton.setVisibility(View.GONE);


        // show the loading indicator
        showLoading();

        // This fragment is the listener, so query and link results return through onResult and
        // onFailure.
        requester = new RemoteApi(this);

        LinkResolver resolver = LinkResolver.instance;

        ApiMethod method = ApiMethod.DictionaryQuery;
        String[] args = {query};

        // history url of the initial remote API request; empty when local assets are used
        historyUrl = LinkResolver.useLocalAssets ? "" : resolver.serverConfig.buildRequestUrl(method, args);

        // The page is only loaded when the query result arrives in onResult.
        requester.queryDictionary(query);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any progress dialog so it does not outlive the paused screen.
        hideLoading();

        Tracker.trackFragment(TrackerConfig.LIFECYCLE);

        if (rootView == null)
            Utilities.showLoginError(getActivity(), null, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker.trackFragment(TrackerConfig.LIFECYCLE);

        if (rootView == null)
            Utilities.showLoginError(getActivity(), null, false);
    }

    protected void showLoading() {
        try {
            // Any earlier dialog is closed first, so only one is ever tracked.
            hideLoading();
            loadingDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
            // Touches outside the dialog do not dismiss it; any exception while creating it is
            // ignored, and no dialog is shown.
            loadingDialog.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
        }
    }

    protected void hideLoading() {
        // The reference is kept after dismissal, and a later showLoading replaces it.
        if (this.loadingDialog != null && this.loadingDialog.isShowing())
            this.loadingDialog.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Tracker.trackFragment(TrackerConfig.LIFECYCLE);
        // Only the query survives recreation; fxId, cachedDefinition and the history are rebuilt
        // by running the query again.
        outState.putString("query", query);
    }

}
