package tds.statref.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import tds.statref.api.RequestTask;
import tds.statref.imagecache.TocInfo;
import tds.statref.model2.ContentType;
import tds.statref.util.StringUtils;
import tds.statref.util.Utilities;

/**
 * Locates an FX's .fxb file across internal, media and secondary storage and manages its ".s" and
 * ".version" companions, which always sit beside it under the same path plus those suffixes.
 */
public final class FxBundle
{
	// Path of the information file associated with the FX
    public String path = "";

    public String name;

    public ContentType location = ContentType.Internal;

    // Size of the FX information file

    public long size = 0;

    // Version label and version number are cached values.

    private long version = -1;

    private String versionLabel = "";

    /**
     * Guards the cached version fields and every read or write of the ".version" file.
     */
    private Object Lock = new Object();

	/**
	 * Creates a new FxBundle for the given FX.
	 *
	 * @param fxName FX name
	 */
	public FxBundle(final String fxName) {
		chooseLocation(fxName, 0);
	}

	/**
	 * Creates a new FxBundle for the given FX.
	 *
	 * @param fxName FX name
	 * @param minSize minimum preferred storage location size
	 */
	public FxBundle(final String fxName, final long minSize) {
		chooseLocation(fxName, minSize);
	}

	/**
	 * Returns the epoch, Date(0), when the bundle id has no root path or the file is absent, so
	 * callers can compare dates without null checks.
	 */
	public static Date getLastModified(final int bundleId) {
		final String bundleName = ResourceCache.getStringResource(bundleId);
		if (bundleName == null) {
			return new Date(0);
		} else {
			final File file = new FxBundle(bundleName).getFile();
			if (!file.exists()) {
				return new Date(0);
			}

			return new Date(file.lastModified());
		}
	}

