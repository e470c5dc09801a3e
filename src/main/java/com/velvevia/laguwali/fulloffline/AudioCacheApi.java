package com.velvevia.laguwali.fulloffline;

import android.app.PendingIntent;

/**
 * The offline cache as a bound client of AudioCacheService uses it. Keys are the source URIs of the
 * cached items.
 */
public interface AudioCacheApi {

	void setDownloaded(String file, boolean downloaded);

	String getFolder();

	CacheItem getItem(String file);

	void setState(String file, CacheItem.CacheItemState status);

	void setType(String file, int type);

	void setType(String file, int type, CacheItem.CacheItemState status);

	void mergeCache(String path);

	void setActiveCache(String filename);

	void cancelDownload(String fromUri);

	boolean download(String fromUri);

	boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

	boolean delete(String fromUri);

	boolean contains(String path);

	boolean isDownloaded(String fromUri);

	String getPath(String fromUri);

	String getFileName(String fromUri);
}
