/*
 * Keeps a map of cached audio downloads for the current cache file and hands the actual work to
 * other services. FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver handle cache
 * files by name, and AudioCacheUpdater records downloads that were tagged with a cache file other
 * than the current one. Requests arrive as intents in onStartCommand or as CacheHolder calls from
 * a bound client. Results come back as local broadcasts to four inner receivers, which update the
 * map and re-broadcast AudioCache events to the rest of the app. A static registry maps cache file
 * names to AudioCacheMap objects, so maps survive a file switch. A counter of active downloads
 * keeps the service in the foreground until the results it counted have come back, and then
 * changed state is saved.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheHolder so a bound client, reached through the ServiceBinder returned by onBind,
 * can call the same operations that the intent actions trigger.
 */
public class AudioCacheService extends Service implements CacheHolder {
	/**
	 * Name of the SharedPreferences file that holds the "notfound_" flags written by markNotFound
	 * and read by loadCache.
	 */
	private static final String PREFS_NAME = "AudioCacheService";

	/**
	 * Registry shared by every instance in the process and keyed by cache file name. registerMap
	 * creates it lazily, so it stays null until the first registration, and getMap tolerates that.
	 */
	private static Map<String, AudioCacheMap> audioCacheMaps;

	/**
	 * Local broadcasts reach only receivers in this process. Every worker result and every
	 * AudioCache event passes through this manager, which is set in onCreate, so the broadcast
	 * helpers need onCreate to have run.
	 */
	LocalBroadcastManager broadcastManager;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Name of the cache file whose map is in cacheMap. An empty value means no file has been
	 * chosen yet, which switchCache and the loader receiver treat as "adopt the next file".
	 */
	private String currentFileName = "";

	/**
	 * savingFileName and loadingFileName hold the file a saver or loader was last started for.
	 * startSaver and startLoader skip a repeat request for that same file until its result
	 * broadcast clears the name. onCreate sets both to empty.
	 */
	private String savingFileName, loadingFileName, pendingFileName = "";

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Number of downloads holding the service in the foreground. download raises it, and only
	 * finishDownload lowers it, clamping at zero.
	 */
	private int activeDownloads;
	/**
	 * URLs whose download was started or reported as running and has no final result yet.
	 * isPending uses it to drop duplicate requests, and the receivers use it to decide whether a
	 * result should call finishDownload. The set is null whenever it is empty.
	 */
	private Set<String> pendingUrls;
	/**
	 * Wall-clock stamps compared by hasChanged. Status changes and loads set lastChangeTime; a
	 * SAVED result for the file being saved sets lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * Each bind gets a new binder wrapping this instance, so clients call the CacheHolder methods
	 * directly.
	 */
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM only start the service. For LOAD_CACHE and SAVE_CACHE, a missing or
		// empty FILENAME extra falls back to currentFileName; when both are empty, startLoader and
		// startSaver ignore the request.
		switch (intent.getAction()) {
			case "com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.START":
				break;
			case "com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.SET_ITEM":
				break;
			case "com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.LOAD_CACHE":
				String loadCacheFileName = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FILENAME");
				if ((loadCacheFileName == null || loadCacheFileName.length() == 0)
					&& currentFileName != null && currentFileName.length() > 0) {
					loadCacheFileName = currentFileName;
				}
				startLoader(loadCacheFileName);
				break;
			case "com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.SAVE_CACHE":
				String saveCacheFileName = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FILENAME");
				if ((saveCacheFileName == null || saveCacheFileName.length() == 0)
					&& currentFileName != null && currentFileName.length() > 0) {
					saveCacheFileName = currentFileName;
				}
				// With ONLY_IF_CHANGED set, the save runs only if a status change or load is newer
				// than the last confirmed save. Without it, the file is saved on every request.
				boolean saveOnlyIfChanged = intent.getBooleanExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.ONLY_IF_CHANGED", false);
				if (!saveOnlyIfChanged || hasChanged()) {
					saveCache(saveCacheFileName);
				}
				break;
			case "com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DOWNLOAD":
				// The OVERWRITE extra becomes reDownload, so setting it skips the already-in-cache
				// shortcut in download.
				download(intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI"),
					intent.getBooleanExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY", false),
					intent
						.getParcelableExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY_INTENT"));
				break;
			case "com.Velsabex.djmobilelegendterbaruoffline.AudioCache.action.DELETE":
				deleteCache(intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI"));
				break;
		}

		// If the process is killed, the system does not restart the service to redeliver intents,
		// so callers must send their requests again.
		return START_NOT_STICKY;
	}

	// This method is called when the last client unbinds from the service
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, not onBind, when clients later bind
		// again to this same instance.
		return true;
	}
	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public void onDestroy() {
		// Each receiver is unregistered and its slot cleared, and the saving and loading guards
		// are reset together with their receivers.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Starts a save of currentFileName only when something changed since the last confirmed
		// save.
		saveIfChanged();
		// The map can stay in the static registry after this instance is gone, so its listeners
		// are detached to stop it from calling back into a destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist from API 26 on, and "audio_cache" is the channel id used by
		// getNotificationBuilder. Low importance, secret lock-screen visibility and no badge,
		// lights or vibration keep the download notification quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel chan = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			chan.setShowBadge(false);
			chan.enableLights(false);
			chan.enableVibration(false);
			notificationManager.createNotificationChannel(chan);
		}
		// The field initializer has already built a map. It is replaced only when it is missing or
		// is the shared EMPTY instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		// Fields initialize in textual order, so cacheMap was built before cacheMapListener
		// existed, and the status listener has to be attached here. Without it, status changes
		// would neither stamp lastChangeTime nor broadcast STATUS_CHANGE.
		cacheMap.statusListener = cacheMapListener;

