/*
 * Shows one reference document inside a web view and connects the page's script to native
 * features: search-result navigation, bookmarks, dictionary lookup, text-to-speech, headings and
 * video playback. onCreateView reads the arguments, builds the view and starts a load through
 * RemoteApi. Loaded text comes back through onResult, which wraps it in an HTML page and hands it
 * to the web view. Once the page runs, its script reports document details, taps and speech text
 * through DocumentJavascriptInterface, whose methods post runnables to the UI thread that update
 * the fragment's shared fields. The fields contentLoaded and docInfoReady gate bookmarking and
 * speech until both the page and its details have arrived.
 */
package tds.statref;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.livefront.bridge.Bridge;

import java.io.File;

import tds.http.HttpServer;
import tds.jni.ShadowSvrInterface;
import tds.statref.api.RemoteApi;
import tds.statref.api.RequestTask;
import tds.statref.api.ResultListener;
import tds.statref.imagecache.TitleEntry;
import tds.statref.imagecache.TocLoader;
import tds.statref.model.FileSpec;
import tds.statref.model.FxBundle;
import tds.statref.model.FxDownloader;
import tds.statref.model.LinkResolver;
import tds.statref.model.Marker;
import tds.statref.model.NoteRecord;
import tds.statref.model.NoteResource;
import tds.statref.model.NoteStore;
import tds.statref.model.Resource;
import tds.statref.model.ResourceCache;
import tds.statref.model.TextResponse;
import tds.statref.model2.ApiMethod;
import tds.statref.model2.Constants;
import tds.statref.util.AppInitializer;
import tds.statref.util.AppSettings;
import tds.statref.util.AssetUtils;
import tds.statref.util.ClientConfig;
import tds.statref.util.LoadingDialog;
import tds.statref.util.StringUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.TtsCallback;
import tds.statref.util.UrlParams;
import tds.statref.util.Utilities;

/**
 * Fragment that is both the web view's host and the listener for most of its callbacks: API
 * results, dialogs, confirmations, speech events and headings selection. A Launcher must be set
 * before onCreateView runs, or the view falls back to an empty placeholder.
 */
public class DocumentFragment extends Fragment implements DialogInterface.OnCancelListener, TtsCallback, ResultListener, StateHolder, CredentialDialog.Callback, HeadingsDialogFragment.TocListener, LauncherAware, ConfirmDialog.ConfirmCallback, Refreshable {
    /**
     * Modification stamp sent with document and bookmark requests; for local titles
     * CreateNoteRunnable replaces it with the bundle's last-modified time in milliseconds.
     */
    public String dateModified;
    /**
     * When non-empty, the screen shows a single media item from a local title instead of a
     * document, and DocInfoRunnable does nothing.
     */
    public String videoKey;
    /**
     * Number of search matches reported by the page; zero hides the result navigation bar
     * entirely.
     */
    public int resultCount;
    public int initialMatchIndex;
    /**
     * One-based index of the selected match; selectMatch keeps it between 1 and resultCount.
     */
    public int currentMatch;
    public int pageIndex;
    public String docAddress, docTitle, docContent;
    public int leftFxId, leftDocId, rightFxId, rightDocId;
    public String leftDocAddress, rightDocAddress;
    /**
     * Set once the web view finishes a page; together with docInfoReady it must be true before
     * bookmarking or speech can start.
     */
    public boolean contentLoaded;
    /**
     * Set at the end of DocInfoRunnable, after the page has reported its fields through
     * DocInfoReceived.
     */
    public boolean docInfoReady;
    View rootView;
    private LoadingDialog bookmarkDialog;
    private RemoteApi searchService;
    private ProgressDialog loadingDialog;
    private Launcher launcher;
    private ScreenCallbacks screenCallbacks;
    /**
     * Minimum gap of 60 seconds between "client is active" notifications sent by refresh.
     */
    protected final long loadTimeoutMs = 60000L;
    /**
     * Earliest time at which refresh may notify the server again; pushed forward on view creation,
     * on each finished page and on each notification.
     */
    protected long loadDeadline = Long.MIN_VALUE;
    /**
     * True while the next touched word should be looked up; set by the dictionary button and
     * cleared by the next tap or word.
     */
    private boolean dictionaryMode = false;
    /**
     * True from the moment a bookmark request starts until its result or failure arrives, so
     * repeat taps do not send a second request.
     */
    private boolean noteInProgress = false;
    StringCallback titleCallback;
    private RequestTask loadTask = null;
    /**
     * Last scroll position reported by the page script, or -1 when none was reported or the value
     * did not parse.
     */
    private int scrollOffset = -1;
    private Toast toast = null;
    /**
     * Headings for the current document, filled by a TocPage result; null until then, which
     * showToc treats as still loading.
     */
    private TocLoader tocHeadings = null;
    public String documentUrl = "";
    /**
     * fxId of -1 means the document is addressed by docAddress or documentUrl rather than by
     * numeric ids; docId defaults to 1.
     */
    public int fxId = -1, docId = 1;
    /**
     * Pixel scroll position applied directly once the document details arrive; when non-negative
     * it wins over offset and match selection.
     */
    public int scrollOffsetOverride = -1;
    /**
     * Anchor offset scrolled to after load; -1 means none.
     */
    public int offset = -1;
    /**
     * Orientation at creation or the last change, compared in onConfigurationChanged to detect
     * rotations.
     */
    int orientation;
    /**
     * True between onPause and onResume and after onDestroy; speech callbacks check it to defer
     * alerts or skip work.
     */
    private boolean paused = false;
    /**
     * Records a speech failure that happened while paused so onResume can show the alert later.
     */
    private boolean ttsFailed = false;
    /**
     * savedArguments are the arguments the view was built from, reused by TryAgain;
     * pendingArguments come from restoreState and are read once by the next onCreateView in place
     * of getArguments.
     */
    private Bundle savedArguments, pendingArguments = null;


    /**
     * Swaps an arrow image between its gray and blue drawables only when the enabled state
     * changes, and stores the new state in the view's sr_enabled tag. A missing tag counts as
     * enabled here, so a first call with state true keeps the layout's own image. The click
     * handler reads the same tag with a default of false, so an arrow that was never set cannot be
     * used.
     */
    private void setArrowState(int id, boolean pointsLeft, boolean state) {
        ImageView iv = (ImageView) rootView.findViewById(id);
        boolean current = Utilities.getBooleanOrDefault(iv.getTag(R.id.sr_enabled), true);
        if (current && !state) {
            iv.setImageResource(pointsLeft ? R.drawable.arrow_left_gray : R.drawable.arrow_right_gray);
        }
        if (!current && state) {
            iv.setImageResource(pointsLeft ? R.drawable.arrow_left_blue : R.drawable.arrow_right_blue);
        }
        iv.setTag(R.id.sr_enabled, state);
    }

