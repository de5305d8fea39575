/*
 * IntentService whose worker thread handles one intent at a time: it reads the named index file
 * into a map and registers that map with AudioCacheService unless the service is being destroyed,
 * then reports the outcome as a local broadcast. The action is the prefix plus LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR, and the broadcast carries the file name and the merge-and-delete flag
 * back unchanged.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file into an AudioCacheMap, registers it with AudioCacheService under the
 * file's name and then tells the service so.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_PREFIX = "com.Velsabex.djmobilelegendterbaruoffline.AudioCacheLoader.broadcast.";
	private static final String EXTRA_FILENAME = "com.Velsabex.djmobilelegendterbaruoffline.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.Velsabex.djmobilelegendterbaruoffline.extra.MERGE_AND_DELETE";

	// set when the service is stopped from outside while a file is read
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Sets the static context that getDirectory, and so getPath and createPath, use in every
		// map; it is done once per creation, before any intent is handled.
		AudioCacheMap.init(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			AudioCacheMap map = AudioCacheMap.read(this, fileName);
			// Cancellation is checked only after the whole file is read, so a stop during reading
			// still pays for the read but skips registration.
			if (cancelled) {
				result = "CANCELLED";
			} else {
				// The service finds the loaded map only through getMap, so it is registered first
				AudioCacheService.registerMap(fileName, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// get its own result.
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		// The flag defaults to false when the starting intent lacks it.
		broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
