/*
 * Runs one Request on an AsyncTask background thread and hands the resulting Resource to the
 * request's ResultListener on the main thread. doInBackground goes through runRequest, which
 * serializes alert filter calls with a shared static semaphore and turns an ErrorCodeException
 * into a CountedResource. runRequest then calls performRequest, which moves and deletes local
 * files, answers other calls from local assets when those are enabled, and otherwise sends them to
 * the server, renewing an expired session once. Download, move and delete work report progress
 * through publishProgress as tagged Integer arrays, which onProgressUpdate decodes for the
 * progress listener. onPostExecute chooses onFailure or onResult by the Resource's class.
 */
package tds.statref.api;

import android.os.AsyncTask;

import java.io.File;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

import tds.jni.ShadowSvrInterface;
import tds.statref.model.CountedResource;
import tds.statref.model.CreateSessionResponse;
import tds.statref.model.FxBundle;
import tds.statref.model.FxDownloader;
import tds.statref.model.HttpResponse;
import tds.statref.model.LinkResolver;
import tds.statref.model.MessageResponse;
import tds.statref.model.MessageResult;
import tds.statref.model.MoveTask;
import tds.statref.model.NoOpResponse;
import tds.statref.model.NotificationDuration;
import tds.statref.model.Resource;
import tds.statref.model.ResourceCache;
import tds.statref.model.ResourceRequest;
import tds.statref.model.StorageHelper;
import tds.statref.model.TitleImage;
import tds.statref.model.TitleSession;
import tds.statref.model2.ApiMethod;
import tds.statref.model2.ContentType;
import tds.statref.model2.DeleteResultCode;
import tds.statref.model2.ErrorCode;
import tds.statref.model2.ProfileState;
import tds.statref.util.StringUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

public final class RequestTask extends AsyncTask<Request, Integer, Resource> {
    /**
     * Set by requestStop; the FileDelete loop checks it before each file and stops with a
     * NoOpResponse.
     */
    private boolean stopRequested = false;
    /**
     * Set when onPostExecute runs or markFinished is called, and read through isFinished.
     */
    private boolean finished = false;
    /**
     * True once this task has acquired alertFilterLock, so releaseAlertLock gives back only a
     * permit this task took.
     */
    private boolean holdsAlertLock = false;

    /**
     * Static and fair with one permit, so at most one alert filter or alert article list request
     * runs at a time across all tasks, and waiting tasks get the permit in arrival order.
     */
    private static final Semaphore alertFilterLock = new Semaphore(1, true);

    /**
     * Set first thing in runRequest and used by onPostExecute and onProgressUpdate to reach the
     * request's listeners, so progress cannot be published before it is set.
     */
    Request currentRequest;

