/*
 * Callback that RequestTask uses to report each request's Resource as a success or a failure.
 */
package tds.statref.api;

import tds.statref.model.Resource;
import tds.statref.model2.ApiMethod;

public interface ResultListener {
    void onResult(ApiMethod type, Resource result);

    void onFailure(ApiMethod type, Resource result);
}
