/*
 * IntentService that saves one cache map per intent on its worker thread: it looks up the map
 * AudioCacheService holds under the intent's file name, writes it to the app's private file of
 * that name and sends a local broadcast whose action is the prefix plus SAVED, CANCELLED or ERROR,
 * with the file name as an extra. Each start puts it in the foreground with the shared cache
 * notification.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under a file name to that file. It is
 * started as a foreground service, so the save finishes even when the app leaves the screen.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_PREFIX = "com.Velsabex.djmobilelegendterbaruoffline.AudioCacheSaver.broadcast.";
	private static final String EXTRA_FILENAME = "com.Velsabex.djmobilelegendterbaruoffline.extra.FILENAME";

	// set when the service is stopped from outside before the file is written
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	// The notification of the cache services started in the foreground (channel made by AudioCacheService)
	static Notification getNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheMap.init(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each startForegroundService call must be answered at once
		startForeground(R.id.audio_cache_notification, getNotification(this));
		// The superclass queues the intent, so onHandleIntent runs later on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// Null when nothing is registered under this name, which is reported as ERROR without
		// touching the file.
		AudioCacheMap map = AudioCacheService.getMap(fileName);
		String result = "SAVED";
		// Cancellation is checked only before writing; a stop that comes while write runs does not
		// interrupt it.
		if (cancelled) {
			result = "CANCELLED";
		} else if (map == null) {
			result = "ERROR";
		} else {
			try {
				map.write(this, fileName);
			} catch (IOException e) {
				// A failed write keeps the error out of the broadcast; only the ERROR action tells
				// the receiver.
				result = "ERROR";
			}
		}
		Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
