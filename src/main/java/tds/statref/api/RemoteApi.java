/*
 * Turns each app action into a web API call: every public method picks an ApiMethod, converts its
 * numbers and flags to strings in a fixed order, and passes them to send. send starts a new
 * RequestTask on the shared thread pool and returns it, so the caller can stop or watch it.
 * Results come back through the ResultListener given to the constructor and progress through the
 * RequestListener; a null for either is replaced by a no-op listener, so Request always gets one.
 * deleteCachedFiles and publishDocFromCache are the only methods that send nothing.
 */
package tds.statref.api;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import tds.statref.STATRefApplication;
import tds.statref.alerts.AlertArticle;
import tds.statref.model.JsonResponse;
import tds.statref.model.Resource;
import tds.statref.model.TextResponse;
import tds.statref.model2.ApiMethod;
import tds.statref.model2.ContentType;
import tds.statref.util.AppSettings;
import tds.statref.util.StringUtils;

/**
 * Starts the app's requests. Each method builds a Request with its ApiMethod and params and runs it
 * in a RequestTask, whose result reaches the listener's onResult or onFailure on the main thread.
 * The params below are the order in which StatRefClient sends them (p0, p1, ...) and in which
 * RequestHandler and the parsers read them back.
 */
public final class RemoteApi {
    /**
     * Results of a request started without a listener are dropped.
     */
    private static final ResultListener NO_LISTENER = new ResultListener() {
        @Override
        public void onResult(ApiMethod type, Resource result) {
        }

        @Override
        public void onFailure(ApiMethod type, Resource result) {
        }
    };

    /**
     * Progress of a request started without a progress listener is dropped.
     */
    private static final RequestListener NO_PROGRESS = new RequestListener() {
        @Override
        public void onEvent(ApiMethod method, String... params) {
        }
    };

    /**
     * Number of results on a page of search results.
     */
    private static final int RESULTS_PER_PAGE = 10;

    /**
     * Never null, and fixed for the life of this instance, so every request it starts reports to
     * the same listener.
     */
    private final ResultListener listener;
    private final RequestListener progressListener;

    /**
     * No progress listener, so progress events go to NO_PROGRESS.
     */
    public RemoteApi(ResultListener listener) {
        this(listener, null);
    }

    public RemoteApi(ResultListener listener, RequestListener progressListener) {
        this.listener = (listener != null ? listener : NO_LISTENER);
        this.progressListener = (progressListener != null ? progressListener : NO_PROGRESS);
    }

