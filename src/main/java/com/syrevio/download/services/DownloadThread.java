/*
 * Downloads queued items one at a time on its own thread, turns each item into a stack of
 * DownloadTask objects and reports progress by broadcast. addItem puts items on TaskQueue, run
 * takes one whenever currentItem is null, and processItem fills taskStack through createTask and
 * executes the top task. Each task's listener starts the next task on finish or clears the stack
 * on error. Clearing currentItem in the notify methods lets take release the next item.
 * stopDownloads cancels everything and interrupts the loop.
 */
package com.syrevio.download.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.syrevio.download.model.DownloadItem;
import com.syrevio.download.util.NetworkUtil;
import com.syrevio.download.util.StorageUtil;
import com.syrevio.download.util.StringUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.Stack;

public class DownloadThread extends Thread {
	private static final String TAG = DownloadThread.class.getSimpleName();
	/**
	 * Suffixes, matched after lowercasing, that mark a URL as video; any other URL is reported as
	 * an Audio track.
	 */
	private static final String[] VIDEO_EXTENSIONS = {
		".avi",
		".mp4",
		".mkv",
	};

	private Context context;
	/**
	 * Checked by the run loop and by the notify methods, which broadcast nothing once it is false.
	 */
	private volatile boolean running = false;
	/**
	 * True while the current item's tasks are running; the run loop takes no new item and
	 * startNextTask pops only while it is set.
	 */
	private volatile boolean busy = false;
	private TaskQueue queue;
	private DownloadTask currentTask;
	/**
	 * The item being processed; while it is non-null, TaskQueue.take keeps waiting, so it is the
	 * gate between items.
	 */
	private DownloadItem currentItem;
	private String rootFolder;
	private String subFolder;
	/**
	 * Pending tasks of the current item, guarded by the stack's own monitor; the last one pushed
	 * runs first.
	 */
	private Stack<DownloadTask> taskStack;
	/**
	 * One-based number shown in Audio progress labels, advanced after each non-video task
	 * finishes.
	 */
	private int trackIndex = 1;

	public DownloadThread(Context context) {
		this.context = context;
		queue = new TaskQueue();
		taskStack = new Stack<>();
		// Priority 4 is one below Thread.NORM_PRIORITY.
		setPriority(4);
	}

	/** A new thread for the folders of a stopped one. */
	public DownloadThread(Context context, DownloadThread stopped) {
		// Only the folders carry over; the queue and task stack start empty.
		this(context);
		rootFolder = stopped.rootFolder;
		subFolder = stopped.subFolder;
	}

	public void setRootFolder(final String rootFolder) {
		this.rootFolder = rootFolder;
	}

	public void setSubFolder(final String subFolder) {
		this.subFolder = subFolder;
	}

	public void startDownloads() {
		// running must be set before start so the run loop does not exit at once; start may be
		// called only once per Thread object.
		running = true;
		start();
	}

