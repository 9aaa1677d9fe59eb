/*
 * Callback contract notified as a DownloadTask starts, fails with a Throwable, finishes or is
 * cancelled.
 */
package com.syrevio.karaoke.download;

import com.syrevio.download.services.DownloadTask;

public interface TaskListener {

	public void onStarted(DownloadTask task);
	public void onFailed(DownloadTask task, Throwable t);
	public void onFinished(DownloadTask task);
	public void onCancelled(DownloadTask task);
	
}
