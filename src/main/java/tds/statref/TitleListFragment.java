/*
 * Shows the user's titles, searches them, and drives download, update, deletion and deactivation
 * of title content. onCreateView registers this fragment with RemoteApi, FxDownloader and
 * RequestQueue and asks for the title list. Every reply comes back through onResult, keyed by
 * ApiMethod; a deletion can chain into BeginDeactivate, then Deactivate, then Certificate. Click
 * and long-click handlers open ConfirmDialog prompts, and onConfirmed routes the answers by their
 * tag strings. One progress dialog is shared, with progressMessage holding its text. The
 * RequestTask fields let onResume show progress again for work still running.
 */
package tds.statref;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import tds.jni.ShadowSvrInterface;
import tds.statref.api.RemoteApi;
import tds.statref.api.RequestListener;
import tds.statref.api.RequestTask;
import tds.statref.api.ResultListener;
import tds.statref.imagecache.TitleEntry;
import tds.statref.imagecache.TitleListAdapter;
import tds.statref.imagecache.TocInfo;
import tds.statref.model.AckResource;
import tds.statref.model.Callback;
import tds.statref.model.CountedResource;
import tds.statref.model.DeletedContent;
import tds.statref.model.FileSpec;
import tds.statref.model.FxBundle;
import tds.statref.model.FxBundleHashResource;
import tds.statref.model.FxDownloader;
import tds.statref.model.IntListPair;
import tds.statref.model.LinkResolver;
import tds.statref.model.OfflineAccountResource;
import tds.statref.model.RequestQueue;
import tds.statref.model.Resource;
import tds.statref.model.ResourceCache;
import tds.statref.model.ResourceRequest;
import tds.statref.model.SearchResponse;
import tds.statref.model.StorageHelper;
import tds.statref.model.TitleSession;
import tds.statref.model2.ApiMethod;
import tds.statref.model2.DeleteResultCode;
import tds.statref.util.AppSettings;
import tds.statref.util.ClientConfig;
import tds.statref.util.LoadingDialog;
import tds.statref.util.StringUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

