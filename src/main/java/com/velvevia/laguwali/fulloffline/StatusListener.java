package com.velvevia.laguwali.fulloffline;

/**
 * Told each time the state of a cached item is set.
 */
public interface StatusListener {

	void onStatusChanged(String path, CacheItem.CacheItemState status);
}