	private static void closeQuietly(final FileInputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (final IOException ignored) {
			}
		}
	}

	private static void closeQuietly(final FileOutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (final IOException ignored) {
			}
		}
	}

	/**
	 * Determines which storage location currently has the file. If the file is
	 * in multiple locations, this function chooses which one to use. If the
	 * file is not in any location, a location with enough free space is chosen.
	 *
	 * @param fxName FX name
	 * @param minSize minimum preferred storage location size
	 */
	private void chooseLocation(final String fxName, final long minSize) {
		// An existing copy wins, checked in the order Secondary, Media, Internal; free space
		// matters only when no copy exists. A location whose folder is empty gives an empty path,
		// which counts as not found.
		name = fxName;
		boolean isSecondaryAvailable = StorageHelper.isSecondaryAvailable();
		boolean isMediaAvailable = StorageHelper.isMediaAvailable();
		File file = null;

		// Check if the preferred location for the file already exists there

		if (isSecondaryAvailable) {
			setLocation(ContentType.Secondary);
			file = new File(path);
		}
		if ((file == null || StringUtils.isEmpty(path) || !file.exists()) && isMediaAvailable) {
			setLocation(ContentType.Media);
			file = new File(path);
		}

		// If the file doesn't already exist at the preferred location,
		// determine where it should be saved.

		if (file == null || StringUtils.isEmpty(path) || !file.exists()) {
			setLocation(ContentType.Internal);
			file = new File(path);
		}
		if ((StringUtils.isEmpty(path) || !file.exists())) {
			// Needs 10000 bytes beyond minSize; for example, minSize 5000000 requires more than
			// 5010000 free. If internal is also short, any available external location is used
			// even without room; with none, Internal stays selected.
			if (isSecondaryAvailable && StorageHelper.getFreeBytes(ContentType.Secondary) > minSize + 10000) {
				setLocation(ContentType.Secondary);
				file = new File(path);
			} else if (isMediaAvailable && StorageHelper.getFreeBytes(ContentType.Media) > minSize + 10000) {
				setLocation(ContentType.Media);
				file = new File(path);
			} else if (StorageHelper.getFreeBytes(ContentType.Internal) <= minSize + 10000) {
				if (isSecondaryAvailable) {
					setLocation(ContentType.Secondary);
					file = new File(path);
				} else if (isMediaAvailable) {
					setLocation(ContentType.Media);
					file = new File(path);
				}
			}
		}

		// size becomes 0 when nothing exists at the chosen path, since File.length returns 0 for a
		// missing file.
		updateSize();
	}

	/**
	 * Populates the given list with all valid inactive FX file paths found in
	 * the given folder. Only adds one entry if onlyFirst is true.
	 *
	 * @param activeFxNames set of active FX names
	 * @param listToPopulate list of inactive FX file paths to populate
	 * @param folder folder to check for inactive FX file paths
	 * @param onlyFirst whether or not to stop after finding the first
	 */
	private static void addCandidates(final HashSet<String> activeFxNames, final List<String> listToPopulate, final String folder, final boolean onlyFirst) {
		File folderFile;
		// With onlyFirst, a folder is skipped once the list holds an entry, so earlier folders
		// take precedence.
		if (!onlyFirst || listToPopulate.size() <= 0) {
			if (StringUtils.isEmpty(folder)) {
				return;
			}
			folderFile = new File(folder);
			if (folderFile.exists()) {
				if (!folderFile.isDirectory()) {
					return;
				}
				final File[] files = folderFile.listFiles();
				for (int k = 0; k < files.length; k++) {
					final String fileName = files[k].getName();
					// Names are lowercased with Locale.US to match the set built by
					// collectKnownNames.
					if (!StringUtils.isEmpty(fileName) && !activeFxNames.contains(fileName.toLowerCase(Locale.US))) {
						listToPopulate.add(files[k].getAbsolutePath());
						if (onlyFirst) {
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Populates the given list with all file paths found in the given folder.
	 *
	 * @param listToPopulate list of file paths to populate
	 * @param folder folder to check for file paths
	 */
	private static void addDirectoryFiles(final List<String> listToPopulate, final String folder) {
		if (StringUtils.isEmpty(folder)) {
			return;
		}
		File folderFile = new File(folder);
		if (folderFile.exists()) {
			if (!folderFile.isDirectory()) {
				return;
			}
			final File[] files = folderFile.listFiles();
			for (int k = 0; k < files.length; k++) {
				listToPopulate.add(files[k].getAbsolutePath());
			}
		}
	}

    private void setLocation(final ContentType location){
        this.location=location;
        // path is derived from location, so the two are always set together.
        path = buildPath(location);
    }

	/**
	 * Moves src to dest by copying the data and deleting the source. Replaces
	 * dest if it exists.
	 */
	private boolean tryMove(final RequestTask task, final File src, final File dest) {
		// An existing dest is deleted before copying; on any later failure dest is removed and src
		// is kept.
		if (!src.exists()) {
			return false;
		}
		if (!dest.exists()) {
			File parent = dest.getParentFile();
			if (parent == null) {
				new StringBuilder().append("parent of destination file is null in TryMove(task, \"").append(src.getAbsolutePath()).append("\", \"").append(dest.getAbsolutePath()).append("\")");
				return false;
			} else if (!parent.exists() && !parent.mkdirs()) {
				new StringBuilder().append("parent of destination file could not be created in TryMove(task, \"").append(src.getAbsolutePath()).append("\", \"").append(dest.getAbsolutePath()).append("\")");
				return false;
			}
		} else {
			dest.delete();
		}

		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			long lastMod = src.lastModified();
			in = new FileInputStream(src);
			out = new FileOutputStream(dest, false);
			// Transfer bytes from in to out
			byte[] buf = new byte[32 * 1024];
			int len = 0;
			long total = in.getChannel().size();
			long progress = 0;
            long nextUpdate = Utilities.currentTimeMillis();
			// The first pass writes zero bytes, so cancellation is checked before any data is
			// read; each later read takes at most 8192 bytes.
			while (len != -1) {
				progress += len;
				if (task != null && (task.isCancelled() || task.isStopRequested())) {
					closeQuietly(in);
					closeQuietly(out);
					dest.delete();
					return false;
				}
				out.write(buf, 0, len);

				if (task != null) {
					// Only update progress every 0.5 seconds
					long now = Utilities.currentTimeMillis();
					// Progress is published at most every 500 ms, with a final call marked true
					// after the size check passes.
					if (now >= nextUpdate) {
						nextUpdate = now + 500;
						task.publishMoveProgress(progress, size, false);
					}
				}
				len = in.read(buf, 0, 8192);
			}
			closeQuietly(in);
			closeQuietly(out);
			// A copied byte count that differs from the source's channel size counts as failure
			// and removes the partial copy.
			if (total != progress) {
				new StringBuilder().append("FXFileInfo.TryMove() error: Source file (").append(src.getAbsolutePath()).append(") size is ").append(total).append(" but destination file (").append(dest.getAbsolutePath()).append(") size is ").append(progress);
				dest.delete();
				return false;
			}
			if (task != null) {
				task.publishMoveProgress(progress, size, true);
			}
			// src is deleted only after a complete copy; if that delete fails, dest is removed so
			// exactly one copy remains.
			if (!src.delete()) {
				new StringBuilder().append("FXFileInfo.TryMove() error: Could not delete source file (").append(src.getAbsolutePath()).append(")");
				dest.delete();
				return false;
			}
			// Carries over the source timestamp, which getLastModified reports.
			dest.setLastModified(lastMod);
			return true;
		} catch (Exception ex) {
			closeQuietly(in);
			closeQuietly(out);
			dest.delete();
			return false;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	public static long getBundleVersion(final int bundleId) {
		final String bundleName = ResourceCache.getStringResource(bundleId);
		if (bundleName == null) {
			return 0;
		} else {
			final FxBundle data = new FxBundle(bundleName);
			return data.getVersion();
		}
	}

	private String buildPath(ContentType location) {
		String folder = StorageHelper.getFxFilesDir(location);
		if (StringUtils.isEmpty(folder)) {
			return "";
		} else {
			// For example, folder "/x/" and name "abc" give "/x/abc.fxb"; the folder must end with
			// a separator.
			return folder + name + ".fxb";
		}
	}

	private static List<String> firstPaths;

	private static List<String> allPaths;

	/**
	 * Lists files in the storage folders that belong to no FX in the TOC, searched Internal,
	 * Media, then Secondary. With onlyFirst at most one path is returned. Results may come from
	 * static caches that clearCache discards.
	 */
	public static List<String> getPaths(final boolean onlyFirst) {
		// If we're only getting one path and we already know the
		// path, quickly return it.
		if (onlyFirst && firstPaths != null) {
			return firstPaths;
		}

		// If we're getting all paths and we already know them all,
		// quickly return them.
		if (!onlyFirst && allPaths != null) {
			return allPaths;
		}

		// Collect inactive FX files from each storage location
		HashSet<String> allFxs = collectKnownNames();
		List<String> paths = new ArrayList<>();
		addCandidates(allFxs, paths, StorageHelper.getFxFilesDir(ContentType.Internal), onlyFirst);
		addCandidates(allFxs, paths, StorageHelper.getFxFilesDir(ContentType.Media), onlyFirst);
		addCandidates(allFxs, paths, StorageHelper.getFxFilesDir(ContentType.Secondary), onlyFirst);

		if (onlyFirst && firstPaths != null) {
			return firstPaths = paths;
		}

		if (!onlyFirst && allPaths != null) {
			allPaths = paths;
			firstPaths = new ArrayList<>();
			if (paths.size() > 0) {
				firstPaths.add(paths.get(0));
			}
		}
		return paths;
	}

	public static List<String> getAllPaths() {
		ArrayList<String> paths = new ArrayList<>();
		addDirectoryFiles(paths, StorageHelper.getFxFilesDir(ContentType.Internal));
		addDirectoryFiles(paths, StorageHelper.getFxFilesDir(ContentType.Media));
		addDirectoryFiles(paths, StorageHelper.getFxFilesDir(ContentType.Secondary));
		return paths;
	}

	/**
	 * Call after files are added, moved or removed so getPaths rescans.
	 */
	public static void clearCache() {
		firstPaths = null;
		allPaths = null;
	}

	private void updateSize() {
		File file = new File(path);
		long size = file.length();
		this.size = size;
	}

	/**
	 * Creates the HashSet of active FX file names from the TOC.
	 */
	private static HashSet<String> collectKnownNames() {
		HashSet<String> allFxs = new HashSet<>();
		// Add each FX's file names to the "known" set
		TocInfo tocInfo = ResourceCache.getCache();
		// Holds the TOC lock so its entries cannot change while being read.
		synchronized (tocInfo) {
			for (int i = 0; i < tocInfo.entries.size(); i++) {
				String lowercaseName = tocInfo.entries.get(i).language.toLowerCase(Locale.US);
				// Each FX owns these three file names, and all of them count as active.
				allFxs.add(lowercaseName + ".fxb");
				allFxs.add(lowercaseName + ".fxb.s");
				allFxs.add(lowercaseName + ".fxb.version");
			}
		}
		return allFxs;
	}

	private String readVersionFile() {
		String version = "";
		synchronized (Lock) {
			try {
				// Any read error or null result yields "", which callers see as an empty label and
				// version 0.
				version = Utilities.readFileAsString(getFile().getAbsolutePath() + ".version");
			} catch (Exception ignored) {
			}
			if (version == null) {
				version = "";
			}
		}
		return version;
	}

	/**
	 * Moves the .fxb file, then its ".s" and ".version" companions, and returns a MoveResult code.
	 * path and location point at the destination once the main file has moved, even if a companion
	 * move then fails.
	 */
	public final int moveBundle(RequestTask task, ContentType fromLocation, ContentType toLocation) {
		if (fromLocation == toLocation) {
			new StringBuilder().append("MoveFX was given the same storage location for the from and to parameters: ").append(toLocation.toString()).append("\")");
			return MoveResult.FAILED;
		}

		// Determine source and destination paths and check their validity

		String srcPath = buildPath(fromLocation);
		String destPath = buildPath(toLocation);
		long destSize = StorageHelper.getFreeBytes(toLocation);

		if (StringUtils.isEmpty(srcPath) || StringUtils.isEmpty(destPath) || srcPath.equals(destPath)) {
			new StringBuilder().append("Invalid Arguments to MoveFX(task, \"").append(fromLocation.toString()).append("\", \"").append(toLocation.toString()).append("\")");
			return MoveResult.FAILED;
		}

		// Make sure the FX size is valid and there is enough free space.

		if (size <= 0) {
			new StringBuilder().append(".fxb file size reported as ").append(size).append(" in MoveFXBundleData function for fx ").append(name).append(". Refreshing file size from disk...");
			updateSize();
			if (size <= 0) {
				new StringBuilder().append("MoveFXBundleData failed for fx ").append(name).append(" because the source file's size is ").append(size).append(".");
				delete();
				return MoveResult.FAILED;
			}
		} else {
			updateSize();
		}
		// Keeps a 1000000-byte margin; for example, a 4000000-byte file needs at least 5000000
		// bytes free.
		if (destSize < (size + 1000000)) {
			new StringBuilder().append("MoveFXBundleData() required ").append(StorageHelper.formatByteSize(size + 1000000)).append(" but only had ").append(StorageHelper.formatByteSize( destSize)).append(" available.");
			return MoveResult.NO_SPACE;
		}

		// Move file data

		if (!tryMove(task, new File(srcPath), new File(destPath))) {
			return MoveResult.FAILED;
		} else {
			setLocation(toLocation);
		}
		// Companion moves get no task, so they neither report progress nor stop on cancellation.
		if (!tryMove(null, new File(srcPath + ".s"), new File(destPath + ".s"))) {
			return MoveResult.FAILED;
		}
		if (!tryMove(null, new File(srcPath + ".version"), new File(destPath + ".version"))) {
			return MoveResult.FAILED;
		}
		return MoveResult.SUCCESS;
	}

	/**
	 * Integer codes returned by moveBundle.
	 */
	public static final class MoveResult {
		public static final int FAILED = 1;
		public static final int SUCCESS = 2;
		public static final int NO_SPACE = 3;
	}

	public final File getFile() {
		return new File(path);
	}

	/**
	 * Creates the file if it is missing; append false truncates it.
	 */
	public final FileOutputStream openOutput(boolean append) throws IOException {
		File file = getFile();
		if (!file.exists()) {
			file.createNewFile();
		}
		return new FileOutputStream(file, append);
	}

	public final void saveVersion(final long ver, final String verLabel) {
		synchronized (Lock) {
			versionLabel = verLabel;
			version = ver;
			// The label goes on the first line and the number on the second, matching how
			// getVersion and getVersionLabel parse the file.
			String text = verLabel + "\n" + ver;
			synchronized(Lock) {
				try {
					Utilities.writeStringFile(getFile().getAbsolutePath() + ".version", text);
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Returns false only when the main file exists and cannot be deleted, or on an exception;
	 * companion deletions are not checked.
	 */
	public final boolean delete() {
		try {
			File file = getFile();
			if (file.exists() ? !file.delete() : false) {
				return false;
			} else {
				file = new File(path + ".s");
				if (file.exists()) {
					file.delete();
				}
				file = new File(path + ".version");
				if (file.exists()) {
					file.delete();
				}
				return true;
			}
		} catch (Exception ignored) {
			return false;
		}
	}

	public final long getVersion() {
		synchronized (Lock) {
			// A value of 0 or less counts as not cached, so the file is re-read on each call until
			// it holds a positive version.
			if (version <= 0L) {
				String sData = readVersionFile();
				// Splits on any run of CR or LF, so "\r\n" endings parse too; a missing or
				// non-numeric second line yields 0.
				String[] saData = sData.split("[\r\n]+", -1);
				if (saData.length > 1) {
					sData = saData[1];
				} else {
					sData = "";
				}
				version = Utilities.parseLongOrDefault(sData, 0);
			}
			return version;
		}
	}

	public final String getVersionLabel() {
		synchronized (Lock) {
			// An empty label triggers a re-read on each call, and the first line becomes the
			// label.
			if (StringUtils.isEmpty(versionLabel)) {
				String sData = readVersionFile();
				String[] saData = sData.split("[\r\n]+", -1);
				if (saData.length > 0) {
					versionLabel = saData[0];
				}
			}
			return versionLabel;
		}
	}
}
