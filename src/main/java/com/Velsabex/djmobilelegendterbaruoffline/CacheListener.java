/*
 * Callback receiving a cache key's new state.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.support.annotation.NonNull;

public interface CacheListener {
	void onStatusChanged(@NonNull String key, CacheItem.CacheState state);
}
