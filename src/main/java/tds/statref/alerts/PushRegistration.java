/*
 * Gets a Firebase token for push notifications and caches it in private shared preferences
 * together with the app's version code. A cached token is reused only while that version code is
 * unchanged. register first checks Play services, then either reports the cached token or requests
 * a new one. Results reach the caller by filling the args of a UiTask and running it on the UI
 * thread.
 */
package tds.statref.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import tds.statref.util.UiTask;
import tds.statref.util.Utilities;

public final class PushRegistration
{
    /**
     * Serialises calls to register. The Firebase callback runs later, after the lock has been
     * released.
     */
    private final static Object lock = new Object();

    /**
     * Request code of the Play services error dialog; nothing here waits for its result.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * The version code is stored with the token so that an app update invalidates the cached
     * token.
     */
    private static int getAppVersion(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The app's own package is always installed, so this should not happen.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String getRegistrationId(Activity activity)
    {
        return loadRegistrationId(activity);
    }

    public static void storeRegistration(Activity activity, String deviceToken)
    {
        // Uses the same preferences file and keys that loadRegistrationId reads. apply writes to
        // disk in the background.
        SharedPreferences prefs = activity.getSharedPreferences("tds.statref.newsalerts.gcm", Context.MODE_PRIVATE);
        int appVersion = getAppVersion(activity);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", deviceToken);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }

    public static void register(final Activity activity, final UiTask successTask, final UiTask failureTask)
    {
        synchronized (lock)
        {
            final boolean success;

            GoogleApiAvailability gcmPlayServiceChecker = GoogleApiAvailability.getInstance();

            if (gcmPlayServiceChecker != null)
            {
                int result = gcmPlayServiceChecker.isGooglePlayServicesAvailable(activity);

                // 0 means the play services are available
                if (result == 0)
                {
                    success = true;
                }
                else
                {
                    // A problem the user can fix gets the Play services dialog; anything else gets
                    // a plain alert. Both paths still run failureTask.
                    if (gcmPlayServiceChecker.isUserResolvableError(result))
                    {
                        Dialog dialog = gcmPlayServiceChecker.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST);
                        dialog.show();
                    }
                    else
                    {
                        Utilities.showAlert(activity, "This device does not support Firebase Cloud Messaging, so push notifications are unavailable.");
                    }

                    success = false;
                }
            }
            else
            {
                success = false;
            }

            if(success)
            {
                String deviceToken = loadRegistrationId(activity);

                // The token is empty when none is cached or when it was stored under another app
                // version.
                if (deviceToken.isEmpty())
                {
                    // The token is fetched asynchronously, and the listener runs after register
                    // has returned.
                    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(
                            new OnCompleteListener<InstanceIdResult>()
                            {
                                @Override
                                public void onComplete(Task<InstanceIdResult> firebaseInstanceIdResult)
                                {
                                    if (firebaseInstanceIdResult.isSuccessful())
                                    {
                                        InstanceIdResult iid = firebaseInstanceIdResult.getResult();
                                        String newTokenId = iid.getToken();

                                        storeRegistration(activity, newTokenId);
                                        // On success, args holds exactly one element: the token
                                        // string.
                                        successTask.args = new Object[] { newTokenId };
                                        activity.runOnUiThread(successTask);
                                    }
                                    else
                                    {
                                        // A token failure passes a message, whereas a Play
                                        // services failure passes empty args, so failureTask can
                                        // tell the two cases apart.
                                        failureTask.args = new Object[] { "Unable to register this device for push notifications at this time.  Please try again later." };
                                        activity.runOnUiThread(failureTask);
                                    }
                                }
                            }
                    );
                }
                else
                {
                    successTask.args = new Object[] { deviceToken };
                    activity.runOnUiThread(successTask);
                }
            }
            else
            {
                failureTask.args = new Object[] { };
                activity.runOnUiThread(failureTask);
            }
        }
    }

    private static String loadRegistrationId(Activity activity)
    {
        SharedPreferences prefs = activity.getSharedPreferences("tds.statref.newsalerts.gcm", Context.MODE_PRIVATE);

        String registrationId = prefs.getString("registration_id", "");

        if (registrationId.isEmpty())
        {
            return "";
        }

        // The Integer.MIN_VALUE default makes a token saved without a version code fail the check
        // below.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(activity);

        if (registeredVersion != currentVersion)
        {
            return "";
        }

        return registrationId;
    }
}
