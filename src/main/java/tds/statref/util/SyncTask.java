/*
 * start sends one ServerCheck request with no arguments, with this object as its listener, and the
 * reply comes back through onResult or onFailure. Only a reply that is an OfflineAccountResource
 * with an empty errorMessage advances the sync time, setting it to the current clock. Any other
 * reply and every failure leave the sync time unchanged.
 */
package tds.statref.util;

import android.content.Context;
import android.os.AsyncTask;

import tds.statref.api.Request;
import tds.statref.api.RequestTask;
import tds.statref.api.ResultListener;
import tds.statref.model.OfflineAccountResource;
import tds.statref.model.Resource;
import tds.statref.model2.ApiMethod;

/**
 * Re-checks the offline account with the server (ServerCheck) after SyncState has seen the clock
 * step back. A valid reply records the time of that check (SyncState.updateSyncTime). The count
 * of clock steps is kept: only a login with the account credentials clears it
 * (ResourceCache.saveConfig), so this task never lifts the clock-rollback lock.
 */
public final class SyncTask implements ResultListener {
	/**
	 * The request needs no context; the parameter is the one its callers pass.
	 */
	public SyncTask(Context context) {
	}

	public void start() {
		RequestTask task = new RequestTask();
		// THREAD_POOL_EXECUTOR runs the request beside other AsyncTasks instead of queuing it
		// behind them on the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new Request(this, ApiMethod.ServerCheck, new String[0], null, null));
	}

	@Override
	public void onResult(ApiMethod type, Resource result) {
		// instanceof is false for null, so a null result is also ignored.
		if (result instanceof OfflineAccountResource
				&& StringUtils.isEmpty(((OfflineAccountResource) result).errorMessage)) {
			SyncState.updateSyncTime(Utilities.currentTimeMillis());
		}
	}

	@Override
	public void onFailure(ApiMethod type, Resource result) {
		// The server could not confirm the account; the stored sync state stays as it is.
	}
}
