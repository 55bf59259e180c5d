/*
 * Manages downloads of per-title fx bundles through one eagerly created instance: a title started
 * while a slot is free gets a RemoteApi task, and a title started while all slots are busy waits
 * in a FIFO queue. The RemoteApi reports back to this instance, which passes results and events on
 * to the listeners given to setListeners. Whenever a task stops or a result arrives, the slot is
 * freed and the next queued title is started. The lock guards the task map, the queue and the
 * listeners. While any work is pending, the attached window keeps the screen on, and in WiFi-only
 * mode a connectivity receiver stops everything if WiFi drops. buildStatus and planSync derive
 * each title's state by comparing the local bundle size with its expected version size.
 */
package tds.statref.model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import tds.statref.R;
import tds.statref.STATRefApplication;
import tds.statref.api.RemoteApi;
import tds.statref.api.RequestListener;
import tds.statref.api.RequestTask;
import tds.statref.api.ResultListener;
import tds.statref.imagecache.TitleEntry;
import tds.statref.imagecache.TocInfo;
import tds.statref.model2.ApiMethod;
import tds.statref.model2.ErrorCode;
import tds.statref.model2.TitleState;
import tds.statref.util.AppSettings;
import tds.statref.util.StringUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

/**
 * Implements both listener interfaces so that the RemoteApi built in the constructor reports to
 * this single instance, which relays to the outer listeners.
 */
public final class FxDownloader implements ResultListener, RequestListener
{
	/**
	 * Queue entry holding one title id; stopTask removes it by object identity after a linear
	 * search.
	 */
	private final class QueuedTitle
	{
		public int titleId;

		public QueuedTitle(int newTitleId)
		{
			titleId = newTitleId;
		}
	}

	/**
	 * single instance
	 */
	private static FxDownloader instance = new FxDownloader();
	/**
	 * reference to the current Window to which this screen is attached
	 */
	WeakReference<Window> windowRef;
	/**
	 * single lock object to share among all asynchronous operations
	 */
	Object lock = new Object();
	/**
	 * remote api instance to download the title fx bundles
	 */
	RemoteApi taskFactory;
	/**
	 * list of currently active download tasks, indexed by titleId;
	 */
	TreeMap<Integer, RequestTask> activeTasks = new TreeMap<Integer, RequestTask>();
	/**
	 * FxDownloader pass-thru of the actual listener
	 */
	ResultListener resultListener = null;
	/**
	 * FxDownloader pass-thru of the status listener
	 */
	RequestListener statusListener = null;
	/**
	 * Cached download statuses, indexed by titleId
	 */
	static TreeMap<Integer, FileSpec> statusCache = new TreeMap<Integer, FileSpec>();
	/**
	 * Pending update sizes, indexed by titleId, for titles not yet synced.
	 */
	static ConcurrentHashMap<Integer, Long> pendingSizes = new ConcurrentHashMap<Integer, Long>();
	/**
	 * Queue to hold downloads once we have reached our maximum number of concurrent downloads
	 */
	Queue<QueuedTitle> waitingQueue = new LinkedList<QueuedTitle>();
	/**
	 * Maximum number of concurrent downloads allowed.
	 */
	int maxConcurrent = 1;
	/**
	 * Tracks whether the wifi net receiver is setup.
	 */
	static boolean receiverRegistered = false;
	/**
	 * Simple check to make sure we only really notify the user once about temporary downloader failures (like timeout)
	 */
	private static long lastEventTime = Utilities.currentTimeMillis() - 10 * 1000;

	/**
	 * Registered only while downloads are pending and WiFi-only mode is on (see
	 * updateWindowFlags), so losing WiFi mid-download stops every active and queued title.
	 */
	BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// The setting is checked again at receive time, because it may have been turned off
			// after registration.
			if (!AppSettings.isWifiOnlyDownloads()) return;
			boolean isWifi = isWifiConnected(context);
			new StringBuilder("WiFi ").append(isWifi ? "Connected" : "Disconnected");
			Tracker.track(TrackerConfig.WIFI_CHANGE);