		// Each receiver is registered at most once per instance. Its filter lists the result
		// actions of one worker service, and the inner receiver dispatches on the action.
		if (downloaderReceiver == null) {
			IntentFilter dlf = new IntentFilter("com.Velsabex.djmobilelegendterbaruoffline.FileDownloader.broadcast.DOWNLOADED");
			dlf.addAction("com.Velsabex.djmobilelegendterbaruoffline.FileDownloader.broadcast.DOWNLOADING");
			dlf.addAction("com.Velsabex.djmobilelegendterbaruoffline.FileDownloader.broadcast.PROGRESS");
			dlf.addAction("com.Velsabex.djmobilelegendterbaruoffline.FileDownloader.broadcast.CANCELLED");
			dlf.addAction("com.Velsabex.djmobilelegendterbaruoffline.FileDownloader.broadcast.ERROR");
			dlf.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, dlf);
		}
		if (saverReceiver == null) {
			IntentFilter saf = new IntentFilter("com.Velsabex.djmobilelegendterbaruoffline.AudioCacheSaver.broadcast.SAVED");
			saf.addAction("com.Velsabex.djmobilelegendterbaruoffline.AudioCacheSaver.broadcast.CANCELLED");
			saf.addAction("com.Velsabex.djmobilelegendterbaruoffline.AudioCacheSaver.broadcast.ERROR");
			saf.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, saf);
			savingFileName = "";
		}
		if (loaderReceiver == null) {
			IntentFilter lrf = new IntentFilter("com.Velsabex.djmobilelegendterbaruoffline.AudioCacheLoader.broadcast.LOADED");
			lrf.addAction("com.Velsabex.djmobilelegendterbaruoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			lrf.addAction("com.Velsabex.djmobilelegendterbaruoffline.AudioCacheLoader.broadcast.CANCELLED");
			lrf.addAction("com.Velsabex.djmobilelegendterbaruoffline.AudioCacheLoader.broadcast.ERROR");
			lrf.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, lrf);
			loadingFileName = "";
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Velsabex.djmobilelegendterbaruoffline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.Velsabex.djmobilelegendterbaruoffline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * These three setters forward to the current map. They do nothing while cacheMap is null,
	 * which happens only after onDestroy.
	 */
	public void setProgress(@NonNull String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	public void setStatus(@NonNull String key, @NonNull CacheItem.CacheState state) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, state);
		}
	}

	/**
	 * Loads another cache file so it can be merged into the current one, not to switch to it. The
	 * loader is started directly with MERGE_AND_DELETE and bypasses startLoader, so
	 * loadingFileName is untouched and the merge branch of AudioCacheLoaderReceiver handles the
	 * result.
	 */
	@Override
	public void loadCache(@NonNull String fileName) {
		if (fileName.length() > 0) {
			boolean notFound = false;
			SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if (preferences != null) {
				// A file flagged not found, by a failed merge load or a completed merge, is never
				// requested again, because this class never clears the flag.
				notFound = preferences.getBoolean("notfound_" + fileName, false);
			}
			// The current file is skipped, and mergeCache would refuse it anyway.
			if (!notFound && !fileName.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FILENAME", fileName);
				intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	public void setDownloaded(String key, boolean value) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(key, value);
		}
	}

	@Override
	public boolean queueDownload(@NonNull String url) {
		// A plain download: no re-download of cached files, no autoplay and no autoplay intent.
		return download(url, false, false, null);
	}
	@Override
	public boolean download(@NonNull String url, boolean reDownload, boolean autoPlay, @Nullable PendingIntent autoPlayIntent) {
		// A URL that is already pending returns true without touching activeDownloads, so a repeat
		// request does not raise the foreground count.
		if (isPending(url)) {
			return true; // pending task with same url already in progress
		}
		Notification n = getNotificationBuilder()
				.setContentText("")
				.build();
		// The counter is raised and the foreground entered before any check. Every path below
		// either calls finishDownload itself or marks the URL pending, and the pending URL's
		// download result later calls finishDownload, which keeps the count balanced.
		activeDownloads++;
		// This notification id is the same one that progress updates use in
		// FileDownloaderReceiver, so those updates replace this notification instead of adding new
		// ones.
		startForeground(R.id.audio_download_notification, n);
		if (cacheMap != null && url != null && url.length() > 0) {
			// An entry whose file is still on disk is marked READY and announced as
			// ALREADY_IN_CACHE without downloading. An entry whose file is gone falls through and
			// is downloaded again.
			if (!reDownload && cacheMap.isInCache(url)) {
				String path = cacheMap.getPath(url);
				if (new File(path).exists()) {
					cacheMap.setStatus(url, CacheItem.CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI", url);
					intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(intent);
					finishDownload();
					return true;
				}
			}
			// Offline requests drop to the end, which undoes the counter and returns false.
			if (NetworkUtils.isConnected()) {
				cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
				// The directory is created so the downloader can write into it. createPath chooses
				// the target path, which is stored in the map before the downloader receives it.
				new File(cacheMap.getDirectory()).mkdirs();
				String path = cacheMap.createPath(url);
				cacheMap.setPath(url, path);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI", url);
				intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TO_PATH", cacheMap.getPath(url));
				intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY", autoPlay);
				// Tags the download with the current cache file. FileDownloaderReceiver compares
				// this tag with currentFileName to decide whether a result belongs to this map or
				// must be recorded in another file through startUpdater.
				intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null) {
					intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}
				intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.OVERWRITE", false);
				// reject HTML pages served in place of the audio file
				ArrayList<String> rejectedMimeTypes = new ArrayList<>();
				rejectedMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.UNACCEPTABLE_MIME_TYPES", rejectedMimeTypes);
				startService(intent);

				// The URL is marked pending only after the downloader has started. Its DOWNLOADED,
				// CANCELLED or ERROR broadcast clears the mark and calls finishDownload.
				addPending(url);

				return true;
			}
		}
		// Reached when cacheMap is null, the URL is null or empty, or the connectivity check
		// fails. It undoes the increment made above.
		finishDownload();
		return false;
	}

	@Override
	public void cancelDownload(@NonNull String url) {
		if (cacheMap != null && url != null && url.length() > 0) {
			CacheItem.CacheState state = cacheMap.getStatus(url);
			// Only a download that is still queued or running is cancelled. The downloader's
			// CANCELLED broadcast then sets the status and releases the foreground count.
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI", url);
				intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	@Override
	public boolean deleteCache(@NonNull final String url) {
		// Returns true whenever the URL has a cache entry, even before the asynchronous delete
		// finishes or when the entry has no path. Returns false when there is no map, no URL, no
		// entry, or the connectivity check fails.
		if (cacheMap != null && url != null && url.length() > 0 && NetworkUtils.isConnected()) {
			if (cacheMap.isInCache(url)) {
				final String path = cacheMap.getPath(url);
				if (path != null && path.length() > 0) {
					// With the file on disk, deletion runs on a FileDeleteTask, and the entry
					// keeps its downloaded flag until the callback resets it and sends DELETED or
					// ERROR.
					if (new File(path).exists()) {
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onDeleteFinished(boolean succeeded) {
								if (succeeded) {
									cacheMap.setDownloaded(url, false);
									cacheMap.setStatus(url, CacheItem.CacheState.READY);
									broadcastDeleted(url, path);
								} else {
									broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
						return true;
					}
					// The file is already gone, so the entry is reset at once and no DELETED
					// broadcast is sent.
					cacheMap.setDownloaded(url, false);
					cacheMap.setStatus(url, CacheItem.CacheState.READY);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public CacheItem getCacheItem(@NonNull String url) {
		// Falls back to CacheItem.empty() instead of returning null.
		if (cacheMap != null) {
			return cacheMap.getItem(url);
		}
		return CacheItem.empty();
	}

	@Override
	public boolean isDownloaded(@NonNull String url) {
		// Answers from the current map only; maps registered for other cache files are not
		// consulted.
		if (cacheMap != null) {
			return cacheMap.contains(url);
		}
		return false;
	}

	@Override
	public boolean isInCache(@NonNull String url) {
		if (cacheMap != null) {
			return cacheMap.isInCache(url);
		}
		return false;
	}

	@Override
	public String getCachePath(@NonNull String url) {
		if (cacheMap != null) {
			return cacheMap.getPath(url);
		}
		return "";
	}

	@Override
	public void switchCache(@NonNull String fileName) {
		// Switching to the current file does nothing. With no current file yet, the current map is
		// merged into the target's registered map when one exists. Otherwise the outgoing map is
		// registered and saved under its old name, and then the new file takes over without a
		// merge.
		if (fileName.length() > 0) {
			if (cacheMap != null) {
				if (fileName.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					setCurrentFile(fileName, true);
					return;
				}
				AudioCacheService.registerMap(currentFileName, cacheMap);
				saveCache(currentFileName);
			}
			// Also reached when cacheMap is null, in which case nothing is saved first.
			setCurrentFile(fileName, false);
		}
	}

	private void setCurrentFile(String fileName, boolean merge) {
		// The local cacheMap is the target's registered map and shadows the field; this.cacheMap
		// stays the outgoing map until the assignment below.
		AudioCacheMap cacheMap = AudioCacheService.getMap(fileName);
		// For an unregistered name, a fresh empty map is registered at once and a loader is
		// started. When that loader reports LOADED for this name, AudioCacheLoaderReceiver calls
		// this method again and picks up whatever map is registered then.
		if (cacheMap == null) {
			this.cacheMap = new AudioCacheMap(mapListener);
			this.cacheMap.statusListener = cacheMapListener;
			AudioCacheService.registerMap(fileName, this.cacheMap);
			startLoader(fileName);
		} else {
			cacheMap.deleteListener = this.mapListener;
			cacheMap.statusListener = this.cacheMapListener;
			// The identity check keeps a map from being merged into itself.
			if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
				cacheMap.merge(this.cacheMap);
			}
			this.cacheMap = cacheMap;
		}
		currentFileName = fileName;
	}

	private void saveIfChanged() {
		if (hasChanged()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	private void saveCache(@NonNull String fileName) {
		// Saves unconditionally, although startSaver still drops the request while the same file
		// is being saved.
		startSaver(fileName, cacheMap);
	}

	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			// apply writes the flag in the background, while the in-memory preferences reflect it
			// at once, so a loadCache call right after already sees it.
			SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	@Nullable
	public static AudioCacheMap getMap(String audioManagerFileName) {
		// Returns null for a null or empty name, before any registration, and when nothing is
		// registered under the name.
		AudioCacheMap cacheMap = null;
		if (audioManagerFileName != null && audioManagerFileName.length() > 0) {
			if (audioCacheMaps != null) {
				cacheMap = audioCacheMaps.get(audioManagerFileName);
			}
		}
		return cacheMap;
	}

	public static void registerMap(String audioCacheFileName, @Nullable AudioCacheMap audioCacheMap) {
		// A null map removes the name's entry, so this method also unregisters, and empty names
		// are ignored. For example, registerMap("a", m) makes getMap("a") return m, and
		// registerMap("a", null) makes it return null again.
		if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
			if (audioCacheMaps == null) {
				audioCacheMaps = new ConcurrentHashMap<>();
			}
			if (audioCacheMaps != null) {
				if (audioCacheMap != null) {
					audioCacheMaps.put(audioCacheFileName, audioCacheMap);
				} else {
					audioCacheMaps.remove(audioCacheFileName);
				}
			}
		}
	}

	private void startSaver(String saveFileName, AudioCacheMap cacheMap) {
		// The map is registered under the target name so getMap can find it by that name. A save
		// of a different file replaces the guard, and AudioCacheSaverReceiver then ignores results
		// for the earlier file. ContextCompat uses startForegroundService from API 26 on and
		// startService below that.
		if (saveFileName != null && saveFileName.length() > 0) {
			if (cacheMap != null && !saveFileName.equals(savingFileName)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				AudioCacheService.registerMap(saveFileName, cacheMap);
				intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FILENAME", saveFileName);
				savingFileName = saveFileName;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	void startLoader(@NonNull String fileName) {
		// Starts a plain, non-merging load whose LOADED result may make the file current. A
		// different file replaces the guard, and CANCELLED, FILE_NOT_FOUND and ERROR results for
		// the earlier file are then ignored. LOADED is not checked against this guard; it is
		// checked against currentFileName instead.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);
			if (fileName.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	void broadcastLoaded(@NonNull String fileName) {
		// The helpers below send AudioCache events with CATEGORY_DEFAULT through the local
		// manager, so only receivers inside this process get them.
		Intent intent = new Intent();
		intent.setAction("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(@NonNull String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(@NonNull String fileName, @NonNull String message) {
		// Callers in this class pass a download URL here, and it goes into the FILE extra next to
		// the message.
		Intent intent = new Intent();
		intent.setAction("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(@NonNull String fromURI, @NonNull String pathName) {
		Intent intent = new Intent();
		intent.setAction("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI", fromURI);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TO_PATH", pathName);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastError() {
		// A generic error with an empty FILE extra and no ERROR_MESSAGE, sent when a saver, loader
		// or downloader failure carries no detail.
		Intent intent = new Intent();
		intent.setAction("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(@NonNull String fromURI, @NonNull String pathName) {
		Intent intent = new Intent();
		intent.setAction("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI", fromURI);
		intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TO_PATH", pathName);
		broadcastManager.sendBroadcast(intent);
	}

	private void addPending(@NonNull String url) {
		// The ArraySet is created on first use, and adding a URL twice keeps one entry.
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	private void removePending(@NonNull String url) {
		if (pendingUrls != null) {
			pendingUrls.remove(url);
			// The set is dropped once it is empty so isPending can stop at the null check.
			// Removing an unknown URL does nothing.
			if (pendingUrls.isEmpty()) {
				pendingUrls = null;
			}
		}
	}

	boolean isPending(@Nullable String url) {
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}

	// Leaves the foreground state once no download is left running
	private void finishDownload() {
		// Clamping at zero keeps surplus calls from leaving a negative count, which would let a
		// later finish leave the foreground while downloads still run. For example, two downloads
		// raise the count to 2; the first result lowers it to 1, and the second reaches 0, saves a
		// changed map and calls stopForeground(true), which also removes the notification.
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	private static String fileNameOf(String path) {
		// Returns the last path segment. For example, "/data/audio/song.mp3" gives "song.mp3". A
		// backslash is used only when there is no forward slash, so "a\b.mp3" gives "b.mp3", a
		// path without separators comes back unchanged, and null gives "".
		if (path == null) {
			return "";
		}
		int i = path.lastIndexOf('/');
		if (i < 0) {
			i = path.lastIndexOf('\\');
		}
		if (i >= 0) {
			path = path.substring(i + 1);
		}
		return path;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused. Each caller sets the content text or progress on this shared
		// builder before calling build(). Only-alert-once keeps later updates silent, and ongoing
		// keeps the notification from being swiped away.
		if (notificationBuilder == null) {
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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

	private boolean hasChanged() {
		// Both stamps start at 0, so this is false until the first status change or load. For
		// example, after a change at 5000 and a confirmed save at 6000 it returns false again
		// until the next change.
		return lastChangeTime > lastSaveTime;
	}

	private CacheListener listener;

	// Takes over the cache map registered under fileName, merges the current one into it and deletes its file
	private boolean mergeCache(@NonNull String fileName) {
		// Returns false, and the receiver then broadcasts nothing, when no map is registered under
		// fileName. For example, with current file "a" and merged file "b", b's map absorbs a's
		// entries, becomes cacheMap and is registered under "a", and then b's file is deleted,
		// flagged not found and unregistered.
		if (fileName != null && fileName.length() > 0) {
			if (!fileName.equals(currentFileName)) {
				AudioCacheMap cacheMap = AudioCacheService.getMap(fileName);
				if (cacheMap != null) {
					if (cacheMap != null) {
						cacheMap.deleteListener = mapListener;
						cacheMap.statusListener = cacheMapListener;
						if (cacheMap != this.cacheMap && this.cacheMap != null) {
							cacheMap.merge(this.cacheMap);
						}
						this.cacheMap = cacheMap;
						// Registering the merged map under the current name makes it the map that
						// later saves and switches find for this file. With no current file,
						// registerMap ignores the call.
						AudioCacheService.registerMap(currentFileName, this.cacheMap);
					}
					// Delete the merged cache file
					File file = getFileStreamPath(fileName);
					String path = file.getAbsolutePath();
					if (file.exists()) {
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onDeleteFinished(boolean succeeded) {
							}
						}).execute(path);
					}
					// The flag stops loadCache from ever requesting the merged file again.
					markNotFound(this, fileName);
					// Remove the registration for the file
					if (fileName != null && fileName.length() > 0) {
						if (audioCacheMaps != null) {
							audioCacheMaps.remove(fileName);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Declared before the cacheMap field, so it already exists when that initializer passes it to
	 * the map. It reports deletes done by the map itself as DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(@NonNull String url, @NonNull String path, boolean succeeded) {
			if (succeeded) {
				broadcastDeleted(url, path);
			} else {
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// The cache map of the current file
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
	/**
	 * Every status change stamps lastChangeTime, which makes hasChanged true so that
	 * finishDownload and onDestroy save. It also broadcasts STATUS_CHANGE with the status name and
	 * the item key in the FILE extra.
	 */
	private CacheListener cacheMapListener = new CacheListener() {
		@Override
		public void onStatusChanged(@NonNull String mapItemName, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.STATUS", status.name());
			intent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FILE", mapItemName);
			broadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(mapItemName, status);
			}
		}
	};

	/**
	 * A downloader result is applied to the current map when the download was tagged with the
	 * current file or its URL is already in the map. Results matching neither are otherwise
	 * ignored, except DOWNLOADED, which still goes to startUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String audioCacheFileName = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUDIO_CACHE_FILENAME");
			// true when the download was started for the current cache file
			boolean isFileDownloader = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));
			if ("com.Velsabex.djmobilelegendterbaruoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromURI = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI");
				// The URL is added to pendingUrls again without raising activeDownloads; since the
				// set keeps one entry, a repeat add is harmless.
				if (fromURI != null && fromURI.length() > 0 && (isFileDownloader || cacheMap.contains(fromURI))) {
					String pathName = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TO_PATH");
					cacheMap.setStatus(fromURI, CacheItem.CacheState.DOWNLOADING);
					addPending(fromURI);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI", fromURI);
					downloadingIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TO_PATH", pathName);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.Velsabex.djmobilelegendterbaruoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromURI = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0) {
					if (isFileDownloader || cacheMap.contains(fromURI)) {
						String pathName = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TO_PATH");
						cacheMap.setDownloaded(fromURI, true);
						cacheMap.setStatus(fromURI, CacheItem.CacheState.DOWNLOADED);

						// The autoplay PendingIntent is sent only after the item is marked
						// downloaded, and a PendingIntent that has been cancelled is ignored.
						if (intent.getBooleanExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException ce) {
									// the autoplay intent is no longer valid
								}
							}
						}

						// Only downloads this instance counted, those tagged with the current file
						// or still pending, release the foreground. The flag is read before
						// removePending clears the mark.
						boolean broadcast = isFileDownloader || isPending(fromURI);
						removePending(fromURI);
						broadcastDownloaded(fromURI, pathName);
						if (broadcast) {
							finishDownload();
						}
					}
					// A download tagged with another cache file, or with none, is recorded there
					// by startUpdater, which ignores a null or empty name. If the URL was not in
					// the current map, its pending mark survives, and the updater's result
					// releases it.
					if (!isFileDownloader) {
						String pathName = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TO_PATH");
						startUpdater(audioCacheFileName, fromURI, pathName, intent);
					}
				}
			} else if ("com.Velsabex.djmobilelegendterbaruoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromURI = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0) {
					if (isFileDownloader || cacheMap.contains(fromURI)) {
						// Byte counts are cast to int for the progress bar; for example, 256000 of
						// 1024000 bytes shows a quarter-filled bar. The local currentFileName
						// shadows the field and holds only the last segment of the target path,
						// which is shown as the notification text.
						long progressBytes = intent.getLongExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TOTAL_BYTES", 0);
						String currentFileName = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.TO_PATH");
						currentFileName = (currentFileName != null) ? fileNameOf(currentFileName) : "";
						Notification n = getNotificationBuilder()
								.setContentText(currentFileName)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, n);
					}
				}
			} else if ("com.Velsabex.djmobilelegendterbaruoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromURI = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && (isFileDownloader || cacheMap.contains(fromURI))) {
					cacheMap.setStatus(fromURI, CacheItem.CacheState.CANCELLED);
					boolean broadcast = isFileDownloader || isPending(fromURI);
					removePending(fromURI);
					if (broadcast) {
						finishDownload();
					}
				}
			} else if ("com.Velsabex.djmobilelegendterbaruoffline.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromURI = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FROM_URI");
				if (fromURI != null && fromURI.length() > 0 && (isFileDownloader || cacheMap.contains(fromURI))) {
					// The downloader's message is forwarded when it is present; otherwise a
					// generic error without a message is sent.
					cacheMap.setStatus(fromURI, CacheItem.CacheState.ERROR);
					boolean broadcast = isFileDownloader || isPending(fromURI);
					removePending(fromURI);
					String errorMessage = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.ERROR_MESSAGE", errorMessage);
						broadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					if (broadcast) {
						finishDownload();
					}
				}
			}
		}
	}

	/**
	 * Results for any file other than savingFileName are ignored, so a superseded save neither
	 * stamps lastSaveTime nor clears the guard. SAVED, CANCELLED and ERROR each free the guard and
	 * start a loader for pendingFileName when one is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.Velsabex.djmobilelegendterbaruoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Only a confirmed save moves lastSaveTime. CANCELLED and ERROR leave
					// hasChanged true, so the next saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.Velsabex.djmobilelegendterbaruoffline.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.Velsabex.djmobilelegendterbaruoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.Velsabex.djmobilelegendterbaruoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.Velsabex.djmobilelegendterbaruoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					// Merge loads, which come from loadCache, go to mergeCache and announce LOADED
					// only when a registered map was found and merged.
					if (intent.getBooleanExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.MERGE_AND_DELETE", false)) {
						if (mergeCache(fileName)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						// With no current file yet, the loaded file becomes the current one (as in switchCache)
						if (fileName.equals(currentFileName) || currentFileName.length() == 0) {
							// With merge set, the map collected so far is merged into the loaded
							// file's registered map, if one exists, instead of being dropped.
							setCurrentFile(fileName, true);
							if (fileName.equals(pendingFileName)) {
								pendingFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
				}
			} else if ("com.Velsabex.djmobilelegendterbaruoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.Velsabex.djmobilelegendterbaruoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FILENAME");
				// A missing file in a merge load is flagged so loadCache stops requesting it. A
				// missing file in a plain load is reported as an error only if it is the file
				// currently being loaded.
				if (intent.getBooleanExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.Velsabex.djmobilelegendterbaruoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.FILENAME");
				// Errors from merge loads are dropped without any broadcast.
				if (!intent.getBooleanExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of startUpdater for downloads tagged with another cache file. SAVED fires
	 * autoplay and always broadcasts DOWNLOADED. Any result releases the foreground only while the
	 * key is still pending here, so a download already finished by FileDownloaderReceiver is not
	 * counted twice.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.Velsabex.djmobilelegendterbaruoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.KEY");
				if (key != null && key.length() > 0) {
					String pathName = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PATH");
					if (intent.getBooleanExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException ce) {
								// the autoplay intent is no longer valid
							}
						}
					}
					if (isPending(key)) {
						removePending(key);
						broadcastDownloaded(key, pathName);
						finishDownload();
					} else {
						broadcastDownloaded(key, pathName);
					}
				}
			} else if ("com.Velsabex.djmobilelegendterbaruoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						removePending(key);
						finishDownload();
					}
				}
			} else if ("com.Velsabex.djmobilelegendterbaruoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						removePending(key);
						finishDownload();
					}
				}
			}
		}
	}

	// Records a download made for another cache file in that file
	private void startUpdater(@NonNull String audioCacheFileName,
							  @NonNull String key, @NonNull String pathName, @Nullable Intent intent) {
		// The cache file name, key and path must all be non-empty, or nothing is recorded. The
		// downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied first, and the
		// three values are set after them, so they take precedence over any copied extras with the
		// same names.
		if (audioCacheFileName != null && !audioCacheFileName.isEmpty()) {
			if (key != null && !key.isEmpty()) {
				if (pathName != null && !pathName.isEmpty()) {
					Intent updateIntent = new Intent("com.Velsabex.djmobilelegendterbaruoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
							null, getApplicationContext(), AudioCacheUpdater.class);
					if (intent != null) {
						updateIntent.putExtras(intent.getExtras());
					}
					updateIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
					updateIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.KEY", key);
					updateIntent.putExtra("com.Velsabex.djmobilelegendterbaruoffline.extra.PATH", pathName);
					// Started as a foreground service, like the saver, through ContextCompat.
					ContextCompat.startForegroundService(this, updateIntent);
				}
			}
		}
	}
}