	public void stopDownloads() {
		// Clearing running first silences the notify methods and lets run exit after take returns.
		running = false;
		// Cancel latest task if any
		if (currentTask != null) {
			currentTask.setStopped(true);
			currentTask.cancel(true);
		}
		// Remove pending items
		clearQueue();
		// Cancel all tasks in stack
		synchronized (taskStack) {
			// currentItem is reset here only when tasks were still stacked.
			if (taskStack.size() > 0) {
				for (int i = 0, n = taskStack.size(); i < n; i++) {
					taskStack.get(i).setStopped(true);
					taskStack.get(i).cancel(true);
				}
				taskStack.clear();
				currentItem = null;
			}
		}
		// Interrupt the download thread
		interrupt();
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Scans only items still waiting in the queue, so an item already taken or in progress is not
	 * found.
	 */
	public boolean hasTask(final long id) {
		boolean exists = false;
		for (int i = 0, n = queue.size(); i < n; i++) {
			DownloadItem downloadItem = queue.get(i);
			if (downloadItem.getId() == id) {
				exists = true;
				break;
			}
		}
		return exists;
	}

	@Override
	public void run() {
		// When take returns null after an interrupt, the loop re-checks running and exits if
		// stopDownloads cleared it.
		while (running) {
			if (!busy) {
				DownloadItem downloadItem = queue.take();
				if (downloadItem != null) {
					processItem(downloadItem);
				}
			}
		}
	}

	private void processItem(final DownloadItem downloadItem) {
		// Tasks left from the previous item are discarded before new ones are pushed.
		synchronized (taskStack) {
			taskStack.clear();
		}
		currentItem = downloadItem;
		Log.d(TAG, "---------------->startNewTaskId=" + downloadItem.getId());
		trackIndex = 1;
		// An audio URL equal to "fixFile" forces a fresh download of the video URL; any other item
		// goes through the per-URL presence checks.
		if (!StringUtil.isEmpty(downloadItem.getAudioUrl())
			&& downloadItem.getAudioUrl().equals("fixFile")) {
			downloadFixFile(downloadItem);
		} else {
			downloadMedia(downloadItem);
		}

		synchronized (taskStack) {
			// With tasks stacked, the first one starts here and the rest follow from the listener.
			// With none (all files present or no http URLs), the item finishes at once with
			// finishAll, and currentItem is cleared so take can hand out the next item.
			if (taskStack.size() > 0) {
				if (!busy) {
					busy = true;
					startNextTask();
				}
			} else {
				Intent intent = new Intent("com.syrevio.download.activities");
				intent.putExtra("type", 1);
				intent.putExtra("finishAll", true);
				intent.putExtra("id", downloadItem.getId());
				currentItem = null;
				context.sendBroadcast(intent);
			}
		}
	}

	private void startNextTask() {
		if (busy) {
			synchronized (taskStack) {
				if (taskStack.size() > 0) {
					// currentTask is kept so stopDownloads can cancel it; tasks pushed as video,
					// audio, song, lyrics pop lyrics first.
					currentTask = taskStack.pop();
					currentTask.execute();
				}
			}
		}
	}

	/**
	 * Names ending in .mp3, .wma or .wav, in all-lower or all-upper case, go to rootFolder/songs
	 * (e.g. track.MP3); any other name goes to rootFolder/videos. The file name is the last path
	 * segment before any query. The partial .download file and the finished file are both deleted
	 * so the task downloads afresh; subFolder is not used.
	 */
	private void downloadFixFile(final DownloadItem downloadItem) {
		String url = downloadItem.getVideoUrl();
		final String fileName = NetworkUtil.getFileName(url);
		final String saveDirStr;
		if (fileName != null
			&& (fileName.endsWith(".mp3")
			|| fileName.endsWith(".MP3")
			|| fileName.endsWith(".wma")
			|| fileName.endsWith(".WMA")
			|| fileName.endsWith(".wav")
			|| fileName.endsWith(".WAV"))) {
			// Store audio file
			saveDirStr = rootFolder + "/songs";
		} else {
			// Store media file
			saveDirStr = rootFolder + "/videos";
		}
		File tempFile = new File(saveDirStr + "/" + fileName + ".download");
		if (tempFile.exists()) {
			tempFile.delete();
		}
		// Delete old file
		File oldFile = new File(saveDirStr + "/" + fileName);
		if (oldFile.exists()) {
			oldFile.delete();
		}
		try {
			createTask(url, saveDirStr);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates up to four tasks, in the order video, audio, song, lyrics, for URLs that are
	 * non-empty, start with "http" and are not already present. Presence is checked under
	 * rootFolder and its temp decrypt folder. A non-empty subFolder replaces rootFolder as the
	 * save parent: subFolder /x gives /x/videos.
	 */
	private void downloadMedia(final DownloadItem downloadItem) {
		final String vurl = downloadItem.getVideoUrl();
		final String surl = downloadItem.getSongUrl();
		final String aurl = downloadItem.getAudioUrl();
		final String lurl = downloadItem.getLyricsUrl();
		if (!StringUtil.isEmpty(vurl)) {
			boolean isDownloaded = StorageUtil.isFileDownloaded(vurl, rootFolder + "/videos");
			if (!isDownloaded) isDownloaded = StorageUtil.isFileDownloaded(vurl, rootFolder + "/temp2_decrypt");
			if (vurl.startsWith("http")
				&& !isDownloaded) {
				try {
					final String saveDirStr = rootFolder + "/videos";
					String saveDirStrN = null;
					if (subFolder == null
						|| subFolder.equals("")) {
						saveDirStrN = saveDirStr;
					} else {
						saveDirStrN = subFolder + "/videos";
					}
					createTask(vurl, saveDirStrN);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}
		if (!StringUtil.isEmpty(aurl)) {
			boolean isDownloaded = StorageUtil.isFileDownloaded(aurl, rootFolder + "/songs");
			if (!isDownloaded) isDownloaded = StorageUtil.isFileDownloaded(aurl, rootFolder + "/temp1_decrypt");
			if (aurl.startsWith("http")
				&& !isDownloaded) {
				try {
					final String saveDirStr = rootFolder + "/songs";
					String saveDirStrN = null;
					if (subFolder == null
						|| subFolder.equals("")) {
						saveDirStrN = saveDirStr;
					} else {
						saveDirStrN = subFolder + "/songs";
					}
					createTask(aurl, saveDirStrN);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}
		if (!StringUtil.isEmpty(surl)) {
			boolean isDownloaded = StorageUtil.isFileDownloaded(surl, rootFolder + "/songs");
			if (!isDownloaded) isDownloaded = StorageUtil.isFileDownloaded(surl, rootFolder + "/temp1_decrypt");
			if (surl.startsWith("http")
				&& !isDownloaded) {
				try {
					final String saveDirStr = rootFolder + "/songs";
					String saveDirStrN = null;
					if (subFolder == null
						|| subFolder.equals("")) {
						saveDirStrN = saveDirStr;
					} else {
						saveDirStrN = subFolder + "/songs";
					}
					createTask(surl, saveDirStrN);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}
		// Lyrics have no decrypt folder to check and ignore subFolder.
		if (!StringUtil.isEmpty(lurl)
			&& lurl.startsWith("http")
			&& !StorageUtil.isFileDownloaded(lurl, rootFolder + "/lyrics")) {
			try {
				final String saveDirStr = rootFolder + "/lyrics";
				createTask(lurl, saveDirStr);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null item is only logged. Otherwise the item is queued and announced with a type 6
	 * broadcast, and the thread is started if it is not alive.
	 */
	public void addItem(DownloadItem downloadItem) {
		if (downloadItem == null) {
			new Exception(
				TAG + " addDownloadObject:mDownloadObject can not null").printStackTrace();
		} else {
			queue.enqueue(downloadItem);
			notifyItemAdded(downloadItem);
			if (!isAlive()) {
				startDownloads();
			}
		}
	}

	private void notifyItemAdded(final DownloadItem downloadItem) {
		Intent intent = new Intent("com.syrevio.download.activities");
		intent.putExtra("type", 6);
		intent.putExtra("id", downloadItem.getId());
		context.sendBroadcast(intent);
	}

	/**
	 * Removes pending items from last to first; an item already taken is not affected.
	 */
	public synchronized void clearQueue() {
		for (int i = queue.size() - 1; i >= 0; i--) {
			DownloadItem downloadItem = queue.get(i);
			queue.remove(downloadItem);
		}
	}

	/**
	 * Sends a type 0 broadcast. At 42% its data is "Video:42%" for a URL ending in .mp4, and
	 * "Audio2:42%" for another URL while trackIndex is 2.
	 */
	public synchronized void notifyProgress(final DownloadTask task) {
		if (running) {
			Intent intent = new Intent("com.syrevio.download.activities");
			intent.putExtra("type", 0);
			String value = null;
			if (isMediaFile(task.getUrl())) {
				value = "Video:" + task.getProgress() + "%";
			} else {
				value = "Audio" + trackIndex + ":" + task.getProgress() + "%";
			}
			intent.putExtra("data", value);
			intent.putExtra("id", currentItem.getId());
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Sends type 1 with the task URL; when finishAll is true it clears currentItem, which releases
	 * take for the next item.
	 */
	public synchronized void notifyTaskFinished(final DownloadTask task, boolean finishAll) {
		if (running) {
			Intent intent = new Intent("com.syrevio.download.activities");
			intent.putExtra("type", 1);
			intent.putExtra("finishAll", finishAll);
			intent.putExtra("url", task.getUrl());
			intent.putExtra("id", currentItem.getId());
			if (currentItem != null && finishAll) {
				currentItem = null;
			}
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Sends type 9; errorAll true clears currentItem so the next item can start.
	 */
	public synchronized void notifyTaskError(final DownloadTask task, boolean errorAll) {
		if (running) {
			Intent intent = new Intent("com.syrevio.download.activities");
			intent.putExtra("type", 9);
			intent.putExtra("errorAll", errorAll);
			intent.putExtra("url", task.getUrl());
			intent.putExtra("id", currentItem.getId());
			if (currentItem != null && errorAll) {
				currentItem = null;
			}
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Null or empty URLs are not video; the suffix check runs on the lowercased URL, so "clip.MKV"
	 * matches.
	 */
	private boolean isMediaFile(String url) {
		boolean result = false;
		if (url != null
			&& !url.equals("")) {
			for (final String extension : VIDEO_EXTENSIONS) {
				if (url.toLowerCase(Locale.getDefault()).endsWith(extension)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * FIFO of waiting items. Every method except take is synchronized on the TaskQueue, and take
	 * locks only around poll.
	 */
	private class TaskQueue {
		private Queue<DownloadItem> pending = new LinkedList<DownloadItem>();

		public TaskQueue() {
		}

		public synchronized void enqueue(DownloadItem downloadItem) {
			pending.offer(downloadItem);
		}

		// Blocks until no item is in progress and a pending one is available, or gives null once
		// stopDownloads interrupts it
		public DownloadItem take() {
			for (; ; ) {
				if (currentItem != null) {
					try {
						// Polls once a second; this sleep is what the interrupt from stopDownloads
						// breaks.
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return null;
					}
				} else {
					DownloadItem downloadItem;
					synchronized (this) {
						downloadItem = pending.poll();
					}
					if (downloadItem != null) {
						return downloadItem;
					}
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return null;
					}
				}
			}
		}

		public synchronized DownloadItem get(int i) {
			// An index at or past the size gives null instead of throwing.
			return i >= size() ? null : ((LinkedList<DownloadItem>) pending).get(i);
		}

		public synchronized int size() {
			return pending.size();
		}

		public synchronized boolean remove(DownloadItem downloadItem) {
			return pending.remove(downloadItem);
		}
	}

	/**
	 * Builds a listener for the new task and pushes the task. The callbacks share busy,
	 * trackIndex, currentItem and taskStack with the loop.
	 */
	private DownloadTask createTask(final String url, final String saveDirStr) throws MalformedURLException {
		TaskListener listener = new TaskListener() {
			@Override
			public void onStart(DownloadTask task) {
			}

			@Override
			public void onProgress(DownloadTask task) {
				notifyProgress(task);
			}

			@Override
			public void onFinished(DownloadTask task) {
				boolean finishAll = false;
				// Only non-video finishes advance the Audio track number.
				if (!isMediaFile(task.getUrl())) {
					trackIndex++;
				}
				synchronized (taskStack) {
					// An empty stack means this was the item's last task, so busy is cleared, the
					// count is reset and finishAll is reported.
					if (taskStack.size() == 0) {
						busy = false;
						finishAll = true;
						trackIndex = 1;
					}
				}

				notifyTaskFinished(task, finishAll);

				// Otherwise the next stacked task starts, so the tasks of one item run one after
				// another.
				if (!finishAll) {
					startNextTask();
				}
			}

			@Override
			public void onError(DownloadTask task, Throwable throwable) {
				// An error ends the whole item: the remaining tasks are dropped, and errorAll
				// clears currentItem.
				trackIndex = 1;
				busy = false;
				notifyTaskError(task, true);

				synchronized (taskStack) {
					taskStack.clear();
				}
			}
		};

		synchronized (taskStack) {
			final DownloadTask curTask = new DownloadTask(context, url, saveDirStr, rootFolder, listener);
			taskStack.push(curTask);
			return curTask;
		}
	}
}
