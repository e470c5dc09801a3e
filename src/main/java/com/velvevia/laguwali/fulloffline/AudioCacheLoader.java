package com.velvevia.laguwali.fulloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files into a new map, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA = "com.velvevia.laguwali.fulloffline.extra.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Reads the cache file among the app's files into a new map with no callbacks.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		try (InputStream in = context.openFileInput(filename)) {
			return AudioCacheMap.read(in, AudioCacheService.cacheSize());
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result = "ERROR";
		if (filename != null && filename.length() > 0) {
			try {
				AudioCacheService.registerCache(filename, read(this, filename));
				result = "LOADED";
			}
			catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		final Intent broadcast = new Intent("com.velvevia.laguwali.fulloffline.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