    /**
     * Each call makes a fresh task because an AsyncTask can be executed only once.
     * THREAD_POOL_EXECUTOR lets requests run side by side instead of waiting in the serial default
     * queue. The last Request argument is always null here.
     */
    private RequestTask send(ApiMethod method, String... params) {
        RequestTask task = new RequestTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Request(listener, method, params, progressListener, null));
        return task;
    }

    //region Login and session
    /** CreateSession {deviceId, user, password, ""}. */
    public RequestTask start(String deviceId, String user, String pass) {
        // The empty fourth param is the group alias slot, which ipLogin fills instead of the user
        // and password.
        return send(ApiMethod.CreateSession, deviceId, user, pass, "");
    }

    /** CreateSession {deviceId, "", "", groupAlias}. */
    public RequestTask ipLogin(String deviceId, String alias) {
        // The user and password slots are sent empty, so only the group alias identifies the
        // login.
        return send(ApiMethod.CreateSession, deviceId, "", "", alias);
    }

    /** Logout {sessionKey}. */
    public RequestTask logout(String sessionKey) {
        return send(ApiMethod.Logout, sessionKey);
    }

    /** Timezone {}. */
    public RequestTask fetchTimezone() {
        return send(ApiMethod.Timezone);
    }

    /** IsSessionActive {}. */
    public RequestTask checkSessionActive() {
        return send(ApiMethod.IsSessionActive);
    }

    /** NotifyClientIsActive {}. */
    public RequestTask notifyClientActive() {
        return send(ApiMethod.NotifyClientIsActive);
    }

    /**
     * Deletes the files kept in the app's cache folder (the downloaded title images), so nothing
     * of one session is shown in the next.
     */
    public void deleteCachedFiles() {
        Context context = STATRefApplication.getAppContext();
        // Only the top level of the cache folder is listed. listFiles gives null when the folder
        // can't be read, and a missing context also gives null; in both cases nothing is deleted.
        File[] files = (context == null ? null : context.getCacheDir().listFiles());
        if (files != null) {
            for (File f : files) {
                // Folders are skipped and their contents left in place; a file that fails to
                // delete is passed over without a report.
                if (f.isFile()) {
                    f.delete();
                }
            }
        }
    }
    //endregion

    //region Titles and tables of contents
    /** TitleList {}. */
    public RequestTask fetchTitleList() {
        return send(ApiMethod.TitleList);
    }

    /** SearchTitleList {} (answered on the device). */
    public RequestTask fetchSearchTitleList() {
        return send(ApiMethod.SearchTitleList);
    }

    /** TitleDetails {fxId}. */
    public RequestTask fetchTitleDetails(int fxId) {
        // fxId is sent as its decimal text, so 1234 becomes p0=1234.
        return send(ApiMethod.TitleDetails, String.valueOf(fxId));
    }

    /** TitleDetails {docAddress}. */
    public RequestTask fetchTitleDetailsByKey(String docAddress) {
        return send(ApiMethod.TitleDetails, docAddress);
    }

    /** TitleImage {fxId}. */
    public RequestTask loadTitleImage(int fxId, Activity activity) {
        return send(ApiMethod.TitleImage, String.valueOf(fxId));
    }

    /** TocPage {fxId, "1"}: the title's TOC from its root. */
    public RequestTask fetchTocPage(int fxId) {
        // Three call shapes share ApiMethod.TocPage: two params here, five in fetchTocPageRange,
        // and three ending in "true" in fetchDocHeadings. In the URL only the count and values of
        // the params tell them apart.
        return send(ApiMethod.TocPage, String.valueOf(fxId), "1");
    }

    /** TocPage {fxId, docId, offset, level, endDoc}. */
    public RequestTask fetchTocPageRange(int fxId, int docId, int offset, int level, int endDoc) {
        // All five ints are sent as decimal text, in the order of the signature.
        return send(ApiMethod.TocPage, String.valueOf(fxId), String.valueOf(docId), String.valueOf(offset), String.valueOf(level), String.valueOf(endDoc));
    }

    /** TocPageParent {fxId, docId, offset, level, endDoc}. */
    public RequestTask fetchTocPageParent(int fxId, int docId, int offset, int level, int endDoc) {
        return send(ApiMethod.TocPageParent, String.valueOf(fxId), String.valueOf(docId), String.valueOf(offset), String.valueOf(level), String.valueOf(endDoc));
    }

    /** TocPage {fxId, docId, "true"}: the headings of the document. */
    public RequestTask fetchDocHeadings(int fxId, int docId) {
        return send(ApiMethod.TocPage, String.valueOf(fxId), String.valueOf(docId), "true");
    }

    /** TocPageByDocAddress {docAddress, offset, level}. */
    public RequestTask fetchTocPageByDocAddress(String docAddress, int offset, int level) {
        return send(ApiMethod.TocPageByDocAddress, docAddress, String.valueOf(offset), String.valueOf(level));
    }

    /** TocPageByDocAddress {docAddress, "true"}: the headings of the document. */
    public RequestTask fetchDocHeadingsByDocAddress(String docAddress) {
        return send(ApiMethod.TocPageByDocAddress, docAddress, "true");
    }
    //endregion

    //region Documents
    /** DocByIds {fxId, docId, dateModified}. */
    public RequestTask fetchDocByIds(int fxId, int docId, String dateModified) {
        // dateModified is sent as given; StatRefClient.buildRequestUrl sends a null param as an
        // empty value.
        return send(ApiMethod.DocByIds, String.valueOf(fxId), String.valueOf(docId), dateModified);
    }

    /** DocByAddress {docAddress, dateModified}. */
    public RequestTask fetchDocByAddress(String docAddress, String dateModified) {
        return send(ApiMethod.DocByAddress, docAddress, dateModified);
    }

    /** DocByUrl {url}. */
    public RequestTask fetchDocByUrl(String url) {
        return send(ApiMethod.DocByUrl, url);
    }

    /**
     * Hands a document already at hand to the listener as a DocFromCache result, on the main
     * thread after the caller returns, as a request's result would come. Nothing is sent.
     */
    public void publishDocFromCache(final String html) {
        // The Handler on the main Looper queues the Runnable, so onResult runs after the current
        // main-thread work, even when this is called from the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // No RequestTask is made, so this result cannot be stopped and no progress is
                // reported.
                listener.onResult(ApiMethod.DocFromCache, new TextResponse(html));
            }
        });
    }

    /** RawDocument {fxId, docIndex} (answered on the device). */
    public RequestTask fetchRawDocument(int fxId, int docIndex) {
        return send(ApiMethod.RawDocument, String.valueOf(fxId), String.valueOf(docIndex));
    }

    /** BundleItem {fxId, fileName}. */
    public RequestTask fetchBundleItem(int fxId, String fileName) {
        return send(ApiMethod.BundleItem, String.valueOf(fxId), fileName);
    }
    //endregion

    //region Search and dictionary
    /** Search {query, titleList, docAddress, stem "true"/"false", filterFlags}. */
    public RequestTask search(String query, String titleList, String docAddress, boolean stem, int filterFlags) {
        // Booleans become "true" or "false" and filterFlags its decimal text: with stem true and
        // flags 3, the last two params are "true" and "3".
        return send(ApiMethod.Search, query, titleList, docAddress, String.valueOf(stem), String.valueOf(filterFlags));
    }

    /** Search {query, titleList, "", stem, filterFlags} with the stemming and filters of the settings. */
    public RequestTask search(String query, String titleList) {
        // The settings are read at call time, so a change to stemming or filters applies to the
        // next search.
        return search(query, titleList, "", AppSettings.isStemmingEnabled(), AppSettings.getFilterFlags());
    }

    /** SearchResult {start, count}: page 1 starts at result 0. */
    public RequestTask fetchSearchResult(int page) {
        // Page 3 gives start (3-1)*10 = 20 and count 10, which is results 20 to 29. A page of 0 or
        // below gives a negative start, which is sent as it is.
        return send(ApiMethod.SearchResult, String.valueOf((page - 1) * RESULTS_PER_PAGE), String.valueOf(RESULTS_PER_PAGE));
    }

    /** SpellingSuggestions {query}. */
    public RequestTask fetchSpellingSuggestions(String query) {
        return send(ApiMethod.SpellingSuggestions, query);
    }

    /** DictionaryQuery {query}. */
    public RequestTask queryDictionary(String query) {
        return send(ApiMethod.DictionaryQuery, query);
    }

    /** DictionaryResult {index}. */
    public RequestTask fetchDictionaryResult(int index) {
        return send(ApiMethod.DictionaryResult, String.valueOf(index));
    }

    /** MedCalcSearch {query, page, scroll}. */
    public RequestTask searchMedCalc(String query, int page, int scroll) {
        return send(ApiMethod.MedCalcSearch, query, String.valueOf(page), String.valueOf(scroll));
    }

    /** MedCalcSearchResult {start, count, scroll, query}: page 1 starts at result 0. */
    public RequestTask fetchMedCalcSearchResult(int page, int scroll, String query) {
        // Same paging as fetchSearchResult: page 2 starts at 10.
        return send(ApiMethod.MedCalcSearchResult, String.valueOf((page - 1) * RESULTS_PER_PAGE), String.valueOf(RESULTS_PER_PAGE), String.valueOf(scroll), query);
    }
    //endregion

    //region Bookmarks
    /** ResolveBookmark {noteId}. */
    public RequestTask resolveBookmark(String noteId) {
        return send(ApiMethod.ResolveBookmark, noteId);
    }

    /** SaveBookmark {docAddress, docId, dateModified, location, note, docTitle}. */
    public RequestTask saveBookmark(String docAddress, String docId, String dateModified, String location, String note, String docTitle) {
        return send(ApiMethod.SaveBookmark, docAddress, docId, dateModified, location, note, docTitle);
    }
    //endregion

    //region Offline titles and licence
    /** Certificate {}. */
    public RequestTask fetchCertificate() {
        return send(ApiMethod.Certificate);
    }

    /** Certificate {oldAccountKey, signedDeactivationKey}. */
    public RequestTask fetchNewCertificate(String oldAccountKey, String signedDeactivationKey) {
        return send(ApiMethod.Certificate, oldAccountKey, signedDeactivationKey);
    }

    /** Activate {fxId}. */
    public RequestTask activate(int fxId) {
        return send(ApiMethod.Activate, String.valueOf(fxId));
    }

    /** BeginDeactivate {}. */
    public RequestTask beginDeactivate() {
        return send(ApiMethod.BeginDeactivate);
    }

    /** BeginDeactivate {ids}: comma-separated title ids. */
    public RequestTask beginDeactivateWith(String ids) {
        return send(ApiMethod.BeginDeactivate, ids);
    }

    /** Deactivate {signed, ids}: ids comma-separated; the server echoes them on success. */
    public RequestTask deactivate(String signed, int[] ids) {
        // The int array is joined with commas, so {12, 34} is sent as the single param "12,34".
        return send(ApiMethod.Deactivate, signed, StringUtils.join(",", ids));
    }

    /** Deactivate {signed, token}: the server echoes the token on success. */
    public RequestTask deactivateSession(String signed, String token) {
        return send(ApiMethod.Deactivate, signed, token);
    }

    /** FXBundleHash {fxId}. */
    public RequestTask fetchFxBundleHash(int fxId) {
        return send(ApiMethod.FXBundleHash, String.valueOf(fxId));
    }

    /** FXBundle {titleId}. */
    public RequestTask fetchFxBundle(String titleId) {
        return send(ApiMethod.FXBundle, titleId);
    }

    /** FXMove {fxId, from, to} (done on the device). */
    public RequestTask moveFxItem(int fxId, ContentType from, ContentType to) {
        // The enum constant names are sent, so renaming a ContentType constant changes the
        // request.
        return send(ApiMethod.FXMove, String.valueOf(fxId), from.name(), to.name());
    }

    /** FXDelete {path, fxId} (done on the device). */
    public RequestTask deleteFx(String path, int fxId) {
        return send(ApiMethod.FXDelete, path, String.valueOf(fxId));
    }

    /** FileDelete {paths...} (done on the device). */
    public RequestTask deleteFiles(String[] paths) {
        // The array itself is the varargs, so each path is its own param: p0, p1 and so on, in
        // array order.
        return send(ApiMethod.FileDelete, paths);
    }
    //endregion

    //region Profiles
    /** RegisterDeviceToProfile {user, password, pushRegistrationId}. */
    public RequestTask registerDeviceToProfile(String user, String pass, String pushRegId) {
        return send(ApiMethod.RegisterDeviceToProfile, user, pass, pushRegId);
    }

    /** ForgetDeviceProfile {pushRegistrationId}. */
    public RequestTask forgetDeviceProfile(String pushRegId) {
        return send(ApiMethod.ForgetDeviceProfile, pushRegId);
    }

    /** ProfileRegStatus {}. */
    public RequestTask fetchProfileRegStatus() {
        return send(ApiMethod.ProfileRegStatus);
    }

    /** ProfileDetails {}. */
    public RequestTask fetchProfileDetails() {
        return send(ApiMethod.ProfileDetails);
    }

    /** CountryList {}. */
    public RequestTask fetchCountryList() {
        return send(ApiMethod.CountryList);
    }

    /**
     * CreateOrChangeProfile {create "true"/"false", profileId, oldPassword, password, email,
     * firstName, lastName, organization, profileType, country}.
     */
    public RequestTask createOrChangeProfile(boolean create, String profileId, String oldPassword, String password, String email, String firstName, String lastName, String organization, String profileType, String country) {
        // create goes first as "true" or "false"; the other nine strings follow in the order of
        // the signature.
        return send(ApiMethod.CreateOrChangeProfile, String.valueOf(create), profileId, oldPassword, password, email, firstName, lastName, organization, profileType, country);
    }
    //endregion

    //region Alerts and push
    /** AlertProductList {}. */
    public RequestTask fetchAlertProductList() {
        return send(ApiMethod.AlertProductList);
    }

    /** UnreadPushCount {pushRegistrationId}. */
    public RequestTask fetchUnreadPushCount(String regId) {
        return send(ApiMethod.UnreadPushCount, regId);
    }

    /** AlertArticlesList {systemId, pushRegistrationId}. */
    public RequestTask fetchAlertArticlesList(int systemId, String regId) {
        return send(ApiMethod.AlertArticlesList, String.valueOf(systemId), regId);
    }

    /** AlertArticleHtml {systemId, articleId, articleTypeId}. */
    public RequestTask fetchAlertArticleHtml(AlertArticle article) {
        return send(ApiMethod.AlertArticleHtml, String.valueOf(article.rank), article.articleId, article.subject);
    }

    /** RegisterForPush {systemId, pushRegistrationId}. */
    public RequestTask registerForPush(int systemId, String regId) {
        return send(ApiMethod.RegisterForPush, String.valueOf(systemId), regId);
    }

    /** RegisterForPush {systemId, newRegistrationId, oldRegistrationId}: moves a registration to a new token. */
    public RequestTask updatePushRegistration(int systemId, String newRegId, String oldRegId) {
        // Sends three params instead of the two in registerForPush; the third is the old token.
        return send(ApiMethod.RegisterForPush, String.valueOf(systemId), newRegId, oldRegId);
    }

    /** UnregisterForPush {systemId, pushRegistrationId}. */
    public RequestTask unregisterForPush(int systemId, String regId) {
        return send(ApiMethod.UnregisterForPush, String.valueOf(systemId), regId);
    }

    /** EvidenceAlertsFilterData {}. */
    public RequestTask fetchEvidenceAlertsFilterData() {
        return send(ApiMethod.EvidenceAlertsFilterData);
    }

    /** ThomsonReutersFilterData {}. */
    public RequestTask fetchThomsonReutersFilterData() {
        return send(ApiMethod.ThomsonReutersFilterData);
    }

    /** SetAlertFilterData {systemId, filters as JSON text}. */
    public RequestTask setAlertFilterData(int systemId, JsonResponse filterData) {
        // The filters are sent as one JSON text param, which is URL-encoded along with the rest of
        // the URL.
        return send(ApiMethod.SetAlertFilterData, String.valueOf(systemId), filterData.json.toString());
    }
    //endregion
}