    /**
     * Loops until a branch returns. The only ways back to the top are a session renewal after
     * SESSION_EXPIRED on a bundle download and a renewal after a session-expired server reply;
     * each is allowed once because isRetry is then true. When no server is configured, it recurses
     * once with isRetry true instead. Codes meant for the caller are thrown as ErrorCodeException,
     * and null means the task was cancelled or there is nothing to report.
     */
    private Resource performRequest(Request request, boolean isRetry) throws ErrorCodeException {
        byte[] body;
        String url;
        Resource resource;
        //noinspection InfiniteLoopStatement
        do {
            // FXMove takes a bundle id, a source ContentType name and a target ContentType name.
            // Fewer than three parameters give FAILED with Internal on both sides; an unknown type
            // name makes valueOf throw, which runRequest turns into a NoOpResponse.
            if (request.type == ApiMethod.FXMove) {
                if (request.params.length < 3) {
                    return new MoveTask(FxBundle.MoveResult.FAILED, ContentType.Internal, ContentType.Internal);
                } else {
                    int bundleId = Utilities.parseIntOrDefault(request.params[0], -1);
                    ContentType fromSource = ContentType.valueOf(request.params[1]);
                    ContentType toSource = ContentType.valueOf(request.params[2]);
                    if (bundleId == -1) {
                        return new MoveTask(FxBundle.MoveResult.FAILED, fromSource, toSource);
                    } else {
                        // A bundle id with no cached path cannot be moved.
                        String srcPath = ResourceCache.getStringResource(bundleId);
                        if (srcPath == null) {
                            return new MoveTask(FxBundle.MoveResult.FAILED, fromSource, toSource);
                        } else {
                            // The bundle is closed before the move; afterwards its download status
                            // is cleared and TitleSession checks whether the title is open.
                            // moveBundle receives this task so it can publish move progress.
                            ShadowSvrInterface.closeFx(bundleId);
                            FxBundle bundle = new FxBundle(srcPath);
                            int result = bundle.moveBundle(this, fromSource, toSource);
                            FxDownloader.setStatus(bundleId, null);
                            TitleSession.checkTitleOpen(bundleId);
                            return new MoveTask(result, fromSource, toSource);
                        }
                    }
                }
            } else if (request.type == ApiMethod.FileDelete) {
                // Each parameter is a file path, and the result counts the files left undeleted
                // and their combined size; a missing file counts as failed with size 0. For
                // example, three files of 10, 20 and 30 bytes where the second cannot be deleted
                // give failed 1 and failedSize 20.
                int failed = 0;
                long failedSize = 0L;
                String[] fileNames = request.params;
                // The total is computed before anything is deleted, so progress has a fixed total.
                long totalSpace = StorageHelper.sumFileSizes(fileNames);
                long complete = 0L;
                for (int i = 0; i < fileNames.length; i++) {
                    if (stopRequested)
                        return new NoOpResponse();
                    File f = new File(fileNames[i]);
                    int total = fileNames.length;
                    // Progress tag 4 carries the index, the count and three longs (this file's
                    // size, bytes done so far and the total). Each long is split into two ints
                    // because publishProgress takes only Integers, and onProgressUpdate joins them
                    // again with packLongs.
                    int[] currentSize = Utilities.unpackLongs(f.length());
                    int[] completeSize = Utilities.unpackLongs(complete);
                    int[] totalSize = Utilities.unpackLongs(totalSpace);
                    publishProgress(4, i, total, currentSize[0], currentSize[1], completeSize[0], completeSize[1], totalSize[0], totalSize[1]);
                    ResourceRequest fileResource;
                    if (!f.exists()) {
                        fileResource = new ResourceRequest(f.getAbsolutePath(), 0, DeleteResultCode.NOT_DELETED, -1);
                    } else {
                        long fileSize = f.length();
                        boolean fileDeleted = f.delete();
                        fileResource = new ResourceRequest(f.getAbsolutePath(), fileSize, (fileDeleted ? DeleteResultCode.DELETED : DeleteResultCode.NOT_DELETED), -1);
                    }
                    if (fileResource.kind == DeleteResultCode.NOT_DELETED) {
                        failed++;
                        failedSize += fileResource.size;
                    }
                    // complete grows by the file's size whether or not it was deleted, so progress
                    // still reaches the total.
                    complete += fileResource.size;
                }
                // reports the number and total size of the files that could not be deleted
                return new ResourceRequest(failed, failedSize);
            } else if (request.type == ApiMethod.FXDelete) {
                // params[0] is the bundle file path and the optional params[1] is its bundle id,
                // which is -1 when absent or not a number.
                if (request.params.length <= 0) {
                    return new ResourceRequest("", 0, DeleteResultCode.NOT_DELETED, -1);
                } else {
                    String fileName = request.params[0];
                    File fxFile = new File(fileName);
                    File sigFile = new File(fileName + ".s");
                    File verFile = new File(fileName + ".version");
                    // Sizes are taken before deleting, and File.length gives 0 for a missing file,
                    // so absent companion files add nothing.
                    long totalSize = fxFile.length() + sigFile.length() + verFile.length();
                    fxFile.delete();
                    sigFile.delete();
                    verFile.delete();
                    // Success is judged by checking that none of the three files remain, not by
                    // the return values of delete, so a file that was already missing still counts
                    // as deleted.
                    boolean deleted = (!fxFile.exists() && !sigFile.exists() && !verFile.exists());
                    int bundleId = (request.params.length > 1 ? Utilities.parseIntOrDefault(request.params[1], -1) : -1);
                    return new ResourceRequest(fileName, totalSize, (deleted ? DeleteResultCode.DELETED : DeleteResultCode.NOT_DELETED), bundleId);
                }
            }
            // With local assets on, every method not in this list is answered locally; the listed
            // session, activation, profile, push and alert calls always go on to the server path
            // below.
            if (LinkResolver.useLocalAssets) {
                boolean isLocal =
                        request.type != ApiMethod.Logout
                                && request.type != ApiMethod.CreateSession
                                && request.type != ApiMethod.FXBundleHash
                                && request.type != ApiMethod.ServerCheck
                                && request.type != ApiMethod.ActivationInfo
                                && request.type != ApiMethod.BeginDeactivate
                                && request.type != ApiMethod.Deactivate
                                && request.type != ApiMethod.Certificate
                                && request.type != ApiMethod.Activate
                                && request.type != ApiMethod.AlertProductList
                                && request.type != ApiMethod.AlertArticlesList
                                && request.type != ApiMethod.AlertArticleHtml
                                && request.type != ApiMethod.RegisterDeviceToProfile
                                && request.type != ApiMethod.ForgetDeviceProfile
                                && request.type != ApiMethod.ProfileDetails
                                && request.type != ApiMethod.ProfileRegStatus
                                && request.type != ApiMethod.RegisterForPush
                                && request.type != ApiMethod.UnregisterForPush
                                && request.type != ApiMethod.CountryList
                                && request.type != ApiMethod.CreateOrChangeProfile
                                && request.type != ApiMethod.EvidenceAlertsFilterData
                                && request.type != ApiMethod.ThomsonReutersFilterData
                                && request.type != ApiMethod.SetAlertFilterData
                                && request.type != ApiMethod.IsSessionActive
                                && request.type != ApiMethod.UnreadPushCount
                                && request.type != ApiMethod.ResetUnreadPushCount
                                && request.type != ApiMethod.EnabledPushSystems
                                && request.type != ApiMethod.Timezone;
                if (isLocal) {
                    // Bundle downloads are refused with OFFLINE when offline use is disabled, and
                    // a SESSION_EXPIRED code on the first try renews the session and repeats the
                    // loop once. DOWNLOADED resets the title before opening it, UP_TO_DATE opens
                    // it as it is, and any other code is thrown.
                    if (request.type == ApiMethod.FXBundle) {
                        if (LinkResolver.offlineDisabled) {
                            throw new ErrorCodeException(ErrorCode.OFFLINE);
                        }
                        url = LinkResolver.instance.serverConfig.buildRequestUrl(request.type, request.params);
                        int bundleId = Utilities.parseIntOrDefault(request.params[0], -1);
                        int code = LinkResolver.instance.serverConfig.downloadBundle(url, bundleId, this);
                        if (!isRetry && code == ErrorCode.SESSION_EXPIRED) {
                            if (LinkResolver.instance.serverConfig.renewSession()) {
                                isRetry = true;
                                continue;
                            }
                        }
                        if (code == ErrorCode.DOWNLOADED) {
                            TitleSession.resetTitle(bundleId);
                            return new TitleSession(bundleId);
                        } else if (code != ErrorCode.UP_TO_DATE) {
                            throw new ErrorCodeException(code);
                        } else {
                            return new TitleSession(bundleId);
                        }
                    }
                    resource = LinkResolver.instance.requestHandler.handleRequest(request);
                    // Only TitleImage may go past a local answer: an empty or non-TitleImage
                    // result falls through to the server request.
                    if (request.type != ApiMethod.TitleImage) {
                        return resource;
                    }
                    // title images that are not available locally are requested from the server
                    if (resource instanceof TitleImage) {
                        TitleImage titleImage = (TitleImage) resource;
                        if (!titleImage.empty) {
                            return resource;
                        }
                    }
                }
            }
            // With offline use disabled, only title images, bundle hashes and server checks reach
            // the server; anything else gives null, which becomes a NoOpResponse.
            if (LinkResolver.offlineDisabled &&
                    request.type != ApiMethod.TitleImage
                    && request.type != ApiMethod.FXBundleHash
                    && request.type != ApiMethod.ServerCheck) {
                return null;
            }
            // Methods other than these five need a configured server. On the first attempt the
            // session is renewed and the request runs again with isRetry true; on that retry a
            // session-expired message is returned instead.
            if (request.type != ApiMethod.TitleImage
                     && request.type != ApiMethod.FXBundleHash
                     && request.type != ApiMethod.Logout
                     && request.type != ApiMethod.CreateSession
                     && request.type != ApiMethod.ServerCheck &&
                    !LinkResolver.instance.isServerConfigured()) {
                if (isRetry) {
                    return new MessageResult("Your session has expired and could not be automatically renewed.", NotificationDuration.LongTime);
                } else {
                    LinkResolver.instance.serverConfig.renewSession();
                    return performRequest(request, true);
                }
            }
            // Cancellation is checked between steps, so a cancelled task stops before the next
            // network call.
            TreeMap<String, String> timingParams = buildTimingParams(request.type);
            if (isCancelled()) {
                return null;
            }
            url = LinkResolver.instance.serverConfig.buildRequestUrl(request.type, request.params);
            if (isCancelled()) {
                return null;
            }
            HttpResponse resp = LinkResolver.instance.serverConfig.sendRequest(url, request.headers, timingParams);
            // A transport error becomes a MessageResponse built from the response's message,
            // duration and silent flag.
            if (resp.hasError) {
                return new MessageResponse(resp.errorMessage, resp.durationType, false, resp.silent);
            }
            body = resp.body;
            if (isCancelled()) {
                // a session created after cancellation is logged out again
                if (request.type == ApiMethod.CreateSession) {
                    // The reply is parsed only to learn whether it made an active session. Its
                    // message supplies the logout parameters, and the local session is cleared
                    // before the logout is sent.
                    CreateSessionResponse sessionResponse = new CreateSessionResponse();
                    sessionResponse.parseResponse(body, new String[0], resp.headers);
                    if (sessionResponse.status == ProfileState.ACTIVE) {
                        url = LinkResolver.instance.serverConfig.buildRequestUrl(ApiMethod.Logout, sessionResponse.message);
                        LinkResolver.instance.serverConfig.setSessionId("");
                        LinkResolver.instance.serverConfig.clearSession();
                        LinkResolver.instance.serverConfig.sendRequest(url, null, null);
                    }
                }
                return null;
            }
            // An expired session shows as a body starting with ##SESSION_NOT_ACTIVE, or for
            // SaveBookmark as a body of exactly false. This is checked only on the first attempt,
            // so the reply to a retry is always parsed as a result.
            boolean sessionExpired = (!isRetry && (StringUtils.startsWithUtf8(body, "##SESSION_NOT_ACTIVE")
                    || (request.type == ApiMethod.SaveBookmark && StringUtils.equalsUtf8(body, "false"))));
            if (!sessionExpired) {
                if (isCancelled())
                    return null;
                return Resource.createResource(request, body, resp.headers);
            }
            if (LinkResolver.offlineDisabled) {
                return null;
            }
            // If renewal fails, local-asset mode returns null quietly while server mode returns a
            // message. If it succeeds, isRetry is set and the loop sends the request once more.
            if (!LinkResolver.instance.serverConfig.renewSession()) {
                if (LinkResolver.useLocalAssets) {
                    return null;
                } else {
                    return new MessageResult("Your session has expired and could not be automatically renewed.", NotificationDuration.LongTime);
                }
            }
            isRetry = true;
        } while (true);
    }

