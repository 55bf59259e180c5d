/*
 * Runs the user-name login screen, where the text typed as the user name doubles as a command line
 * for local maintenance actions. attemptLogin first checks for the EULA reset and the bookmark
 * list, move and delete commands. A handled command restarts the login check timer and stops
 * there; anything else is validated and sent to loginTask with the device id. onPause copies the
 * form into accountPrefs and onResume copies it back. onResume also runs attemptLogin once by
 * itself when the shared first-resume flag is set and auto-login applies.
 */
package tds.statref;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import tds.statref.model.LinkResolver;
import tds.statref.model.NoteStore;
import tds.statref.util.AppSettings;
import tds.statref.util.StringUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

public class UserLoginActivity extends LoginActivityBase {

    /**
     * Wired to btnUserLogin in onCreate.
     */
    public View.OnClickListener loginClickListener = new View.OnClickListener() {

        @Override
        public final void onClick(View v) {
            attemptLogin();
        }

    };

    private final void attemptLogin()
    {
        // Returns at once, doing nothing, unless LoginActivity.isCheckDue() is true. This gate
        // applies to commands and logins alike.
        if (!LoginActivity.isCheckDue()) return;
        boolean commandHandled = false;
        // Both static LinkResolver flags are reset at every attempt that passes the gate, before
        // any command or login runs. TitleListActivity reads offlineDisabled to route alerts.
        LinkResolver.offlineDisabled = false;
        LinkResolver.useLocalAssets = false;

    	TextView txtUser = (TextView)findViewById(R.id.txtUser);
        TextView txtPass = (TextView)findViewById(R.id.txtPass);

        String user = txtUser.getText().toString();
        // Don't trim the password!
        String pass = txtPass.getText().toString();

        // Backdoors for development/debugging
        String userTrimmed = "";
        if (StringUtils.isEmpty(user) == false) {
            // Matching uses this lower-cased, trimmed copy, so "  Show EULA " is recognised. The
            // login below still sends the raw text.
            userTrimmed = user.toLowerCase(Locale.US).trim();
            if (userTrimmed.equals("show eula") || userTrimmed.equals("reset eula")) {
                // acceptedEula is cleared and saved before the EULA screen opens, so the agreement
                // has to be accepted again. Request code 1 identifies its result.
                accountPrefs.acceptedEula = false;
                this.accountPrefs.save();
                Intent eulaIntent = new Intent(this, EulaActivity.class);
                this.startActivityForResult(eulaIntent, 1);
                commandHandled = true;
            } else if (userTrimmed.equals("bookmarks list") || userTrimmed.equals("bookmark list")) {
                NoteStore store = new NoteStore(this, "orphaned_bookmarks");
                // Shows the subscription ids that NoteStore reports, one per line, or a fixed
                // message when the list is empty.
                List<String> subs = store.getSubscriptionIds();
                String message;
                if (subs.size() == 0 ) {
                    message = "No bookmarks were found on this device.";
                }
                else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("The following subscriptions have bookmarks stored on this device:\n\n");
                    for (int i = 0; i < subs.size(); i++)
                    {
                        sb.append(subs.get(i));
                        sb.append("\n");
                    }
                    sb.append("\nYou can move bookmarks from one account to another with the command:\n\n");
                    sb.append("bookmarks move source destination\n\n(Replace the terms 'source' and 'destination' with subscription names as seen above)");
                    message = sb.toString();
                }
                Utilities.showAlert(this, message);
                commandHandled = true;
            } else if ((userTrimmed.startsWith("bookmarks move") || userTrimmed.startsWith("bookmark move")
                    || userTrimmed.startsWith("bookmarks merge") || userTrimmed.startsWith("bookmark merge"))) {
                // Splits the original-case text on single spaces, so account names keep their
                // case, and exactly four words are needed. Example: "bookmarks move Alpha Beta"
                // gives words[2]="Alpha" and words[3]="Beta". A doubled space adds an empty word
                // and yields the syntax message.
                String[] words = user.trim().split(" ");
                String message;
                if (words.length != 4) {
                    message = "Syntax error. Example usage:\n\nbookmarks move SourceAccount TargetAccount\n\n(Replace the terms 'SourceAccount' and 'TargetAccount' with subscription names as seen in the output of the 'bookmarks list' command.)";
                }
                else {
                    String acctFrom = words[2];
                    String acctTo = words[3];
                    NoteStore store = new NoteStore(this, acctTo);
                    int count = store.updateSubscriptionId(acctFrom, acctTo);
                    // The wording follows the count: 1 gives "1 bookmark was", and 0 gives "0
                    // bookmarks were" plus the case-sensitivity hint, which shows only when
                    // nothing moved.
                    message = count + " bookmark" + (count == 1 ? " was" : "s were") + " transfered from " + acctFrom + " to " + acctTo + "\n\nNote: Offline-mode bookmarks are not compatible with online-mode bookmarks." + (count > 0 ? "" : "\n\n(Subscription names are CaSe SeNSiTiVe in this command)");
                }

                Utilities.showAlert(this, message);
                commandHandled = true;
            } else if (userTrimmed.startsWith("bookmark clear") || userTrimmed.startsWith("bookmarks clear")
                    || userTrimmed.startsWith("bookmark delete") || userTrimmed.startsWith("bookmarks delete")) {
                String[] words = user.trim().split(" ");
                String acct = null;
                String message;
                // Two words target all subscriptions (acct stays null), three limit the deletion
                // to words[2], and more show the usage message. A doubled space likewise counts as
                // an extra word.
                if (words.length == 3) {
                    acct = words[2];
                } else if (words.length > 3) {
                    message = "Syntax error. Example usage:\n\nbookmarks delete\n\nor, to limit deletion to a single subscription's bookmarks:\n\nbookmarks delete SubscriptionName";
                    Utilities.showAlert(this, message);
                    commandHandled = true;
                }

                // Nothing is deleted here; the request goes to ConfirmDialog under the
                // "deletebookmarks" tag with acct attached.
                if (commandHandled == false) {
                    String warningMessage = "Are you sure you want to delete all bookmarks for " + (acct == null ? "all subscriptions?" : " subscription '" + acct + "'?") ;
                    ConfirmDialog.showConfirm("deletebookmarks", this, this, "Delete bookmarks?", warningMessage, acct);
                    commandHandled = true;
                }
            } else if (userTrimmed.contains(" ")) {
                Utilities.showToastWithDuration(this, "User names may not contain spaces.", true);
                commandHandled = true;
            }
        }

