/*
 * Keeps one active audio cache map, a table of audio items keyed by source URI, and serves it
 * through AudioCacheApi while driving separate background services by local broadcasts. Downloads
 * are handed to FileDownloader, whose replies update item state; a finished download that names
 * another cache file is passed on to AudioCacheUpdater, whose replies then close that download
 * here. Saving and loading cache files run in AudioCacheSaver and AudioCacheLoader, tracked by
 * savingFilename and loadingFilename so a request for the file already in progress is skipped. A
 * static registry maps filenames to maps, and each map is registered before a save or load starts.
 * The service stays in the foreground while activeDownloads is above zero, and the reply that
 * brings the count down to zero saves pending changes and leaves the foreground.
 */
package com.velvevia.laguwali.fulloffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Wall-clock millis of the last confirmed save and of the last status change.
	 * hasUnsavedChanges compares the two, so a change stamped at 1300 after a save confirmed at
	 * 1200 counts as unsaved.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	/**
	 * Name of the cache file the active map belongs to, empty until setActiveCache first switches.
	 * It is sent with each download so that downloader replies can be matched back to this map.
	 */
	private String currentFilename = "";
	/**
	 * Name of the file whose save is in flight, empty when none. It is set by startSaver and
	 * cleared by any SAVED, CANCELLED or ERROR reply for that same name.
	 */
	private String savingFilename;
	/**
	 * Name of the file whose load is in flight, empty when none. loadFile uses it to skip a repeat
	 * request, and the loader receiver clears it on the reply for that name.
	 */
	private String loadingFilename;
	/**
	 * File whose load waits for the current save to end. Any terminal save reply loads it when it
	 * is non-empty, and loadFile clears it once that file has been sent to the loader.
	 */
	private String pendingFilename = "";
	/**
	 * Source URIs with downloads in flight. The set is created lazily and dropped back to null
	 * once emptied, so null and empty both mean none.
	 */
	private Set<String> downloadingSet;
	/**
	 * Number of downloads started in the foreground. Each terminal reply for a tracked download
	 * decrements it, and it is clamped at zero.
	 */
	private int activeDownloads;

	/**
	 * Set in onCreate. Every broadcast this service sends or receives goes through it, so the
	 * messages stay inside the app process.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so the foreground start and the later progress updates all change the
	 * same notification.
	 */
	private NotificationCompat.Builder notificationBuilder;

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Static, so registrations outlive a single service instance. A ConcurrentHashMap rejects null
	 * keys and values, which is why registerCache screens both before it writes.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Optional outside listener. When non-null, it gets each status change after the STATUS_CHANGE
	 * broadcast has gone out.
	 */
	private StatusListener statusListener;

	/**
	 * Reports deletions made by a map: a success is sent as DELETED, and a failure as ERROR with a
	 * message naming the path.
	 */
	private final AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			}
			else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Field initializers run in the order written. deleteCallback is already set here, but
	 * cacheStatusListener is declared further down and is still null, so onCreate attaches it.
	 * onDestroy sets this to null, which is why every API method checks for null first.
	 */
	private AudioCacheMap cache = new AudioCacheMap(cacheSize(), deleteCallback);

	/**
	 * Size argument given to every new AudioCacheMap this service creates.
	 */
	static int cacheSize() {
		return 1024;
	}

	/**
	 * Lazily creates the builder on the "audio_cache" channel that onCreate creates on Android O
	 * and later. It is ongoing and alerts only once, so repeated progress updates replace it
	 * silently.
	 */
	private NotificationCompat.Builder downloadNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Counts the download before entering the foreground. It uses the same id as the progress
	 * updates, so those updates rewrite this foreground notification rather than posting a second
	 * one.
	 */
	private void startDownloadForeground(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A null or empty name is ignored, and a null map removes the entry for that name. The
	 * registry itself is created on the first call.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null) {
				if (cache != null) {
					cacheMaps.put(filename, cache);
				}
				else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before anything has been registered, or when the name
	 * has no entry.
	 */
	public static AudioCacheMap cacheFor(String filename) {
		return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
	}

	/**
	 * Takes the text after the last '/', or after the last '\\' only when there is no '/'. For
	 * example, "music/a/song.mp3" gives "song.mp3", "C:\\x\\t.ogg" gives "t.ogg", "song.mp3" is
	 * returned as is, and null gives "".
	 */
	private static String fileNameOf(String path) {
		if (path == null) {
			return "";
		}
		int offset = path.lastIndexOf('/');
		if (offset < 0) {
			offset = path.lastIndexOf('\\');
		}
		if (offset >= 0) {
			return path.substring(offset + 1);
		}
		return path;
	}

	/**
	 * Stores the flag "notfound_" plus the filename in the private "AudioCacheService"
	 * preferences. mergeCache reads this flag to skip that file from then on. apply writes the
	 * flag asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Always saves the active map, under whatever name it is given. startSaver registers the map
	 * under that name first.
	 */
	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * Sets loadingFilename before the loader starts, so a second call for the same file during the
	 * load does nothing. A null or empty name is ignored.
	 */
	final void loadFile(final String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra("com.velvevia.laguwali.fulloffline.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(loader);
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	/**
	 * Registers the map under the name before starting the saver, so the map can be found through
	 * cacheFor by that name. ContextCompat uses startForegroundService on Android O and later.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
			Intent saver = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cache);
			saver.putExtra("com.velvevia.laguwali.fulloffline.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, saver);
		}
	}

	private void switchCache(String filename, boolean mergeCurrent) {
		// An existing map is rebound to this service's callbacks. Otherwise a new map, or the
		// current one when merging, is registered first, then a background load fills the
		// registration and its LOADED result merges this map into the loaded one.
		AudioCacheMap existingCache = cacheFor(filename);
		// No map is registered yet for this name.
		if (existingCache == null) {
			// No cache registered under this name yet: start with an empty one, or keep the current
			// one when merging, and load it from file
			if (!mergeCurrent || cache == null) {
				cache = new AudioCacheMap(cacheSize(), deleteCallback);
			}
			// The listener is attached before registering, so status changes made while the file
			// loads are recorded and broadcast.
			cache.statusListener = cacheStatusListener;
			registerCache(filename, cache);
			loadFile(filename);
		}
		else {
			// Rebinding the callbacks makes this service report state changes and deletions on the
			// registered map.
			existingCache.deleteCallback = deleteCallback;
			existingCache.statusListener = cacheStatusListener;
			// Merging is skipped when the registered map is the active one, so a map is never
			// merged into itself.
			if (mergeCurrent && cache != null && existingCache != cache) {
				existingCache.merge(cache);
			}
			cache = existingCache;
		}
		// Set in both branches, so the LOADED reply for this file matches currentFilename in the
		// loader receiver.
		currentFilename = filename;
	}

	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			saveCache(currentFilename);
		}
	}

	/**
	 * Sent when download finds the item already marked downloaded with its file present.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.velvevia.laguwali.fulloffline.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.velvevia.laguwali.fulloffline.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.velvevia.laguwali.fulloffline.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.velvevia.laguwali.fulloffline.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.velvevia.laguwali.fulloffline.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.velvevia.laguwali.fulloffline.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.velvevia.laguwali.fulloffline.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.velvevia.laguwali.fulloffline.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.velvevia.laguwali.fulloffline.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastLoaded(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.velvevia.laguwali.fulloffline.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.velvevia.laguwali.fulloffline.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Generic error with an empty FILE extra and no message. It is used when a load or save fails,
	 * or when a download error carries no text.
	 */
	final void broadcastError() {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.velvevia.laguwali.fulloffline.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.velvevia.laguwali.fulloffline.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Error tied to one item key, carrying a readable message.
	 */
	final void broadcastErrorMessage(String file, String message) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.velvevia.laguwali.fulloffline.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.velvevia.laguwali.fulloffline.extra.ERROR_MESSAGE", message);
		broadcast.putExtra("com.velvevia.laguwali.fulloffline.extra.FILE", file);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastDownloading(String fromUri, String toPath) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.velvevia.laguwali.fulloffline.AudioCache.broadcast.DOWNLOADING");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.velvevia.laguwali.fulloffline.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.velvevia.laguwali.fulloffline.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(broadcast);
	}

	final void broadcastCancelled(String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.velvevia.laguwali.fulloffline.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.velvevia.laguwali.fulloffline.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * True only when the last change is strictly newer than the last confirmed save. Both start at
	 * zero, so a fresh service reports no unsaved changes.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Null-safe: returns false when nothing is tracked or the URI is null.
	 */
	final boolean isDownloading(String fromUri) {
		return (downloadingSet != null && fromUri != null && downloadingSet.contains(fromUri));
	}

	/**
	 * ArraySet ignores duplicates, so a URI added by download and then again by a DOWNLOADING
	 * reply is held once.
	 */
	private void addDownloading(String fromUri) {
		if (downloadingSet == null) {
			downloadingSet = new ArraySet<>();
		}
		downloadingSet.add(fromUri);
	}

	/**
	 * Each state change in the active map stamps lastChangeTime, which is what later makes
	 * saveIfChanged save. It then broadcasts the state by its enum name together with the item
	 * key.
	 */
	private final StatusListener cacheStatusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String path, CacheItem.CacheItemState status) {
			lastChangeTime = System.currentTimeMillis();
			final Intent broadcast = new Intent();
			broadcast.setAction("com.velvevia.laguwali.fulloffline.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.velvevia.laguwali.fulloffline.extra.STATUS", status.name());
			broadcast.putExtra("com.velvevia.laguwali.fulloffline.extra.FILE", path);
			broadcastManager.sendBroadcast(broadcast);
			if (statusListener != null) {
				statusListener.onStatusChanged(path, status);
			}
		}
	};

	/**
	 * This method and the delegates below do nothing, or return an empty default, while no map is
	 * set, for example after onDestroy.
	 */
	@Override
	public final void setDownloaded(String file, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(file, downloaded);
		}
	}

	@Override
	public final String getFolder() {
		return (cache != null) ? cache.getFolder() : "";
	}

	@Override
	public final CacheItem getItem(String file) {
		return (cache != null) ? cache.getItem(file) : CacheItem.empty();
	}

	@Override
	public final void setState(String file, CacheItem.CacheItemState status) {
		if (cache != null) {
			cache.setState(file, status);
		}
	}

	@Override
	public final void setType(String file, int type) {
		if (cache != null) {
			cache.setType(file, type);
		}
	}

	@Override
	public final void setType(String file, int type, CacheItem.CacheItemState status) {
		if (cache != null) {
			cache.setType(file, type, status);
		}
	}

	/**
	 * Asks the loader to load another cache file in merge-and-delete mode. The loader receiver
	 * then merges the active map into the result and deletes that file. Despite its name, found
	 * holds the not-found flag, so a file already marked not found is skipped, and so is the
	 * current file.
	 */
	@Override
	public final void mergeCache(String path) {
		if (path.length() > 0) {
			boolean found = false;
			final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				found = prefs.getBoolean("notfound_" + path, false);
			}
			if (!found && !path.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.velvevia.laguwali.fulloffline.extra.FILENAME", path);
				intent.putExtra("com.velvevia.laguwali.fulloffline.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Does nothing for the current name. If no file has been chosen yet, the existing map is kept
	 * and merged into the target, so items added before activation survive. Otherwise the map is
	 * saved under its old name before switching without a merge. With no map at all, the code
	 * switches straight away.
	 */
	@Override
	public final void setActiveCache(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if (currentFilename == null || currentFilename.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				registerCache(currentFilename, cache);
				saveCache(currentFilename);
			}
			switchCache(filename, false);
		}
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The item's state is changed later, when
	 * FileDownloader answers with CANCELLED.
	 */
	@Override
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			final CacheItem.CacheItemState status = cache.getState(fromUri);
			if (status == CacheItem.CacheItemState.QUEUED || status == CacheItem.CacheItemState.DOWNLOADING) {
				final Intent cancelIntent = new Intent("com.velvevia.laguwali.fulloffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.velvevia.laguwali.fulloffline.extra.FROM_URI", fromUri);
				cancelIntent.putExtra("com.velvevia.laguwali.fulloffline.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.velvevia.laguwali.fulloffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(cancelIntent);
			}
		}
	}

	@Override
	public final boolean download(String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already downloading, already cached with its file present, or
	 * newly queued. It returns false with no map, an empty URI, or no connectivity. An item marked
	 * downloaded whose file is gone falls through and is downloaded again.
	 */
	@Override
	public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
		if (isDownloading(fromUri)) {
			return true;
		}
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && cache.isDownloaded(fromUri)) {
				String path = cache.getPath(fromUri);
				if (new File(path).exists()) {
					cache.setState(fromUri, CacheItem.CacheItemState.READY);
					broadcastAlreadyInCache(fromUri, path);
					return true;
				}
			}
			if (ConnectivityUtil.isAvailable()) {
				cache.setState(fromUri, CacheItem.CacheItemState.QUEUED);
				// The mkdirs result is ignored, because a folder that already exists is fine.
				new File(cache.getFolder()).mkdirs();
				// The new path is stored in the map and read back, so the downloader writes to the
				// same path the map records.
				final String newPath = cache.createPath(fromUri);
				cache.setPath(fromUri, newPath);
				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.velvevia.laguwali.fulloffline.extra.FROM_URI", fromUri);
				intent.putExtra("com.velvevia.laguwali.fulloffline.extra.TO_PATH", cache.getPath(fromUri));
				intent.putExtra("com.velvevia.laguwali.fulloffline.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.velvevia.laguwali.fulloffline.extra.AUTOPLAY", autoPlay);
				intent.putExtra("com.velvevia.laguwali.fulloffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.velvevia.laguwali.fulloffline.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null) {
					intent.putExtra("com.velvevia.laguwali.fulloffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}
				intent.putExtra("com.velvevia.laguwali.fulloffline.extra.OVERWRITE", false);
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.velvevia.laguwali.fulloffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				// Enters the foreground only where a download really starts, so each download that
				// reports back has been counted once.
				startDownloadForeground(downloadNotificationBuilder().setContentText("").build());
				startService(intent);
				// Added only after the start, so later calls for this URI return early from
				// isDownloading.
				addDownloading(fromUri);
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean delete(final String fromUri) {
		if (cache != null) {
			if (fromUri != null && fromUri.length() > 0 && cache.isDownloaded(fromUri)) {
				final String path = cache.getPath(fromUri);
				if (path != null && path.length() > 0) {
					if (new File(path).exists()) {
						// The delete runs as a task, and the listener is told whether the file
						// still exists afterwards.
						new FileDeleteTask(new FileDeleteTask.ExistenceListener() {
							@Override
							public void onResult(boolean exists) {
								// The file no longer existing is a successful delete.
								if (!exists) {
									cache.setDownloaded(fromUri, false);
									cache.setState(fromUri, CacheItem.CacheItemState.READY);
									broadcastDeleted(fromUri, path);
								}
								else {
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
					}
					else {
						cache.setDownloaded(fromUri, false);
						cache.setState(fromUri, CacheItem.CacheItemState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean contains(String path) {
		return (cache != null) ? cache.contains(path) : false;
	}

	@Override
	public final boolean isDownloaded(String fromUri) {
		return (cache != null) ? cache.isDownloaded(fromUri) : false;
	}

	@Override
	public final String getPath(String fromUri) {
		return (cache != null) ? cache.getPath(fromUri) : "";
	}

	@Override
	public final String getFileName(String fromUri) {
		return (cache != null) ? cache.getFileName(fromUri) : "";
	}

	/**
	 * Hands out a LocalBinder around this instance. Returning true from onUnbind makes Android
	 * call onRebind on later binds.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Creates the notification channel, ensures a map exists with the status listener attached,
	 * and registers the four reply receivers through the local broadcast manager. Each null check
	 * keeps a receiver from being registered twice.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Android O and later require a channel before any notification can be posted. This one is
		// low importance, hidden on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The map from the field initializer is kept unless it is missing or the EMPTY sentinel.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(cacheSize(), deleteCallback);
		}
		cache.statusListener = cacheStatusListener;

		if (downloaderReceiver == null) {
			final IntentFilter downloaderFilter = new IntentFilter("com.velvevia.laguwali.fulloffline.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.velvevia.laguwali.fulloffline.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.velvevia.laguwali.fulloffline.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.velvevia.laguwali.fulloffline.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.velvevia.laguwali.fulloffline.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null) {
			final IntentFilter saverFilter = new IntentFilter("com.velvevia.laguwali.fulloffline.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.velvevia.laguwali.fulloffline.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.velvevia.laguwali.fulloffline.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Registering the receiver resets the save marker, since no reply can be pending
				// for a new instance; the load marker below is reset the same way.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			final IntentFilter loaderFilter = new IntentFilter("com.velvevia.laguwali.fulloffline.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.velvevia.laguwali.fulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.velvevia.laguwali.fulloffline.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.velvevia.laguwali.fulloffline.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			final IntentFilter updaterFilter = new IntentFilter("com.velvevia.laguwali.fulloffline.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.velvevia.laguwali.fulloffline.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.velvevia.laguwali.fulloffline.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}

	}

	/**
	 * Unregisters every receiver and clears the in-flight markers. It then starts a final save of
	 * the current file if it has changed; with an empty current name, startSaver skips the save.
	 * The callbacks are detached last, so a map still held in the static registry no longer calls
	 * into this instance.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * START and SET_ITEM are accepted but do nothing here. SAVE_CACHE and LOAD_CACHE fall back to
	 * the current file when no name is given. START_NOT_STICKY means Android does not restart the
	 * service by itself after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (!action.equals("com.velvevia.laguwali.fulloffline.AudioCache.action.START")) {
			if (action.equals("com.velvevia.laguwali.fulloffline.AudioCache.action.SAVE_CACHE")) {
				String filename = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.FILENAME");
				// For example, a SAVE_CACHE with no FILENAME while currentFilename is "main" saves
				// "main". With neither name set, the null name is dropped inside startSaver.
				if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
				// Saves unless ONLY_IF_CHANGED is set and nothing has changed since the last
				// confirmed save.
				if (!intent.getBooleanExtra("com.velvevia.laguwali.fulloffline.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
					saveCache(filename);
				}
			}
			else if (action.equals("com.velvevia.laguwali.fulloffline.AudioCache.action.LOAD_CACHE")) {
					String filename = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.FILENAME");
					if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
						filename = currentFilename;
					}
					loadFile(filename);
			}
			else if (!action.equals("com.velvevia.laguwali.fulloffline.AudioCache.action.SET_ITEM")) {
				if (action.equals("com.velvevia.laguwali.fulloffline.AudioCache.action.DOWNLOAD")) {
					final String fromUri = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.FROM_URI");
					download(fromUri,
							intent.getBooleanExtra("com.velvevia.laguwali.fulloffline.extra.OVERWRITE", false),
							intent.getBooleanExtra("com.velvevia.laguwali.fulloffline.extra.AUTOPLAY", false),
							intent.getParcelableExtra("com.velvevia.laguwali.fulloffline.extra.AUTOPLAY_INTENT"));
				}
				else if (action.equals("com.velvevia.laguwali.fulloffline.AudioCache.action.DELETE")) {
					delete(intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.FROM_URI"));
				}
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Replies for any name other than savingFilename are ignored. SAVED stamps lastSaveTime and is
	 * rebroadcast under this service's action. Each terminal reply frees the save slot and then
	 * starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		// Called when the AudioCacheSaver has finished saving.

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.velvevia.laguwali.fulloffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					lastSaveTime = System.currentTimeMillis();
					final Intent broadcast = new Intent();
					broadcast.setAction("com.velvevia.laguwali.fulloffline.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.velvevia.laguwali.fulloffline.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.velvevia.laguwali.fulloffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.velvevia.laguwali.fulloffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles both plain loads and merge-and-delete loads. Only a plain load clears
	 * loadingFilename, because a merge-and-delete load never set it.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		// Called when the AudioCacheLoader has finished loading.

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.velvevia.laguwali.fulloffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					final boolean mergeAndDelete = intent.getBooleanExtra("com.velvevia.laguwali.fulloffline.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean ok = false;
						// Merging is refused for the active file, since it would merge the map
						// with itself and delete its own file.
						if (!filename.equals(currentFilename)) {
							AudioCacheMap cacheToMergeAndDelete = cacheFor(filename);
							if (cacheToMergeAndDelete != null) {
								// Take over the loaded cache, merge the current one into it and delete its file
								cacheToMergeAndDelete.deleteCallback = deleteCallback;
								cacheToMergeAndDelete.statusListener = cacheStatusListener;
								if (cacheToMergeAndDelete != cache && cache != null) {
									cacheToMergeAndDelete.merge(cache);
								}
								// The loaded map becomes active but stays registered under the
								// current name, so later saves write the combined data to the
								// current file.
								cache = cacheToMergeAndDelete;
								registerCache(currentFilename, cache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The outcome of the delete is not checked.
								final File toDelete = getFileStreamPath(filename);
								final String toDeleteAbsPath = toDelete.getAbsolutePath();
								if (toDelete.exists()) {
									new FileDeleteTask(new FileDeleteTask.ExistenceListener() {
										@Override
										public void onResult(boolean exists) {
										}
									}).execute(toDeleteAbsPath);
								}
								// Marking the name makes later mergeCache calls skip it. Removing
								// it from the registry drops the loaded map's old name.
								markNotFound(AudioCacheService.this, filename);
								if (cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								ok = true;
							}
						}
						if (ok) {
							// Stamping a change makes the merged content count as unsaved, so the
							// next saveIfChanged writes it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename)) {

						// switchCache finds the map the loader filled for this name, merges the
						// active map into it when the two differ, and makes it active.
						switchCache(filename, true);
						if (filename.equals(pendingFilename)) {
							pendingFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
					else if (filename.equals(loadingFilename)) {
						loadingFilename = "";
					}
				}
			}
			else if ("com.velvevia.laguwali.fulloffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.velvevia.laguwali.fulloffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.velvevia.laguwali.fulloffline.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("com.velvevia.laguwali.fulloffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.FILENAME");
				// Errors from merge-and-delete loads are not reported.
				if (!intent.getBooleanExtra("com.velvevia.laguwali.fulloffline.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater after it has recorded, in another cache file, a
	 * download that this service passed on. Only URIs still tracked in downloadingSet change the
	 * count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		// Called when the AudioCacheUpdater has finished saving.

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.velvevia.laguwali.fulloffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String toUri = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.KEY");
				if (toUri != null && toUri.length() > 0) {
					final String toPath = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.PATH");
					// Autoplay for a download recorded in another file runs here, once the updater
					// has saved it. A cancelled PendingIntent is ignored.
					if (intent.getBooleanExtra("com.velvevia.laguwali.fulloffline.extra.AUTOPLAY", false)) {
						final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.velvevia.laguwali.fulloffline.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// NOP
							}
						}
					}
					if (isDownloading(toUri)) {
						if (downloadingSet != null) {
							downloadingSet.remove(toUri);
							if (downloadingSet.isEmpty()) {
								downloadingSet = null;
							}
						}
						broadcastDownloaded(toUri, toPath);
						// For example, with two downloads active, the first reply leaves 1. The
						// second reaches 0, saves changes if any, and stopForeground(true) also
						// removes the notification.
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(toUri, toPath);
					}
				}
			}
			else if ("com.velvevia.laguwali.fulloffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String toUri = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.KEY");
				if (toUri != null && toUri.length() > 0) {
					if (isDownloading(toUri)) {
						if (downloadingSet != null) {
							downloadingSet.remove(toUri);
							if (downloadingSet.isEmpty()) {
								downloadingSet = null;
							}
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.velvevia.laguwali.fulloffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String toUri = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.KEY");
				if (toUri != null && toUri.length() > 0) {
					if (isDownloading(toUri)) {
						if (downloadingSet != null) {
							downloadingSet.remove(toUri);
							if (downloadingSet.isEmpty()) {
								downloadingSet = null;
							}
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Each reply is acted on when it names the current cache file, or when the active map already
	 * holds the URI. forCurrent also makes a reply close a download even when its URI is not
	 * tracked.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.AUDIO_CACHE_FILENAME");
			boolean forCurrent = (filename != null && filename.equals(currentFilename));
			if ("com.velvevia.laguwali.fulloffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.FROM_URI");
				// The URI is tracked here too, so downloads that did not start through download()
				// are still recognised when their replies arrive.
				if (fromUri != null && fromUri.length() > 0 && (forCurrent || cache.contains(fromUri))) {
					String toPath = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.TO_PATH");
					cache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
					addDownloading(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			// The item is marked downloaded in the active map when it belongs there. A reply for
			// another cache file is also forwarded below, so both steps can run for the same
			// reply.
			if ("com.velvevia.laguwali.fulloffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrent || cache.contains(fromUri)) {
						final String toPath = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.TO_PATH");
						cache.setDownloaded(fromUri, true);
						cache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);

						if (intent.getBooleanExtra("com.velvevia.laguwali.fulloffline.extra.AUTOPLAY", false)) {
							final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.velvevia.laguwali.fulloffline.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null) {
								try {
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// NOP
								}
							}
						}
						// Read before the URI is removed from the set just below, since
						// isDownloading would be false afterwards.
						boolean matchedDownloading = forCurrent || isDownloading(fromUri);
						if (downloadingSet != null) {
							downloadingSet.remove(fromUri);
							if (downloadingSet.isEmpty()) {
								downloadingSet = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// The && skips the decrement for downloads that were never counted.
						if (matchedDownloading && --activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					if (!forCurrent) {
						// The download belongs to another cache file: let the updater record it there
						final String toPath = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.TO_PATH");
						if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
							final Intent updater = new Intent("com.velvevia.laguwali.fulloffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Every downloader extra, including AUTOPLAY and AUTOPLAY_INTENT,
								// is copied across first; the three puts below then set the file,
								// key and path.
								updater.putExtras(intent.getExtras());
							}
							updater.putExtra("com.velvevia.laguwali.fulloffline.extra.AUDIO_CACHE_FILENAME", filename);
							updater.putExtra("com.velvevia.laguwali.fulloffline.extra.KEY", fromUri);
							updater.putExtra("com.velvevia.laguwali.fulloffline.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updater);
						}
					}
				}
			}
			else if ("com.velvevia.laguwali.fulloffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (forCurrent || cache.contains(fromUri))) {
					final long downloadedBytes = intent.getLongExtra("com.velvevia.laguwali.fulloffline.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.velvevia.laguwali.fulloffline.extra.TOTAL_BYTES", 0);
					final String toPath = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.TO_PATH");
					Notification notification = downloadNotificationBuilder()
							.setContentText(fileNameOf(toPath))
							.setProgress((int) totalBytes, (int) downloadedBytes, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.velvevia.laguwali.fulloffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (forCurrent || cache.contains(fromUri))) {
					cache.setState(fromUri, CacheItem.CacheItemState.CANCELLED);
					if (forCurrent || isDownloading(fromUri)) {
						if (downloadingSet != null) {
							downloadingSet.remove(fromUri);
							if (downloadingSet.isEmpty()) {
								downloadingSet = null;
							}
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.velvevia.laguwali.fulloffline.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (forCurrent || cache.contains(fromUri))) {
					cache.setState(fromUri, CacheItem.CacheItemState.ERROR);
					final String message = intent.getStringExtra("com.velvevia.laguwali.fulloffline.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.velvevia.laguwali.fulloffline.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.velvevia.laguwali.fulloffline.extra.ERROR_MESSAGE", message);
						broadcast.putExtra("com.velvevia.laguwali.fulloffline.extra.FILE", fromUri);
						broadcastManager.sendBroadcast(broadcast);
					}
					else {
						broadcastError();
					}
					if (forCurrent || isDownloading(fromUri)) {
						if (downloadingSet != null) {
							downloadingSet.remove(fromUri);
							if (downloadingSet.isEmpty()) {
								downloadingSet = null;
							}
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
