package tds.statref.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tds.statref.util.AesCipher;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;

/**
 * Manages account settings for the app, stored in the local database.
 */
public final class AccountSettings
{

	/**
	 * Initializes a new instance of the AccountSettings class.
	 * @param applicationContext The Android application context.
	 */
	public AccountSettings(final Context applicationContext)
	{
		this.context = applicationContext;
	}

	/**
	 * Contains the session ID.
	 */
	public String sessionId = "";

	/**
	 * Contains the name of the user.
	 */
	public String user = "";

	/**
	 * Contains the password for the user.
	 */
	public String password = "";
	
	/**
	 * Contains the group alias.
	 */
	public String groupAlias = "";
	
	/**
	 * Contains a flag indicating if the password was remembered.
	 */
	public boolean rememberPass = true;
	
	/**
	 * Contains a flag indicating if the user wishes to sign in automatically.
	 */
	public boolean autoLogin = false;
	
	/**
	 * The last tab that the user clicked during the login.
	 */
	public String loginTab = "";
	
	/**
	 * Override flag for the tablets to override the default tablet setting.
	 */
	public int tabletOverride = 0;

	/**
	 * True if the user has accepted the End user license agreement (EULA).
	 */
	public boolean acceptedEula = false;

	/**
	 * The offline-mode switch, which the login screens turn off. It is not a column of the
	 * settings table, so save and load leave it as it is.
	 */
	public boolean offlineEnabled = false;
	
	/**
	 * The Android application context.
	 */
	private final Context context;
	
	/**
	 * The database helper that will open the database.
	 */
	private SettingsDbHelper dbHelper;
	
	/**
	 * The SQLite database for the application.
	 */
	private SQLiteDatabase database;
	
	/**
	 * Loads the settings from the local device storage.
	 */
	public final void load()
	{
		boolean isLoaded = false;

		// Each load and save creates a new helper and closes it before returning.
		this.openDatabase();
		Tracker.track(TrackerConfig.SETTINGS);
		// The query has no filter. Only the first row is read.
		final Cursor results = this.database.query("settings", new String[] {
			"_id", "sessionid", "user", "pass", "groupalias",
			"rememberpass", "autologin", "logintab", "tabletoverride",
			"acceptedeula", "flags"
		}, null, null, null, null, null);

		// When no row exists, the current field values are inserted as defaults. The update in
		// save needs that row to exist.
		if (results != null && results.getCount() > 0)
		{
			isLoaded = true;

			results.moveToFirst();

			// readString returns an empty string for a missing column, and that empty string is
			// then decrypted.
			this.sessionId = AesCipher.decrypt(readString(results, "sessionid"));
			this.user = AesCipher.decrypt(readString(results, "user"));
			this.password = AesCipher.decrypt(readString(results, "pass"));
			this.groupAlias = AesCipher.decrypt(readString(results, "groupalias"));
			// Flags are stored as text, and only "1" counts as true.
			this.rememberPass = readString(results, "rememberpass").equals("1");
			this.autoLogin = readString(results, "autologin").equals("1");
			this.loginTab = readString(results, "logintab");
			// A missing tabletoverride column falls back to 0 instead of failing.
			final int colIndex = results.getColumnIndex("tabletoverride");
			if(colIndex < results.getColumnCount() && colIndex >= 0) {
				this.tabletOverride = results.getInt(colIndex);
			}
			else {
				this.tabletOverride = 0;
			}
			
			this.acceptedEula = readString(results, "acceptedeula").equals("1");
			// The flags value is read but discarded. It is always written as an empty string.
			readString(results, "flags");
		}
		if (results != null)
		{
			results.close();
		}

		if (!isLoaded)
		{
			Tracker.track(TrackerConfig.SETTINGS);
			final ContentValues config = new ContentValues();
			config.put("sessionid", AesCipher.encrypt(this.sessionId));
			config.put("user", AesCipher.encrypt(this.user));
			config.put("pass", AesCipher.encrypt(this.password));
			config.put("groupalias", AesCipher.encrypt(this.groupAlias));
			config.put("rememberpass", toFlag(this.rememberPass));
			config.put("autologin", toFlag(this.autoLogin));
			config.put("logintab", this.loginTab);
			config.put("tabletoverride", this.tabletOverride);
			config.put("acceptedeula", toFlag(this.acceptedEula));
			config.put("flags", "");

			this.database.insert("settings", null, config);
		}

		// Closing the helper also closes the database obtained from it.
		this.dbHelper.close();
	}

	/**
	 * Reads a string value from the query.
	 * @param results The query results.
	 * @param column The column name.
	 * @return Returns the string data from the column.
	 */
	private static String readString(final Cursor results, final String column)
	{
		String val = "";
		final int colIndex = results.getColumnIndex(column);
		if(colIndex < results.getColumnCount() && colIndex >= 0) {
			val = results.getString(colIndex);
		}
		return val;
	}

	/**
	 * Converts a flag into a string to be stored in a database table.
	 * @param value The flag value to convert to a string.
	 * @return Returns the string equivalent of the flag.
	 */
	private static String toFlag(final boolean value)
	{
		// Produces the "1"/"0" text that load compares against.
		return value ? "1" : "0";
	}
	
	/**
	 * Saves the current settings to the database.
	 */
	public final void save()
	{
		this.openDatabase();
		final ContentValues config = new ContentValues();
		config.put("sessionid", AesCipher.encrypt(this.sessionId));
		config.put("user", AesCipher.encrypt(this.user));
		config.put("pass", AesCipher.encrypt(this.password));
		config.put("groupalias", AesCipher.encrypt(this.groupAlias));
		config.put("rememberpass", toFlag(this.rememberPass));
		config.put("autologin", toFlag(this.autoLogin));
		config.put("logintab", this.loginTab);
		config.put("tabletoverride", this.tabletOverride);
		config.put("acceptedeula", toFlag(this.acceptedEula));
		config.put("flags", "");

		// The update has no where clause, so it rewrites every row. If load never inserted a row,
		// nothing is stored.
		this.database.update("settings", config, null, null);

		Tracker.track(TrackerConfig.SETTINGS);
		this.dbHelper.close();
	}
	
	/**
	 * Opens the database.
	 */
	private void openDatabase()
	{
		this.dbHelper = new SettingsDbHelper(this.context);
		this.database = this.dbHelper.getWritableDatabase();
	}
	
	/**
	 * The helper class that handles database creation and updates.
	 */
	private static final class SettingsDbHelper extends SQLiteOpenHelper
	{
		/**
		 * Initializes a new instance of the SettingsDbHelper class.
		 * @param context The Android application context.
		 */
		SettingsDbHelper(final Context context)
		{
			// The database file is "data" at schema version 4. Raising the version number triggers
			// onUpgrade.
			super(context, "data", null, 4);
		}
		
		/**
		 * Called when the database is first created.
		 */
		@Override
		public final void onCreate(final SQLiteDatabase db) 
		{
			// create the tables for the first time
			db.execSQL("create table settings (_id integer primary key autoincrement, sessionid text not null, user text not null, pass text not null, groupalias text not null, rememberpass text not null, autologin text not null, logintab text not null, tabletoverride integer, acceptedeula text not null, flags text not null);");
		}
		
		/**
		 * Called when the database needs to be updated; drops and recreates the settings table.
		 */
		@Override
		public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) 
		{
			// Upgrading discards all stored settings, including credentials and EULA acceptance.
			// The next load inserts default values.
			db.execSQL("DROP TABLE IF EXISTS settings");
			onCreate(db);
		}
	}

}
