package com.velvevia.laguwali.fulloffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService.cacheFor(FILENAME) gives to the cache file FILENAME among
 * the app's files, and broadcasts SAVED or ERROR. It is started with startForegroundService, so it
 * runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA = "com.velvevia.laguwali.fulloffline.extra.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Puts a service that was started with startForegroundService into the foreground, with a
	 * notification on AudioCacheService's "audio_cache" channel.
	 */
	static void startForeground(Service service) {
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build());
	}

	static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			cache.write(out);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra(EXTRA + "FILENAME");
		final AudioCacheMap cache = AudioCacheService.cacheFor(filename);
		String result = "ERROR";
		if (cache != null) {
			try {
				write(this, filename, cache);
				result = "SAVED";
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		final Intent broadcast = new Intent("com.velvevia.laguwali.fulloffline.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