    /**
     * Single click handler shared by every toolbar button and arrow, dispatching on the view id.
     * It returns at once if the fragment is detached, since every branch needs the activity.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            final FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (view.getId() == R.id.ivDictionary) {
                // With local titles the dictionary is a downloaded title, so it must exist and be
                // fully present before lookup. Each failed check shows an alert, or a confirmation
                // whose action name is handled in onConfirmed, and ends the click.
                if (LinkResolver.useLocalAssets) {
                    // The value returned here is used as the dictionary's id for the entry lookup
                    // and for the downloader calls; zero or less means none is configured.
                    int dictId = ResourceCache.getCount();
                    if (dictId <= 0) {
                        Utilities.showAlert(activity, "Your account does not have a medical dictionary configured.");
                        return;
                    }
                    TitleEntry entry = ResourceCache.getEntry(dictId);
                    if (entry == null) {
                        Utilities.showAlert(activity, "Your account's medical dictionary is not configured properly.");
                        return;
                    }
                    // A download that is busy or queued can be stopped through the
                    // "dict_is_downloading" confirmation; the wording depends on whether it is
                    // only queued.
                    if (!LinkResolver.offlineDisabled && FxDownloader.isBusy(dictId)) {
                        boolean isQueue = FxDownloader.isQueued(dictId);
                        ConfirmDialog.showConfirm("dict_is_downloading", DocumentFragment.this, activity, "Dictionary not ready.", "Your account's medical dictionary (" + entry.titleName + ") is currently " + (isQueue ? "in the download queue" : "downloading") + ".\n\nWould you like to " + (isQueue ? "remove it from the download queue" : "stop the download") + "?", null);
                        return;
                    }
                    FileSpec status = FxDownloader.getStatus(dictId);
                    // A temporary status that is also read-only is reported as out of sync; a
                    // temporary status that is not read-only passes through to lookup. A status
                    // that is not temporary is treated as not downloaded.
                    if (status.temporary) {
                        if (status.readOnly) {
                            if (LinkResolver.offlineDisabled) {
                                Utilities.showAlert(activity, "Your account's medical dictionary (" + entry.titleName + ") appears to be out of sync with the server, and is currently unusable.\n\nTo download, update, or synchronize titles, please return to the login screen and \"Log in\" again using your STAT!Ref account credentials.  This will require an internet connection.");
                                return;
                            } else {
                                ConfirmDialog.showConfirm("dict_not_downloaded", DocumentFragment.this, activity, "Dictionary not ready.", "Your account's medical dictionary (" + entry.titleName + ") appears to be out of sync with the server.\n\n(Status: " + status.name + ")\n\nWould you like to connect to the server and attempt to automatically correct the issue?", null);
                                return;
                            }
                        }
                    } else {
                        // A non-empty partial bundle file changes the wording from "start" to
                        // "resume" and from "yet" to "fully".
                        boolean resume = new FxBundle(entry.language).size > 0L;
                        if (LinkResolver.offlineDisabled) {
                            Utilities.showAlert(activity, "Your account's medical dictionary (" + entry.titleName + ") is not " + (resume ? "fully" : "yet") + " downloaded.\n\nTo download, update, or synchronize titles, please return to the login screen and \"Log in\" again using your STAT!Ref account credentials.  This will require an internet connection.");
                            return;
                        } else {
                            ConfirmDialog.showConfirm("dict_not_downloaded", DocumentFragment.this, activity, "Dictionary not ready.", "Your account's medical dictionary (" + entry.titleName + ") is not " + (resume ? "fully" : "yet") + " downloaded.\n\nWould you like to " + (resume ? "resume" : "start") + " the download?", null);
                            return;
                        }
                    }
                }
                // Dictionary mode toggles: the first tap waits for a touched word, and a second
                // tap while waiting turns the mode off and opens the typed input instead. Platform
                // versions below Froyo always get the typed input.
                if (dictionaryMode) {
                    dictionaryMode = false;
                    showDictionaryInput();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    dictionaryMode = true;
                    toast = Utilities.showToastWithDuration(activity, "Touch a word to define it, or tap the Dictionary Lookup button again for text input.", true);
                } else {
                    showDictionaryInput();
                }
            } else if (view.getId() == R.id.btnBack) {
                screenCallbacks.onBack();
            } else if (view.getId() == R.id.ivBookmarkAdd) {
                // Bookmarking needs both the page and its reported details, since
                // CreateNoteRunnable uses the ids and title they set.
                if (!contentLoaded || !docInfoReady) {
                    Utilities.showToastWithDuration(activity, "The document is not yet finished loading.  Please try again in a moment.", true);
                    return;
                }
                // noteInProgress is set in CreateNoteRunnable and cleared by the SaveBookmark result
                // or failure. Until then, further taps do not start another bookmark.
                if (!noteInProgress) {
                    dismissNoteDialog();
                    // The loading dialog stays up until onResult or onFailure dismisses it; the
                    // page script answers the call below through CreateNote.
                    bookmarkDialog = LoadingDialog.show(getActivity(), "", true, DocumentFragment.this);
                    ((SrWebView) rootView.findViewById(R.id.wvDocument)).loadUrl("javascript:AndroidCreateNote();");
                }
            } else if (view.getId() == R.id.ivMenuOpen) {
                screenCallbacks.showMenu();
            } else if (view.getId() == R.id.ivToc) {
                showToc();
            } else if (view.getId() == R.id.ivTTS) {
                if (!contentLoaded || !docInfoReady) {
                    Utilities.showToastWithDuration(activity, "The document is not yet finished loading.  Please try again in a moment.", true);
                    return;
                }
                // Clears any highlighted paragraph before the speech state flips in either
                // direction.
                highlightParagraph(null);
                if (STATRefApplication.getTtsManager().isSpeaking()) {
                    Utilities.showToastWithDuration(activity, "Text-To-Speech Stopped", true);
                    STATRefApplication.getTtsManager().stop();
                } else {
                    Utilities.showToastWithDuration(activity, "Text-To-Speech Starting", true);
                    STATRefApplication.getTtsManager().setCallback(DocumentFragment.this);
                    // Speech is started by the page script, which sends its text back through
                    // NewTTS; the call is skipped while paused.
                    if ((getActivity() != null) && !paused) {
                        ((SrWebView) rootView.findViewById(R.id.wvDocument)).loadUrl("javascript:AndroidStartTTS();");
                    }
                }
            } else if (view.getId() == R.id.imgResultLeft) {
                // Result arrows open the neighbouring document in a new screen, by ids for local
                // titles and by address otherwise. The enabled tag set by updateResultArrows
                // guards against empty targets.
                if (Utilities.getBooleanOrDefault(view.getTag(R.id.sr_enabled), false)) {
                    Bundle args = new Bundle();
                    if (LinkResolver.useLocalAssets) {
                        args.putInt("fxid", leftFxId);
                        args.putInt("docid", leftDocId);
                    } else {
                        args.putString("docaddress", leftDocAddress);
                    }
                    launcher.launch(DocumentActivity.class, args);
                }
            } else if (view.getId() == R.id.imgResultRight) {
                if (Utilities.getBooleanOrDefault(view.getTag(R.id.sr_enabled), false)) {
                    Bundle args = new Bundle();
                    if (LinkResolver.useLocalAssets) {
                        args.putInt("fxid", rightFxId);
                        args.putInt("docid", rightDocId);
                    } else {
                        args.putString("docaddress", rightDocAddress);
                    }
                    launcher.launch(DocumentActivity.class, args);
                }
            } else if (view.getId() == R.id.imgMatchLeft) {
                if (Utilities.getBooleanOrDefault(view.getTag(R.id.sr_enabled), false)) {
                    // Match arrows move one match back or forward inside the current page, then
                    // refresh all arrow states for the new position.
                    selectMatch(-1);
                    updateResultArrows();
                }
            } else if (view.getId() == R.id.imgMatchRight) {
                if (Utilities.getBooleanOrDefault(view.getTag(R.id.sr_enabled), false)) {
                    selectMatch(1);
                    updateResultArrows();
                }
            }

        }
    };

    /**
     * Shows the result navigation bar and wires its four arrows only when the page reported at
     * least one search match; with no matches the bar stays as laid out.
     */
    public final void showResultNav() {
        if (resultCount > 0) {
            updateResultArrows();
            rootView.findViewById(R.id.imgResultLeft).setOnClickListener(clickListener);
            rootView.findViewById(R.id.imgResultRight).setOnClickListener(clickListener);
            rootView.findViewById(R.id.imgMatchLeft).setOnClickListener(clickListener);
            rootView.findViewById(R.id.imgMatchRight).setOnClickListener(clickListener);
            ((LinearLayout) rootView.findViewById(R.id.hllDocumentResultNav)).setVisibility(View.VISIBLE);
            ((LinearLayout) rootView.findViewById(R.id.docBottomBorder)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enables the document arrows when a neighbour address exists and the match arrows by
     * position. Example: with resultCount 3 and currentMatch 1, the left match arrow turns gray
     * and the right one blue.
     */
    public final void updateResultArrows() {
        if (resultCount > 0) {
            setArrowState(R.id.imgResultLeft, true, !StringUtils.isEmpty(leftDocAddress));
            setArrowState(R.id.imgResultRight, false, !StringUtils.isEmpty(rightDocAddress));
            setArrowState(R.id.imgMatchLeft, true, currentMatch > 1);
            setArrowState(R.id.imgMatchRight, false, currentMatch < resultCount);
        }
    }

    /**
     * Opens a text prompt for a dictionary term. The touch-mode hint toast is cancelled first so
     * it does not linger over the dialog. Both buttons report back through onCredentials with the
     * action "dict".
     */
    public final void showDictionaryInput() {
        if (toast != null) {
            toast.cancel();
        }
        Activity activity = getActivity();
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        final EditText edittext = new EditText(activity);
        edittext.setSingleLine();
        edittext.setHint("Search Term");
        edittext.setText("");
        edittext.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        alert.setTitle("Dictionary Lookup");
        alert.setMessage("What should we define?");
        alert.setView(edittext);
        alert.setPositiveButton("Define", new CredentialDialogUnmaskedListener(this, "dict", edittext));
        alert.setNegativeButton("Cancel", new CredentialDialogMaskedListener(this, "dict", edittext));
        alert.show();
    }

    /**
     * Opens the definition dialog for a word, hiding the web view's indicator first; empty words
     * and a detached fragment are ignored.
     */
    public final void showDictionaryDialog(String word) {
        if (StringUtils.isEmpty(word) || getActivity() == null) {
            return;
        }
        ((SrWebView) rootView.findViewById(R.id.wvDocument)).hideIndicator();
        DictionaryDialogFragment dialog = DictionaryDialogFragment.newInstance(launcher);
        Bundle args = new Bundle();
        args.putString("query", word);
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "dictDialog");
    }

    /**
     * Only credentials that are not masked lead to a lookup, so a masked result, such as from the
     * Cancel button's listener, ends here.
     */
    @Override
    public final void onCredentials(String action, Credentials credentials) {
        if (credentials.isMasked()) {
            return;
        }
        if (action.equals("dict")) {
            showDictionaryDialog(credentials.getValue());
        }
    }

    /**
     * Handles the answers to confirmation dialogs shown by this fragment, keyed by the action
     * string passed to showConfirm. For link confirmations the data is the URL to open outside the
     * app; declined confirmations do nothing.
     */
    @Override
    public final void onConfirmed(String action, boolean confirmed, Object data) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (confirmed && (data != null) && (action.equals("goexternal") || action.equals("getspecialbundleitem"))) {
            String url = (String) data;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else if (confirmed && action.equals("dict_is_downloading")) {
            // Uses the same dictionary id as the click handler to stop the download it described.
            FxDownloader.stop(ResourceCache.getCount());
            Utilities.showToastWithDuration(activity, "Dictionary download stopped.", true);
        } else if (confirmed && action.equals("dict_not_downloaded")) {
            // The download starts only when the Wi-Fi check passes.
            if (FxDownloader.ensureWifi(activity)) {
                FxDownloader.startDownload(ResourceCache.getCount());
            }
        }
    }

    @Override
    public final void onResult(ApiMethod apiMethod, Resource result) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (apiMethod == ApiMethod.SaveBookmark) {
            dismissNoteDialog();
            NoteResource note = (NoteResource) result;
            // Three outcomes: an error message is shown as is; an empty subscription id means the
            // server returned the bookmark to keep on the device; otherwise the subscription id
            // field carries the text to show.
            if (!StringUtils.isEmpty(note.errorMessage)) {
                Utilities.showToastWithDuration(activity, note.errorMessage, true);
            } else if (StringUtils.isEmpty(note.subscriptionId)) {

                // In the local-save case the note's id, user and token fields are read as the
                // document address, bookmark text and date added.
                final String docAddress = note.noteId;
                final String bookmarkText = note.userId;
                final String addDate = note.authToken;

                Activity act = getActivity();
                if (act != null && !StringUtils.isEmpty(docAddress)) {
                    // Writes the bookmark to the device store for the current platform and tells
                    // the host that bookmarks changed; a database error only shows a toast.
                    final NoteStore db = new NoteStore(act, LinkResolver.instance.platformName());
                    try {
                        db.saveNote(new NoteRecord(docAddress, bookmarkText, addDate));
                        screenCallbacks.onBookmarksChanged();
                        Utilities.showToastWithDuration(act, "Bookmark Saved: " + addDate, true);
                    } catch (Exception e) {
                        Utilities.showToastWithDuration(act, "Unable to access local bookmark database.  Bookmark save failed.", true);
                    }
                }

            } else {
                screenCallbacks.onBookmarksChanged();
                Utilities.showToastWithDuration(activity, note.subscriptionId, true);
            }
            // noteInProgress is cleared here and when the save fails.
            noteInProgress = false;
        } else if (apiMethod == ApiMethod.DocByAddress ||
                apiMethod == ApiMethod.DocByIds ||
                apiMethod == ApiMethod.DocByUrl ||
                apiMethod == ApiMethod.DocFromCache) {
            // All four document-load calls share this path, which turns the returned text into a
            // full page. Empty text and several fixed server messages produce a short error page
            // and set the title to "Loading Failed".
            StringBuilder buf = new StringBuilder();
            TextResponse response = (TextResponse) result;
            Activity act = getActivity();
            if (act != null) {
                if (response.text.length() == 0) {
                    // The Try Again button calls TryAgain on the object registered as "interface"
                    // in onCreateView, which restarts the screen with the same arguments.
                    buf.append("<html><body>Sorry, we could not retrieve this document.  Please check your device's internet connection.<br/><br/><input type=\"button\" value=\"Try Again\" onclick=\"window.interface.TryAgain();return false;\"/></body></html>");
                    dismissLoadDialog();
                    titleCallback.onStringReceived("Loading Failed");
                } else if (response.text.equals("You do not currently have access to this title.")) {
                    buf.append("<html><body>" + response.text + "</body></html>");
                    dismissLoadDialog();
                    titleCallback.onStringReceived("Loading Failed");
                } else if (response.text.startsWith("The title ") && response.text.endsWith(" has reached its user limit for this subscription.  Please try again later.")) {
                    buf.append("<html><body>" + response.text + "</body></html>");
                    dismissLoadDialog();
                    titleCallback.onStringReceived("Loading Failed");
                } else if (response.text.equals("##Title is Closed")) {
                    buf.append("<html><body>This title is currently unavailable.</body></html>");
                    dismissLoadDialog();
                    titleCallback.onStringReceived("Loading Failed");
                } else if (response.text.equals("##PARAMETER_ERROR")) {
                    buf.append("<html><body>This document is currently unavailable.</body></html>");
                    dismissLoadDialog();
                    titleCallback.onStringReceived("Loading Failed");
                } else {
                    // Normal documents get an XHTML page whose zoom matches the current
                    // orientation and whose CSS caps image and wrapper widths from ClientConfig.
                    // The same zoom is both the initial and minimum scale, so users can zoom in up
                    // to 8 times but not out past the starting view.
                    float zoom = (act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? ClientConfig.landscapeZoom : ClientConfig.portraitZoom;
                    buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                    buf.append("\r\n");
                    buf.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
                    buf.append("\r\n");
                    buf.append("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><style type=\"text/css\">");
                    buf.append("img.cappedInlineImage {");
                    buf.append("max-width: "); // This is the CSS width spec.
                    buf.append(ClientConfig.cappedImageWidth);
                    buf.append("px;");
                    buf.append("}");
                    buf.append("img.ttImage {");
                    buf.append("max-width: "); // This is the CSS width spec.
                    buf.append(ClientConfig.ttImageWidth);
                    buf.append("px;");
                    buf.append("}");
                    buf.append("#aDocumentWrapperInner {");
                    buf.append("width: ");
                    buf.append(ClientConfig.docWidth);
                    buf.append("px;");
                    buf.append("}");
                    buf.append("</style>");
                    buf.append("<meta id=\"viewport\" name=\"viewport\" content=\"target-densitydpi=");
                    buf.append(ClientConfig.viewportDensity);
                    buf.append(", width=");
                    buf.append(ClientConfig.viewportWidth);
                    buf.append(", maximum-scale=8, minimum-scale=" + zoom + ", initial-scale=" + zoom + ", user-scalable=yes\">");
                    appendScripts(buf);
                    float fontScale = AppSettings.getDocFontSize();
                    buf.append("</head><body><div id=\"aDocumentWrapperOuter\" targetDensityDpi=\"" + ClientConfig.viewportDensity + "\" myWidth=\"");
                    buf.append(ClientConfig.viewportWidth);
                    buf.append("\"><div id=\"aDocumentWrapperInner\" myWidth=\"");
                    buf.append(ClientConfig.docWidth);
                    buf.append("\">");
                    // Local titles get their headings path inserted above the text.
                    if (LinkResolver.useLocalAssets) {
                        buf.append(ShadowSvrInterface.getTocPathHtml(fxId, docId));
                    }
                    buf.append(response.text);
                    // The response text is released before the collection request so the large
                    // string and the builder's copy are not both kept.
                    response.text = null;
                    Utilities.collectGarbage();
                    // Font sizes for the small classes are scaled only when the setting differs
                    // from 1.0. Example: a scale of 1.5 makes the link and path classes 12.0pt and
                    // the caption and footnote classes 15.0pt. The style block is placed after the
                    // document text, inside the wrapper divs.
                    if (fontScale != 1.0f) {
                        buf.append("<style type=\"text/css\">");
                        buf.append(".ppThumbnailLinks{font-size: ");
                        buf.append(8f * fontScale);
                        buf.append("pt;}");
                        buf.append(".ppThumbnailCaption{font-size: ");
                        buf.append(10f * fontScale);
                        buf.append("pt;}");
                        buf.append(".tocPath{font-size: ");
                        buf.append(8f * fontScale);
                        buf.append("pt;}");
                        buf.append(".footnote{font-size: ");
                        buf.append(10f * fontScale);
                        buf.append("pt;}");
                        buf.append("</style>");
                    }
                    buf.append("</div></div></body></html>");
                }
            }
            final SrWebView wv = (SrWebView) rootView.findViewById(R.id.wvDocument);
            buf.trimToSize();
            final String html = buf.toString();
            // The built page is kept only for server documents, so saveState can store it and a
            // recreated view can replay it without another request.
            docContent = LinkResolver.useLocalAssets ? "" : html;
            Utilities.collectGarbage();
            // The base URL from LinkResolver is what relative links and resources in the page
            // resolve against.
            wv.loadDataWithBaseURL(LinkResolver.instance.getBaseUrl(), html, null, "UTF-8", null);
        } else if (apiMethod == ApiMethod.TocPage || apiMethod == ApiMethod.TocPageByDocAddress) {
            // Stores the headings so the headings button can show them.
            tocHeadings = (TocLoader) result;
        } else if (apiMethod == ApiMethod.NotifyClientIsActive) {
            TextResponse response = (TextResponse) result;
            // Any answer other than "1" detaches this fragment as the web view's scroll listener,
            // the role onCreateView gave it.
            if (response.text == null || !response.text.equals("1")) {
                ((SrWebView) rootView.findViewById(R.id.wvDocument)).setScrollListener(null);
            }
        }
    }

    @Override
    public final void refresh() {
        if (Utilities.currentTimeMillis() > loadDeadline) {
            loadDeadline = Utilities.currentTimeMillis() + loadTimeoutMs;
            searchService.notifyClientActive();
        }
    }

    /**
     * Adds the stylesheet and script tags needed by local pages, in dependency order with jQuery
     * before the scripts that follow it; for server documents nothing is appended.
     */
    public static void appendScripts(StringBuilder sb) {
        if (LinkResolver.useLocalAssets) {
            sb.append(AssetUtils.stylesheetLink("AndroidApp.css"));
            sb.append(AssetUtils.scriptTag("jquery-1.4.1.min.js"));
            sb.append(AssetUtils.scriptTag("BrowserCode.js"));
            sb.append(AssetUtils.scriptTag("StickiesCommon.js"));
            sb.append(AssetUtils.scriptTag("Video.js"));
            sb.append(AssetUtils.scriptTag("Android.js"));
            sb.append(AssetUtils.scriptTag("MobileTools.js"));
            sb.append(AssetUtils.scriptTag("HLPLinks.js"));
            sb.append(AssetUtils.stylesheetLink("MobileApp.css"));
            sb.append(AssetUtils.stylesheetLink("TableBuilderHtml.css"));
        }
    }

    /**
     * Dismisses the bookmark waiting dialog if one is showing; safe to call when none was created.
     */
    protected final void dismissNoteDialog() {
        if (bookmarkDialog != null && bookmarkDialog.isShowing()) {
            bookmarkDialog.dismiss();
        }
    }

    /**
     * Replaces any loading dialog with a new cancellable one whose cancel listener is this
     * fragment. Touches outside the dialog are ignored, so only the back key cancels it and
     * triggers onCancel.
     */
    private void showLoadingDialog() {
        dismissLoadDialog();
        loadingDialog = ProgressDialog.show(getActivity(), "", "Loading...", true, true, this);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    protected final void dismissLoadDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public final void setNavigationListener(ScreenCallbacks callbacks) {
        this.screenCallbacks = callbacks;
    }

    /**
     * Cancelling the loading dialog abandons the load: the request task is cancelled and cleared,
     * the web view stops, and the host goes back. Cancels of other dialogs are ignored.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (dialog == loadingDialog) {
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
            ((SrWebView) rootView.findViewById(R.id.wvDocument)).stopLoading();
            screenCallbacks.onBack();
        }
    }

    /**
     * Returns the last offset the page reported, or -1 before any report.
     */
    public final int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * Asks the page script to scroll to an anchor offset; the value is passed as a quoted string.
     */
    public final void scrollTo(int value) {
        ((SrWebView) rootView.findViewById(R.id.wvDocument)).loadUrl("javascript:AndroidScrollTo('" + value + "', false, 'unspecified');");
    }

    /**
     * Holds the bundle for the next onCreateView, which reads it once and clears it.
     */
    @Override
    public final void restoreState(Bundle state) {
        pendingArguments = state;
    }

    /**
     * Stores the fields under the same keys onCreateView reads, so a restored screen reopens the
     * same document at the same offset and can reuse the stored page for server documents.
     */
    @Override
    public final void saveState(Bundle state) {
        state.putSerializable("fxid", fxId);
        state.putSerializable("docid", docId);
        state.putSerializable("offset", offset);
        state.putSerializable("docaddress", docAddress);
        state.putSerializable("datemodified", dateModified);
        state.putSerializable("documenturl", documentUrl);
        state.putSerializable("doccontent", docContent);
    }

    @Override
    public final void setLauncher(Launcher launcher) {
        this.launcher = launcher;
    }

    /**
     * Opens the headings dialog with the raw headings text, or shows a toast while the headings
     * request is still outstanding.
     */
    public final void showToc() {
        if (tocHeadings != null) {
            HeadingsDialogFragment fragment = new HeadingsDialogFragment(this);
            Bundle args = new Bundle();
            args.putString("tocstring", tocHeadings.rawContent);
            fragment.setArguments(args);
            fragment.show(getFragmentManager(), "localTocFragment");
        } else {
            Utilities.showToast(getActivity(), "Heading information loading...");
        }
    }

    /**
     * Scrolls to the chosen heading when its offset is not negative, then closes the headings
     * dialog found by its tag; a negative offset only closes it.
     */
    @Override
    public final void onTocEntrySelected(int anchorOffset) {
        if (anchorOffset >= 0) {
            scrollTo(anchorOffset);
        }
        HeadingsDialogFragment fragment = (HeadingsDialogFragment) getFragmentManager().findFragmentByTag("localTocFragment");
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    /**
     * Moves the selected match by delta and asks the page to select it. Moves past either end are
     * ignored: with resultCount 5 and currentMatch 5, a delta of +1 returns at once. A delta of 0
     * reselects the current match, which DocInfoRunnable uses to show the first match.
     */
    public final void selectMatch(int delta) {
        if (currentMatch == resultCount && delta > 0 || currentMatch == 1 && delta < 0) {
            return;
        }
        currentMatch += delta;
        ((SrWebView) rootView.findViewById(R.id.wvDocument)).loadUrl("javascript:SelectMatch('" + currentMatch + "', " + delta + ", false);");
    }

    /**
     * Speech callbacks can arrive off the UI thread, so the highlight is posted to it before
     * touching the web view.
     */
    @Override
    public final void onSpeakingChanged(final String str) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                highlightParagraph(str);
            }
        });
    }