    /**
     * @noinspection ConstantConditions
     */
    private Resource runRequest(Request... requests) {
        Resource result = null;

        try {
            currentRequest = requests[0];
            if (currentRequest.type == ApiMethod.SetAlertFilterData
                    || currentRequest.type == ApiMethod.EvidenceAlertsFilterData
                    || currentRequest.type == ApiMethod.ThomsonReutersFilterData
                    || currentRequest.type == ApiMethod.AlertArticlesList) {
                alertFilterLock.acquire();
                holdsAlertLock = true;
            }
            Tracker.trackScreen(TrackerConfig.trackerId);
            result = performRequest(currentRequest, false);

        } catch (ErrorCodeException errorEx) {
            int code = errorEx.getErrorCode();
            int bundleId = Utilities.parseIntOrDefault(requests[0].params[0], -1);
            result = new CountedResource(bundleId, code);
        } catch (Exception ex) {
            // any other failure is reported as a NoOpResponse
        } finally {
            releaseAlertLock();
        }
        return result == null ? new NoOpResponse() : result;
    }

    /**
     * Releases the permit only if this task acquired it.
     */
    private void releaseAlertLock() {
        if (holdsAlertLock) {
            alertFilterLock.release();
        }
    }

    @Override
    protected Resource doInBackground(Request... requests) {
        return runRequest(requests);
    }

