/*
 * Shows one page of a title's table of contents and drives the title-management actions offered on
 * it: search, moving the title between storage locations, deleting it, and updating it.
 * onCreateView reads its arguments or saved state, issues one fetch through RemoteApi, and shows
 * progress. Every answer returns through onResult, dispatched on ApiMethod. TOC pages are bound
 * through bindToc, title details and images patch the list header, and a delete is chained through
 * deactivation and a certificate sync. ConfirmDialog answers come back to onConfirmed by string
 * key. One shared dialog field carries all progress display, and a launcher must be set before the
 * view is created.
 */
package tds.statref;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tds.jni.ShadowSvrInterface;
import tds.statref.api.RemoteApi;
import tds.statref.api.RequestListener;
import tds.statref.api.RequestTask;
import tds.statref.api.ResultListener;
import tds.statref.imagecache.TitleEntry;
import tds.statref.imagecache.TitleListAdapter;
import tds.statref.imagecache.TocInfo;
import tds.statref.imagecache.TocLoader;
import tds.statref.imagecache.TocNode;
import tds.statref.model.AckResource;
import tds.statref.model.DeletedContent;
import tds.statref.model.FxBundle;
import tds.statref.model.FxBundleHashResource;
import tds.statref.model.FxDownloader;
import tds.statref.model.LinkResolver;
import tds.statref.model.MoveTask;
import tds.statref.model.OfflineAccountResource;
import tds.statref.model.Resource;
import tds.statref.model.ResourceCache;
import tds.statref.model.ResourceRequest;
import tds.statref.model.SearchResponse;
import tds.statref.model.StorageHelper;
import tds.statref.model.TitleImage;
import tds.statref.model.TitleInfo;
import tds.statref.model.TitleSession;
import tds.statref.model2.ApiMethod;
import tds.statref.model2.ContentType;
import tds.statref.model2.DeleteResultCode;
import tds.statref.util.AppSettings;
import tds.statref.util.ClientConfig;
import tds.statref.util.LoadingDialog;
import tds.statref.util.StringUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

