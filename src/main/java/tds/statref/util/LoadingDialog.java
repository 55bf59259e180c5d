/*
 * show builds the dialog in code each time: a horizontal layout with 16 dp padding holds an
 * indeterminate spinner and, when the message is not empty, a text view to its right. The title
 * feature is requested before setContentView, because Android allows window features only before
 * content is added. Cancelability and the listener are set before the dialog is shown. show
 * returns the dialog already visible, so the caller holds it and dismisses it when the request
 * ends.
 */
package tds.statref.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A busy indicator shown while a request runs: a spinning progress bar and an optional message.
 * It is a plain Dialog, not a ProgressDialog, so no progress can be set on it.
 */
public class LoadingDialog extends Dialog {
	public LoadingDialog(Context context) {
		super(context);
	}

	/**
	 * Shows a loading dialog that cannot be cancelled.
	 */
	public static LoadingDialog show(Context context, String message) {
		// The listener is null because this dialog cannot be cancelled.
		return show(context, message, false, null);
	}

	/**
	 * Shows a loading dialog. When it is cancelled, cancelListener receives this dialog.
	 */
	public static LoadingDialog show(Context context, String message, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		LoadingDialog dialog = new LoadingDialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		int padding = Utilities.dpToPx(context, 16);
		layout.setPadding(padding, padding, padding, padding);
		ProgressBar bar = new ProgressBar(context);
		bar.setIndeterminate(true);
		layout.addView(bar);
		// A null or empty message adds no text view, so only the spinner shows.
		if (!StringUtils.isEmpty(message)) {
			TextView text = new TextView(context);
			text.setText(message);
			text.setPadding(padding, 0, 0, 0);
			layout.addView(text);
		}
		dialog.setContentView(layout);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}
}