    @Override
    protected void onPostExecute(Resource res) {
        finished = true;
        if (res == null) {
            res = new NoOpResponse();
        }
        if ((res instanceof NoOpResponse) || (res instanceof MessageResponse) || (res instanceof CountedResource)) {
            currentRequest.listener.onFailure(currentRequest.type, res);
        } else {
            currentRequest.listener.onResult(currentRequest.type, res);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... number) {
        if (number.length == 0)
            return;
        if (number[0] == 1 && number.length == 8) {
            int bundleId = number[1];
            long currentSize = Utilities.packLongs(number[2], number[3]);
            long totalSize = Utilities.packLongs(number[4], number[5]);
            long bytesPerSecond = Utilities.packLongs(number[6], number[7]);
            currentRequest.progressListener.onEvent(ApiMethod.FXBundle,
                    String.valueOf(bundleId),
                    StorageHelper.formatByteSize(currentSize),
                    StorageHelper.formatByteSize(totalSize),
                    StorageHelper.formatByteSize(bytesPerSecond));
        } else if (number[0] == 2 && number.length == 3) {
            currentRequest.progressListener.onEvent(ApiMethod.FXMove, String.valueOf(number[1]), String.valueOf(number[2]));
        } else if (number[0] == 3 && number.length == 3) {
            currentRequest.progressListener.onEvent(ApiMethod.FXMove, String.valueOf(number[1]), String.valueOf(number[2]), "Cleaning up...");
        } else if (number[0] == 4 && number.length == 9) {
            int index = number[1];
            int count = number[2];
            long currentSize = Utilities.packLongs(number[3], number[4]);
            long currentSpaceLong = Utilities.packLongs(number[5], number[6]);
            // Sizes go to the progress listener in thousands of bytes; for example, 2,500,000
            // bytes becomes 2500.
            int currentSpace = (int) (currentSpaceLong / 1000);
            // currentSpaceLong is the bytes already deleted, not the current file's size, which is
            // carried separately in currentSize.
            long totalSpace = Utilities.packLongs(number[7], number[8]) / 1000;
            currentRequest.progressListener.onEvent(ApiMethod.FileDelete, String.valueOf(currentSpace), String.valueOf(totalSpace), String.valueOf((int) (currentSize / 1000)), "Deleting file " + (index + 1) + " of " + count + " (" + StorageHelper.formatByteSize(currentSize) + ")");
        }
    }

    @SuppressWarnings("SameParameterValue")
    public static TreeMap<String, String> buildTimingParams(ApiMethod method) {
        if (method != ApiMethod.Timezone) {
            if (!StringUtils.isEmpty(Utilities.lastMessage) || LinkResolver.useLocalAssets) {
                return null;
            }
            if (method != ApiMethod.TocPage && method != ApiMethod.TocPageByDocAddress) {
                if (method != ApiMethod.TocPageParent && method != ApiMethod.DocByAddress && method != ApiMethod.DocByIds && method != ApiMethod.DocByUrl && method != ApiMethod.DictionaryQuery && method != ApiMethod.DictionaryResult && method != ApiMethod.RegisterForPush) {
                    return null;
                }
            }
        }
        TreeMap<String, String> params = new TreeMap<>();
        String timingCode = ShadowSvrInterface.generateDeviceId();
        params.put("Timingcode", timingCode);
        return params;
    }

    /**
     * Only sets the flag; work that checks isStopRequested ends at its next check.
     */
    public final void requestStop() {
        stopRequested = true;
    }

    /**
     * Publishes tag 1 with each long split into two ints, which onProgressUpdate decodes.
     */
    public final void publishBundleProgress(int bundleId, long currentSize, long totalSize, long bytesPerSecond) {
        int[] divCurrent = Utilities.unpackLongs(currentSize);
        int[] dividedTotal = Utilities.unpackLongs(totalSize);
        int[] dividedSpeed = Utilities.unpackLongs(bytesPerSecond);
        publishProgress(1, bundleId, divCurrent[0], divCurrent[1], dividedTotal[0], dividedTotal[1], dividedSpeed[0], dividedSpeed[1]);
    }

    /**
     * Publishes tag 3 for cleanup and tag 2 otherwise, with sizes in thousands of bytes; for
     * example, 750,000 of 3,000,000 bytes sends 750 and 3000.
     */
    public final void publishMoveProgress(long currentSize, long totalSize, boolean cleanup) {
        publishProgress(cleanup ? 3 : 2, (int) (currentSize / 1000), (int) (totalSize / 1000));
    }

    public final boolean isStopRequested() {
        return stopRequested;
    }

    public final boolean isFinished() {
        return finished;
    }

    /**
     * Sets the same flag that onPostExecute sets, for callers that end the task another way.
     */
    public final void markFinished() {
        finished = true;
    }
}