			if (!isWifi)
			{
				FxDownloader.stopAll();
			}
		}
	};

	/**
	 * Private so the static instance is the only one; passing this twice routes both results and
	 * progress events back here.
	 */
	private FxDownloader()
	{
		taskFactory = new RemoteApi(this, this);
	}

	/**
	 * Only in local-assets mode is each cached title classified by local bundle size against
	 * expected version size; otherwise an empty pair is returned. Only DOWNLOADED and
	 * PENDING_UPDATE ids are collected, and NOT_DOWNLOADED titles are dropped.
	 */
	public static IntListPair planSync(RemoteApi api)
	{
		if (LinkResolver.useLocalAssets)
		{
			ArrayList<Integer> complete = new ArrayList<Integer>();
			ArrayList<Integer> pendingUpdate = new ArrayList<Integer>();
			TocInfo cache = ResourceCache.getCache();
			// Holds the cache's monitor for the whole loop, so code synchronizing on the same
			// cache cannot change entries mid-iteration.
			synchronized (cache)
			{
				for(int idx = 0; idx < cache.entries.size(); idx++)
				{
					TitleEntry title = cache.entries.get(idx);
					int status;
					FxBundle local = new FxBundle(title.language);
					// getVersion is treated as the expected byte size; for example, 0 or less
					// means no version is known yet.
					long remoteSize = local.getVersion();
					long localSize = local.size;
					// With no known size or no version label, the local data is useless, so it is
					// deleted and the hash is requested again.
					if (remoteSize <= 0 || StringUtils.isEmpty(local.getVersionLabel()))
					{
						// delete any local data that may exist and refetch the hash
						local.delete();

						api.fetchFxBundleHash(title.titleId);
						status = title.isFree
							? (RequestQueue.isLoadable(title)
								? TitleState.PENDING_UPDATE
								: TitleState.NOT_DOWNLOADED)
							: TitleState.NOT_DOWNLOADED;
					}
					else
					{
						// Local smaller than expected, e.g. 40 of 100 bytes, is a partial
						// download; the data is kept and no hash is requested.
						if (localSize < remoteSize)
						{
							// partially downloaded
							status = title.isFree
								? (RequestQueue.isLoadable(title)
									? TitleState.PENDING_UPDATE
									: TitleState.NOT_DOWNLOADED)
								: TitleState.NOT_DOWNLOADED;
						}
						else if (localSize > remoteSize)
						{
							// Local larger than expected cannot be resumed, so it is discarded
							// like unknown data.
							local.delete();

							api.fetchFxBundleHash(title.titleId);

							status = title.isFree
								? (RequestQueue.isLoadable(title)
									? TitleState.PENDING_UPDATE
									: TitleState.NOT_DOWNLOADED)
								: TitleState.NOT_DOWNLOADED;
						}
						else
						{
							api.fetchFxBundleHash(title.titleId);

							// With matching sizes, a title counts as DOWNLOADED only when it is
							// not free and is loadable.
							status = (!title.isFree && RequestQueue.isLoadable(title))
								? TitleState.DOWNLOADED
								: TitleState.NOT_DOWNLOADED;

						}
					}
					if (status == TitleState.DOWNLOADED) complete.add(title.titleId);
					else if (status == TitleState.PENDING_UPDATE) pendingUpdate.add(title.titleId);
				}
			}
			return new IntListPair(complete, pendingUpdate);
		}
		else return new IntListPair();
	}

	/**
	 * parameters follows the onEvent layout: [titleId, action, ...]. With two or more elements,
	 * progress text is built from the event. Otherwise the status is computed from local state. A
	 * four-element progress event such as {"5","action","count","10 KB"} yields "action/count (10
	 * KB/s)".
	 */
	public static FileSpec buildStatus(int titleId, String... parameters)
	{
		TitleEntry entry = ResourceCache.getEntry(titleId);
		// A null entry makes unavailableStatus report the title as not free.
		if (entry == null) return unavailableStatus(entry);
		boolean isFree = entry.isFree;
		// Expired when the date parsed from description is at or before now.
		boolean isExpired = Utilities.parseDate(entry.description) <= Utilities.currentTimeMillis();
		if (parameters != null && parameters.length > 1)
		{
			boolean isPaused = false;
			String status;
			String action = parameters[1];
			if (action.equals("queued")) status = "Queued: ";
			else if (action.equals("stopped"))
			{
				status = "Paused: ";
				isPaused = true;
			}
			else if (action.equals("starting")) status = "Starting: ";
			else if (action.equals("stopping")) status = "Stopping: ";
			else if (parameters.length >= 4)
			{
				String strCount = parameters[2];
				String speedFormatted = parameters[3];
				return new FileSpec(action + "/" + strCount + " (" + speedFormatted + "/s)", true, isPaused, isFree, isExpired);
			}
			else return new FileSpec("Unknown Status", true, false, isFree, isExpired);

			String stringResource = ResourceCache.getStringResource(titleId);
			if (stringResource == null) return unavailableStatus(entry);
			FxBundle local = new FxBundle(stringResource);
			long versionSize = local.getVersion();
			// Sizes at or above Integer.MAX_VALUE are rejected before any percentage is shown.
			if (versionSize >= Integer.MAX_VALUE)
				return new FileSpec("Due to technical limitations, this title is too large to be compatible with this application.  Please contact support.", true, false, isFree, isExpired);
			else if (isPaused && local.size == versionSize && versionSize > 0)
				return new FileSpec("", false, true, isFree, isExpired);
			else return new FileSpec(status + Utilities.percentage(local.size, local.getVersion()) + " of " + StorageHelper.formatByteSize(local.getVersion()), true, false, isFree, isExpired);
		}
		else
		{
			// Expiry is checked before running or queued state, so an expired title never shows
			// progress.
			if (isExpired) return new FileSpec("This title expired on " + entry.description, false, false, isFree, true);
			FxBundle local = new FxBundle(entry.language);
			// A running title shows raw bytes, e.g. "2 MB/10 MB", while a queued one shows a
			// percentage.
			if (instance.isRunning(titleId)) return new FileSpec(StorageHelper.formatByteSize(local.size) + "/" + StorageHelper.formatByteSize(local.getVersion()), true, false, isFree, false);
			if (instance.isWaiting(titleId)) return new FileSpec("Queued: " + Utilities.percentage(local.size, local.getVersion()) + " of " + StorageHelper.formatByteSize(local.getVersion()), true, false, isFree, false);
			{
				long versionSize = local.getVersion();
				if (versionSize >= Integer.MAX_VALUE)
					return new FileSpec("Due to technical limitations, this title is too large to be compatible with this application.  Please contact support.", true, false, isFree, false);
				else if (versionSize > 0 && versionSize == local.size)
				{
					// A complete file with no version label is reported as corrupt even though its
					// size matches.
					if (StringUtils.isEmpty(local.getVersionLabel())) return new FileSpec(
						"Local data corrupt",
						true,
						false,
						isFree,
						false);
					else if (isFree)
					{
						// A complete free title shows "Update Available" only when setPendingSize
						// recorded a size for it.
						return pendingSizes.containsKey(titleId)
							? new FileSpec("Update Available", isFree, (byte) 0)
							: new FileSpec("", false, true, isFree, false);
					}
					else return (new FileSpec("Not Activated", true, true, isFree, false));
				}
				else if (versionSize <= 0 && local.size > 0) return new FileSpec(
					"Needs Synced",
					true,
					false,
					isFree,
					false);
				else if (versionSize > 0 && local.size <= 0) return new FileSpec(
					"Storage required: " + StorageHelper.formatByteSize(versionSize),
					true,
					false,
					isFree,
					false);
				else if (versionSize > 0 && local.size > 0) return new FileSpec(
					Utilities.percentage(local.size, versionSize) + " of " + StorageHelper.formatByteSize(versionSize),
					true,
					false,
					isFree,
					false);
				else if (versionSize <= 0 && local.size <= 0) return new FileSpec("Not Downloaded", true, false, isFree, false);
				else
				{
					new StringBuilder("Error in FXDownloader.GetFXStatus(")
						.append(titleId)
						.append("): undefined file size (")
						.append(local.size)
						.append(") / total bytes (")
						.append(versionSize)
						.append(") situation.");
					return new FileSpec(
						"Local data corrupted",
						true,
						false,
						isFree,
						false);
				}
			}
		}
	}

	private static FileSpec unavailableStatus(TitleEntry entry)
	{
		// isFree is true only for a non-null free entry.
		return new FileSpec("Title not available.  To repair, go back and \"log in\" with your account credentials.", entry != null && entry.isFree);
	}

	/**
	 * Queued titles are dropped before active tasks are stopped, so the startNext inside stopTask
	 * finds an empty queue and starts nothing.
	 */
	public static void stopAll()
	{
		synchronized (instance.lock)
		{
			for (QueuedTitle t : instance.waitingQueue)
				instance.onEvent(ApiMethod.FXBundle, String.valueOf(t.titleId), "stopped");
			instance.waitingQueue.clear();
			// Ids are copied first because stopTask removes from activeTasks, which would
			// otherwise break the iteration.
			Object[] activeIds = instance.activeTasks.keySet().toArray();
			for (Object idObj : activeIds)
			{
				int id = (Integer) idObj;
				instance.stopTask(id);
			}
		}
		// override=true clears the screen flag and unregisters the receiver even if a task somehow
		// remains.
		instance.updateWindowFlags(true);
	}

	public static void startDownload(int titleId)
	{
		// Ignored when the title is already running or queued, because startOrQueue checks isBusy.
		instance.startOrQueue(titleId, false);
	}

	public static void setPendingSize(int titleId, long size)
	{
		pendingSizes.put(titleId, size);
	}

	public static void setStatus(int titleId, FileSpec status)
	{
		synchronized (statusCache)
		{
			statusCache.put(titleId, status);
		}
	}

	/**
	 * Starts the title when activeTasks is below maxConcurrent (1, so a second title waits);
	 * otherwise it queues the title. A title with no cache entry is neither started nor queued.
	 * suppressEvent is true only when called from startNext after a space failure, so a chain of
	 * queued titles failing for space reports only the first.
	 */
	private void startOrQueue(int titleId, boolean suppressEvent)
	{
		synchronized (lock)
		{
			// if we are already downloading, return
			if (isBusy(titleId)) { return; }
			if (activeTasks.size() < maxConcurrent)
			{
				TitleEntry title = ResourceCache.getEntry(titleId);
				if (title != null)
				{
					FxBundle bundle = new FxBundle(title.language, FxBundle.getBundleVersion(titleId));
					File fx = bundle.getFile();
					// For a missing file, File.length is 0, so the full version size must be free.
					if (!fx.exists())
					{
						File fxDir = fx.getParentFile();
						if (fxDir == null)
						{
							new StringBuilder("Invalid fx download path: ").append(fx.getAbsolutePath());
							updateWindowFlags(false);
							// With no parent directory, the title is abandoned and the queue moves
							// on.
							startNext(false);
							return;
						}
						else if (!fxDir.exists()) fxDir.mkdirs();

						long bytesParent = StorageHelper.getFreeBytes(bundle.location);
						// Only the remaining bytes are needed: e.g. version 500 MB with 200 MB on
						// disk needs 300 MB free.
						long bytesRequired = bundle.getVersion() - fx.length();
						if (bytesParent < bytesRequired)
						{
							if (!suppressEvent) onFailure(
								ApiMethod.FXBundle,
								new CountedResource(titleId, ErrorCode.INSUFFICIENT_SPACE));
							updateWindowFlags(false);
							// After a space failure, the next queued title is tried with events
							// suppressed.
							startNext(true);
							return;
						}
						try
						{
							// A failure here only shows a toast; the download is still started
							// below.
							fx.createNewFile();
						}
						catch (IOException e)
						{
							Utilities.showToastWithDuration(STATRefApplication.getAppContext(), "Unable to create fx bundle file!", true);
						}
					}
					else
					{
						/*
						 * a partial file already exists: make sure there is still space to complete it.
						 */
						long bytesParent = StorageHelper.getFreeBytes(bundle.location);
						long bytesRequired = bundle.getVersion() - fx.length();
						if (bytesParent < bytesRequired)
						{
							if (!suppressEvent) onFailure(
								ApiMethod.FXBundle,
								new CountedResource(titleId, ErrorCode.INSUFFICIENT_SPACE));
							updateWindowFlags(false);
							startNext(true);
							return;
						}
					}
					onEvent(ApiMethod.FXBundle, String.valueOf(titleId), "starting");
					RequestTask task = taskFactory.fetchFxBundle(String.valueOf(titleId));
					// Keyed by title id so that isRunning and stopTask can find and stop the task.
					activeTasks.put(titleId, task);
				}
			}
			else
			{
				onEvent(ApiMethod.FXBundle, String.valueOf(titleId), "queued");
				waitingQueue.offer(new QueuedTitle(titleId));
			}
			// Re-evaluated after every change so the screen stays on exactly while work is active
			// or queued.
			updateWindowFlags(false);
		}
	}

	/**
	 * The old window's keep-screen-on flag is cleared (override) before the reference is swapped,
	 * then the new window gets flags matching the current work.
	 */
	public static void attachWindow(Window window)
	{
		synchronized (instance.lock)
		{
			instance.updateWindowFlags(true);
			instance.windowRef = new WeakReference<Window>(window);
			instance.updateWindowFlags(false);
		}
	}

	/**
	 * For a CountedResource, titleId holds the title and getErrorCode the error code. A null context
	 * returns before the task is stopped.
	 */
	public static void handleEvent(Resource resource, Context context)
	{
		if (resource instanceof CountedResource)
		{
			// The throttle timestamp is only updated after a context is available, so a null
			// context neither stops the task nor consumes the one-second window.
			if (context == null) return;
			CountedResource r = (CountedResource) resource;
			instance.stopTask(r.titleId);
			final long now = Utilities.currentTimeMillis();
			// Each event within one second of the previous event is suppressed even when shown
			// nothing, e.g. failures at 0 s, 0.5 s and 1.2 s show only the first; allowExtra needs
			// a five-second gap.
			boolean allowOnce = now > lastEventTime + 1000;
			boolean allowExtra = now > lastEventTime + 5000;
			lastEventTime = now;
			switch (r.getErrorCode())
			{
			case ErrorCode.AUTH_FAILED:
				if (allowOnce) Utilities.showLoginMessageRes(context, R.string.title_download_failed, allowExtra);
				break;
			case ErrorCode.DOWNLOAD_FAILED:
				if (allowOnce) Utilities.showLoginMessageRes(context, R.string.title_download_failed, allowExtra);
				break;
			// Falls into the next case, so an unreachable server shows both the connection toast
			// and the not-fully-downloaded toast.
			case ErrorCode.SERVER_UNREACHABLE:
				if (allowOnce) Utilities.showToastWithDuration(
					context,
					"Unable to reach the STAT!Ref servers. Please check your internet connection and/or reboot this device.",
					allowExtra);
				// falls through
			case ErrorCode.NOT_FULLY_DOWNLOADED:
				if (allowOnce) Utilities.showToastWithDuration(
					context,
					"This title is not fully downloaded.  To download, update, or synchronize titles, please return to the login screen and \"Log in\" again using your STAT!Ref account credentials.  This will require an internet connection.",
					allowExtra);
				break;
			case ErrorCode.SESSION_INACTIVE:
				if (allowOnce) Utilities.showToastWithDuration(
					context,
					"Title download failed because your session is inactive and could not be recovered automatically.",
					allowExtra);
				break;
			case ErrorCode.OFFLINE_DATA_INVALID:
				if (allowOnce) Utilities.showAlert(
					context,
					"There is a problem with your offline mode data.  Please return to the login screen and \"Log in\" again using your STAT!Ref account credentials.  This will require an internet connection.");
				break;
			case ErrorCode.INVALID_RESPONSE:
				if (allowOnce) Utilities.showLoginMessageRes(context, R.string.title_download_failed, allowExtra);
				break;
			case ErrorCode.FILE_MISSING:
				break;
			case ErrorCode.VERSION_MISMATCH:
				if (allowOnce) Utilities.showLoginMessageRes(context, R.string.title_download_failed, allowExtra);
				break;
			case ErrorCode.INSUFFICIENT_SPACE:
				if (allowOnce) Utilities.showLoginMessageRes(
					context,
					R.string.title_download_failed_insufficient_space,
					allowExtra);
				break;
			case ErrorCode.TIMEOUT:
				if (allowOnce) Utilities.showLoginMessageRes(context, R.string.title_download_failed, allowExtra);
				break;
			case ErrorCode.CANCELLED:
				if (allowOnce) Utilities.showLoginMessageRes(context, R.string.title_download_failed, allowExtra);
				break;
			case ErrorCode.TOO_LARGE:
				// The third argument is always true here, regardless of the five-second gap.
				if (allowOnce) Utilities.showLoginMessageRes(context, R.string.title_too_large, true);
				break;
			// These codes stop the task silently, like FILE_MISSING.
			case ErrorCode.NONE:
			case ErrorCode.IO_ERROR:
			case ErrorCode.UNKNOWN:
				break;
			}
		}
	}

	public static void setListeners(ResultListener listener, RequestListener eventListener)
	{
		// Both listeners are swapped under the lock, so a relay never sees one old and one new
		// listener.
		synchronized (instance.lock)
		{
			instance.resultListener = listener;
			instance.statusListener = eventListener;
		}
	}

	/**
	 * Polls the head of the queue only when a slot is free, so a running task is never exceeded;
	 * the polled title is then started through startOrQueue.
	 */
	private void startNext(boolean suppressEvent)
	{
		synchronized (lock)
		{
			if (activeTasks.size() < maxConcurrent)
			{
				// Polling removes the title from the queue first, so isBusy in startOrQueue does
				// not reject it.
				QueuedTitle next = waitingQueue.poll();
				if (next != null)
				{
					onEvent(ApiMethod.FXBundle, String.valueOf(next.titleId), "starting");
					startOrQueue(next.titleId, suppressEvent);
				}
			}
		}
	}

	public static boolean ensureWifi(Activity activity)
	{
		// Same as ensureWifiOrWarn, but shows the alert when WiFi is missing.
		return ensureWifiOrWarn(activity, false);
	}

	public static boolean ensureWifiOrWarn(Activity activity, boolean suppressWarn)
	{
		// Returns true when WiFi-only mode is off or WiFi is connected; otherwise it returns false
		// and shows an alert unless suppressWarn is set.
		if (!AppSettings.isWifiOnlyDownloads()) return true;
		boolean isWifi = isWifiConnected(activity);
		if (isWifi) return true;
		if (!suppressWarn)
		{
			Utilities.showAlert(
				activity,
				"An active WiFi connection is required in order to download or update STAT!Ref content.\n\nThis requirement can be disabled in Settings (press your Menu button).");
		}
		return false;
	}

	public static boolean isWifiConnected(Context context)
	{
		try
		{
			// Any exception, such as a null NetworkInfo when no network is active, yields false.
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
			if (networkInfo.isConnectedOrConnecting() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) return true;
			else return false;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	public static void clearPendingSizes()
	{
		pendingSizes.clear();
	}

	public static void stop(int titleId)
	{
		instance.stopTask(titleId);
	}

	/**
	 * Does nothing without a live attached window, so the connectivity receiver is registered only
	 * while a window is attached.
	 */
	private void updateWindowFlags(boolean override)
	{
		if (windowRef == null) return;
		Window window = windowRef.get();
		if (window == null) return;
		synchronized (lock)
		{
			if (override || (activeTasks.isEmpty() && waitingQueue.isEmpty()))
			{
				Tracker.track(TrackerConfig.SCREEN_ON);
				window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				// receiverRegistered prevents a second unregister, which Android rejects for an
				// unknown receiver.
				if (receiverRegistered)
				{
					Tracker.track(TrackerConfig.WIFI_CHANGE);
					STATRefApplication.getAppContext().unregisterReceiver(connectivityReceiver);
					receiverRegistered = false;
				}
			}
			else
			{
				Tracker.track(TrackerConfig.SCREEN_ON);
				window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				// The receiver is added only in WiFi-only mode; the static flag prevents double
				// registration.
				if (!receiverRegistered && AppSettings.isWifiOnlyDownloads())
				{
					Tracker.track(TrackerConfig.WIFI_CHANGE);
					IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
					STATRefApplication.getAppContext().registerReceiver(connectivityReceiver, filter);
					receiverRegistered = true;
				}
			}
		}
	}

	public static void clearStatuses()
	{
		synchronized (statusCache)
		{
			statusCache.clear();
		}
	}

	public static boolean isActive(int titleId)
	{
		return instance.isRunning(titleId);
	}

	public static boolean isQueued(int titleId)
	{
		return instance.isWaiting(titleId);
	}

	/**
	 * Used by startOrQueue to keep a title from being started or queued twice.
	 */
	public static boolean isBusy(int titleId)
	{
		return instance.isRunning(titleId) || instance.isWaiting(titleId);
	}

	public static long getPendingSize(int titleId)
	{
		Long s = pendingSizes.get(titleId);
		// Titles with no recorded pending size report 0.
		return s == null ? 0 : s.longValue();
	}

	public static void clearPendingSize(int titleId)
	{
		pendingSizes.remove(titleId);
	}

	public static FileSpec getStatus(int titleId)
	{
		// Computes a fresh status each time, unlike getCachedStatus, which returns only what
		// setStatus stored, or null.
		return FxDownloader.buildStatus(titleId);
	}

	public static FileSpec getCachedStatus(int titleId)
	{
		synchronized (statusCache)
		{
			return statusCache.get(titleId);
		}
	}

	/**
	 * A queued title is removed with a "stopped" event; an active one gets "stopping", is asked to
	 * stop, loses its slot and lets the next queued title start. An unknown id only refreshes the
	 * window flags.
	 */
	private void stopTask(int titleId)
	{
		synchronized (lock)
		{
			if (!activeTasks.containsKey(titleId))
			{
				QueuedTitle toCancel = null;
				for (QueuedTitle t : waitingQueue)
				{
					if (t.titleId == titleId)
					{
						toCancel = t;
						break;
					}
				}
				if (toCancel != null)
				{
					onEvent(ApiMethod.FXBundle, String.valueOf(titleId), "stopped");
					waitingQueue.remove(toCancel);
				}
			}
			else
			{
				RequestTask task = activeTasks.get(titleId);
				if (task != null)
				{
					onEvent(ApiMethod.FXBundle, String.valueOf(titleId), "stopping");
					task.requestStop();
					activeTasks.remove(titleId);
					// The slot was freed on the line above, so startNext can start the head of the
					// queue.
					startNext(false); // start next if queued
				}
			}
			updateWindowFlags(false);
		}
	}

	private boolean isRunning(int titleId)
	{
		synchronized (lock)
		{
			return activeTasks.containsKey(titleId);
		}
	}

	private boolean isWaiting(int titleId)
	{
		synchronized (lock)
		{
			for (QueuedTitle t : waitingQueue)
				if (t.titleId == titleId) return true;
		}
		return false;
	}

	/******************************************************************
	 * The following members serve as a pass thru to the real listeners
	 ******************************************************************/
	@Override
	final public void onResult(ApiMethod method, Resource resource)
	{
		// Only TitleSession results are handled; other resources are dropped. The task is stopped
		// first so its slot is freed and the next title starts before the listener sees the
		// result.
		if (resource instanceof TitleSession)
		{
			TitleSession session = (TitleSession) resource;
			stopTask(session.titleId);
			onEvent(ApiMethod.FXBundle, String.valueOf(session.titleId), "stopped");
			synchronized (lock)
			{
				if (resultListener != null)
				{
					try
					{
						// Listener exceptions are swallowed, so a failing listener cannot leave
						// the lock or queue state half-updated.
						resultListener.onResult(method, resource);
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
	}

	@Override
	final public void onEvent(ApiMethod method, String... parameters)
	{
		// Relayed under the lock, so events are delivered in the order the downloader raised them.
		synchronized (lock)
		{
			if (statusListener != null)
			{
				try
				{
					statusListener.onEvent(method, parameters);
				}
				catch (Exception ex)
				{
				}
			}
		}
	}

	@Override
	final public void onFailure(ApiMethod method, Resource resource)
	{
		// Only relays the failure and leaves the active task in place; handleEvent is what stops
		// it for a CountedResource.
		synchronized (lock)
		{
			if (resultListener != null)
			{
				try
				{
					resultListener.onFailure(method, resource);
				}
				catch (Exception ex)
				{
				}
			}
		}
	}
}
