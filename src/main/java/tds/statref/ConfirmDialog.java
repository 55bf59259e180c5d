/*
 * Shows a Yes/No alert and reports the answer through ConfirmCallback, handing back the caller's
 * cmd string and data object so one callback can serve several prompts. Utilities.dialogShowing is
 * raised just before the dialog appears. Each of the three ways out (Yes, No, cancel) lowers it
 * again before calling back.
 */
package tds.statref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import tds.statref.util.Utilities;

public final class ConfirmDialog {

    public interface ConfirmCallback {
        /**
         * confirmed is true only for the Yes button; cmd and data are exactly the values given to
         * showConfirm.
         */
        void onConfirmed(String cmd, boolean confirmed, Object data);
    }

    /**
     * callback is called on every exit path without a null check, so it must not be null.
     */
    public static void showConfirm(final String cmd, final ConfirmCallback callback, Context context, String title, String message, final Object data) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Utilities.dialogShowing = false;
                callback.onConfirmed(cmd, true, data);
            }
        });
        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Utilities.dialogShowing = false;
                callback.onConfirmed(cmd, false, data);
            }
        });
        // Closing the dialog with back or a tap outside answers No.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Utilities.dialogShowing = false;
                callback.onConfirmed(cmd, false, data);
            }
        });
        // The flag is set before show(), and either button or a cancel clears it before the
        // callback runs.
        Utilities.dialogShowing = true;
        dialog.show();
    }
}