public class TocFragment extends Fragment implements DialogInterface.OnCancelListener, View.OnClickListener, SearchQueryBinder, ResultListener, RequestListener, NavigatorAware, LauncherAware, ConfirmDialog.ConfirmCallback
{
	/**
	 * Rebuilt by bindToc under lock each time a TOC page arrives; title details and the image are
	 * pushed into it later as they arrive.
	 */
	TitleListAdapter tocAdapter;
	/**
	 * Remembered from a confirmed move so that onResume can show the move dialog again with the
	 * same storage names.
	 */
	ContentType fromStorage, toStorage;
	/**
	 * Request handles returned by RemoteApi; onResume checks whether they are finished to restore
	 * a matching dialog. deactivateTask holds both the BeginDeactivate and the Deactivate request
	 * in turn.
	 */
	RequestTask moveTask, deleteTask, deactivateTask, syncTask;
	/**
	 * The single progress dialog on screen; showProgress and showMoveProgress dismiss whatever is
	 * here before replacing it.
	 */
	Dialog dialog;
	/**
	 * Guards titleDetails, titleImage and tocAdapter between bindToc and onResult; the nested
	 * synchronized blocks on it in onResult are allowed because Java monitors are reentrant.
	 */
	private Object lock = new Object();
	/**
	 * Built with this fragment as both result and request listener, so all answers, progress
	 * events and failures come back to onResult, onEvent and onFailure.
	 */
	private RemoteApi tocLoader;
	/**
	 * Last TOC page received; null until a TocPage result arrives, except for the medcalc and
	 * unavailable cases built locally in onCreateView.
	 */
	private TocLoader tocData;
	private TitleInfo titleDetails = null;
	private TitleImage titleImage = null;
	/**
	 * Navigation state read in onCreateView and written in onSaveInstanceState; when arguments
	 * exist, a missing offset or level becomes -1 rather than these initial values.
	 */
	public int fxId = 0;
	public int docId = 0;
	public int endDoc = 0;
	public int offset = 0;
	public int level = 1;
	public String docAddress = "";
	public String queryEntry = "";
	public String title = "";
	public boolean parent = false;
	/**
	 * When true, title details and image are fetched and the adapter receives fxId so it can show
	 * the info header.
	 */
	private boolean showInfo = false;	
	private Launcher launcher;
	SearchQueryListener searchListener;
	private View rootView;
	Navigator navigator;
	/**
	 * Forwards every edit of the search box to searchListener; only afterTextChanged does any
	 * work.
	 */
	private TextWatcher searchWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			
		}
		
		@Override
		public void afterTextChanged(Editable s)
		{
			if (searchListener != null)
			{
				TextView search = (TextView)rootView.findViewById(R.id.txtSearch);
				searchListener.onQueryChanged(search.getText().toString());
			}
		}
	};		
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b)
	{
		super.onCreate(b);
		
		Tracker.begin(TrackerConfig.TOC);
			
			// Without a launcher no navigation can work, so a login error is shown and an empty
			// layout returned; rootView then stays null, which onPause and onResume check for.
			if (launcher == null)
			{
				Utilities.showLoginError(getActivity() , null, false);
				return new LinearLayout(getActivity()); 
			}

			// Saved state wins over the fragment arguments. onSaveInstanceState writes neither
			// queryentry nor name, so after a restore the search box and title start empty and the
			// label shows Loading... until the page binds.
			Bundle args = b == null ? getArguments() : b;
			
			if (args != null)
			{
				queryEntry = Utilities.nullToEmpty(args.getString("queryentry"));
				showInfo = args.getBoolean("showinfo", false);
				parent = args.getBoolean("parent", false);
				docAddress = Utilities.nullToEmpty(args.getString("docaddress"));
				fxId = Utilities.getIntOrDefault(args.getSerializable("fxid"), 0);
				docId = Utilities.getIntOrDefault(args.getSerializable("docid"), 0);
				endDoc = Utilities.getIntOrDefault(args.getSerializable("enddoc"), 0);
				// Offset and level default to -1 here, unlike the field initializers.
				offset = Utilities.getIntOrDefault(args.getSerializable("offset"), -1);
				level = Utilities.getIntOrDefault(args.getSerializable("level"), -1);
				// Forces the info header for top-level pages: for example parent true with level 1
				// gives true, and level 0 gives true whatever else is set.
				showInfo = showInfo || (parent && level == 1) || level == 0;
				title = Utilities.nullToEmpty(args.getString("name"));
			}
					
			rootView = inflater.inflate(R.layout.toc_screen, container, false);
	
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			rootView.setLayoutParams(param);
			ImageView backButton = (ImageView)rootView.findViewById(R.id.btnBack);
			backButton.setOnClickListener(this);
			ImageView menubtn = (ImageView)rootView.findViewById(R.id.ivMenuOpen);
			
			// Single-pane layouts have no side menu, so the menu button is hidden instead of
			// wired.
			if (ClientConfig.singlePane)
			{
				menubtn.setVisibility(View.GONE);
			}
			else
			{
				menubtn.setOnClickListener(this);
			}
			
			ImageView searchButton = (ImageView)rootView.findViewById(R.id.ivSearchButton);
			searchButton.setOnClickListener(this);
			TextView query = (TextView)rootView.findViewById(R.id.txtSearch);
			query.setText(queryEntry);
			query.addTextChangedListener(searchWatcher);
			query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			query.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// Only the search action is consumed; returning false for others lets the
					// default editor handling run.
					if (actionId == EditorInfo.IME_ACTION_SEARCH)
					{
						performSearch();
						return true;
					}
					return false;
				}
			});
			
			((TextView)rootView.findViewById(R.id.lblTitle)).setOnClickListener(this);
			
			// Placeholder until bindToc replaces it with the root entry's title.
			setTitle(StringUtils.isEmpty(title) ? "Loading..." : title);
			
			tocLoader = new RemoteApi(this, this);
			
			// Three sources are tried in order: a title id, then a document address, then nothing,
			// which ends with an empty view.
			if (fxId != 0)
			{
				// With local assets, the search box is hidden when the cache has no entry for the
				// title or the entry is a dictionary.
				if (LinkResolver.useLocalAssets)
				{
					TitleEntry e = ResourceCache.getEntry(fxId);
					
					if (e == null || e.isDictionary)
					{
						((LinearLayout) rootView.findViewById(R.id.llhSearchBox)).setVisibility(View.GONE);
					}
				}
				
				if (showInfo)
				{
					tocLoader.fetchTitleDetails(fxId);
					tocLoader.loadTitleImage(fxId, getActivity());
				}

				// For the medcalc title without local assets, no request is made; a TOC with a
				// root title and one blank node is built so the adapter has a row, and no progress
				// dialog is opened because nothing is pending.
				if (!LinkResolver.useLocalAssets && fxId == LinkResolver.medCalcTitleId)
				{
					tocData = new TocLoader();
					tocData.rootEntry = new TocNode();
					tocData.rootEntry.title = getString(R.string.medcalcTitle) +" Complete"; 
					tocData.entries = new ArrayList<>();
					tocData.entries.add(new TocNode());
					bindToc();
				}
				else
				{
					// Parent requests come from the single-pane back button, which launches with
					// parent true; a positive docId asks for a range; otherwise the title's first
					// page is fetched.
					if (parent)
					{
						tocLoader.fetchTocPageParent(fxId, docId, offset, level, endDoc);
					}
					else if (docId > 0)
					{
						tocLoader.fetchTocPageRange(fxId, docId, offset, level, endDoc);
					}
					else
					{
						tocLoader.fetchTocPage(fxId);
					}
	
					// Dismissed again in onResult for the TOC page, or in onFailure.
					showProgress("");
				}
				
				// The banner text stays visible until the FXBundleHash result either hides it or
				// turns it into an update offer.
				if (LinkResolver.useLocalAssets && !LinkResolver.offlineDisabled && showInfo)
				{
					// Get the info for the update banner
					tocLoader.fetchFxBundleHash(fxId);
					(((TextView)rootView.findViewById(R.id.txtUpdateCheck))).setVisibility(View.VISIBLE);
				}
			}
			else if (!StringUtils.isEmpty(docAddress))
			{
				// load toc data
				if (showInfo)
				{
					tocLoader.fetchTitleDetailsByKey(docAddress);
				}
				
				// Unlike the fxId path, no progress dialog is shown while this page loads.
				tocLoader.fetchTocPageByDocAddress(docAddress, offset, level);
			}
			else
			{
				// Nothing identifies a page, so an error TOC is recorded and an empty layout
				// returned instead of rootView.
				tocData = new TocLoader();
				tocData.errorMessage = "Unavailable";
				setTitle("");
				Utilities.showToastWithDuration(getActivity(), "The Table of Contents was unable to load.", true);
				return new LinearLayout(getActivity());
			}
			
			return rootView;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// The dialog is dropped on pause so it does not outlive the screen; onResume shows it
		// again from the still-running task.
		dismissProgress();		
		Tracker.update(TrackerConfig.TOC);	
		
		if (rootView == null)
		{
			Utilities.showLoginError(getActivity() , null, false);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		Tracker.update(TrackerConfig.TOC);
		
		if (rootView == null)
		{
			Utilities.showLoginError(getActivity() , null, false);
			return;
		}
		
		// Only the first unfinished task, in the order move, delete, deactivate, sync, gets a
		// dialog back.
		if ((moveTask != null) && (!moveTask.isFinished()))
		{
			showMoveProgress(fromStorage, toStorage);
		}
		else if ((deleteTask != null) && (!deleteTask.isFinished()))
		{
			showProgress("Deleting title...");
		}
		else if ((deactivateTask != null) && (!deactivateTask.isFinished()))
		{
			showProgress("Deactivating title...");
		}
		else if ((syncTask != null) && (!syncTask.isFinished()))
		{
			showProgress("Syncing with server...");
		}
	}
	
	@Override 
	public void onSaveInstanceState(Bundle b)
	{
		super.onSaveInstanceState(b);		
		Tracker.update(TrackerConfig.TOC);
		// Keys match those read in onCreateView, so a recreated fragment issues the same fetch.
		b.putSerializable("fxid", fxId);
		b.putSerializable("showinfo", showInfo);
		b.putSerializable("parent", parent);
		b.putSerializable("docid", docId);
		b.putSerializable("enddoc", endDoc);
		b.putSerializable("offset", offset);
		b.putSerializable("level", level);
		b.putSerializable("docaddress", docAddress);
	}
	
	@Override 
	public void onCancel(DialogInterface dialog)
	{
		// Wired only to the move progress dialog; stopping the move makes the FXMove result report
		// a cancel instead of a failure.
		if (moveTask != null)
		{
			moveTask.requestStop();
		}
	}
	
	@Override
	public void onClick(View v)
	{	
		Activity act = getActivity();
		
		// Clicks that arrive after the fragment is detached are ignored.
		if (act == null)
		{
			return;
		}
		
		if (v.getId() == R.id.ivSearchButton)
		{
			performSearch();
			return;
		}
		
		if (v.getId() == R.id.ivMenuOpen)
		{
			navigator.showMenu();
			return;
		}
		
		if (v.getId() == R.id.btnDelete)
		{
			// Only asks; the deletion itself runs in onConfirmed under the key delete.
			ConfirmDialog.showConfirm("delete", this, act, "Delete title?", "Are you sure you want to delete this title from your device?", null);
			return;
		}
		
		if (v.getId() == R.id.btnOpenMedCalc)
		{
			Bundle b = new Bundle();
			launcher.launch(MedCalcActivity.class, b);
			return;
		}
		
		if (v.getId() == R.id.btnMove1 || v.getId() == R.id.btnMove2)
		{		
			// One move at a time; a second tap while a move runs only shows a toast.
			if (moveTask != null && !moveTask.isFinished())
			{
				Utilities.showToast(act, "Waiting for previous operation to stop...");
				return;
			}
			
			String filePathFx = ResourceCache.getStringResource(fxId);
			
			if (filePathFx == null)
			{
				return;
			}
			
			FxBundle fx = new FxBundle(filePathFx);
			// Each move button carries its source and destination as tags, which updateMoveButton
			// swaps after a successful move.
			ContentType from = (ContentType)v.getTag(R.id.tagFromStorage);
			ContentType to = (ContentType)v.getTag(R.id.tagToStorage);
				
				// The bundle already sits at the destination, so the button tags no longer match
				// the file system.
				if (fx.location == to)
				{
					Utilities.showToast(act, "This title is out of sync with the file system.  Please close this title and open it again.");
					return;
				}
				if (from == null)
				{
					return;
				}
				if (to == null)
				{
					return;
				}
				if (from == to)
				{
					return;
				}
							// A move needs the bundle size plus 10000 bytes free: for a
							// 5,000,000-byte title, at least 5,010,001 bytes must be free on the
							// target.
							long free = StorageHelper.getFreeBytes(to);
				String confirmMsg = "\n\nAvailable space: " + StorageHelper.formatByteSize(free) + 
						"\nRequired space: " + StorageHelper.formatByteSize(fx.size);
			if ((fx.size + 10000) > free)
			{
				Utilities.showToast(act, "Insufficient space to safely move this title." + confirmMsg);
				return;
			}
			
				// The pair is passed as a two-element array, which onConfirmed unpacks under the
				// key move.
				ConfirmDialog.showConfirm("move", this, act, "Move title?", 
						"Are you sure you want to move this title to " + to.toString() + " storage?" + confirmMsg, new ContentType[] { from, to });
				return;			
		}
		
		if (v.getId() == R.id.btnBack)
		{
			// In single pane, back goes up one TOC level by relaunching with the root entry's
			// range and parent true; a root at level 0 or none leads to the title list. In two
			// panes the navigator removes this fragment.
			if (ClientConfig.singlePane)
			{				
				if (tocData != null) 
				{
					TocNode d = tocData.rootEntry;
					
					if (d == null || d.level <= 0)
					{
						launcher.launch(TitleListActivity.class, new Bundle());
					}
					else
					{
						Bundle bndl = new Bundle();
						bndl.putInt("fxid", d.tocId);
						bndl.putInt("docid", d.startDoc);
						bndl.putInt("enddoc", d.endDoc);
						bndl.putInt("offset", d.offset);
						bndl.putInt("level", d.level);
						bndl.putBoolean("parent", true);
						launcher.launch(TocActivity.class, bndl);
					}
				}
				else
				{
					launcher.launch(TitleListActivity.class, new Bundle());
				}
			}
			else
			{
				navigator.dismiss(this);
			}
			
			return;
		}
		
		if (v.getId() == R.id.lblTitle)
		{
			Utilities.showToast(act, title);
			return;
		}

		// Remaining clicks are list rows, identified by their position stored under sr_index;
		// views without it are ignored.
		int index = Utilities.getIntOrDefault(v.getTag(R.id.sr_index), -1);
		
		if (index == -1)
		{		
			return;
		}
		
		Bundle b = new Bundle();
		
		// Leaf entries, or a tap on directToDocument, open the document, with suppresstocchange
		// set only for leaves; family entries open another TOC page for their range and level.
		if (v.getId() == R.id.directToDocument || !tocData.entries.get(index).isFamily)
		{			
			TocNode e = tocData.entries.get(index);
			b.putInt("fxid", e.tocId);
			b.putInt("docid", e.startDoc);
			b.putInt("offset", e.offset);
			if (! e.isFamily)
			{
				b.putBoolean("suppresstocchange", true);
			}
			b.putString("datemodified", e.docUrl);
			launcher.launch(DocumentActivity.class, b);
		}
		else
		{
			TocNode e = tocData.entries.get(index);
			b.putInt("fxid", e.tocId);
			b.putInt("docid", e.startDoc);
			b.putInt("enddoc", e.endDoc);
			b.putInt("offset", e.offset);
			b.putInt("level", e.level);
			b.putString("name", e.title);
			launcher.launch(TocActivity.class, b);
		}
	}
	
	/**
	 * An empty query does nothing. The medcalc title hands the query to MedCalcActivity, a title
	 * id searches within that title, and otherwise the search uses docAddress with the stemming
	 * and filter settings.
	 */
	public final void performSearch()
	{
		TextView txt = (TextView)rootView.findViewById(R.id.txtSearch);
		String query = txt.getText().toString();
		
		if (!StringUtils.isEmpty(query))
		{
			// Shown for the medcalc launch too; there no Search result follows, and the dialog
			// goes away when onPause dismisses it.
			showProgress("Searching...");
			
			if (fxId == LinkResolver.medCalcTitleId)
			{
    			Bundle b = new Bundle();
    			b.putString("query", query);
    			b.putBoolean("showresults", true);
    			launcher.launch(MedCalcActivity.class, b);
			}
			else if (fxId > 0)
			{
				tocLoader.search(query, String.valueOf(fxId));
			}
			else
			{
				tocLoader.search(query, "", docAddress, AppSettings.isStemmingEnabled(), AppSettings.getFilterFlags());
			}
		}
	}
	
	@Override
	public final void onConfirmed(String key, boolean confirmed, Object parameter)
	{		
		Activity act = getActivity();
		
		if (act == null)
		{
			return;
		}
		
	// Any exception in a confirmed action ends as a generic toast instead of propagating.
	try {
		if ((key.equals("update")) && (confirmed))
		{
			// An update runs only if ensureWifi allows it: the title is closed, its local bundle
			// deleted, download state reset, a new download started, and the app returns to the
			// title list.
			if (FxDownloader.ensureWifi(act))
			{
				ShadowSvrInterface.closeFx(fxId);
				String filePathFx = ResourceCache.getStringResource(fxId);
				if (filePathFx != null)
				{		
					FxBundle fx = new FxBundle(filePathFx);
					fx.delete();
				}
				FxDownloader.clearPendingSize(fxId);
				FxDownloader.setStatus(fxId, null);
				FxDownloader.startDownload(fxId);
				// close the current title and return to the list
				launcher.launch(TitleListActivity.class, new Bundle());
				
				// if we are a tablet
				if (launcher instanceof TabletActivity)
				{
					((TabletActivity)launcher).onDocumentRemoved(fxId);
				}
			}
		}
		else if ((key.equals("delete")) && (confirmed))
		{
			// confirmed delete
			String filePath = ResourceCache.getStringResource(fxId);
			
			if (filePath != null)
			{
				// The title is closed before its files are deleted; the outcome arrives as
				// FXDelete in onResult.
				ShadowSvrInterface.closeFx(fxId);
				FxBundle fx = new FxBundle(filePath);
				showProgress("Deleting title...");
				deleteTask = tocLoader.deleteFx(fx.path, fxId);
				FxDownloader.setStatus(fxId, null);
				
				// if we are a tablet
				if (launcher instanceof TabletActivity)
				{
					((TabletActivity)launcher).onDocumentRemoved(fxId);
				}
			}
		}
		else if ((key.equals("move")) && (confirmed))
		{
			// confirmed move
			
			ContentType[] p = (ContentType[])parameter;
			
			if (p != null)
			{
				// The parameter must be exactly the two-element array built in onClick.
				if (p.length != 2)
				{
					return;
				}
				
				fromStorage = p[0];
				toStorage = p[1];
				// The progress dialog is opened before the task starts so that onEvent finds a
				// ProgressDialog to update.
				showMoveProgress(fromStorage, toStorage);
				moveTask = tocLoader.moveFxItem(fxId, p[0], p[1]);
			}
		}
		else if (key.equals("returntologin"))
		{
			// Answered either way: yes leads to the login screen, no to the title list.
			if (confirmed)
			{
				Utilities.showLoginError(act, "Please log in to deactivate your deleted content.", false);
			}
			else
			{
				launcher.launch(TitleListActivity.class, new Bundle());
			}
		}
	} catch (Exception ex) { Utilities.showToastWithDuration(act, "An error occurred.", true); }
	}
	
	@Override
	public final void setQueryListener(SearchQueryListener listener)
	{
		searchListener = listener;
	}
	
	@Override
	public final void setLauncher(Launcher launcher)
	{
		this.launcher = launcher;
	}
	
	@Override
	public final void setNavigator(Navigator navigator)
	{
		this.navigator = navigator;
	}
	
	/**
	 * After a move from A to B, the button's source becomes B; if its destination was B it becomes
	 * A and the label is rewritten, with an SD Card suffix when A is Secondary. A button whose
	 * destination was not B only has its source updated.
	 */
	private static void updateMoveButton(Button b, ContentType from, ContentType to)
	{
		// have to update the text and the to/from locations
		// (because they will flip)
		if (b != null)
		{
			b.setTag(R.id.tagFromStorage, to);
			if (((ContentType)b.getTag(R.id.tagToStorage)) == to)
			{
				b.setTag(R.id.tagToStorage, from);
				b.setText("Move to " + from.toString() + " storage" + (from == ContentType.Secondary ? " (SD Card)" : ""));
			}
		}
	}
	
	/**
	 * The stored title is what the label tap shows in its toast.
	 */
	private void setTitle(String title)
	{
		// bind the title name to the title controls
		this.title = title;
		((TextView)rootView.findViewById(R.id.lblTitle)).setText(title);
	}
	
	/**
	 * Shows a determinate dialog on a 0..10000 scale that the back key can cancel but an outside
	 * touch cannot, and keeps the screen on until dismissProgress clears the flag. Without both
	 * storage names a plain spinner is shown instead.
	 */
	private void showMoveProgress(ContentType from, ContentType to)
	{
		Activity act = getActivity();
		
		if (act == null)
		{
			return;
		}
		
		dismissProgress();
		
		if (from == null || to == null)
		{
			dialog = LoadingDialog.show(act, "");
			return;
		}
		
		// This local variable hides the field; it is stored in the field only once it is showing.
		ProgressDialog dialog = new ProgressDialog(act);
		dialog.setMessage("Moving title from " + from.toString() + " to " + to.toString() + " storage...");
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(this);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMax(10000);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);	        	
		dialog.show();
		this.dialog = dialog;
		
			Window window = act.getWindow();
		if (window != null)
		{
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	private void bindToc()
	{	
		// The title is set even when no TOC exists yet, falling back to an empty string.
		String docTitle = (tocData != null && tocData.rootEntry != null && tocData.rootEntry.title != null) ? tocData.rootEntry.title : "";
		setTitle(docTitle);
		
		FragmentActivity act = getActivity();
		
		if (tocData != null)
		{
			if (act == null)
			{
				return;
			}
			
			synchronized(lock)
			{
				// The adapter gets fxId only when the info header is wanted and the title id is
				// positive; otherwise 0 is passed.
				tocAdapter = new TitleListAdapter(this, tocData, (showInfo && (fxId > 0)) ? fxId : 0, titleDetails, titleImage );
			}
			
			ListView listview = (ListView)rootView.findViewById(R.id.tocList);
			listview.setAdapter(tocAdapter);
		}
	}
	
	/**
	 * An empty message shows the LoadingDialog spinner; any other message an indeterminate
	 * ProgressDialog. A detached fragment shows nothing.
	 */
	private void showProgress(String message)
	{
		Activity act = getActivity();

		if (act == null)
		{
			return;
		}
		
		dismissProgress();
		
		if (StringUtils.isEmpty(message))
		{
			dialog = LoadingDialog.show(act, "");
		}
		else
		{
			dialog = ProgressDialog.show(act, "", message, true);
		}
	}
	
	/**
	 * Returns the list's first visible child when its class is exactly RelativeLayout, taken as
	 * the info header; returns null for an empty list or any other first row.
	 */
	private RelativeLayout getTocHeader()
	{
		ListView lv = (ListView)rootView.findViewById(R.id.tocList);
		
		if (lv.getChildCount() > 0)
		{
			View child = ((ViewGroup)lv).getChildAt(0);

			if (child.getClass() == RelativeLayout.class)
			{
				return (RelativeLayout)child;
			}
		}
		
		return null;
	}
	
	/**
	 * Closes the dialog but keeps the reference, and always clears the keep-screen-on flag that
	 * showMoveProgress set.
	 */
	private void dismissProgress()
	{
		Activity act = getActivity();
		
		if (act == null)
		{
			return;
		}
		
		if (dialog != null)
		{
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}
		}	
		
		Window window = act.getWindow();
		
		if (window != null)
		{
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	@Override
	public final void onResult(ApiMethod method, Resource resource)
	{
		// Answers that arrive after the fragment is detached are dropped.
		Activity act = getActivity();
		
		if (act == null)
		{
			return;
		}
		
		if (method == ApiMethod.TocPage || method ==  ApiMethod.TocPageParent || method ==  ApiMethod.TocPageByDocAddress)
		{
			dismissProgress();
			tocData = (TocLoader)resource;
			
			// A page that turns out to be the title's root (level 0) switches the info header on
			// and starts the detail and image fetches, if not already requested.
			if (!showInfo && (tocData.rootEntry != null) && (tocData.rootEntry.level == 0) && (fxId > 0))
			{
				showInfo = true;
				tocLoader.fetchTitleDetails(fxId);
				tocLoader.loadTitleImage(fxId, getActivity());
			}
			
    		// bind the TOC to the screen
			bindToc();
		}
		else if (method == ApiMethod.TitleDetails)
		{
			synchronized (lock)
			{
				// Stored even before the adapter exists so that bindToc can pass it along later;
				// when the header row is already on screen its text views are updated in place,
				// and errors there are swallowed.
				this.titleDetails = (TitleInfo)resource;
				
				if (tocAdapter != null)
				{
					tocAdapter.setTitleInfo(this.titleDetails);
					
					try 
					{
						synchronized (lock)
						{
							RelativeLayout header = getTocHeader();
							if (header != null)
							{
								((TextView)header.findViewById(R.id.txtTitle)).setText(titleDetails.title);
								((TextView)header.findViewById(R.id.txtDescription)).setText(titleDetails.bibliography);
							}
						}
					}
					catch (Exception ex) { }
				}
			}
		}
		else if (method == ApiMethod.TitleImage)
		{
			synchronized (lock)
			{
				// Same handling as title details: stored for later binding, and the header image
				// is patched in place when the header is on screen.
				this.titleImage = (TitleImage)resource;
				
				if (tocAdapter != null)
				{
					tocAdapter.setTitleImage(this.titleImage);
					
					try 
					{
						synchronized (lock)
						{
							RelativeLayout header = getTocHeader();
							if (header != null)
							{
								((ImageView)header.findViewById(R.id.imgTitle)).setImageBitmap(titleImage.image);
							}
						}
					}
					catch (Exception ex) { }
				}
			}
		}
		else if (method == ApiMethod.Search)
		{
			dismissProgress();
			
			if (searchListener != null)
			{
				// Clears the pending query text in the listener once results are in.
				searchListener.onQueryChanged("");
			}
			
			// got a result set.  handle it
			SearchResponse answer = (SearchResponse)resource;
			Bundle extra = new Bundle();
			
			// Zero results with no spelling suggestions ends in a toast: noData gives the
			// could-not-complete message, otherwise the no-results message plus the inactive text.
			// Misspellings open the suggestions screen even when results exist.
			if (answer.count == 0 && !answer.hasMisspellings)
			{
				// zero results, we are done
				Resources res = act.getResources();
				String message = answer.noData ? res.getString(R.string.search_could_not_complete) : (res.getString(R.string.search_no_results) + answer.getInactiveMessage());
				Utilities.showToastWithDuration(act, message, true); 
			}
			else
			{
				if (answer.hasMisspellings)
				{
					extra.putString("query", answer.heading);
					extra.putString("titlelist", answer.subtitle);
					launcher.launch(SpellingSuggestionsActivity.class, extra);
				}
				else
				{
					// we have good results - show the result list
					extra.putString("query", answer.heading);
					extra.putString("titlelist", answer.subtitle);
					extra.putInt("resultcount", answer.count);
					launcher.launch(ResultActivity.class, extra);
				}
			}
		}
		else if (method == ApiMethod.FXBundleHash)
		{
			FxBundleHashResource fr = (FxBundleHashResource)resource;
			boolean updateFlag = false;
			
			// An fxid of -1 means the server has no such bundle, so the banner is hidden.
			if (fr.fxid == -1)
			{
				// Not available on server.  Just hide the control
				((TextView)rootView.findViewById(R.id.txtUpdateCheck)).setVisibility(View.GONE);
				return;
			}
			else
			{
				String filePathFx = ResourceCache.getStringResource(fr.fxid);
				
				if (filePathFx != null)
				{
					FxBundle fx = new FxBundle(filePathFx);
					
					String version = fx.getVersionLabel();
					
					// An update is offered when the local version label differs from the server's
					// md5 and the reported hashCode is positive; the same hashCode is shown as the
					// download size in the confirm text.
					if ( (version != null) && (!version.equals(fr.md5)) && fr.hashCode > 0)
					{
						updateFlag = true;
					}
				}
			}
			
			final long size = fr.hashCode;
			
			TextView txtView = (TextView)rootView.findViewById(R.id.txtUpdateCheck);
			
		if (!updateFlag)
		{
			 txtView.setVisibility(View.GONE);
			 return;
		}
			 
		txtView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FragmentActivity act = getActivity();
				
				if (act == null)
				{
					return;
				}
				
				ConfirmDialog.showConfirm("update", TocFragment.this, act, "Update Title?", "Updating this title will delete the existing title and initiate a " + StorageHelper.formatByteSize(size) + " download.  Do you want to proceed?", null); 
			}
		});
		
			txtView.setText("An update is available for this title. Tap here to update.");
			txtView.setTextColor(Color.BLUE);
			txtView.setVisibility(View.VISIBLE);
		}
		else if (method == ApiMethod.FXMove)
		{
			dismissProgress();
			
			MoveTask mt = (MoveTask)resource;
			
			// A failure caused by the user cancelling the dialog gets its own message.
			if (mt.result == FxBundle.MoveResult.FAILED)
			{
				String message = moveTask.isStopRequested() ? "Canceled title move" : "Unable to move this title.  If this problem persists, please contact support.";
						
				Utilities.showToastWithDuration(act, message, true);
			}
			else if (mt.result == FxBundle.MoveResult.NO_SPACE)
			{
			String message = "Unable to move this title because there is not enough free space.";
				Utilities.showToastWithDuration(act, message, true);
			}
			else if (mt.result == FxBundle.MoveResult.SUCCESS)
			{
				Utilities.showToastWithDuration(act, "The title has been moved.", true);
				
				// Both move buttons are flipped, since either may point at the location the title
				// just left.
				updateMoveButton((Button)rootView.findViewById(R.id.btnMove1), mt.fromLocation, mt.toLocation);
				updateMoveButton((Button)rootView.findViewById(R.id.btnMove2), mt.fromLocation, mt.toLocation);
				
				TextView txt = (TextView)rootView.findViewById(R.id.txtTitleOnStorage);
				
				if (txt != null)
				{
					String filePathFx = ResourceCache.getStringResource(fxId);
					
					if (filePathFx != null)
					{
						FxBundle fx = new FxBundle(filePathFx);
						txt.setText("This title is using " + StorageHelper.formatByteSize(fx.size) + " on " + fx.location.toString() + " storage.");
					}
				}
			}
			
			// If the title is not open, return to title list 
			if (!TitleSession.checkTitleOpen(fxId))
			{
				launcher.launch(TitleListActivity.class, new Bundle());
			}
		}
		else if (method == ApiMethod.FXDelete)
		{
			dismissProgress();
			ResourceRequest result = (ResourceRequest)resource;
			
			if (result.kind == DeleteResultCode.DELETED)
			{
				Utilities.showToast(act, "Title deleted.");
			}
			else
			{
				Utilities.showAlert(act, "A problem occurred while deleting the title. Please try again later.");
			}
			
			// With offline use disabled, deactivation is not attempted here; the user is asked
			// whether to log in so that it happens there.
			if (LinkResolver.offlineDisabled)
			{
				ConfirmDialog.showConfirm("returntologin", this, act, "Deactivate deleted content?", 
						"The content you deleted may not be available on your other devices until it is deactivated.  " +
						"Deleted content is automatically deactivated when you log in to our servers with this app.  Would you like to return to the login screen now?", null);
				return;
			}
				
			// result.limit is used as the id of the deleted title, both for this lookup and for
			// deactivation.
			TitleEntry entry = ResourceCache.getEntry(result.limit);
			
			// Only free titles that are not dictionaries are deactivated; every other title
			// returns to the list.
			if (!entry.isFree || entry.isDictionary)
			{
				launcher.launch(TitleListActivity.class, new Bundle());
			}
			else
			{				
				// Begin the Deactivation Process
				showProgress("Deactivating title...");
				deactivateTask = tocLoader.beginDeactivateWith(String.valueOf(result.limit));
			}
		}
		else if (method == ApiMethod.BeginDeactivate)
		{	
			DeletedContent dc = (DeletedContent)resource;
			
			// Empty deactivation text ends the chain with an alert; otherwise the text is signed
			// and sent with the link, keeping the progress dialog open for the next step.
			if (StringUtils.isEmpty(dc.getText()))
			{
				dismissProgress();
				Utilities.showAlert(act, "STAT!Ref is unable to deactivate your deleted content at this time.  STAT!Ref will try again if you log out and log back in.  If this problem persists, please contact support.");
			}
			else
			{
			  	String signedData = ShadowSvrInterface.signString(dc.getText());
		      	
	        	if (dc.getLink() != null)
		        {
		        	// Config files are cleared before the deactivate request is made.
		        	StorageHelper.clearConfigFiles();
		        	deactivateTask = tocLoader.deactivateSession(signedData, dc.getLink());
		        }
	        	else
	        	{
	        		dismissProgress();
	        		Utilities.showToastWithDuration(act, "Content deactivation failed due to an unexpected error.", true);
	        	}
			}
		}
		else if (method == ApiMethod.Deactivate)
		{
			AckResource result = (AckResource)resource;
			String message = "";
			
			// Success or not, the chain continues to a server sync through fetchCertificate; only
			// the progress message differs.
			if (result.isAcknowledged())
			{
				message = "Content deactivation was successful. Syncing with server...";
			}
			else
			{
				new StringBuilder("Deactivation error for title ").append(fxId).append(": ").append(result.getMessage());
				Utilities.showAlert(act, "STAT!Ref was unable to deactivate your deleted content.  STAT!Ref will try again if you log out and log back in.  If this is unsuccessful, please contact support.");
				message = "Syncing with server...";
			}
			
			showProgress(message);
			syncTask = tocLoader.fetchCertificate();
		}
		else if (method == ApiMethod.Certificate)
		{
			// set once the account information has been written
			boolean configSaved = false;
			// configSaved tells the catch block which message to choose: false before saveConfig
			// succeeds, true after. The finally block always dismisses progress and returns to the
			// title list, including after the early return on an error message.
			try
			{
				OfflineAccountResource acctResource = (OfflineAccountResource) resource;
				if (!StringUtils.isEmpty(acctResource.errorMessage))
				{
					new StringBuilder("Certificate Resource acquisition failed: ").append(acctResource.errorMessage);
					Utilities.showToastWithDuration(act, acctResource.errorMessage, true);
					return;
				}
				
				if (ResourceCache.saveConfig(acctResource))
				{
					configSaved = true;
					TocInfo newToc = ResourceCache.getCache();
					
					if (StringUtils.isEmpty(newToc.errorMessage))
					{
						Utilities.showToast(act, "Sync complete");
					}
					else
					{
						Utilities.showAlert(act, newToc.errorMessage);
					}
				}
				else
				{
					Utilities.showToastWithDuration(act, "Unable to write to internal storage! Aborting...", true);
				}
			}
			catch (Exception ex) 
			{ 
				Utilities.showAlert(act,  "An unknown error occurred when " +  (configSaved ? "reading" : "writing") + " account information on internal storage.  Please restart this device and try again.  Contact technical support if the problem persists.");
			}
			finally
			{
				dismissProgress();
				launcher.launch(TitleListActivity.class, new Bundle());				
			}
		}
		}
	
	@Override
	public final void onEvent(ApiMethod method, String... arguments)
	{
		try
		{
		// Progress events carry the position in the first argument, an optional maximum (default
		// 100) in the second and an optional message in the third. They only affect a
		// ProgressDialog that is showing, and parse or view errors are swallowed.
		if (arguments.length > 0)
		{
			if (dialog != null && dialog.isShowing()	)
			{
				if (dialog instanceof ProgressDialog)
				{
					ProgressDialog pg = (ProgressDialog)dialog;
					
					pg.setProgress(Utilities.parseIntOrDefault(arguments[0], 0));
					
					if (arguments.length > 1)
					{
						pg.setMax(Utilities.parseIntOrDefault(arguments[1], 100));
						
						if (arguments.length > 2)
						{
							pg.setMessage(arguments[2]);
						}
					}
				}
			}
		}
		} catch (Exception ex){ }
	}
	
	@Override
	public final void onFailure(ApiMethod method, Resource resource)
	{
		Activity act = getActivity();
		
		if (act == null)
		{
			return;
		}
		
		dismissProgress();
		
		// handleMessage may consume the failure itself, in which case nothing else happens.
		if (Utilities.handleMessage(resource, getActivity()))
		{
			return;
		}
		
		// Any failure in the deactivation chain sends the user to log in, where deactivation is
		// retried; other methods only lose their progress dialog, apart from the bundle hash.
		if (method == ApiMethod.BeginDeactivate || method == ApiMethod.Deactivate || method == ApiMethod.Certificate)
		{
			Utilities.showLoginError(act, "An error occurred trying to deactivate the deleted title.  Please log in to automatically try again.", false);
		}
		else if (method == ApiMethod.FXBundleHash)
		{
			// hide the update banner
			TextView txt = (TextView)rootView.findViewById(R.id.txtUpdateCheck);
			txt.setVisibility(View.GONE);
		}
	}
}
