/*
 * Holds the state of one cached URL: its file path, whether that file is complete, its CacheState
 * and a position in milliseconds.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * One entry of an AudioCacheMap: where the file of a URL is kept and how far it got.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * empty() returns this one shared instance, so any change made to it is seen by every caller.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	// true once the file at fileName is complete
	public boolean downloaded;
	// absolute path of the cached file, null until AudioCacheMap.setPath
	public String fileName;
	public CacheState state = CacheState.NONE;
	// playback position in ms
	public int progress;

	public static CacheItem empty() {
		return EMPTY;
	}
}
