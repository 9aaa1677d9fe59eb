/*
 * Fetches one url with HttpURLConnection on the AsyncTask worker, checking in turn the network,
 * the target folder, an HTTP 200 answer and the free space before any bytes are written. Bytes are
 * streamed through an 8 KB buffer, and the percent is published only when it changes. Failures are
 * returned from doInBackground as the task's result instead of being thrown, and onPostExecute
 * routes them to the listener. The stop flag and AsyncTask cancellation are checked before each
 * read and again in each UI callback, so either one ends the download and silences the listener.
 */
package com.syrevio.download.services;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.syrevio.download.errors.DownloadException;
import com.syrevio.download.errors.FileException;
import com.syrevio.download.errors.NetworkException;
import com.syrevio.download.util.NetworkUtil;
import com.syrevio.download.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads one url into saveDir, as "<name>.download" until complete, then renamed to its name.
 * The listener hears every event on the UI thread; a stopped or cancelled task reports nothing.
 */
public class DownloadTask extends AsyncTask<Void, Integer, Throwable> {
	private static final int BUFFER_SIZE = 8192;

	private Context context;
	private String url;
	private String saveDir;
	private String rootFolder;
	private TaskListener listener;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because setStopped runs on another thread while the worker loop and the UI
	 * callbacks read the flag.
	 */
	private volatile boolean stopped;
	/**
	 * Written by the worker and read through getProgress from other threads; it stays at 0 while
	 * the length is unknown, until the final 100.
	 */
	private volatile int progress;

	public DownloadTask(Context context, String url, String saveDir, String rootFolder, TaskListener listener)
		throws MalformedURLException {
		new URL(url); // rejects a malformed url before the task is queued
		this.context = context;
		this.url = url;
		this.saveDir = saveDir;
		this.rootFolder = rootFolder;
		this.listener = listener;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * @return the downloaded part in percent, 0 to 100.
	 */
	public int getProgress() {
		return progress;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	private boolean isActive() {
		return !stopped && !isCancelled();
	}

	@Override
	protected void onPreExecute() {
		// execute() may be called from a background thread, so the start is posted to the UI thread;
		// it still runs before any progress, which goes through the same looper.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (isActive()) {
					listener.onStart(DownloadTask.this);
				}
			}
		});
	}

	@Override
	protected Throwable doInBackground(Void... params) {
		HttpURLConnection connection = null;
		try {
			// Fails before any folder or file is touched.
			if (!NetworkUtil.isNetworkAvailable(context)) {
				throw new NetworkException("Network is not available");
			}
			File dir = new File(saveDir);
			// The exists check comes first because mkdirs also returns false for a folder that is
			// already there.
			if (!dir.exists() && !dir.mkdirs()) {
				throw new FileException("Cannot create " + saveDir);
			}
			String fileName = NetworkUtil.getFileName(url);
			// If getFileName gives song.mp4, the bytes go to song.mp4.download, and only a
			// finished download is renamed to song.mp4.
			File tempFile = new File(dir, fileName + ".download");
			File file = new File(dir, fileName);

			int code;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.connect();
				code = connection.getResponseCode();
			} catch (IOException e) {
				throw new NetworkException("Cannot connect to " + url + ": " + e);
			}
			// Any other code, including 206 or a redirect status, ends the task with a
			// NetworkException.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new NetworkException("HTTP " + code + " for " + url);
			}
			// getContentLength gives -1 when the length is unknown or larger than
			// Integer.MAX_VALUE; in that case the space check and the percent are both skipped.
			long length = connection.getContentLength();
			if (length > 0 && length > StorageUtil.getAvailableStorage(rootFolder)) {
				throw new FileException("Not enough space for " + fileName);
			}

			long done = 0;
			InputStream in = null;
			OutputStream out = null;
			try {
				try {
					out = new FileOutputStream(tempFile);
				} catch (IOException e) {
					throw new FileException("Cannot create " + tempFile);
				}
				byte[] buffer = new byte[BUFFER_SIZE];
				// A stop or cancel ends the loop between reads and leaves the partly written temp
				// file in place.
				while (isActive()) {
					int count;
					try {
						// The stream is opened inside this try so that its IOException also
						// becomes a NetworkException.
						if (in == null) in = connection.getInputStream();
						count = in.read(buffer);
					} catch (IOException e) {
						throw new NetworkException("Download of " + url + " failed: " + e);
					}
					if (count == -1) break;
					try {
						out.write(buffer, 0, count);
					} catch (IOException e) {
						throw new FileException("Cannot write " + tempFile + ": " + e);
					}
					done += count;
					if (length > 0) {
						// Long arithmetic keeps done * 100 from overflowing; 4096 bytes of 8192
						// gives 409600 / 8192 = 50.
						int percent = (int) (done * 100 / length);
						if (percent != progress) {
							progress = percent;
							publishProgress(percent);
						}
					}
				}
			} finally {
				// An IOException thrown while closing is caught below by the generic Exception
				// branch.
				if (in != null) in.close();
				if (out != null) out.close();
			}
			// A stopped task returns without renaming; onPostExecute then stays silent because
			// isActive is false.
			if (!isActive()) {
				return null;
			}
			// With a known length, a stream that ends short counts as a network failure; with an
			// unknown length, any end counts as complete.
			if (length > 0 && done < length) {
				throw new NetworkException("Download of " + url + " ended early");
			}
			// Any earlier copy is removed first so that the rename can take its name.
			if (file.exists()) file.delete();
			if (!tempFile.renameTo(file)) {
				throw new FileException("Cannot rename " + tempFile);
			}
			progress = 100;
			return null;
		} catch (DownloadException e) {
			return e;
		} catch (Exception e) {
			return new DownloadException(e.toString());
		} finally {
			// Runs on every path, including the early returns and the error returns.
			if (connection != null) connection.disconnect();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// The listener gets no value here and reads getProgress instead.
		if (isActive()) {
			listener.onProgress(this);
		}
	}

	@Override
	protected void onPostExecute(Throwable error) {
		// A stop that arrives after the download has finished still suppresses onFinished.
		if (!isActive()) {
			return;
		}
		if (error == null) {
			listener.onFinished(this);
		} else {
			listener.onError(this, error);
		}
	}
}
