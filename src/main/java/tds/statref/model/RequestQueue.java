/*
 * Runs title activation requests one at a time through a single RemoteApi, keeping the rest in a
 * FIFO of fx ids. When one request finishes, the listener is told, the next queued id is started,
 * and once the queue is empty a certificate fetch follows. All static state is guarded by one
 * lock. The result callbacks and drainNext take that same lock again while request may already
 * hold it, which works because Java monitors are reentrant.
 */
package tds.statref.model;

import java.util.LinkedList;
import java.util.Queue;

import tds.statref.api.RemoteApi;
import tds.statref.api.RequestTask;
import tds.statref.api.ResultListener;
import tds.statref.imagecache.TitleEntry;
import tds.statref.model2.ApiMethod;
import tds.statref.util.StringUtils;

public final class RequestQueue {
    private static RequestTask currentRequest;
    private static Callback listener;
    private static RemoteApi loader;
    private static Object lock = new Object();
    private static Queue<Integer> pending = new LinkedList<>();

    static {
        loader = new RemoteApi(new ResultListener() {
            @Override
            public void onResult(ApiMethod sourceId, Resource result) {
                synchronized (RequestQueue.lock) {
                    if (sourceId != ApiMethod.Activate) {
                        if (sourceId == ApiMethod.Certificate) {
                            boolean ok;
                            OfflineAccountResource account = (OfflineAccountResource) result;
                            if (StringUtils.isEmpty(account.errorMessage)) {
                                // The config is saved only for a clean certificate. A certificate
                                // that carries an error message skips saving but still reports
                                // onCertificateReceived.
                                ok = ResourceCache.saveConfig(account);
                            } else {
                                ok = true;
                            }
                            if (ok) {
                                if (RequestQueue.listener != null) {
                                    RequestQueue.listener.onCertificateReceived();
                                }
                            } else if (RequestQueue.listener != null) {
                                RequestQueue.listener.onRequestFailed();
                            }
                            RequestQueue.drainNext();
                        }
                    } else {
                        ActivateResponse response = (ActivateResponse) result;
                        if (RequestQueue.listener != null) {
                            RequestQueue.listener.onActivated(response.getCode(), response.getMessage(), response.isActivated());
                        }
                        // A certificate is fetched only after the last queued activation has been
                        // handled.
                        if (!RequestQueue.drainNext()) {
                            RequestQueue.currentRequest = RequestQueue.loader.fetchCertificate();
                        }
                    }
                }
            }

            @Override
            public void onFailure(ApiMethod sourceId, Resource error) {
                synchronized (RequestQueue.lock) {
                    if (RequestQueue.listener != null) {
                        RequestQueue.listener.onRequestFailed();
                    }
                    // A failed certificate fetch does not trigger another certificate fetch. That
                    // stops an endless retry loop when the server keeps failing.
                    if (!RequestQueue.drainNext() && sourceId != ApiMethod.Certificate) {
                        RequestQueue.currentRequest = RequestQueue.loader.fetchCertificate();
                    }
                }
            }
        });
    }

    public static void cancelAll() {
        synchronized (lock) {
            pending.clear();
            // cancel(false) does not interrupt a running task. requestStop is called in addition,
            // on the same task.
            if (currentRequest != null && !currentRequest.isFinished()) {
                currentRequest.cancel(false);
                currentRequest.requestStop();
            }
        }
    }

    // Starts an activation for the title, or queues it while another request is running.
    public static void request(int fxId) {
        synchronized (lock) {
            // A new request starts only when no task is running. Otherwise the id waits in pending
            // and is picked up by drainNext when the current task completes.
            if (currentRequest == null || currentRequest.isFinished()) {
                TitleEntry entry = ResourceCache.getEntry(fxId);
                // A missing entry, a free title, or a dictionary or locked title gets no
                // activation. Control moves on to the next queued id or to a certificate fetch.
                if (entry == null ? false : entry.isFree ? false : isLoadable(entry)) {
                    currentRequest = loader.activate(fxId);
                    if (listener != null) {
                        listener.onRequestStarted();
                    }
                } else if (!drainNext()) {
                    currentRequest = loader.fetchCertificate();
                }
            } else {
                pending.add(Integer.valueOf(fxId));
            }
        }
    }

    public static void setListener(Callback newListener) {
        synchronized (lock) {
            listener = newListener;
        }
    }

    public static boolean isLoadable(TitleEntry entry) {
        // A null entry is treated as not loadable, so callers need not check for null first.
        return entry == null ? false : (entry.isDictionary || entry.isLocked) ? false : true;
    }

    private static boolean drainNext() {
        synchronized (lock) {
            // The next id is started through request, so it goes through the same entry checks and
            // listener notification as a direct call.
            Integer nextId = pending.poll();
            if (nextId != null) {
                request(nextId.intValue());
                return true;
            }
            return false;
        }
    }
}
