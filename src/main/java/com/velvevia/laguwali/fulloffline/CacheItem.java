package com.velvevia.laguwali.fulloffline;

/**
 * One cached source: where its file is, whether it is downloaded, its type and its state.
 */
public class CacheItem {

	public enum CacheItemState {
		QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
	}

	public String path = "";
	public boolean downloaded;
	public int type;
	public CacheItemState state = CacheItemState.READY;

	/**
	 * An item the cache does not hold: no path, not downloaded, READY.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
