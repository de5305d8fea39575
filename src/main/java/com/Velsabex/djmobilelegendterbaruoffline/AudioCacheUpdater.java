/*
 * Handles queued SET_DOWNLOADED requests one at a time on the IntentService worker thread. Each
 * request names a cache file, a URL key and a local path. The service enters the foreground on
 * every start command. For each request it finds or creates the map, records the entry as
 * downloaded at that path, and writes the file back. Every SET_DOWNLOADED request ends in one
 * local broadcast whose action ends in SAVED, CANCELLED or ERROR. That broadcast echoes the key,
 * path and autoplay extras, so a receiver can go on without other state.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one: marks
 * the URL downloaded at its path in that file's map (the registered one, else the one on disk) and
 * saves the file.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.Velsabex.djmobilelegendterbaruoffline.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = "com.Velsabex.djmobilelegendterbaruoffline.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_PREFIX = "com.Velsabex.djmobilelegendterbaruoffline.extra.";

	// set when the service is stopped from outside before the file is updated
	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheMap.init(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Called for every queued intent, so the service is foreground from its first request and
		// reuses AudioCacheSaver's notification instead of building its own.
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.getNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Read only once per request, before the map is loaded; a stop that arrives after that
		// point does not interrupt the write in progress.
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without a broadcast.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
		String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
		String result = "SAVED";
		if (cancelled) {
			result = "CANCELLED";
		} else {
			try {
				AudioCacheMap map = AudioCacheService.getMap(fileName);
				if (map == null) {
					try {
						map = AudioCacheMap.read(this, fileName);
					} catch (FileNotFoundException e) {
						// A missing file is not an error: the entry is recorded in a fresh map,
						// and writing it creates the file.
						map = new AudioCacheMap(null);
					}
				}
				// All three setters run before the single write, so the saved file never holds the
				// path without the DOWNLOADED state.
				map.setPath(key, path);
				map.setDownloaded(key, true);
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				map.write(this, fileName);
			} catch (IOException e) {
				// A failed read or write reports ERROR; the map is not retried.
				result = "ERROR";
			}
		}
		// The result word becomes the action suffix, e.g. BROADCAST_PREFIX + "SAVED".
		Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "KEY", key);
		broadcastIntent.putExtra(EXTRA_PREFIX + "PATH", path);
		broadcastIntent.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
		broadcastIntent.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
