package com.syrevio.download.services;

/**
 * Events of a DownloadTask, all delivered on the UI thread.
 */
public interface TaskListener {

	void onStart(DownloadTask task);

	void onProgress(DownloadTask task);

	void onFinished(DownloadTask task);

	void onError(DownloadTask task, Throwable throwable);
}
