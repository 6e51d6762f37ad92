/*
 * Runs each download request as its own thread-pool AsyncTask, kept in a main-thread map by source
 * URL. A CANCEL request looks up that URL and cancels its task. The task reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, ERROR or CANCELLED as local broadcasts that carry the request's
 * extras. Whenever the map empties, after a start or when a task ends, the service asks to stop
 * with the latest start id.
 */
package com.lormelin.momolandnewsong;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads a URL to a file for the audio cache and reports each step as a local broadcast. Each
 * download is its own task, so a CANCEL request is taken at once, not after the running download.
 */
public class FileDownloader extends Service {

	private static final String PREFIX = "com.example.momolandnewsong.";

	/**
	 * Running and waiting downloads by URL, used on the main thread only.
	 */
	private final Map<String, Download> downloads = new HashMap<String, Download>();
	/**
	 * Service.stopSelf(int) stops only if no newer start came in. Passing the latest id keeps the
	 * service alive for a request that arrives while the last task is finishing.
	 */
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
			// A CANCEL for a URL with no running task does nothing, and stopIfIdle may then stop
			// the service at once.
			Download download = downloads.get(fromUri);
			if (download != null) {
				// false does not interrupt the thread. The read loop checks isCancelled once per
				// buffer, so the download stops after the current read returns.
				download.cancel(false);
			}
		} else {
			Download download = new Download(intent);
			// A second request for the same URL replaces the first in the map while the first task
			// keeps running. finished compares the exact task, so the older one ending does not
			// drop the newer one.
			downloads.put(fromUri, download);
			// Not on the serial executor, where a long download would hold up every other task.
			download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		stopIfIdle();
		return START_NOT_STICKY;
	}

	private void finished(Download download) {
		// Only the task now mapped for the URL is removed. For example, if request A for a URL is
		// replaced by B, A finishing leaves B in the map.
		if (downloads.get(download.fromUri) == download) {
			downloads.remove(download.fromUri);
		}
		stopIfIdle();
	}

	private void stopIfIdle() {
		if (downloads.isEmpty()) {
			stopSelf(lastStartId);
		}
	}

	/**
	 * Each report carries the request's extras back, so the receiver gets the URL, path, cache file
	 * and autoplay intent it sent.
	 */
	private Intent report(String event, Intent request) {
		Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	private void send(Intent report) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(report);
	}

	/**
	 * A task runs its work on a worker thread, then onPostExecute or onCancelled on the main
	 * thread. Whichever of those two runs reports the outcome and calls finished.
	 */
	private class Download extends AsyncTask<Void, Void, String> {

		final Intent request;
		final String fromUri;
		final File file;
		/**
		 * Set once this task opens the file, so only a file it wrote is removed.
		 */
		volatile boolean written;

		Download(Intent request) {
			this.request = request;
			fromUri = request.getStringExtra(PREFIX + "extra.FROM_URI");
			file = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
		}

		/**
		 * Returns null when the file is there, else what went wrong. A file that is already there
		 * is kept unless OVERWRITE is set.
		 */
		@Override
		protected String doInBackground(Void... params) {
			send(report("DOWNLOADING", request));
			if (file.exists() && !request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
				return null;
			}
			URLConnection connection = null;
			try {
				connection = new URL(fromUri).openConnection();
				String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				if (connection instanceof HttpURLConnection) {
					HttpURLConnection http = (HttpURLConnection) connection;
					// Only 2xx codes pass. For example, 206 / 100 is 2 and passes, while 404 / 100
					// is 4 and ends the download with a message.
					if (http.getResponseCode() / 100 != 2) {
						return "HTTP " + http.getResponseCode() + " " + http.getResponseMessage() + ": " + fromUri;
					}
				}
				// An error page sent as a success must not be kept as the track.
				String type = connection.getContentType();
				// Keeps only the media type in lower case. For example, "Audio/MPEG; charset=x"
				// becomes "audio/mpeg". A missing header gives "", which matches only if "" is in
				// the list.
				String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
				ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
				if (unacceptable != null && unacceptable.contains(mimeType)) {
					return "Unacceptable content type " + mimeType + ": " + fromUri;
				}
				// getContentLength returns -1 when the length is unknown, so TOTAL_BYTES may be
				// -1.
				long totalBytes = connection.getContentLength();
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					// Set only after FileOutputStream has opened and truncated the file. An
					// existing file that a failed connection never reached is left alone.
					written = true;
					byte[] buffer = new byte[8192];
					long progressBytes = 0;
					// Starting at 0 makes the first buffer always report.
					long reportTime = 0;
					int count;
					// When cancelled, the loop ends and the task returns null. AsyncTask then
					// calls onCancelled rather than onPostExecute, so the partly written file is
					// still removed.
					while (!isCancelled() && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						progressBytes += count;
						// Reported at most twice a second, as each report redraws a notification.
						if (System.currentTimeMillis() - reportTime >= 500) {
							reportTime = System.currentTimeMillis();
							send(report("PROGRESS", request).putExtra(PREFIX + "extra.PROGRESS_BYTES", progressBytes)
									.putExtra(PREFIX + "extra.TOTAL_BYTES", totalBytes));
						}
					}
				}
				// Also reached after a cancel. Its null result never gets to onPostExecute.
				return null;
			} catch (IOException e) {
				return e.toString();
			} finally {
				if (connection instanceof HttpURLConnection) {
					((HttpURLConnection) connection).disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(String error) {
			if (error == null) {
				send(report("DOWNLOADED", request));
			} else {
				if (written) {
					// Removes the partial or rejected file, so a failed download never leaves a
					// file that looks complete.
					file.delete();
				}
				send(report("ERROR", request).putExtra(PREFIX + "extra.ERROR_MESSAGE", error));
			}
			finished(this);
		}

		@Override
		protected void onCancelled(String error) {
			if (written) {
				file.delete();
			}
			send(report("CANCELLED", request));
			finished(this);
		}
	}
}
