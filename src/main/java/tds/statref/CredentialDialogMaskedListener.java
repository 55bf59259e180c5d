/*
 * Dialog button listener that, when clicked, wraps the EditText's current text in a masked
 * Credentials and passes it to the callback together with its key.
 */
package tds.statref;

import android.content.DialogInterface;
import android.widget.EditText;

final class CredentialDialogMaskedListener implements DialogInterface.OnClickListener
{
	final CredentialDialog.Callback callback;
	final String key;
	final EditText text;

	CredentialDialogMaskedListener(CredentialDialog.Callback callback, String key, EditText text)
	{
		this.callback = callback;
		this.key = key;
		this.text = text;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		callback.onCredentials(key, new Credentials(true, text.getText().toString()));
	}
}
