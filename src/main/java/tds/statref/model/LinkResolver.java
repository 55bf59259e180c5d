/*
 * Classifies a link URL into a Marker that tells the caller how to open it: local media served by
 * the in-app HTTP server, video, PDF or other media, a document or figure, a phone number, a
 * dictionary lookup, or an external page. A single shared instance, made in the static
 * initializer, owns the server configuration and a request handler. Static flags choose between
 * packaged assets and the remote server. Server links get the session id from serverConfig added,
 * and canUseLocalContent depends on isServerConfigured finding one.
 */
package tds.statref.model;

import java.util.Locale;
import java.util.regex.Pattern;

import tds.http.HttpServer;
import tds.statref.model2.Constants;
import tds.statref.util.StringUtils;
import tds.statref.util.Utilities;

public final class LinkResolver {

    /**
     * When true, links resolve against the packaged android_asset tree instead of the remote host;
     * NoteStore also reads it to choose which notes to load.
     */
    public static boolean useLocalAssets;
    public static boolean offlineDisabled;
    public static int medCalcTitleId;
    public static boolean debugMode;
    public static LinkResolver instance;
    public StatRefClient serverConfig;
    public RequestHandler requestHandler;

    private LinkResolver() {
        serverConfig = new StatRefClient();
        requestHandler = new RequestHandler();
    }

    static {
        useLocalAssets = false;
        offlineDisabled = false;
        medCalcTitleId = 525;
        instance = new LinkResolver();
        // For example, video.aspx?media=clips/a_800kbps.mp4 becomes clips/a_800kbps.mp4 through
        // the first pattern. The second pattern then drops the bitrate suffix, giving clips/a.mp4.
        mediaPattern = Pattern.compile(".*?media=(.*?\\.(f4v|f4a|mp4|flv))", Pattern.CASE_INSENSITIVE);
        kbpsSuffixPattern = Pattern.compile("(.*?)_\\d+kbps(\\.(f4v|f4a|mp4|flv))", Pattern.CASE_INSENSITIVE);
    }

    //region Platform
    public static String platformName() {
        return "Android";
    }
    //endregion

    //region Can Use Local Content
    public static boolean canUseLocalContent() {
        // Local content needs offline mode not disabled and a session id; the check may load the
        // saved session id as a side effect.
        return (!offlineDisabled && instance.isServerConfigured());
    }
    //endregion

    //region Resolve
    private static Pattern mediaPattern;
    private static Pattern kbpsSuffixPattern;