    /**
     * Opens the system screen for installing missing speech language data, rechecking attachment
     * once on the UI thread.
     */
    @Override
    public final void onLanguageDataMissing() {
        final Activity host = getActivity();
        if (host == null) {
            return;
        }
        host.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                Intent intent = new Intent();
                intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * The in-progress flag is cleared for bookmark failures before any message handling. Dialogs
     * are dismissed only when handleMessage reports that it handled the failure.
     */
    @Override
    public final void onFailure(ApiMethod apiMethod, Resource resource) {
        if (apiMethod == ApiMethod.SaveBookmark) {
            noteInProgress = false;
        }
        if (Utilities.handleMessage(resource, getActivity())) {
            dismissLoadDialog();
            dismissNoteDialog();
        }
    }

    /**
     * A speech failure clears the highlight; while paused the alert is deferred through ttsFailed
     * and shown by onResume.
     */
    @Override
    public final void onSpeakFailed() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                highlightParagraph(null);
                if (paused) {
                    ttsFailed = true;
                } else {
                    Utilities.showAlert(activity, "The Text-To-Speech engine has stopped working.");
                }
            }
        });
    }

    /**
     * Highlights the paragraph being spoken, or clears it when the text is null, by passing a
     * JavaScript null. Exceptions are swallowed so a speech callback never fails here.
     */
    private void highlightParagraph(String str) {
        try {
            if (rootView == null) {
                return;
            }
            ((SrWebView) rootView.findViewById(R.id.wvDocument)).loadUrl("javascript:HighlightParagraphBeingSpoken(" + (str == null ? "null" : jsStringLiteral(str)) + ");");
        } catch (Exception e) {
        }
    }

    private static String jsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 0x20 && c < 0x7f && "\"'\\<>&%".indexOf(c) < 0) || (c >= 0x7f && Character.isLetterOrDigit(c))) {
                sb.append(c);
            } else {
                sb.append("\\u").append(Integer.toHexString(c | 0x10000).substring(1));
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * Signals the page that a batch of speech has ended so its script can continue; a null marker
     * becomes the quoted text "null".
     */
    @Override
    public final void onEndMarker(final String str) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (getActivity() == null) {
                    return;
                }
                ((SrWebView) rootView.findViewById(R.id.wvDocument)).loadUrl("javascript:AndroidMoreTTS(" + jsStringLiteral(String.valueOf(str)) + ");");
            }
        });
    }

    /**
     * Client that routes every link through LinkResolver and tracks page loading.
     */
    public WebViewClient webViewClient = new WebViewClient() {
        @Override
        public final void onLoadResource(WebView view, String url) {
            // Records a document-loaded event for each resource the page loads, not once per page.
            Tracker.trackEvent(TrackerConfig.EVENT_DOCUMENT_LOADED);
        }

        // Marks the page as loaded and closes the loading dialog; the deadline reset means the
        // first active notice from refresh comes at least 60 seconds later.
        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadDeadline = Utilities.currentTimeMillis() + loadTimeoutMs;
            try {
                if (getActivity() != null) {
                    dismissLoadDialog();
                    contentLoaded = true;
                }
            } catch (Exception e) {
            }
        }

        // Always returns true, so the web view never navigates by itself; each link is resolved
        // against the current fxId into a Marker whose type picks the action.
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            Marker m = LinkResolver.instance.resolve(url, fxId);
            Bundle args;
            switch (m.getType()) {
                case Constants.LOCAL_MEDIA:
                    // Attachments are described by their file type; embedded HTML pages get
                    // browser wording. The label becomes the data that onConfirmed opens under
                    // "getspecialbundleitem".
                    String fileExtension = MimeTypeMap.getFileExtensionFromUrl(m.getLabel());
                    String fileType = HttpServer.getFileTypeDescription("." + fileExtension);
                    String confirmMsg = "This is a link to a file attachment (" + fileType + "). The file will be downloaded to your device so you can open it in your choice of app. Do you want to continue?";
                    String confirmTitle = "Download attachment?";
                    if (fileType.equals("HTML File")) {
                        confirmTitle = "Load web browser?";
                        confirmMsg = "This is a link to an embedded web page. The page will be loaded in your device's web browser. Do you want to continue?";
                    }
                    ConfirmDialog.showConfirm("getspecialbundleitem", DocumentFragment.this, getActivity(), confirmTitle, confirmMsg, m.getLabel());
                    break;
                case Constants.EXTERNAL:
                case Constants.SITE_OTHER:
                case Constants.PDF:
                case Constants.MEDIA:
                case Constants.PHONE:
                    // Links that leave the app share one confirmation, with an extra internet note
                    // for local titles.
                    String instruction = LinkResolver.useLocalAssets ? "This requires internet access.  " : "";
                    ConfirmDialog.showConfirm("goexternal", DocumentFragment.this, getActivity(), "Follow Link?", "This link requires that we leave the STAT!Ref application and open the full web browser.  " + instruction + "Do you want to do this?", m.getLabel());
                    break;
                case Constants.DOCUMENT:
                case Constants.FIGURE:
                    // Document and figure links open in a new screen, either by address or by the
                    // marker's ids and offset.
                    args = new Bundle();
                    String docAddress = m.getLabel();
                    // Without an address, the Marker's fxId, docId and offset carry the document.
                    if (StringUtils.isEmpty(docAddress)) {
                        args.putInt("fxid", m.fxId);
                        args.putInt("docid", m.docId);
                        args.putInt("offset", m.offset);
                    } else {
                        args.putString("documenturl", docAddress);
                    }
                    launcher.launch(DocumentActivity.class, args);
                    break;
                case Constants.VIDEO:
                    // Local videos open a new screen with the current title's fxId and the video
                    // key, which onCreateView turns into a media-only page; otherwise the video
                    // opens in the browser after confirmation.
                    if (LinkResolver.useLocalAssets) {
                        args = new Bundle();
                        String videoLabel = m.getLabel();
                        args.putInt("fxid", fxId);
                        args.putString("videokey", videoLabel);
                        launcher.launch(DocumentActivity.class, args);
                    } else {
                        ConfirmDialog.showConfirm("goexternal", DocumentFragment.this, getActivity(), "Open Web Browser?", "This video will be opened in your device's web browser.  You may return to STAT!Ref by pressing your device's back button.  Do you want to continue?\n\nPlease note: Video playback may not work on all devices.", m.getLabel());
                    }
                    break;
                case Constants.DEFAULT_TYPE:
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        Utilities.showToastWithDuration(activity, "This link is invalid. Please go back and re-load the document, then try again. If this problem persists, contact technical support.", true);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

        @Override
        @SuppressLint("NewApi")
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling the handler refuses to load content over a connection with a certificate
            // error.
            handler.cancel();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            ((SrWebView) rootView.findViewById(R.id.wvDocument)).loadData(description, "text/html", "UTF-8");
            dismissLoadDialog();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Intentionally does nothing.
        }

        @Override
        public final void onScaleChanged(WebView view, float oldScale, float newScale) {
            // Intentionally does nothing.
        }
    };

    public WebChromeClient webChromeClient = new WebChromeClient() {

    };

    /**
     * Rotation changes the zoom for the current page through SetViewPort, only when the title bar
     * is hidden. orientation is updated even when no change is sent, so later comparisons use the
     * latest value.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (ClientConfig.showDocTitle) {
            return;
        }
        if (orientation != newConfig.orientation) { //zoom level changed.  update.
            boolean isLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
            SrWebView wv = (SrWebView) rootView.findViewById(R.id.wvDocument);
            if (wv != null) {
                wv.loadUrl("javascript:SetViewPort(" + (isLandscape ? ClientConfig.landscapeZoom : ClientConfig.portraitZoom) + ", false);");
            }
        }
        orientation = newConfig.orientation;
    }

    /**
     * Speaks text sent by the page; the text holds paragraphs separated by the control character
     * with code 3, and each becomes one item for the speech manager, tagged with the document
     * title.
     */
    private final class TtsRunnable implements Runnable {
        String text;

        public TtsRunnable(String str) {
            text = str;
        }

        @Override
        public final void run() {
            if (getActivity() == null) {
                return;
            }
            // Skipped when the fragment is paused and speech is set to stop on leaving the screen.
            if (paused && AppSettings.isTtsAutoStop()) {
                return;
            }
            String[] paragraphs = text.split(Character.toString((char) 3));
            STATRefApplication.getTtsManager().speak(paragraphs, docTitle);
        }
    }

    /**
     * Plays a video stored inside the current local title, given the byte offset and length the
     * page reported.
     */
    private final class VideoRunnable implements Runnable {
        String name, offset, length;

        public VideoRunnable(String name, String offset, String length) {
            this.name = name;
            this.offset = offset;
            this.length = length;
        }

        @Override
        public final void run() {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Nothing happens when the title has no bundle path or its file is missing; offsets
            // that do not parse, marked by -1, show an alert instead.
            String bundlePath = ResourceCache.getStringResource(fxId);
            if (bundlePath == null) {
                return;
            }
            FxBundle bundle = new FxBundle(bundlePath);
            long offset = Utilities.parseLongOrDefault(this.offset, -1L);
            long length = Utilities.parseLongOrDefault(this.length, -1L);
            if (offset == -1 || length == -1) {
                Utilities.showAlert(activity, "This media could not be found. The title may be corrupted and may need to be deleted and re-downloaded. If this problem persists, please contact support.");
                return;
            }
            File file = bundle.getFile();
            if (!file.exists()) {
                return;
            }
            Intent playVideo = new Intent(activity, VideoActivity.class);
            Bundle extras = new Bundle();
            extras.putLong("offset", offset);
            extras.putLong("length", length);
            extras.putInt("fxid", fxId);
            extras.putString("name", this.name);
            playVideo.putExtras(extras);
            startActivity(playVideo);
        }
    }

    /**
     * Carries the document details the page reports and applies them to the fragment on the UI
     * thread. Text values are parsed up front so the UI-thread work only assigns fields.
     */
    private final class DocInfoRunnable implements Runnable {
        int fxId, docId;
        String docAddress, docTitleEncoded, dateModified;
        int resultCount, initialMatchIndex, pageIndex;
        String leftDocAddress, rightDocAddress;
        int leftFxId, leftDocId;
        int rightFxId, rightDocId;

        public DocInfoRunnable(String fxIdText, String docIdText, String docAddress, String docTitleEncoded, String resultCountText, String initialMatchText, String pageIndexText, String leftDocAddress, String leftFxIdText, String leftDocIdText, String rightDocAddress, String rightFxIdText, String rightDocIdText, String dateModified) {
            // Ids and counts that do not parse become 0, while neighbour ids become -1 so they
            // never match a real document.
            this.fxId = Utilities.parseIntOrDefault(fxIdText, 0);
            this.docId = Utilities.parseIntOrDefault(docIdText, 0);
            this.docAddress = docAddress;
            this.docTitleEncoded = docTitleEncoded;
            this.resultCount = Utilities.parseIntOrDefault(resultCountText, 0);
            this.initialMatchIndex = Utilities.parseIntOrDefault(initialMatchText, 0);
            // A missing or non-positive starting match becomes 1 when there are matches and 0
            // otherwise. Example: "0" with resultCount "4" gives 1.
            if (this.initialMatchIndex <= 0) {
                this.initialMatchIndex = this.resultCount > 0 ? 1 : 0;
            }
            this.pageIndex = Utilities.parseIntOrDefault(pageIndexText, 0);
            this.leftDocAddress = leftDocAddress;
            this.rightDocAddress = rightDocAddress;
            this.leftFxId = Utilities.parseIntOrDefault(leftFxIdText, -1);
            this.leftDocId = Utilities.parseIntOrDefault(leftDocIdText, -1);
            this.rightFxId = Utilities.parseIntOrDefault(rightFxIdText, -1);
            this.rightDocId = Utilities.parseIntOrDefault(rightDocIdText, -1);
            this.dateModified = dateModified;
        }

        @Override
        public final void run() {
            if (getActivity() == null) {
                return;
            }
            // Media-only screens keep their own title and layout, so page details are ignored.
            if (!StringUtils.isEmpty(videoKey)) {
                return;
            }
            //set instance properties here
            DocumentFragment.this.fxId = fxId;
            DocumentFragment.this.docId = docId;
            DocumentFragment.this.docAddress = docAddress;
            // The title arrives URL-encoded; a decode failure falls back to "Document".
            try {
                DocumentFragment.this.docTitle = Utilities.urlDecode(docTitleEncoded);
            } catch (Exception encoding) {
                DocumentFragment.this.docTitle = "Document";
            }
            DocumentFragment.this.resultCount = resultCount;
            DocumentFragment.this.initialMatchIndex = initialMatchIndex;
            currentMatch = initialMatchIndex;
            DocumentFragment.this.pageIndex = pageIndex;
            DocumentFragment.this.leftDocAddress = leftDocAddress;
            DocumentFragment.this.rightDocAddress = rightDocAddress;
            DocumentFragment.this.leftFxId = leftFxId;
            DocumentFragment.this.leftDocId = leftDocId;
            DocumentFragment.this.rightFxId = rightFxId;
            DocumentFragment.this.rightDocId = rightDocId;
            DocumentFragment.this.dateModified = dateModified;
            //change the UI, as appropriate
            screenCallbacks.onDocumentLoaded(fxId, docId, docTitle, docContent);
            if (ClientConfig.showDocTitle) {
                ((TextView) rootView.findViewById(R.id.txtDocTitle)).setText(docTitle);
            }
            showResultNav();
            // Only one scroll is applied: the stored pixel position first, then the anchor offset,
            // then the first search match.
            if (scrollOffsetOverride >= 0) {
                ((SrWebView) rootView.findViewById(R.id.wvDocument)).loadUrl("javascript:$(window).scrollTop(" + scrollOffsetOverride + ");");
            } else if (offset >= 0) {
                scrollTo(offset);
            } else if (resultCount > 0) {
                selectMatch(0);
            }
            docInfoReady = true;
        }
    }

    /**
     * Looks up a touched word on the UI thread. The mode is checked again here and cleared, so one
     * activation defines one word.
     */
    private final class WordClickRunnable implements Runnable {
        String word;

        public WordClickRunnable(String word) {
            this.word = word;
        }

        @Override
        public final void run() {
            if (dictionaryMode) {
                dictionaryMode = false;
                showDictionaryDialog(word);
            }
        }
    }

    /**
     * Sends a bookmark for a location the page chose; the note is trimmed in the constructor, so
     * an empty or null note is rejected by CreateNote before this point.
     */
    private final class CreateNoteRunnable implements Runnable {
        String location, note;

        public CreateNoteRunnable(String location, String note) {
            this.location = location;
            this.note = note.trim();
        }

        @Override
        public final void run() {
            noteInProgress = true;
            String docAddress, docId;
            // Documents with numeric ids send the fxId as the address and the docId separately;
            // address-based documents send their address and an empty docId.
            if (fxId >= 0) {
                if (LinkResolver.useLocalAssets) {
                    dateModified = String.valueOf(FxBundle.getLastModified(fxId).getTime());
                }
                docAddress = String.valueOf(fxId);
                docId = String.valueOf(DocumentFragment.this.docId);
            } else {
                docAddress = DocumentFragment.this.docAddress;
                docId = "";
            }
            searchService.saveBookmark(docAddress, docId, dateModified, location, note, docTitle);
        }
    }

    /**
     * Object exposed to page script as "interface". Its methods are called from a thread owned by
     * the web view, so any UI work is posted to the UI thread.
     */
    final class DocumentJavascriptInterface {

        DocumentJavascriptInterface() {
        }

        /**
         * Full form of the details callback, with neighbour ids for local titles; all values
         * arrive as text and are parsed in DocInfoRunnable.
         */
        @JavascriptInterface
        public final void DocInfoReceived(final String fxId, final String docId, final String docAddress, final String docTitle, final String resultCount, final String initialMatchIndex, final String pageIndex, final String leftDocAddress, final String leftFxId, final String leftDocId, final String rightDocAddress, final String rightFxId, final String rightDocId, final String dateModified) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new DocInfoRunnable(fxId, docId, docAddress, docTitle, resultCount, initialMatchIndex, pageIndex, leftDocAddress, leftFxId, leftDocId, rightDocAddress, rightFxId, rightDocId, dateModified));
        }

        /**
         * Shorter form without neighbour ids; the empty strings it passes parse to -1 in
         * DocInfoRunnable.
         */
        @JavascriptInterface
        public final void DocInfoReceived(final String fxId, final String docId, final String docAddress, final String docTitle, final String resultCount, final String initialMatchIndex, final String pageIndex, final String leftDocAddress, final String rightDocAddress, final String dateModified) {
            DocInfoReceived(fxId, docId, docAddress, docTitle, resultCount, initialMatchIndex, pageIndex, leftDocAddress, "", "", rightDocAddress, "", "", dateModified);
        }

        @JavascriptInterface
        public final void PlayVideo(final String name, final String offset, final String length) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new VideoRunnable(name, offset, length));
        }

        /**
         * Stores the reported scroll position directly, without posting to the UI thread;
         * unparseable text stores -1.
         */
        @JavascriptInterface
        public final void DocumentScrollOffset(String offset) {
            scrollOffset = Utilities.parseIntOrDefault(offset, -1);
        }

        /**
         * An empty location or note ends the bookmark attempt here, closing the waiting dialog;
         * otherwise the request is built on the UI thread.
         */
        @JavascriptInterface
        public final void CreateNote(final String location, final String note) {
            if (StringUtils.isEmpty(location) || StringUtils.isEmpty(note)) {
                dismissNoteDialog();
                Utilities.showToast(getActivity(), "Unable to create a bookmark here.  Please try another location.");
                return;
            }
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new CreateNoteRunnable(location, note));
            }
        }

        @JavascriptInterface
        public final void NewTTS(final String str) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new TtsRunnable(str));
            }
        }

        /**
         * Words are forwarded only while dictionary mode is on; WordClickRunnable checks the mode
         * again on the UI thread.
         */
        @JavascriptInterface
        public final void DocumentWordClick(String word) {
            if (dictionaryMode && !StringUtils.isEmpty(word)) {
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new WordClickRunnable(word));
                }
            }
        }

        /**
         * Gives the page the zoom for the current orientation, or 1.0 when the fragment is
         * detached.
         */
        @JavascriptInterface
        public final float GetInitialZoomMultiplier() {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                return (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? ClientConfig.landscapeZoom : ClientConfig.portraitZoom;
            }
            return 1.0f;
        }

        /**
         * Restarts the screen with the arguments it was built from, as used by the error page's
         * Try Again button.
         */
        @JavascriptInterface
        public final void TryAgain() {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        screenCallbacks.startScreen(savedArguments);
                    }
                });
            }
        }

        //hide tts button if title is not flagged
        @JavascriptInterface
        public final void SetField(String fieldname, String value) {
            // Only the "enableTTS" field is handled; a blank value leaves the speech button as it
            // is, and any other value shows or hides it.
            if (fieldname.equals("enableTTS")) {
                if (StringUtils.isBlank(value)) {
                    return;
                }
                final boolean ttsEnabled = Utilities.isTrue(value);
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        ImageView layoutTTS = (ImageView) rootView.findViewById(R.id.ivTTS);
                        int visibility = ttsEnabled ? View.VISIBLE : View.GONE;
                        if (layoutTTS.getVisibility() != visibility) {
                            layoutTTS.setVisibility(visibility);
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the document screen and starts loading, in order: check the launcher, read the
     * arguments, validate them, configure the web view and buttons, then choose a load path.
     * Returns an empty LinearLayout when no launcher is set or the arguments name no document.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker.startScreen(TrackerConfig.SCREEN_DOCUMENT);
        if (launcher == null) {
            Utilities.showLoginError(getActivity(), null, false);
            return new LinearLayout(getActivity()); //defense code.
        }
        // Starts the active-notice window from view creation, so refresh stays quiet for the first
        // 60 seconds.
        loadDeadline = Utilities.currentTimeMillis() + loadTimeoutMs;
        AppInitializer.init();
        Bridge.restoreInstanceState(this, savedInstanceState);
        // Arguments stored by restoreState take precedence and are used only once.
        Bundle args = pendingArguments;
        pendingArguments = null;
        if (args == null) {
            args = getArguments();
        }
        boolean validParams = false;
        String docContent = null;
        if (args != null) {
            fxId = Utilities.getIntOrDefault(args.getSerializable("fxid"), -1);
            docId = Utilities.getIntOrDefault(args.getSerializable("docid"), 1);
            docAddress = Utilities.nullToEmpty((String) args.getSerializable("docaddress"));
            documentUrl = Utilities.nullToEmpty((String) args.getSerializable("documenturl"));
            offset = Utilities.getIntOrDefault(args.getSerializable("offset"), -1);
            dateModified = Utilities.nullToEmpty((String) args.getSerializable("datemodified"));
            docContent = Utilities.nullToEmpty(args.getString("doccontent"));
            scrollOffsetOverride = args.getInt("scrolloffsetoverride", -1);

            // A startup message is shown once and removed from the bundle, so reusing
            // savedArguments, as TryAgain does, does not show it again.
            String startupDialog = Utilities.nullToEmpty(args.getString("startupdialog"));
            if (!StringUtils.isEmpty(startupDialog)) {
                Utilities.showAlert(getActivity(), startupDialog);
            }
            args.remove("startupdialog");
            // A document is valid when it has a non-negative fxId, an address or a URL; the load
            // branches below test them in that order.
            validParams = (fxId >= 0) || (!StringUtils.isEmpty(docAddress)) || (!StringUtils.isEmpty(documentUrl));

            videoKey = Utilities.nullToEmpty(args.getString("videokey"));
        }
        savedArguments = args;
        if (!validParams) {
            titleCallback.onStringReceived("Invalid Document");
            Utilities.showToastWithDuration(getActivity(), "Invalid Document", true);
            return new LinearLayout(getActivity()); //defense code.
        }
        rootView = inflater.inflate(R.layout.document_screen, container, false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f);
        rootView.setLayoutParams(layoutParams);

        float fontScale = AppSettings.getDocFontSize();
        SrWebView webView = (SrWebView) rootView.findViewById(R.id.wvDocument);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setZoomControlsEnabled(true);
        // Pages are never taken from the web view's cache, and the default font size follows the
        // setting: a scale of 1.25 gives 20.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDefaultFontSize((int) (fontScale * 16));
        // The name "interface" is what page scripts and the error page's Try Again button call.
        webView.addJavascriptInterface(new DocumentJavascriptInterface(), "interface");
        webView.setActivity(getActivity());
        webView.setScrollListener(this);
        ImageView btnBack = (ImageView) rootView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(clickListener);

        ImageView btnTTS = (ImageView) rootView.findViewById(R.id.ivTTS);
        btnTTS.setOnClickListener(clickListener);
        // Local titles flagged for speech show the speech button at once; the page can still
        // change it later through SetField.
        if (LinkResolver.useLocalAssets && ResourceCache.isEntryFlagged(fxId)) {
            btnTTS.setVisibility(View.VISIBLE);
        }

        ImageView btnToc = (ImageView) rootView.findViewById(R.id.ivToc);
        btnToc.setOnClickListener(clickListener);

        ImageView btnDictionary = (ImageView) rootView.findViewById(R.id.ivDictionary);
        btnDictionary.setOnClickListener(clickListener);

        ImageView ivBookmarkAdd = (ImageView) rootView.findViewById(R.id.ivBookmarkAdd);
        ivBookmarkAdd.setOnClickListener(clickListener);

        ImageView btnMenu = (ImageView) rootView.findViewById(R.id.ivMenuOpen);
        btnMenu.setOnClickListener(clickListener);

        if (ClientConfig.showDocTitle) {
            TextView tvDocTitle = (TextView) rootView.findViewById(R.id.txtDocTitle);
            tvDocTitle.setVisibility(View.VISIBLE);
        }

        orientation = getActivity().getResources().getConfiguration().orientation;
        Utilities.checkSubscription(getActivity());
        searchService = new RemoteApi(this);
        // Set when the screen shows media only, without a regular document.
        boolean showMediaOnly = false;
        // Media-only page for a local video: when both the offset and length are found, a
        // videoInfo div carrying the path, offset and length is built, and the message text closes
        // that tag. Otherwise only the corruption message is sent. Either text goes straight to
        // onResult as a cached document.
        if (!StringUtils.isEmpty(videoKey) && (fxId >= 0)) {
            StringBuilder sb = new StringBuilder();
            long[] offsets = ShadowSvrInterface.getBundleObjectInfo(fxId, videoKey);
            String msg = "The video data is corrupt.  Please try deleting and redownloading this title.  If the problem persists, contact support.";
            if ((offsets[0] >= 0) && (offsets[1] >= 0)) {
                msg = "></div>";
                sb.append("<div id=\"videoInfo\" style=\"margin-bottom: 7px;\" path=\"");
                sb.append(videoKey);
                sb.append("\"");
                sb.append(" offset=\"");
                sb.append(offsets[0]);
                sb.append("\" length=\"");
                sb.append(offsets[1]);
                sb.append("\"");
            }
            sb.append(msg);
            onResult(ApiMethod.DocFromCache, new TextResponse(sb.toString()));
            showMediaOnly = true;
        } else if (fxId >= 0) {
            showLoadingDialog();
            if (!StringUtils.isEmpty(docContent)) {
                searchService.publishDocFromCache(docContent);
            } else {
                loadTask = searchService.fetchDocByIds(fxId, docId, dateModified);
            }
            searchService.fetchDocHeadings(fxId, docId);
            screenCallbacks.onDocumentOpening(fxId, docId, offset, "");
        } else if (!StringUtils.isEmpty(docAddress)) {
            showLoadingDialog();
            if (!StringUtils.isEmpty(docContent)) {
                searchService.publishDocFromCache(docContent);
            } else {
                loadTask = searchService.fetchDocByAddress(docAddress, dateModified);
            }
            searchService.fetchDocHeadingsByDocAddress(docAddress);
            screenCallbacks.onDocumentOpening(-1, 1, offset, docAddress);
        } else if (!StringUtils.isEmpty(documentUrl)) {
            showLoadingDialog();
            if (!StringUtils.isEmpty(docContent)) {
                searchService.publishDocFromCache(docContent);
            } else {
                loadTask = searchService.fetchDocByUrl(documentUrl);
            }
            UrlParams params = new UrlParams(documentUrl);
            screenCallbacks.onDocumentOpening(params.fxid, params.docId, params.anchorOffset, params.docAddress);
            offset = params.anchorOffset; //establish delayed scroll after doc request completed
            if (!StringUtils.isEmpty(params.docAddress)) {
                searchService.fetchDocHeadingsByDocAddress(params.docAddress);
            } else if ((params.fxid != -1) && (params.docId != -1)) {
                searchService.fetchDocHeadings(params.fxid, params.docId);
            } else {
                showMediaOnly = true;
            }
        }
        // Media-only screens hide speech, headings and dictionary buttons and report a fixed title
        // to the host with no ids or content.
        if (showMediaOnly) {
            ((ImageView) rootView.findViewById(R.id.ivTTS)).setVisibility(View.GONE);
            ((ImageView) rootView.findViewById(R.id.ivToc)).setVisibility(View.GONE);
            ((ImageView) rootView.findViewById(R.id.ivDictionary)).setVisibility(View.GONE);
            if (ClientConfig.showDocTitle) {
                TextView tvDocTitle = (TextView) rootView.findViewById(R.id.txtDocTitle);
                tvDocTitle.setText("STAT!Ref Media");
            }
            screenCallbacks.onDocumentLoaded(-1, -1, "STAT!Ref Media", "");
        }

        return rootView;
    }

    /**
     * Detaches from the speech manager, stops speech if the screen was not already paused and
     * auto-stop is on, and destroys the web view. paused is set so any speech callbacks still
     * posted take the paused path.
     */
    @Override
    public void onDestroy() {
        Tracker.startScreen(TrackerConfig.SCREEN_DOCUMENT);
        STATRefApplication.getTtsManager().clearCallback(this);
        if (!paused) {
            try {
                if (AppSettings.isTtsAutoStop()) {
                    STATRefApplication.getTtsManager().stop();
                }
            } catch (Exception e) {
            }
        }
        paused = true;
        try {
            SrWebView wv;
            if (rootView != null) {
                wv = (SrWebView) rootView.findViewById(R.id.wvDocument);
                if (wv != null) {
                    wv.destroy();
                }
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Stops speech when set to stop on leaving the screen and closes any open dialogs; a missing
     * rootView means creation returned the placeholder view.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        Tracker.startScreen(TrackerConfig.SCREEN_DOCUMENT);
        try {
            if (AppSettings.isTtsAutoStop()) {
                STATRefApplication.getTtsManager().stop();
                highlightParagraph(null);
            }
        } catch (Exception e) {
        }
        if (rootView == null) {
            Utilities.showLoginError(getActivity(), null, false);
            return;
        }
        dismissLoadDialog();
        dismissNoteDialog();
        ((SrWebView) rootView.findViewById(R.id.wvDocument)).hideIndicator();
    }

    /**
     * Shows the loading dialog again if the page has not finished or a request is still running,
     * and shows any speech failure that happened while paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        Tracker.startScreen(TrackerConfig.SCREEN_DOCUMENT);
        if (rootView == null) {
            Utilities.showLoginError(getActivity(), null, false);
            return;
        }
        if (!contentLoaded || loadTask != null && !loadTask.isFinished() && !loadTask.isCancelled()) {
            showLoadingDialog();
        }
        if (ttsFailed) {
            ttsFailed = false;
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Utilities.showAlert(activity, "The Text-To-Speech engine has stopped working.");
            }
        }
    }

    /**
     * Bridge stores the instance state outside the bundle it is given; onCreateView restores it
     * through Bridge.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Tracker.startScreen(TrackerConfig.SCREEN_DOCUMENT);
        Bridge.saveInstanceState(this, outState);
    }
}
