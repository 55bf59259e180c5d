package tds.jni;

import java.io.File;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the app's native library (the natives of ShadowSvrInterface), as a Robolectric shadow
 * registered in robolectric.properties. Only the natives reached without an offline licence have
 * bodies; every other native keeps Robolectric's default (no result). The licence natives can verify
 * nothing, so they never pass: the certificate list is "NOT STARTED" while no certificate files exist
 * and "INVALID" once they do, and signing refuses.
 */
@Implements(ShadowSvrInterface.class)
public class NativeLibraryShadow {
	static String dataPath;

	@Implementation
	protected void SetExePath(String exePath, String dataPath, String sdcardPath) {
		NativeLibraryShadow.dataPath = dataPath;
	}

	@Implementation
	protected String GenerateTemporaryDeviceId() {
		return UUID.randomUUID().toString();
	}

	@Implementation
	protected String GetCertificateTitleList() {
		boolean installed = dataPath != null
				&& new File(dataPath, "config").exists() && new File(dataPath, "config_s").exists();
		return installed ? "INVALID" : "NOT STARTED";
	}

	@Implementation
	protected String SignString(String response) {
		return "";
	}
}
