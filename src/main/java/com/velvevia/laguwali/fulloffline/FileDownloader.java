/*
 * Downloads files for intents on IntentService's single worker thread. onStartCommand runs on the
 * main thread and records cancel times per URI in cancelTimes, a ConcurrentHashMap the worker
 * reads. For each request, onHandleIntent checks for a cancel, broadcasts DOWNLOADING, opens an
 * HTTP connection and rejects non-200 codes and unacceptable MIME types. It then streams into
 * TO_PATH, checking for a cancel on each buffer and broadcasting PROGRESS about every 64 KiB, and
 * ends with DOWNLOADED, CANCELLED or ERROR. The file is deleted on cancel or error.
 */
package com.velvevia.laguwali.fulloffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH on a worker thread, one file at a time, and reports each step as
 * a local broadcast that carries the request's extras on.
 */
public class FileDownloader extends IntentService {

	private static final String PREFIX = "com.velvevia.laguwali.fulloffline.FileDownloader.";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String EXTRA = "com.velvevia.laguwali.fulloffline.extra.";
	/**
	 * 65536 bytes, about one report per eight full 8192-byte reads.
	 */
	private static final int PROGRESS_STEP = 64 * 1024;

	/**
	 * The time of the last cancel of each URI. A download requested at or before it is not run, or
	 * is stopped.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a cancel reaches the download
		// that the worker thread is running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
			if (fromUri != null) {
				// A cancel without TIMESTAMP takes the current time, so every earlier request for
				// that URI counts as cancelled.
				cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
			}
		}
		// super still queues the cancel intent; onHandleIntent then drops it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		// A request without TIMESTAMP gets 0, which any recorded cancel for its URI stops. With a
		// cancel at 1000, a request at 1000 is stopped and one at 1001 runs.
		final long requested = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		if (isCancelled(fromUri, requested)) {
			broadcast(intent, "CANCELLED");
			return;
		}
		broadcast(intent, "DOWNLOADING");
		final File file = new File(toPath);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Any code but 200, such as 206 or 404, becomes an IOException and so an ERROR
			// broadcast.
			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			final String contentType = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptable != null
					&& unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException(getString(R.string.unacceptable_content_type, contentType));
			}
			// -1 when the length is unknown, and sent unchanged as TOTAL_BYTES.
			final long totalBytes = connection.getContentLengthLong();
			long downloadedBytes = 0;
			long reportedBytes = 0;
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Checked after each read and before the write, so a cancel takes effect
					// within one buffer.
					if (isCancelled(fromUri, requested)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					downloadedBytes += count;
					// For example, at 65536 bytes a report goes out and reportedBytes becomes
					// 65536, so the next report comes at 131072 or later.
					if (downloadedBytes - reportedBytes >= PROGRESS_STEP) {
						reportedBytes = downloadedBytes;
						broadcastProgress(intent, downloadedBytes, totalBytes);
					}
				}
			}
			if (cancelled) {
				file.delete();
				broadcast(intent, "CANCELLED");
			}
			else {
				// Sent even when the last step was under 64 KiB, so receivers always see the final
				// count.
				broadcastProgress(intent, downloadedBytes, totalBytes);
				broadcast(intent, "DOWNLOADED");
			}
		}
		catch (IOException e) {
			// Any IOException, whether from the status, the MIME type or the stream, deletes
			// whatever is at TO_PATH. The message passed on may be null.
			file.delete();
			broadcastError(intent, e.getMessage());
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private boolean isCancelled(String fromUri, long requested) {
		final Long cancelTime = cancelTimes.get(fromUri);
		// No entry means the URI was never cancelled.
		return cancelTime != null && requested <= cancelTime;
	}

	private void broadcastProgress(Intent request, long downloadedBytes, long totalBytes) {
		final Intent broadcast = broadcastFor(request, "PROGRESS");
		broadcast.putExtra(EXTRA + "PROGRESS_BYTES", downloadedBytes);
		broadcast.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void broadcastError(Intent request, String message) {
		final Intent broadcast = broadcastFor(request, "ERROR");
		broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void broadcast(Intent request, String what) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastFor(request, what));
	}

	/**
	 * Carries all of the request's extras on: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
	 * AUTOPLAY_INTENT among them.
	 */
	private static Intent broadcastFor(Intent request, String what) {
		final Intent broadcast = new Intent(PREFIX + "broadcast." + what);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the request's extras back, plus the PROGRESS or ERROR fields added
		// afterwards.
		broadcast.putExtras(request);
		return broadcast;
	}
}
