package com.velvevia.laguwali.fulloffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the active one: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and saves that file. It is started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String PREFIX = "com.velvevia.laguwali.fulloffline.AudioCacheUpdater.";
	private static final String EXTRA = "com.velvevia.laguwali.fulloffline.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !(PREFIX + "action.SET_DOWNLOADED").equals(intent.getAction())) {
			return;
		}
		final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(EXTRA + "KEY");
		final Intent broadcast = new Intent(PREFIX + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "KEY", key);
		try {
			// A map registered under the name is updated in place, so it stays the same as its file.
			AudioCacheMap cache = AudioCacheService.cacheFor(filename);
			if (cache == null) {
				try {
					cache = AudioCacheLoader.read(this, filename);
				}
				catch (FileNotFoundException e) {
					cache = new AudioCacheMap(AudioCacheService.cacheSize(), null);
				}
			}
			cache.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
			cache.setDownloaded(key, true);
			cache.setState(key, CacheItem.CacheItemState.DOWNLOADED);
			AudioCacheSaver.write(this, filename, cache);
			// SAVED hands KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT on.
			broadcast.setAction(PREFIX + "broadcast.SAVED");
			broadcast.putExtras(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
