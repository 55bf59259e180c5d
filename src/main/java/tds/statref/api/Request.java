/*
 * Holds one API call for RequestTask: the method, its string parameters, the listeners for the
 * result and for progress, and extra HTTP headers.
 */
package tds.statref.api;

import java.util.Map;

import tds.statref.model2.ApiMethod;

@SuppressWarnings("WeakerAccess")
public final class Request {
    public ApiMethod type;
    /**
     * The meaning and count of the parameters depend on type, such as file paths for FileDelete.
     */
    public String[] params;
    public ResultListener listener = null;
    public RequestListener progressListener = null;
    public Map<String, String> headers = null;

    public Request(ResultListener listener, ApiMethod type, String[] params, RequestListener progressListener, Map<String, String> headers) {
        this.listener = listener;
        this.type = type;
        this.params = params;
        this.progressListener = progressListener;
        this.headers = headers;
    }

    /**
     * This constructor leaves listener, progressListener and headers null.
     */
    public Request(ApiMethod type, String[] params) {
        this.type = type;
        this.params = params;
    }
}