public class TitleListFragment extends Fragment implements
	DialogInterface.OnCancelListener, View.OnClickListener, View.OnLongClickListener, Callback, SearchQueryBinder, ResultListener, RequestListener, NavigatorAware, LauncherAware, ConfirmDialog.ConfirmCallback {
	
	// instance vars
	
	private View rootView;
	/**
	 * Monitor taken by onActivated, onRequestStarted, onCertificateReceived and onRequestFailed
	 * whenever they change isActivating or dismiss the activation progress.
	 */
	private Object lock = new Object();
	private boolean isActivating = false;
	private Launcher   launcher;
	Navigator   navigator;
	SearchQueryListener 	  searchListener;
	private RemoteApi  contentLoader;
	/**
	 * Filled from the "queryentry" value of the saved state or the arguments, and placed in the
	 * search box when the view is built.
	 */
	private String initialQuery = "";
	public boolean hasTitles = false;
	/**
	 * Last TocInfo delivered by the TitleList request. It is the list source only when
	 * LinkResolver.useLocalAssets is false; otherwise ResourceCache.getCache() is read.
	 */
	private TocInfo cachedTitleList;
	/**
	 * Holds either a ProgressDialog from showProgress or whatever LoadingDialog.show returns, so
	 * onEvent checks its type before setting progress on it.
	 */
	Dialog progressDialog;
	private String deletingTitleName = "";
	private boolean deletingAllContent = false;
	/**
	 * Deactivation follow-up for a delete. Null means none, an empty array means every entry is
	 * checked (delete-all), and a one-element array names the single deleted title.
	 */
	private int[] pendingDeactivateIds = null;
	/**
	 * Text of the dialog showProgress last opened, or null once dismissed. Callbacks compare it
	 * with "Activating title..." to decide whether to close the dialog.
	 */
	private String progressMessage = null;
	/**
	 * One toast is reused, so repeated activation failures replace its text instead of queuing new
	 * toasts.
	 */
	private Toast toast = null;
	/**
	 * True when the user started an activation or download, false when the sync in onResult queued
	 * activations. onActivated uses it to choose between a toast and an alert.
	 */
	private boolean downloadStarted = false;
	
	// maintain state for scrolling
	private static int savedScrollOffset = -1;
	/**
	 * Static, so the list position outlives this fragment instance. A value of -1 means nothing is
	 * saved, and onResult then leaves the list at the top.
	 */
	private static int savedScrollPosition = -1;
	
	// pending background requests
	private RequestTask deleteTitleTask = null;
	private RequestTask deleteContentTask = null;
	private RequestTask deactivateTask = null;
	private RequestTask syncTask = null;
	/**
	 * Handles kept so that onResume can show progress again for any request still running.
	 */
	private RequestTask searchTask = null;
	
	// methods
	
	private void showProgress(String message, boolean indeterminate) {
		
		// Progress cannot be shown without a host activity, so the call is dropped when detached.
		FragmentActivity activity = getActivity();
		
		if (activity == null) {
			return;
		}
		// Only one progress dialog exists at a time; any earlier one is closed before the new one
		// opens.
		dismissProgress();
		
		if (message == null) {
			message = "";
		}
		progressMessage = message;
		// The determinate dialog is cancelable and reports to onCancel, which stops content
		// deletion. Its maximum of 10000 is replaced by the total that onEvent receives for
		// FileDelete. Only this dialog registers the fragment as its cancel listener.
		if (! indeterminate) {
			ProgressDialog pd = new ProgressDialog(activity);
			pd.setMessage(message);
			pd.setIndeterminate(false);
			pd.setCancelable(true);
			pd.setOnCancelListener(this);
			pd.setCanceledOnTouchOutside(false);
			pd.setMax(10000);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.show();
			progressDialog = pd;
		}
		else {
			progressDialog = ProgressDialog.show(activity, "", message, true);
		}		
	}
		
	/**
	 * Records fxId's status, then refreshes that title's visible row. Rows map to TocInfo entries
	 * through their sr_index tag. Returns true only when a visible row matched. Off-screen titles,
	 * remote mode and any exception thrown while touching views all give false.
	 */
	private boolean updateTitleRow(int fxId, FileSpec fs) {
		
		
		// Remote mode has no local download state to show.
		if (! LinkResolver.useLocalAssets) {
			return false;
		}
		TocInfo ti = ResourceCache.getCache();
		if (ti == null) {
			return false;
		}
		
		// The status is stored before the row search, so it is kept even when the row is scrolled
		// out of view.
		FxDownloader.setStatus(fxId, fs);
		try {
			ListView lv = (ListView)rootView.findViewById(R.id.titleList);
			int count = lv.getChildCount();
			for (int i = 0; i < count; ++i) {
				View v = lv.getChildAt(i);
				TouchInvisibleTextView tdd = (TouchInvisibleTextView)v.findViewById(R.id.titleDownloadDetails);
				ImageView ui = (ImageView)v.findViewById(R.id.updateImage);
				RelativeLayout rldd = (RelativeLayout)v.findViewById(R.id.rlDownloadDetails);
				// If any child lacks these views, the whole search stops with false instead of
				// moving to the next row.
				if ((tdd == null) || (ui == null)) {
					return false;
				}
				if (rldd == null) {
					return false;
				}
				// Children with no index tag belong to no entry and are skipped.
				int idx = Utilities.getIntOrDefault(tdd.getTag(R.id.sr_index), -1);
				if (idx == -1) {
					continue;
				}
				TitleEntry te = ti.entries.get(idx);
				if (te.titleId == fxId) {
					// Order matters. With an empty name and exclusive set, the expiry text is
					// chosen first, and the "Not Activated" check then sees non-empty text and
					// leaves it.
					String text = fs.name;
					if (StringUtils.isEmpty(text) && fs.exclusive) {
						text = "This title expired on " + te.description;
					}
					if (StringUtils.isEmpty(text) && ! fs.createIfMissing) {
						text = "Not Activated";
					}
					int detailsVisibility = StringUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
					tdd.setVisibility(detailsVisibility);
					tdd.setText(text);
					int updateVisibility = fs.persistent ? View.VISIBLE : View.GONE;
					ui.setVisibility(updateVisibility);
					// The container shows whenever either child shows. For example, persistent set
					// with empty text shows the container holding just the update icon.
					rldd.setVisibility((updateVisibility == View.VISIBLE || detailsVisibility == View.VISIBLE) ? View.VISIBLE : View.GONE);
					ImageView di = (ImageView)v.findViewById(R.id.downloadImage);
					di.setVisibility(fs.readOnly ? View.VISIBLE : View.GONE);
					return true;
				}
			}
		}
		catch (Exception e) { }
		
		return false;
		
	}
	
	/**
	 * Null means the request was never made, so only an existing, unfinished task counts as
	 * pending.
	 */
	private static boolean isTaskPending(RequestTask task) {
		
		if ((task != null) && (! task.isFinished())) {
			return true;
		}
		return false;
		
	}
	
	/**
	 * After this call, the next title list is shown from the top, because onResult restores only
	 * positions of 0 or more.
	 */
	public static void resetScrollState() {
		
		savedScrollOffset = -1;
		savedScrollPosition = -1;
		
	}
	
	private void dismissProgress() {
		
		// Cleared even when no dialog is showing, so the "Activating title..." checks fail
		// afterwards. The dialog reference itself is kept.
		progressMessage = null;
		if ((progressDialog != null) && (progressDialog.isShowing())) {
			progressDialog.dismiss();
		}
		
	}
	
	/**
	 * An empty query does nothing. Otherwise the result arrives in onResult under
	 * ApiMethod.Search, and searchTask lets onResume bring the spinner back.
	 */
	public final void runSearch() {
		
		TextView et = (TextView)rootView.findViewById(R.id.txtSearch);
		String query = et.getText().toString();
		if (! StringUtils.isEmpty(query)) {
			showProgress("Searching...", true);
			searchTask = contentLoader.search(query, "");
		}
		
	}
	
	@Override
	public final void onActivated(int fxId, String message, boolean success) {
		
		// Only failed activations are handled; a success changes nothing here.
		FragmentActivity activity = getActivity();
		
		if (activity == null) {
			return;
		}
		
		synchronized (lock) {
			if (! success) {
				isActivating = false;
				// A toast is used while another dialog is up or for sync-driven activations;
				// otherwise the caller's message is shown as an alert. Titles missing from the
				// cache fail silently.
				if (Utilities.dialogShowing || (!downloadStarted)) {
					TitleEntry te = ResourceCache.getEntry(fxId);
					if (te == null) {
						return;
					}
					String s = "Unable to activate " + te.titleName;
					if (toast == null) {
						toast = Toast.makeText(activity, s, Toast.LENGTH_SHORT);
					}
					else {
						toast.setText(s);
					}
					// The toast is centred only when no dialog covers the screen.
					if (! Utilities.dialogShowing) {
						toast.setGravity(Gravity.CENTER, 0, 0);
					}
					toast.show();
				}
				else {
					Utilities.showAlert(activity, message);
				}
			}
		}
		
	}
	
	@Override
	public final void onConfirmed(String tag, boolean confirm, Object data) {
		
		// Routes ConfirmDialog answers by tag. For "deletetitle", "downloadtitle" and "update",
		// data is the Integer title id.
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		
		// A prefix match, so the long-click tag "deletetitle_do_nothing_on_no" lands here too. On
		// "no", only the plain tag shows the not-downloaded alert.
		if (tag.startsWith("deletetitle")) {
			if (confirm) {
				int fxId = ((Integer)data).intValue();
				String fxPath = ResourceCache.getStringResource(fxId);
				String name = ResourceCache.getStringOrUnknown(fxId);
				
				if (fxPath == null) {
					Utilities.showToast(activity, "Could not delete title data.");
					return;
				}
				
				// Any running download of the title is stopped before its bundle is deleted.
				FxDownloader.stop(fxId);
				FxBundle fxBundle = new FxBundle(fxPath);
				deletingTitleName = (name == null) ? "Unknown" : name;
				showProgress("Deleting title \"" + deletingTitleName + "\"...", true);
				// The FXDelete result reads this to decide whether the deleted title needs
				// deactivating.
				pendingDeactivateIds = new int[] {fxId};
				deleteTitleTask = contentLoader.deleteFx(fxBundle.path, fxId);
			}
			else if (! tag.endsWith("_do_nothing_on_no")) {
				Utilities.showAlert(activity, "This title is not fully downloaded.  To download, update, or synchronize titles, please return to the login screen and \"Log in\" again using your STAT!Ref account credentials.  This will require an internet connection.");
			}
		}
		else if (tag.equals("downloadtitle")) {
			if (confirm) {
				int fxId = ((Integer)data).intValue();
				String fxPath = ResourceCache.getStringResource(fxId);
				if (fxPath == null) {
					Utilities.showAlert(activity, "There is a problem with your offline mode data.  Please return to the login screen and \"Log in\" again using your STAT!Ref account credentials.  This will require an internet connection.");
					return;
				}
				
				FileSpec fs = FxDownloader.getStatus(fxId);
				// A title whose status lacks createIfMissing is first queued on RequestQueue.
				// downloadStarted marks the request as user-started, so a failure is shown as an
				// alert.
				if (! fs.createIfMissing) {
					downloadStarted = true;
					RequestQueue.request(fxId);
				}
				// Only the download waits on Wi-Fi; the RequestQueue request above is already
				// made.
				if (FxDownloader.ensureWifi(activity)) {
					FxDownloader.startDownload(fxId);
				}
			}
		}
		else if (tag.equals("downloadall")) {
			if (confirm) {
				// Wi-Fi is checked once for the whole batch. Titles that FxDownloader reports busy
				// are skipped.
				if (! FxDownloader.ensureWifi(activity)) {
					return;
				}
				TocInfo ti = ResourceCache.getCache();
				if (ti != null) {
					for (int i = 0; i < ti.entries.size(); ++i) {
						int fxId = ti.entries.get(i).titleId;
						if (! FxDownloader.isBusy(fxId)) {
							FileSpec fs = FxDownloader.getStatus(fxId);
							if (! fs.createIfMissing) {
								downloadStarted = true;
								RequestQueue.request(fxId);
							}
							// A title with neither readOnly nor temporary set only has its row
							// refreshed; all others start downloading.
							if ((! fs.readOnly) && (! fs.temporary)) {
								updateTitleRow(fxId, fs);
							}
							else {
								FxDownloader.startDownload(fxId);
							}
						}
					}
				}
				else {
					Utilities.showToastWithDuration(activity, "An internal error occurred.  Please log out and back in, then try again.  If this problem persists, please contact technical support.", true);
				}
			}
		}
		else if (tag.equals("deleteall")) {
			if (confirm) {
				// Downloads are stopped before their files are deleted. The determinate dialog
				// lets the user cancel, and onEvent fills its bar. The empty id array makes the
				// FXDelete result check every entry for deactivation.
				FxDownloader.stopAll();
				List<String> fxList = FxBundle.getAllPaths();
				String[] fxPaths = fxList.toArray(new String[fxList.size()]);
				showProgress("Deleting content files...", false);
				pendingDeactivateIds = new int[0];
				deleteContentTask = contentLoader.deleteFiles(fxPaths);
				deletingAllContent = true;
			}
		}
		else if (tag.equals("deleteunauthorized")) {
			if (confirm) {
				// Deletes only the paths getPaths(false) returns. Setting pendingDeactivateIds to
				// null means no deactivation follows.
				List<String> fxList = FxBundle.getPaths(false);
				FxBundle.clearCache();
				String[] fxPaths = fxList.toArray(new String[fxList.size()]);
				showProgress("Deleting content files...", false);
				pendingDeactivateIds = null;
				deleteContentTask = contentLoader.deleteFiles(fxPaths);
				deletingAllContent = false;
			}
		}
		else if (tag.equals("returntologin")) {
			if (confirm) {
				Utilities.showLoginError(activity, "Please log in to deactivate your deleted content.", false);
			}
		}
		else if (tag.equals("update")) {
			// The open title is closed through ShadowSvrInterface before its bundle is deleted.
			// Its status and pending size are reset and a fresh download starts. Nothing happens
			// at all unless ensureWifi passes.
			if (confirm) {
				int fxId = ((Integer)data).intValue();
				if (FxDownloader.ensureWifi(activity)) {
					ShadowSvrInterface.closeFx(fxId);
					String fxPath = ResourceCache.getStringResource(fxId);
					if (fxPath != null) {
						FxBundle fxBundle = new FxBundle(fxPath);
						fxBundle.delete();
					}
					FxDownloader.setStatus(fxId, null);
					FxDownloader.startDownload(fxId);
					FxDownloader.clearPendingSize(fxId);
					if (launcher instanceof TabletActivity) {
						((TabletActivity)launcher).onDocumentRemoved(fxId);
					}
				}
			}
		}
		
	}
	
	@Override
	public final void setQueryListener(SearchQueryListener listener) {
		
		searchListener = listener;
		
	}
	
	@Override
	public final void onResult(ApiMethod method, Resource resource) {
		
		// Handles every RemoteApi reply. Each branch casts resource to the type that its ApiMethod
		// delivers.
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		
		if (method == ApiMethod.TitleList) {
			
			// Closes the loading dialog that onCreateView opened.
			dismissProgress();
			cachedTitleList = (TocInfo)resource;
			
			// In local mode, these three checks run in this order, and any one of them stops
			// before the list is bound.
			if ((LinkResolver.useLocalAssets) && (cachedTitleList.isLicensed)) {
				Utilities.showToastWithDuration(activity, "Your account has expired.", true);
				return;
			}
			else if ((LinkResolver.useLocalAssets) && (cachedTitleList.isExpired)) {
				Utilities.showLoginError(activity, "Your subscription has expired.  If you believe this is in error, please verify the current date and time in your device's settings, then try logging in with your account credentials.", true);
				return;
			}
			else if ((LinkResolver.useLocalAssets) && (! StringUtils.isEmpty(cachedTitleList.errorMessage))) {
				Utilities.showLoginError(activity, cachedTitleList.errorMessage, true);
				return;
			}
			
			FragmentActivity a = getActivity();
			if (a != null) {
				
				TocInfo ti = null;
				
				// The same source choice is made in onClick and onLongClick, so row indexes refer
				// to the same entries.
				if (LinkResolver.useLocalAssets) {
					ti = ResourceCache.getCache();
				}
				else {
					ti = cachedTitleList;
				}
				
				if (ti != null) {
					
					// logo
					
					ImageView logo = (ImageView)rootView.findViewById(R.id.ivSrLogo);
					RelativeLayout rhSrLogo = (RelativeLayout)rootView.findViewById(R.id.rhLogoTitle);
					rhSrLogo.setBackgroundResource(R.drawable.heading_bar_top);
					if (ClientConfig.compactHeader) {
						logo.setVisibility(View.GONE);
					}
					else {
						// Converts 149 by 34 dp to pixels for the current screen density.
						logo.getLayoutParams().width = Utilities.dpToPx(a, 149);
						logo.getLayoutParams().height = Utilities.dpToPx(a, 34);
					}
					
					// page title
					
					LinearLayout bottomBorder = (LinearLayout)rootView.findViewById(R.id.topBarBottomBorder);
					bottomBorder.setVisibility(View.VISIBLE);
					LinearLayout searchHeading = (LinearLayout)rootView.findViewById(R.id.llhSearchBox);
					searchHeading.setVisibility(View.VISIBLE);
					LinearLayout secondBorder = (LinearLayout)rootView.findViewById(R.id.tocSecondBorder);
					secondBorder.setVisibility(View.VISIBLE);
					TextView pageTitle = (TextView)rootView.findViewById(R.id.txtTitleList);
					// The layout's own title text stays unless offline mode is disabled.
					if (LinkResolver.offlineDisabled) {
						pageTitle.setText("Offline Mode");
					}
					pageTitle.setVisibility(View.VISIBLE);
					
					if (ClientConfig.compactHeader) {
						pageTitle.setGravity(Gravity.CENTER);
					}
					else {
						ImageView openMenu = (ImageView)rootView.findViewById(R.id.ivMenuOpen);
						openMenu.setVisibility(View.VISIBLE);
						openMenu.setOnClickListener(this);
					}
					
					// title list items

					if(ti.entries.size() > 0) {
						// Only ever set to true here, never cleared.
						this.hasTitles = true;
					}
					
					if (rootView != null) {
						ListView v = (ListView)rootView.findViewById(R.id.titleList);
						if (v != null) {
							v.setAdapter(new TitleListAdapter(this, ti));
							// A saved position is used only while it fits the new list. For
							// example, position 12 is ignored when the list has 10 rows.
							if ((savedScrollPosition >= 0) && (savedScrollPosition < v.getCount())) {
								v.setSelectionFromTop(savedScrollPosition, savedScrollOffset);
							}
						}
					}
						
				}
			}
			
			// planSync returns two id lists. The values in sizes are joined for deactivation
			// below, and the values in indexes are queued on RequestQueue.
			IntListPair ilp = FxDownloader.planSync(contentLoader);
			pendingDeactivateIds = null;
			
			// Runs only while AppSettings.sharedFlag is set, and the flag is cleared on every
			// path, so this sync happens once per setting.
			if (AppSettings.sharedFlag && (ilp.indexes != null) && (ilp.sizes != null) && ((ilp.sizes.size() > 0) || (ilp.indexes.size() > 0))) {
				AppSettings.sharedFlag = false;
				if (LinkResolver.offlineDisabled) {
					Utilities.showAlert(activity, "Some of your titles need synced with the server.  To do this now, return to the login screen and log in with your account credentials.");
					return;
				}
				// Deactivation takes priority; if both lists have ids, no activations are queued
				// in the same pass.
				if (ilp.sizes.size() > 0) {
					
					showProgress("Deactivating undownloaded content...", true);
					// comma-separated list of the titles to deactivate
					StringBuilder idList = new StringBuilder();
					for (int i = 0; i < ilp.sizes.size(); ++i) {
						if (i != 0) {
							idList.append(",");
						}
						idList.append(ilp.sizes.get(i));
					}
					String ids = idList.toString();
					new StringBuilder("Deactivating title").append((ilp.sizes.size() == 1) ? "" : "s").append(" ").append(ids);
					deactivateTask = contentLoader.beginDeactivateWith(ids);
				}
				else if (ilp.indexes.size() > 0) {
					String extra = (ilp.indexes.size() > 1) ? "s" : "";
					// For example, 6 ids give "Activating 6 titles. This may take a few moments."
					// and 3 give "Activating 3 titles...".
					String message = (ilp.indexes.size() > 5) ?
							("Activating " + Integer.toString(ilp.indexes.size()) + " title" + extra + ". This may take a few moments.") :
							("Activating " + Integer.toString(ilp.indexes.size()) + " titles...");
					Utilities.showToastWithDuration(activity, message, true);
					// Marks these as sync-driven, so onActivated reports their failures with
					// toasts.
					downloadStarted = false;
					for (Integer i : ilp.indexes) {
						RequestQueue.request(i.intValue());
					}
				}
			}
			
			AppSettings.sharedFlag = false;
			
		}
		else if (method == ApiMethod.Search) {
			
			// Clears the listener's query so the next screen starts fresh.
			dismissProgress();
			if (searchListener != null) {
				searchListener.onQueryChanged("");
			}
			
			SearchResponse sr = (SearchResponse)resource;
			Bundle bundle = new Bundle();
			
			// With no hits and no spelling hints, a toast is shown; noData picks the "could not
			// complete" text. Spelling hints open SpellingSuggestionsActivity; otherwise
			// ResultActivity receives the count.
			if ((sr.count == 0) && (! sr.hasMisspellings)) {
				Resources resources = activity.getResources();
				String message = sr.noData ? resources.getString(R.string.search_could_not_complete) : resources.getString(R.string.search_no_results) + sr.getInactiveMessage();
				Utilities.showToastWithDuration(activity, message, true);
			}
			else {
				if (sr.hasMisspellings) {
					bundle.putString("query", sr.heading);
					bundle.putString("titlelist", sr.subtitle);
					launcher.launch(SpellingSuggestionsActivity.class, bundle);
				}
				else {
					bundle.putString("query", sr.heading);
					bundle.putString("titlelist", sr.subtitle);
					bundle.putInt("resultcount", sr.count);
					launcher.launch(ResultActivity.class, bundle);
				}
			}
			
		}
		else if (method == ApiMethod.FXBundle) {
			TitleSession ts = (TitleSession)resource;
			FileSpec fs = FxDownloader.getStatus(ts.titleId);
			updateTitleRow(ts.titleId, fs);
		}
		else if (method == ApiMethod.FXBundleHash) {
			// Compares the stored version number and label with the server's hashCode and md5. An
			// fxid of -1 or an unknown path is ignored.
			FxBundleHashResource hr = (FxBundleHashResource)resource;
			if (hr.fxid == -1) {
				return;
			}
			String fxPath = ResourceCache.getStringResource(hr.fxid);
			if (fxPath == null) {
				return;
			}
			FxBundle fxBundle = new FxBundle(fxPath);
			long storedLength = fxBundle.getVersion();
			String md5 = fxBundle.getVersionLabel();
			// If nothing usable is stored, or the stored number differs from the bundle's size,
			// the server values become the new baseline.
			if ((storedLength <= 0L) || (StringUtils.isEmpty(md5)) || (storedLength != fxBundle.size)) {
				fxBundle.saveVersion(hr.hashCode, hr.md5);
			}
			else if ((hr.hashCode != storedLength) || (! md5.equals(hr.md5))) {
				FxDownloader.setPendingSize(hr.fxid, hr.hashCode);
			}
			FileSpec fs = FxDownloader.getStatus(hr.fxid);
			updateTitleRow(hr.fxid, fs);
		}
		else if ((method == ApiMethod.FXDelete) || (method == ApiMethod.FileDelete)) {
			dismissProgress();
			ResourceRequest srr = (ResourceRequest)resource;
			// DEFAULT is the file-deletion outcome. All statuses are cleared, and every row is
			// refreshed while holding the TocInfo's lock.
			if (srr.kind == DeleteResultCode.DEFAULT) {
				FxDownloader.clearStatuses();
				TocInfo ti = ResourceCache.getCache();
				synchronized (ti) {
					for (TitleEntry te : ti.entries) {
						FileSpec fs = FxDownloader.getStatus(te.titleId);
						updateTitleRow(te.titleId, fs);
					}
				}
				// srr.fileCount is the number of files that failed. For example, 2 gives "2 content
				// files could not be deleted!" and 0 gives the success message.
				String message = (srr.fileCount > 0) ? (srr.fileCount + " content file" + ((srr.fileCount > 1) ? "s" : "") + " could not be deleted!") : "The content files were deleted successfully.";
				Utilities.showToastWithDuration(activity, message, true);
				// When getPaths(true) returns nothing, the delete-unauthorized button is hidden.
				List<String> fxList = FxBundle.getPaths(true);
				if (fxList.size() == 0) {
					try {
						ListView lv = (ListView)rootView.findViewById(R.id.titleList);
						int count = lv.getChildCount();
						for (int i = 0; i < count; ++i) {
							View buttons = lv.findViewById(R.id.btnDeleteUnauthorized);
							if (buttons != null) {
								buttons.setVisibility(View.GONE);
							}
						}
					}
					catch (Exception e) { }
				}
				// The tablet host is told only for delete-all, not for the unauthorized-files
				// delete.
				if (deletingAllContent && (launcher instanceof TabletActivity)) {
					((TabletActivity)launcher).onAllDocumentsRemoved();
				}
			}
			else if (srr.kind == DeleteResultCode.DELETED) {
				Utilities.showToast(activity, "Title deleted.");
				// srr.limit carries the deleted title's id; -1 means there is no row to reset.
				if (srr.limit != -1) {
					FxDownloader.setStatus(srr.limit, null);
					FileSpec fs = FxDownloader.getStatus(srr.limit);
					updateTitleRow(srr.limit, fs);
					if (launcher instanceof TabletActivity) {
						((TabletActivity)launcher).onDocumentRemoved(srr.limit);
					}
				}
			}
			else {
				Utilities.showToastWithDuration(activity, "Unable to delete title data.", true);
			}
			// Deactivation is offered only if an affected entry has isFree set and is not a
			// dictionary. An empty array means every cached entry is checked; otherwise only the
			// listed ids.
			if (pendingDeactivateIds != null) {
				boolean userShould = false;
				if (pendingDeactivateIds.length == 0) {
					TocInfo ti = ResourceCache.getCache();
					if (ti != null) {
						for (TitleEntry te : ti.entries) {
							if ((te.isFree) && (! te.isDictionary)) {
								userShould = true;
								break;
							}
						}
					}
				}
				else {
					for (int i = 0; i < pendingDeactivateIds.length; ++i) {
						TitleEntry te = ResourceCache.getEntry(pendingDeactivateIds[i]);
						if ((te != null) && (! te.isDictionary) && (te.isFree)) {
							userShould = true;
							break;
						}
					}
				}
				if (userShould) {
					// Offline mode cannot reach the server, so the user is asked to return to
					// login instead. Clearing the ids first leaves nothing pending.
					if (LinkResolver.offlineDisabled) {
						pendingDeactivateIds = null;
						ConfirmDialog.showConfirm("returntologin", this, activity, "Deactivate deleted content?", "The content you deleted may not be available on your other devices until it is deactivated.  Deleted content is automatically deactivated when you log in to our servers with this app.  Would you like to return to the login screen now?", null);
					}
					else {
						showProgress("Deactivating deleted content...", true);
						new StringBuilder("Deactivating title").append((pendingDeactivateIds.length == 1) ? "" : "s").append(" ").append((pendingDeactivateIds.length == 0) ? "all" : StringUtils.join(",", pendingDeactivateIds));
						// pendingDeactivateIds is kept so that the BeginDeactivate reply sends
						// these ids.
						deactivateTask = contentLoader.beginDeactivate();
					}
				}
				else {
					pendingDeactivateIds = null;
				}
			}
		}
		else if (method == ApiMethod.BeginDeactivate) {
			// An empty text from the server ends the chain with an alert.
			DeletedContent dc = (DeletedContent)resource;
			if (StringUtils.isEmpty(dc.getText())) {
				dismissProgress();
				Utilities.showAlert(activity, "STAT!Ref is unable to deactivate your deleted content at this time.  STAT!Ref will try again if you log out and log back in.  If this problem persists, please contact support.");
				return;
			}
			// The server text is signed natively. Pending ids from a delete select deactivate;
			// otherwise the session link, which the TitleList sync path uses, selects
			// deactivateSession. Config files are cleared before either call.
			String signed = ShadowSvrInterface.signString(dc.getText());
			if (pendingDeactivateIds != null) {
				StorageHelper.clearConfigFiles();
				deactivateTask = contentLoader.deactivate(signed, pendingDeactivateIds);
			}
			else if (dc.getLink() != null) {
				StorageHelper.clearConfigFiles();
				deactivateTask = contentLoader.deactivateSession(signed, dc.getLink());
			}
			else {
				dismissProgress();
				Utilities.showToastWithDuration(activity, "Content deactivation failed due to an unexpected error.", true);
			}
			// Cleared on every path, so the ids are used for one request at most.
			pendingDeactivateIds = null;
		}
		else if (method == ApiMethod.Deactivate) {
			// Whether or not deactivation was acknowledged, the chain goes on to fetch the
			// certificate. Success only adds a prefix to the progress text.
			AckResource ar = (AckResource)resource;
			String message = "Syncing with server...";
			if (ar.isAcknowledged()) {
				message = "Content deactivation was successful. " + message;
			}
			else {
				new StringBuilder("Deactivation error: ").append(ar.getMessage());
				Utilities.showAlert(activity, "STAT!Ref was unable to deactivate your deleted content.  STAT!Ref will try again if you log out and log back in.  If this is unsuccessful, please contact support.");
			}
			showProgress(message, true);
			syncTask = contentLoader.fetchCertificate();
		}
		else if (method == ApiMethod.Certificate) {
			// Tells the catch block which phase failed: true until saveConfig succeeds, so the
			// message says "writing" before that point and "reading" after it.
			boolean write = true;
			try {
				OfflineAccountResource oar = (OfflineAccountResource)resource;
				if (! StringUtils.isEmpty(oar.errorMessage)) {
					new StringBuilder("Certificate Resource acquisition failed: ").append(oar.errorMessage);
					Utilities.showToastWithDuration(activity, oar.errorMessage, true);
					return;
				}
				if (! ResourceCache.saveConfig(oar)) {
					Utilities.showToastWithDuration(activity, "Unable to write to internal storage! Aborting...", true);
					return;
				}
				write = false;
				TocInfo ti = ResourceCache.getCache();
				if (! StringUtils.isEmpty(ti.errorMessage)) {
					Utilities.showAlert(activity, ti.errorMessage);
					return;
				}
				Utilities.showToast(activity, "Sync complete");
			}
			catch (Exception e) {
				Utilities.showAlert(activity, "An unknown error occurred when " + (write ? "writing" : "reading") + " account information on internal storage.  Please restart this device and try again.  Contact technical support if the problem persists.");
			}
			finally {
				// Runs on every exit, including the early returns, so the "Syncing with server..."
				// dialog never stays open.
				dismissProgress();
			}
		}
		
	}
	
	@Override
	public final void onEvent(ApiMethod method, String... parms) {
		
		// parms[0] is the title id; an unparsable id makes the event ignored. FxDownloader builds
		// the status from all of parms.
		if (method == ApiMethod.FXBundle) {
			int titleId = Utilities.parseIntOrDefault(parms[0], -1);
			if (titleId == -1) {
				return;
			}
			FileSpec status = FxDownloader.buildStatus(titleId, parms);
			updateTitleRow(titleId, status);
		}
		else if (method == ApiMethod.FileDelete) {
			try {
				// Expects done, total, buffer and message. Fewer than four values, or any dialog
				// other than a showing ProgressDialog, leaves the display unchanged.
				if (parms.length < 4) {
					return;
				}
				if ((progressDialog == null) || (! progressDialog.isShowing()) || (! (progressDialog instanceof ProgressDialog))) {
					return;
				}
				ProgressDialog pd = (ProgressDialog)progressDialog;
				// Unparsable numbers fall back to 0, 100 and 1. For example, "40", "200", "5" show
				// 40 of 200, with the secondary bar at 45.
				int done = Utilities.parseIntOrDefault(parms[0], 0);
				int total = Utilities.parseIntOrDefault(parms[1], 100);
				int buffer = Utilities.parseIntOrDefault(parms[2], 1);
				pd.setMax(total);
				pd.setProgress(done);
				pd.setSecondaryProgress(done + buffer);
				pd.setMessage(parms[3]);
			}
			catch (Exception e) { }
		}
		
	}
	
	@Override
	public final void setLauncher(Launcher launcher) {
		
		this.launcher = launcher;
		
	}
	
	@Override
	public final void setNavigator(Navigator navigator) {
		
		this.navigator = navigator;
		
	}
	
	@Override
	public final void onRequestStarted() {
		
		// Marks an activation as in flight; the failure and certificate callbacks clear it again.
		synchronized (lock) {
			isActivating = true;
		}
		
	}
	
	@Override
	public final void onFailure(ApiMethod method, Resource resource) {
		
		// A handled message ends the request; otherwise the CountedResource's title is the one
		// whose status is reset.
		if (Utilities.handleMessage(resource, getActivity())) {
			dismissProgress();
			return;
		}
		// Unhandled failures that carry no CountedResource change nothing here.
		if (resource instanceof CountedResource) {
			CountedResource cr = (CountedResource)resource;
			FxDownloader.handleEvent(resource, getActivity());
			FxDownloader.setStatus(cr.titleId, null);
			FileSpec fs = FxDownloader.getStatus(cr.titleId);
			updateTitleRow(cr.titleId, fs);
		}
		
	}
	
	@Override
	public final void onCertificateReceived() {
		
		// Once a certificate arrives, the activation progress closes, but only when its text is
		// exactly "Activating title...". Every status is cleared so the rows are rebuilt from
		// fresh state.
		Activity a = getActivity();
		
		if (a == null) {
			return;
		}
		synchronized (lock) {
			isActivating = false;
			if ((progressMessage != null) && (progressMessage.equals("Activating title..."))) {
				dismissProgress();
			}
		}
		FxDownloader.clearStatuses();
		TocInfo ti = ResourceCache.getCache();
		for (int i = 0; i < ti.entries.size(); ++i) {
			int fxId = ti.entries.get(i).titleId;
			FileSpec fs = FxDownloader.getStatus(fxId);
			updateTitleRow(fxId, fs);
		}
		
	}
	
	@Override
	public final void onRequestFailed() {
		
		// Clears the activation flag and its progress the same way onCertificateReceived does,
		// then reports the failure.
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		
		synchronized (lock) {
			isActivating = false;
			if ((progressMessage != null) && (progressMessage.equals("Activating title..."))) {
				dismissProgress();
			}
		}
		Utilities.showToast(activity, "Title activation failed.");
		
	}
	
	@Override
	public void onCancel(DialogInterface di) {
		
		// Reached when the user cancels the determinate deletion dialog. The task is asked to
		// stop, and the tablet host is told because some files may already be gone.
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		
		if ((deleteContentTask != null) && (! deleteContentTask.isFinished())) {
			deleteContentTask.requestStop();
		}
		if (deletingAllContent && (launcher instanceof TabletActivity)) {
			((TabletActivity)launcher).onAllDocumentsRemoved();
		}
		Utilities.showAlert(activity, "Content deletion was aborted, but some content files may have already been deleted.");
		
	}
		
	// events
	
	@Override
	public void onClick(View v) {
		
		// Handles both the header buttons and the title rows. The download-all and delete buttons
		// fall through to the index check below, which returns because they carry no sr_index tag.
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		TocInfo ti = LinkResolver.useLocalAssets ? ResourceCache.getCache() : cachedTitleList;
		if (ti == null) {
			return;
		}
		
		// search button was clicked
		if (v.getId() == R.id.ivSearchButton) {
			runSearch();
			
			return;
		}
		else if (v.getId() == R.id.ivMenuOpen) {
			navigator.showMenu();
		}
		else if (v.getId() == R.id.btnDownloadAll) {
			if (FxDownloader.ensureWifi(activity)) {
				ConfirmDialog.showConfirm("downloadall", this, activity, "Download/Update all?", "This action will download and update all your titles as necessary.  Do you want to continue?" + (FxDownloader.isWifiConnected(activity) ? "" : "\n\nNOTE: You are not connected to WiFi, and the download sizes may be significant."), null);
			}
		}
		else if (v.getId() == R.id.btnDeleteAll) {
			List<String> fxList = FxBundle.getAllPaths();
			if (fxList.size() != 0) {
				String size = StorageHelper.formatListSize(fxList);
				ConfirmDialog.showConfirm("deleteall", this, activity, "Delete offline-mode content?", "All offline-mode content files will be deleted from this device, freeing about " + size + " of storage space.  Do you want to do this?", null);
			}
			else {
				Utilities.showAlert(activity, "You currently have no offline-mode content files.");
			}
		}
		else if (v.getId() == R.id.btnDeleteUnauthorized) {
			List<String> fxList = FxBundle.getPaths(false);
			if (fxList.size() != 0) {
				String size = StorageHelper.formatListSize(fxList);
				ConfirmDialog.showConfirm("deleteunauthorized", this, activity, "Delete unusable content?", "There are unused files in your offline-mode data directories consuming about " + size + " of space.  These files are not usable under your current subscription.  Do you want to delete these files?", null);
			}
			else {
				Utilities.showAlert(activity, "There are currently no unusable files in your offline-mode data directories.");
			}
		}
		
		// title was clicked
		
		int idx = Utilities.getIntOrDefault(v.getTag(R.id.sr_index), -1);
		if (idx == -1) {
			return;
		}
		TitleEntry te = ti.entries.get(idx);
		FxBundle fxBundle = null;
		FileSpec fs = null;
		boolean busy = false, temporary = false, createIfMissing = false;
		
		// In local mode, the row is refreshed from the current status before the click is acted
		// on. A click on the update icon only prompts or alerts.
		if (LinkResolver.useLocalAssets) {
			String fxPath = ResourceCache.getStringResource(te.titleId);
			if (fxPath == null) {
				return;
			}
			fxBundle = new FxBundle(fxPath);
			busy = FxDownloader.isBusy(te.titleId);
			fs = FxDownloader.getStatus(te.titleId);
			temporary = fs.temporary;
			createIfMissing = fs.createIfMissing;
			updateTitleRow(te.titleId, fs);
			if (fs.exclusive) {
				return; // title has expired
			}
			if (v.getId() == R.id.updateImage) {
				if (LinkResolver.offlineDisabled) {
					Utilities.showAlert(activity, "There is a " + StorageHelper.formatByteSize(FxDownloader.getPendingSize(te.titleId)) + " update available for this title. To download, update, or synchronize titles, please return to the login screen and \"Log in\" again using your STAT!Ref account credentials.  This will require an internet connection.");
				}
				else {
					ConfirmDialog.showConfirm("update", TitleListFragment.this, activity, "Update Title?", "Updating this title will delete the existing title and initiate a " + StorageHelper.formatByteSize(FxDownloader.getPendingSize(te.titleId)) + " download.  Do you want to proceed?", Integer.valueOf(te.titleId));
				}
				return;
			}
		}
		
		// make sure an available title can be opened
			
		if (temporary && createIfMissing) {
			if (LinkResolver.useLocalAssets) {
				if (! TitleSession.ensureTitleIsOpen(te.titleId, false, activity)) {
					return;
				}
			}
		}
		
		// Without both flags, a local title is never opened by a click; the click deletes,
		// activates or downloads it instead.
		if (LinkResolver.useLocalAssets && ((! temporary) || (! createIfMissing))) {
			if (LinkResolver.offlineDisabled) {
				// In offline mode, a title with data on disk is offered for deletion;
				// createIfMissing picks "incomplete" over "unactivated" in the prompt.
				if (fxBundle.getFile().exists()) {
					String size = StorageHelper.formatByteSize(fxBundle.size);
					String location = fxBundle.location.toString();
					ConfirmDialog.showConfirm("deletetitle", TitleListFragment.this, activity, "Delete data?", "This " + (createIfMissing ? "incomplete" : "unactivated") + " title is currently using " + size + " of space on " + location + " storage. Would you like to delete it?", Integer.valueOf(te.titleId));
				}
				else {
					Utilities.showAlert(activity, "This title is not fully downloaded.  To download, update, or synchronize titles, please return to the login screen and \"Log in\" again using your STAT!Ref account credentials.  This will require an internet connection.");
				}
				return;
			}
			else if (! createIfMissing) {
				if (RequestQueue.isLoadable(te)) {
					// Temporary titles skip the Wi-Fi warning before activation is queued.
					if (temporary || FxDownloader.ensureWifiOrWarn(activity, true)) {
						downloadStarted = true;
						RequestQueue.request(te.titleId);
					}
				}
				else {
					Utilities.showAlert(activity, "This product is only available when you have other activated titles on this device.");
				}
			}
			
			// download the title, or stop a running download
			
			if (! temporary) {
				// A click on a busy title stops its download, so clicks toggle between starting
				// and stopping.
				if (busy) {
					FxDownloader.stop(te.titleId);
					return;
				}
				if (FxDownloader.ensureWifi(activity)) {
					FxDownloader.startDownload(te.titleId);
				}
			}
			return;
		}
		
		// open the title
		
		Bundle bundle = new Bundle();
		// A directToDocument view opens document 1 of the title directly; any other view opens its
		// table of contents with the info pane.
		if (v.getId() == R.id.directToDocument) {
			bundle.putInt("fxid", te.titleId);
			bundle.putInt("docid", 1);
			launcher.launch(DocumentActivity.class, bundle);
		}
		else {
			bundle.putInt("fxid", te.titleId);
			bundle.putString("name", te.titleName);
			bundle.putBoolean("showinfo", true);
			launcher.launch(TocActivity.class, bundle);
		}
		
	  }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		
		// Without a launcher, no screen can be opened, so the user is sent to login and an empty
		// layout is returned.
		super.onCreate(savedInstanceState);
		Tracker.trackScreen(TrackerConfig.defaults);
		if (this.launcher == null) {
			Utilities.showLoginError(getActivity(), null, false);
			return new LinearLayout(getActivity());
		}
		
		 // inflate the layout
		
		rootView =  inflater.inflate(R.layout.title_list_screen, container, false);
		
		// read bundle args
		
		if (savedInstanceState == null) {
			// On first creation there is no saved state, so the fragment arguments supply the
			// initial query.
			savedInstanceState = getArguments();
		}
		if (savedInstanceState != null) {
			initialQuery = Utilities.nullToEmpty(savedInstanceState.getString("queryentry"));
		}
		
		// setup search bar
		
		TextView searchText = (TextView)rootView.findViewById(R.id.txtSearch);
		searchText.setText(initialQuery);
		searchText.addTextChangedListener(searchWatcher);
		searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					runSearch();
					return true;
				}
				return false;
				
			}
			
		});
		
		ImageView searchButton = (ImageView)rootView.findViewById(R.id.ivSearchButton);
		searchButton.setOnClickListener(this);
		
		// fetch title list
		
		dismissProgress();
		// An empty, non-null progressMessage marks the loading dialog as open until the TitleList
		// reply dismisses it.
		progressMessage = "";
		progressDialog = LoadingDialog.show(getActivity(), "");
		
		// contentLoader exists only from this point on, so search and every confirm action need
		// the view to have been created.
		contentLoader = new RemoteApi(this, this);
		contentLoader.fetchTitleList();
				
		// set up download listener
		
		FxDownloader.setListeners(this, this);
		RequestQueue.setListener(this);

		return rootView;
	  }

	  @Override
	  public void onDestroy() {
		  
		  Tracker.trackScreen(TrackerConfig.defaults);
		  
		  // Typed nulls choose the listener overloads. Pending queue requests and the adapter's
		  // image loads are cancelled so that no callback reaches this destroyed fragment.
		  RequestQueue.cancelAll();
		  RequestQueue.setListener((Callback)null);
		  FxDownloader.setListeners((ResultListener)null, (RequestListener)null);
		  if (rootView != null) {
			  ListView v = (ListView)rootView.findViewById(R.id.titleList);
			  if (v != null) {
				  TitleListAdapter a = (TitleListAdapter)v.getAdapter();
				  if (a != null) {
					  a.cancelImageLoading();
				  }
			  }
		  }
		  super.onDestroy();
	  }

	  /**
	   * After each edit, the box's full text is passed to searchListener. The text is read from
	   * the view, not from the Editable argument.
	   */
	  private final TextWatcher searchWatcher = new TextWatcher() {
		  @Override
		  public void beforeTextChanged(CharSequence arguments, int start, int count, int after) {
		      return;
		  }

		  @Override
		  public void onTextChanged(CharSequence s, int start, int before, int count) {
		      return;
		  }

		  @Override
		  public void afterTextChanged(Editable s) {
			  if (searchListener != null) {
				  TextView toSearch = (TextView)rootView.findViewById(R.id.txtSearch);
				  searchListener.onQueryChanged(toSearch.getText().toString());
			  }
			  
		  }
		  };

	@Override
	public boolean onLongClick(View v) {
		
		// Long clicks act only on local content; returning false lets the normal click run
		// instead.
		if (! LinkResolver.useLocalAssets) {
			return false;
		}
		
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return false;
		}
		TocInfo ti = LinkResolver.useLocalAssets ? ResourceCache.getCache() : cachedTitleList;
		if (ti == null) {
			return false;
		}
		
		// title was long-clicked
		
		
		int idx = Utilities.getIntOrDefault(v.getTag(R.id.sr_index), -1);
		if (idx == -1) {
			return false;
		}
		TitleEntry te = ti.entries.get(idx);
		String fxPath = ResourceCache.getStringResource(te.titleId);
		String name = ResourceCache.getStringOrUnknown(te.titleId);
		if (fxPath == null) {
			return false;
		}
		FileSpec fs = FxDownloader.getStatus(te.titleId);
		updateTitleRow(te.titleId, fs);
		FxBundle fxBundle = new FxBundle(fxPath);
		String available = StorageHelper.formatByteSize(StorageHelper.getFreeBytes(fxBundle.location));
		
		// A bundle with no data is offered for download, showing getVersion as the required space.
		// A value of Integer.MAX_VALUE or more skips the prompt but still counts as handled.
		if (fxBundle.size <= 0) {
			if (fs.exclusive) {
				return false;
			}
			if (LinkResolver.offlineDisabled) {
				Utilities.showToastWithDuration(activity, "This title is not fully downloaded.  To download, update, or synchronize titles, please return to the login screen and \"Log in\" again using your STAT!Ref account credentials.  This will require an internet connection.", true);
				return true;
			}
			if (fxBundle.getVersion() < Integer.MAX_VALUE) {
				ConfirmDialog.showConfirm("downloadtitle", TitleListFragment.this, activity, "Download title?", "Would you like to download \"" + name + "\" to " + fxBundle.location.toString() + " storage?\n\nAvailable space: " + available + "\nRequired space: " + StorageHelper.formatByteSize(fxBundle.getVersion()) + "\n\nIf you like, you can move the title to a different storage device after downloading it.", Integer.valueOf(te.titleId));
			}
			return true;
		}
		
		// prompt to delete

		
		String status = "unknown";
		// The first matching label wins. For example, getVersion 5000 and size 5000 give "fully
		// downloaded", and a smaller size gives "not fully downloaded".
		if (fs.exclusive) {
			status = "expired";
		}
		else if (FxDownloader.isActive(te.titleId)) {
			status = "downloading";
		}
		else if (FxDownloader.isQueued(te.titleId)) {
			status = "queued for download";
		}
		else if (fxBundle.getVersion() > 0) {
			status = (fxBundle.getVersion() == fxBundle.size) ? "fully downloaded" : "not fully downloaded";
		}
		
		// The "_do_nothing_on_no" suffix makes a "no" answer do nothing in onConfirmed.
		ConfirmDialog.showConfirm("deletetitle_do_nothing_on_no", TitleListFragment.this, activity, "Delete Files?","\"" + name + "\" is " + status + ". It is currently using " + StorageHelper.formatByteSize(fxBundle.size) + " on " + fxBundle.location.toString() + " storage, which has " + available + " available space.\n\nWould you like to delete the data for this title?", Integer.valueOf(te.titleId));
		
		return true;
	}

	@Override
	public void onPause() {
		
		super.onPause();
	    // The dialog cannot outlive the pause; onResume shows it again if its task is still
	    // pending.
	    dismissProgress();

	    Tracker.trackScreen(TrackerConfig.defaults);
	    if (rootView == null) {
	    	Utilities.showLoginError(getActivity(), null, false);
	    	return;
	    }
	    
	    if (rootView != null) {
	    	ListView list = (ListView)rootView.findViewById(R.id.titleList);
	    	if (list != null) {
	    		// Saves the first visible row and its top offset, for example row 4 at -20 px, so
	    		// that onResult can restore the position with setSelectionFromTop.
	    		savedScrollPosition = list.getFirstVisiblePosition();
	    		View v = list.getChildAt(0);
	    		savedScrollOffset = (v == null) ? 0 : v.getTop();
	    	}
	    }
	    
	}

	@Override
	public void onResume() {

		super.onResume();
		
		Tracker.trackScreen(TrackerConfig.defaults);
		if (rootView == null) {
			Utilities.showLoginError(getActivity(), null, false);
			return;
		}
		
		// At most one spinner comes back, chosen in this order. A finished or never-started task
		// shows nothing.
		if (isTaskPending(deleteContentTask)) {
			showProgress("Deleting content files...", false);
		}
		else if (isTaskPending(deleteTitleTask)) {
			showProgress("Deleting title \"" + deletingTitleName + "\"...", true);
		}
		else if (isTaskPending(deactivateTask)) {
			showProgress("Deactivating deleted content...", true);
		}
		else if (isTaskPending(syncTask)) {
			showProgress("Syncing with server...", true);
		}
		else if (isTaskPending(searchTask)) {
			showProgress("Searching...", true);
		}
		
		// The subscription is checked again on each resume, after any progress has been restored.
		Utilities.checkSubscription(getActivity());
		
	}

}