    public final Marker resolve(String url, int fxid) {
        String baseUrl;

        if (LinkResolver.useLocalAssets && HttpServer.instance.getPort() != 0) {
            if (fxid > 0) {
                int mediaIndex = url.toLowerCase(Locale.US).indexOf("android_asset/media.aspx?");
                if (mediaIndex != -1) {
                    return new Marker("http://localhost:" + HttpServer.instance.getPort() + '/' + "fxid" + fxid + '/' + url.substring(mediaIndex + "android_asset/".length()), Constants.LOCAL_MEDIA);
                }
                int staticIndex = url.toLowerCase(Locale.US).indexOf("android_asset/staticcontent");
                if (staticIndex != -1) {
                    return new Marker("http://localhost:" + HttpServer.instance.getPort() + '/' + url.substring(staticIndex + "android_asset/".length()), Constants.LOCAL_MEDIA);
                }
            }
        }

        // Local video links skip the server entirely: the Marker carries just the media file path
        // from the query.
        if (LinkResolver.useLocalAssets) {
            int videoIndex = url.toLowerCase(Locale.US).indexOf("android_asset/video.aspx?");
            if (videoIndex != -1) {
                String videoPath = url.substring(videoIndex + "android_asset/".length());
                String videoFile = mediaPattern.matcher(videoPath).replaceFirst("$1");
                videoFile = kbpsSuffixPattern.matcher(videoFile).replaceFirst("$1$2");
                return new Marker(videoFile, Constants.VIDEO);
            }
        }

        StringBuilder sb = new StringBuilder();
        if (LinkResolver.useLocalAssets) {
            baseUrl = "file:///";
        } else {
            baseUrl = "https://";
        }
        sb.append(baseUrl);
        if (LinkResolver.useLocalAssets) {
            baseUrl = "android_asset";
        } else {
            baseUrl = serverConfig.serverHost.hostName;
        }
        sb.append(baseUrl);
        baseUrl = sb.toString();
        if (url.startsWith(baseUrl)) {
            String path = url.substring(baseUrl.length());
            // A prefixed URL whose remainder does not start with '/', such as a longer host name,
            // is treated as another site.
            if (path.indexOf('/') != 0) {
                return new Marker(url, Constants.SITE_OTHER);
            }
            path = path.substring(1);
            // For example, MobileData/webapi/externalforward.aspx?a=1 loses only its first
            // segment, leaving page webapi/externalforward and args .aspx?a=1.
            int idx = path.indexOf('/');
            int qIdx = path.indexOf('?');
            // the next slash is searched from the old position, so a page name like "webapi/externalforward" survives
            while (idx >= 0 && (qIdx == -1 || idx < qIdx)) {
                idx++;
                path = path.substring(idx);
                qIdx = path.indexOf('?');
                idx = path.indexOf('/', idx);
            }
            idx = path.indexOf(".aspx");
            if (idx > 0) {
                int i;
                String page = path.substring(0, idx);
                String args = path.substring(idx);
                String lowerInvariant = page.toLowerCase(Locale.US);
                // document, toc and documentbodycontent all open as documents; an unrecognised
                // name is only logged and keeps its own text, so it opens externally.
                if (lowerInvariant.equals("document")) {
                    page = "Doc";
                } else if (lowerInvariant.equals("toc")) {
                    page = "Doc";
                } else if (lowerInvariant.equals("media")) {
                    page = "Media";
                } else if (lowerInvariant.equals("video")) {
                    page = "Video";
                } else if (lowerInvariant.equals("documentbodycontent")) {
                    page = "Doc";
                } else if (lowerInvariant.equals("webapi/externalforward")) {
                    page = "ExternalForward";
                } else {
                    System.out.println("***********************************************");
                    System.out.println("***********************************************");
                    System.out.println("  New aspx page name: " + page);
                    System.out.println("***********************************************");
                    System.out.println("***********************************************");
                }
                // i is reused: here as a flag for pages that open externally, later as the Marker
                // kind for local documents.
                if (page.equals("Doc") || page.equals("Video") || page.equals("Media")) {
                    i = 0;
                } else {
                    i = 1;
                }

                if (i != 0) {
                    if (!page.equals("ExternalForward")) {
                        // External pages other than ExternalForward have getBaseUrl() replaced
                        // once by serverConfig.serverBase; forward links pass unchanged.
                        url = Utilities.replaceOnce(url, getBaseUrl(), serverConfig.serverBase);
                    }
                    return new Marker(url, Constants.EXTERNAL);
                }
                if (page.equals("Video")) {
                    url = StatRefClient.withSessionId(url, serverConfig.getSessionId()) + "&html5=true";
                    return new Marker(url, Constants.VIDEO);
                } else if (page.equals("Media")) {
                    url = StatRefClient.withSessionId(url, serverConfig.getSessionId());
                    // The case-insensitive check means a media argument ending in .PDF also opens
                    // as a PDF.
                    if (Utilities.getQueryParam(args, "media").toLowerCase(Locale.US).endsWith(".pdf")) {
                        return new Marker(url, Constants.PDF);
                    }
                    return new Marker(url, Constants.MEDIA);
                } else {
                    url = Utilities.replaceOnce(page + args, "StartDoc", "DocId");
                    // Locally, documents open by ids rather than URL. fxid defaults to -1 and
                    // docid to 1. The scroll target comes from offset, else anchor, else 0, and
                    // figure=true selects the figure kind.
                    if (LinkResolver.useLocalAssets) {
                        String fxidStr = Utilities.getQueryParam(url, "fxid");
                        String docIdStr = Utilities.getQueryParam(url, "docid");
                        String scrollToStr = Utilities.getQueryParam(url, "offset");
                        if (StringUtils.isEmpty(scrollToStr)) {
                            scrollToStr = Utilities.getQueryParam(url, "anchor");
                        }
                        fxid = Utilities.parseIntOrDefault(fxidStr, -1);
                        int docId = Utilities.parseIntOrDefault(docIdStr, 1);
                        int scrollTo = Utilities.parseIntOrDefault(scrollToStr, 0);
                        if (Utilities.isTrue(Utilities.getQueryParam(url, "figure"))) {
                            i = Constants.FIGURE;
                        } else {
                            i = Constants.DOCUMENT;
                        }
                        return new Marker(i, fxid, docId, scrollTo);
                    }
                    url = StatRefClient.withSessionId(url, serverConfig.getSessionId());
                    url = Utilities.removeQueryParam(url, "Scroll=" + Utilities.getQueryParam(url, "Scroll"));
                    url = Utilities.removeQueryParam(url, "Index=" + Utilities.getQueryParam(url, "Index"));
                    String pathPrefix;
                    if (LinkResolver.useLocalAssets) {
                        pathPrefix = "/";
                    } else {
                        pathPrefix = "/MobileData/";
                    }
                    url = baseUrl + pathPrefix + url;
                    // Figure links load the document URL with figure=false, while the Marker kind
                    // records that a figure was asked for; 11 is the length of "figure=true".
                    int figIdx = url.toLowerCase(Locale.US).indexOf("figure=true");
                    if (figIdx == -1) {
                        return new Marker(url, Constants.DOCUMENT);
                    }
                    return new Marker((url.substring(0, figIdx) + "figure=false") + url.substring(figIdx + 11), Constants.FIGURE);
                }
            }
            // Site URLs with no page name before .aspx end here and open as media.
            return new Marker(url, Constants.MEDIA);
        } else if (url.toLowerCase(Locale.US).startsWith("tel:")) {
            return new Marker(url, Constants.PHONE);
        } else {
            if (url.toLowerCase(Locale.US).startsWith("invoke://dictresult?")) {
                return new Marker(Constants.DICTIONARY, Utilities.parseIntOrDefault(url.substring(20), 0));
            }
            return new Marker(url, Constants.EXTERNAL);
        }
    }
    //endregion

    //region Session ID Cache
    public final boolean isServerConfigured() {
        // A missing session id triggers one attempt to load a stored one; false means none exists
        // even after that.
        if (StringUtils.isEmpty(serverConfig.getSessionId())) {
            serverConfig.loadSessionId();
            if (StringUtils.isEmpty(serverConfig.getSessionId())) {
                return false;
            }
        }
        return true;
    }
    //endregion

    //region Base URL
    public final String getBaseUrl() {
        return LinkResolver.useLocalAssets ? "file:///android_asset/" : serverConfig.mobileDataUrl;
    }
    //endregion
}
