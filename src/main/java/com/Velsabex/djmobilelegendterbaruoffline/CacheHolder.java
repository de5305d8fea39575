/*
 * Cache operations a screen can call, all keyed by the track's URL, which is the AudioItem uri;
 * fileName names the cache map file to use.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.app.PendingIntent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * What a screen asks of the audio cache (AudioCacheService).
 */
public interface CacheHolder {
	void loadCache(@NonNull String fileName);

	boolean queueDownload(@NonNull String url);

	boolean download(@NonNull String url, boolean reDownload, boolean autoPlay, @Nullable PendingIntent autoPlayIntent);

	void cancelDownload(@NonNull String url);

	boolean deleteCache(@NonNull String url);

	CacheItem getCacheItem(@NonNull String url);

	boolean isDownloaded(@NonNull String url);

	boolean isInCache(@NonNull String url);

	String getCachePath(@NonNull String url);

	void switchCache(@NonNull String fileName);
}
