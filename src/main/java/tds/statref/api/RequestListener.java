/*
 * A one-method callback that RemoteApi passes into each Request for progress reports.
 */
package tds.statref.api;

import tds.statref.model2.ApiMethod;

/**
 * Receives the progress of a running request (bundle download, move, file deletion) as strings.
 */
public interface RequestListener {
    void onEvent(ApiMethod method, String... params);
}
