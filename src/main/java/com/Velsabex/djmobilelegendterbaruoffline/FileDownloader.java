/*
 * Downloads one URL per queued intent into a file, one intent after another. Data goes into a
 * ".part" file that is renamed to the target path only after the whole body arrives. Each request
 * sends DOWNLOADING and throttled PROGRESS broadcasts, then one result: DOWNLOADED, CANCELLED or
 * ERROR. Cancellation is timestamp-based. A CANCEL is recorded on the main thread as it arrives,
 * the download loop checks that record between reads, and the queued copy of the CANCEL removes
 * the record once any earlier download of that URL has finished.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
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
 * Downloads one URL to a file per intent, one after the other, and reports DOWNLOADING, PROGRESS
 * and then DOWNLOADED, CANCELLED or ERROR. The file appears at its path only once complete.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.Velsabex.djmobilelegendterbaruoffline.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.Velsabex.djmobilelegendterbaruoffline.FileDownloader.broadcast.";
	private static final String EXTRA_PREFIX = "com.Velsabex.djmobilelegendterbaruoffline.extra.";
	/**
	 * Minimum gap between PROGRESS broadcasts.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	// URL -> TIMESTAMP of its latest CANCEL. A download of that URL requested no later stops.
	private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is noted here on the main thread: the queue would hold it until the running
		// download ends.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// A CANCEL without TIMESTAMP stores Long.MAX_VALUE, which stops every request for that
			// URL until its entry is removed.
			cancelRequests.put(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"),
					intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", Long.MAX_VALUE));
		}
		// The CANCEL is still queued, so onHandleIntent removes its entry after the downloads
		// ahead of it.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String url, long timestamp) {
		Long cancelTime = cancelRequests.get(url);
		// E.g. a CANCEL at time 100 stops a request stamped 90 or 100 but not one stamped 120.
		return cancelTime != null && cancelTime >= timestamp;
	}

	/**
	 * Every broadcast echoes the request's URL, cache file name and target path so receivers can
	 * match it to their request.
	 */
	private Intent newBroadcast(String name, Intent request) {
		Intent broadcastIntent = new Intent(BROADCAST_PREFIX + name);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "FROM_URI", request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
		broadcastIntent.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME"));
		broadcastIntent.putExtra(EXTRA_PREFIX + "TO_PATH", request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
		return broadcastIntent;
	}

	private void sendProgress(Intent request, long progressBytes, long totalBytes) {
		Intent broadcastIntent = newBroadcast("PROGRESS", request);
		broadcastIntent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
		broadcastIntent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// The download this was meant for has ended by now
			cancelRequests.remove(url, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", Long.MAX_VALUE));
			return;
		}
		// A request without TIMESTAMP counts as time 0, so any recorded CANCEL of its URL stops
		// it.
		long timestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
		File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
		File partFile = new File(file.getPath() + ".part");
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
		// Sent before any check, so even an immediate ERROR or CANCELLED is preceded by
		// DOWNLOADING.
		broadcastManager.sendBroadcast(newBroadcast("DOWNLOADING", intent));
		Intent result;
		HttpURLConnection connection = null;
		try {
			// Without OVERWRITE an existing file is never replaced; the request ends in ERROR.
			if (file.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
				throw new IOException(file.getName() + " exists");
			}
			// Cancelled before connecting: no connection is opened and the result is CANCELLED.
			boolean cancelled = isCancelled(url, timestamp);
			if (!cancelled) {
				connection = (HttpURLConnection) new URL(url).openConnection();
				String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				int code = connection.getResponseCode();
				// Any non-2xx code fails, e.g. 206 passes and 304 or 404 throw.
				if (code / 100 != 2) {
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
				}
				// e.g. an HTML page served in place of the audio file
				String type = connection.getContentType();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
				if (type != null && unacceptable != null
						&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
					throw new IOException("Unacceptable content type " + type);
				}
				// -1 when the server sends no length; PROGRESS then carries -1 as the total.
				long totalBytes = connection.getContentLength();
				long progressBytes = 0;
				// Starting at 0 makes the first chunk report at once, since elapsedRealtime counts
				// from boot.
				long reportTime = 0;
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(partFile);
				try {
					byte[] buffer = new byte[8192];
					// The cancel check runs after each read and before writing, so the chunk just
					// read is discarded.
					for (int n; (n = in.read(buffer)) != -1; ) {
						cancelled = isCancelled(url, timestamp);
						if (cancelled) {
							break;
						}
						out.write(buffer, 0, n);
						progressBytes += n;
						if (SystemClock.elapsedRealtime() - reportTime >= PROGRESS_INTERVAL_MILLIS) {
							reportTime = SystemClock.elapsedRealtime();
							sendProgress(intent, progressBytes, totalBytes);
						}
					}
				} finally {
					in.close();
					out.close();
				}
				if (!cancelled) {
					// A last PROGRESS with the full count is sent whatever the throttle, so
					// listeners see the end before DOWNLOADED.
					sendProgress(intent, progressBytes, totalBytes);
					// The rename makes the complete file appear at its path in one step; readers
					// never see a partial file there.
					if (!partFile.renameTo(file)) {
						throw new IOException("Cannot write " + file.getPath());
					}
				}
			}
			if (cancelled) {
				result = newBroadcast("CANCELLED", intent);
			} else {
				result = newBroadcast("DOWNLOADED", intent);
				// The autoplay extras are echoed only on success.
				result.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
				result.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
			}
		} catch (IOException e) {
			result = newBroadcast("ERROR", intent);
			// The message may be null for some IOExceptions.
			result.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Always run: after a successful rename there is no part file left, and after cancel
			// or error it removes the partial data.
			partFile.delete();
		}
		// Exactly one result broadcast per download request, whatever the outcome.
		broadcastManager.sendBroadcast(result);
	}
}
