package com.evronor.manele2015;

import android.app.IntentService;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR as local broadcasts that carry every extra of the
 * request. A file whose Content-Type is in UNACCEPTABLE_MIME_TYPES is refused. A CANCEL for a URI
 * stops its downloads requested before the cancel's TIMESTAMP; a failed or cancelled download
 * leaves no file.
 */
public class FileDownloader extends IntentService {

	/**
	 * The latest cancel TIMESTAMP of each URI, recorded on the main thread when the CANCEL
	 * arrives, so a running download sees it.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.evronor.manele2015.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String fromUri = intent.getStringExtra("com.evronor.manele2015.extra.FROM_URI");
			if (fromUri != null) {
				cancelTimes.put(fromUri, intent.getLongExtra("com.evronor.manele2015.extra.TIMESTAMP",
						System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || "com.evronor.manele2015.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra("com.evronor.manele2015.extra.FROM_URI");
		File file = new File(intent.getStringExtra("com.evronor.manele2015.extra.TO_PATH"));
		if (isCancelled(intent)) {
			broadcast("CANCELLED", intent);
			return;
		}
		broadcast("DOWNLOADING", intent);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.evronor.manele2015.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			// "text/html; charset=utf-8" is compared as "text/html"
			String contentType = connection.getContentType();
			List<String> unacceptable = intent.getStringArrayListExtra(
					"com.evronor.manele2015.extra.UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptable != null) {
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptable.contains(mimeType)) {
					broadcastError(intent, "Unacceptable MIME type " + mimeType);
					return;
				}
			}
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			long lastProgressTime = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; ) {
					if (isCancelled(intent)) {
						out.close();
						file.delete();
						broadcast("CANCELLED", intent);
						return;
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					// at most two progress reports a second
					long now = SystemClock.elapsedRealtime();
					if (now - lastProgressTime >= 500) {
						lastProgressTime = now;
						Intent progress = new Intent(intent);
						progress.putExtra("com.evronor.manele2015.extra.PROGRESS_BYTES", progressBytes);
						progress.putExtra("com.evronor.manele2015.extra.TOTAL_BYTES", totalBytes);
						broadcast("PROGRESS", progress);
					}
				}
			} finally {
				in.close();
				out.close();
			}
			broadcast("DOWNLOADED", intent);
		} catch (IOException e) {
			file.delete();
			broadcastError(intent, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private boolean isCancelled(Intent intent) {
		Long cancelTime = cancelTimes.get(intent.getStringExtra("com.evronor.manele2015.extra.FROM_URI"));
		return cancelTime != null
				&& cancelTime >= intent.getLongExtra("com.evronor.manele2015.extra.TIMESTAMP", 0);
	}

	private void broadcastError(Intent request, String errorMessage) {
		Intent error = new Intent(request);
		error.putExtra("com.evronor.manele2015.extra.ERROR_MESSAGE", errorMessage);
		broadcast("ERROR", error);
	}

	/**
	 * Sends FileDownloader.broadcast.&lt;name&gt; with the extras of the given intent.
	 */
	private void broadcast(String name, Intent extras) {
		Intent intent = new Intent("com.evronor.manele2015.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(extras);
		broadcastManager.sendBroadcast(intent);
	}

}