        // Every handled command, including refused names and syntax errors, restarts the check
        // timer and ends without logging in.
        if (commandHandled)
        {
            LoginActivity.resetCheckTimer(true);
            return;
        }

    	if (StringUtils.isEmpty(user))
    	{
            Utilities.showToastWithDuration(this, "Please enter a user name.", true);
            return;
        } else if (StringUtils.isEmpty(pass))
    	{
            Utilities.showToastWithDuration(this, "Please enter a password.", true);
            return;
    	}

        // Shows the in-progress state, then keeps the started request in loginRequest. user and
        // pass are passed untrimmed.
        this.showLoggingIn();
        loginRequest = loginTask.start(AppSettings.getDeviceId(), user, pass);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	Tracker.trace(TrackerConfig.DEFAULT);

        // Set up UI with user login layout
        setContentView(R.layout.user_login_screen);

        Button btnUserLogin = (Button)findViewById(R.id.btnUserLogin);
        btnUserLogin.setOnClickListener(loginClickListener);
    }

    @Override
    public void onPause() {
        Tracker.trace(TrackerConfig.DEFAULT);

        TextView txtUser = (TextView)findViewById(R.id.txtUser);
        CheckBox cbRemember = (CheckBox)findViewById(R.id.cbRememberPassword);
        CheckBox cbAuto = (CheckBox)findViewById(R.id.cbAutoLogin);
        accountPrefs.user = txtUser.getText().toString();
        accountPrefs.rememberPass = cbRemember.isChecked();
        // The password is kept only while remember-password is checked; otherwise the stored value
        // is replaced with "".
        if (accountPrefs.rememberPass) {
            TextView txtPass = (TextView)findViewById(R.id.txtPass);
            // Don't trim the password!
            accountPrefs.password = txtPass.getText().toString();
        } else {
            accountPrefs.password = "";
        }
        accountPrefs.autoLogin = cbAuto.isChecked();
        accountPrefs.loginTab = "user";

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker.trace(TrackerConfig.DEFAULT);

        TextView txtUser = (TextView)findViewById(R.id.txtUser);
        TextView txtPass = (TextView)findViewById(R.id.txtPass);
        CheckBox cbRemember = (CheckBox)findViewById(R.id.cbRememberPassword);
        CheckBox cbAuto = (CheckBox)findViewById(R.id.cbAutoLogin);

        // Restores what onPause saved, so the password field comes back empty when
        // remember-password was off.
        txtUser.setText(accountPrefs.user);
        txtPass.setText(accountPrefs.password);
        cbRemember.setChecked(accountPrefs.rememberPass);
        cbAuto.setChecked(accountPrefs.autoLogin);

        updateOfflineButtons();

        // The flag is cleared first, so auto-login runs only on a resume that finds it set, and
        // only if autoLogin is checked and the EULA is accepted.
        if (LoginActivity.isFirstResume) {
            LoginActivity.isFirstResume = false;
            if (accountPrefs.autoLogin && accountPrefs.acceptedEula) {
                attemptLogin();
            }
        }
    }
}
