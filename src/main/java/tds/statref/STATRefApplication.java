/*
 * Sets up process-wide state once at startup: it keeps the application context and a TtsManager in
 * static fields for global access, and registers a Bridge handler that saves and restores state
 * only for StateHolder objects. The device id is initialized before it is passed to
 * ShadowSvrInterface, and the stem list is copied from assets into internal storage before it is
 * loaded. super.onCreate runs last; onLowMemory shuts speech down only when idle.
 */
package tds.statref;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.livefront.bridge.Bridge;
import com.livefront.bridge.SavedStateHandler;

import tds.http.HttpServer;
import tds.jni.MarkupInterface;
import tds.jni.ShadowSvrInterface;
import tds.statref.model.StorageHelper;
import tds.statref.model2.ContentType;
import tds.statref.util.AppInitializer;
import tds.statref.util.AppSettings;
import tds.statref.util.AssetUtils;
import tds.statref.util.ClientConfig;
import tds.statref.util.TtsManager;

public class STATRefApplication extends MultiDexApplication {

	private static Context appContext;
	private static TtsManager ttsManager;

	public static Context getAppContext() {
		return appContext;
	}
	
	public static TtsManager getTtsManager() {
		return ttsManager;
	}

	@Override
	public void onCreate() {
		// Set first so code run by the initializers below can already use getAppContext.
		STATRefApplication.appContext = getApplicationContext();
		AppInitializer.init();
		Bridge.initialize(getApplicationContext(),
				new SavedStateHandler() {
					@Override
					public void restoreInstanceState(Object object, Bundle bundle) {
						if (object instanceof StateHolder) {
							((StateHolder) object).restoreState(bundle);
						}
					}
					
					@Override
					public void saveInstanceState(Object obj, Bundle outState) {
						if (obj instanceof StateHolder) {
							((StateHolder) obj).saveState(outState);
						}
					}
				});
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		AppSettings.initDeviceId(this);
		MarkupInterface.markLoaded();
		final String root = StorageHelper.getDirPath(ContentType.Internal);
		// The executable path and stem list both live in the internal content directory; root is
		// concatenated directly, so it must end with a separator.
		ShadowSvrInterface.setExePath(root + "shadowsvr.exe", root,
				AppSettings.getDeviceId());
		AssetUtils.copyAsset("StemList.txt", root + "StemList.txt",
				getApplicationContext());
		ShadowSvrInterface.loadStemList(root + "StemList.txt");
		ClientConfig.load(this);
		HttpServer.instance.start();
		ttsManager = new TtsManager(appContext);
		super.onCreate();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		ttsManager.shutdownIfIdle();
	}
}
