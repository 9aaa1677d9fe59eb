/*
 * Android service that hosts one DownloadThread and feeds it from start intents and a bound
 * interface. onStart accepts only intents with the matching action and dispatches on the integer
 * "type" extra: 2 sets the folders and starts, 7 stops and swaps in a fresh thread with the same
 * folders, and 6 queues an item. The binder calls the same thread, so both paths share one queue.
 * Because downloader is replaced on stop, each call reads the field anew.
 */
package com.syrevio.download.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.syrevio.download.model.DownloadItem;

public class DownloadService extends Service {

	private DownloadThread downloader;

	@Override
	public IBinder onBind(Intent intent) {

		return new ServiceBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		downloader = new DownloadThread(this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (null != intent
			&& null != intent.getAction()
			&& intent.getAction().equals("com.syrevio.download.services.IDownloadService")) {
			try {
				// A missing type extra gives -1, which falls to default and is ignored.
				int ctype = intent.getIntExtra("type", -1);
				switch (ctype) {
					case 2: {
						final String rootFolder = intent.getStringExtra("rootFolder");
						final String subFolder = intent.getStringExtra("subFolder");
						downloader.setRootFolder(rootFolder);
						downloader.setSubFolder(subFolder);
						// isRunning keeps a second type-2 intent from calling start on a thread
						// that has already started.
						if (!downloader.isRunning()) {
							downloader.startDownloads();
						}
						break;
					}
					case 7: {
						downloader.stopDownloads();
						// A thread starts only once, so a later start or item runs on a new one.
						downloader = new DownloadThread(this, downloader);
						break;
					}
					case 6: {
						final int id = intent.getIntExtra("id", 0);
						final String surl = intent.getStringExtra("surl");
						final String vurl = intent.getStringExtra("vurl");
						final String kurl = intent.getStringExtra("kurl");
						final String lurl = intent.getStringExtra("lyrics");
						// Ids of zero or below, including a missing id extra, are dropped; hasTask
						// sees only items still waiting, not the one in progress.
						if (id > 0) {
							if (!downloader.hasTask(id)) {
								DownloadItem downloadItem = new DownloadItem(id, vurl, kurl, surl, lurl);
								downloader.addItem(downloadItem);
							}
						}
						break;
					}
					default: {
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (downloader != null) {
			downloader.stopDownloads();
		}
	}

	private class ServiceBinder extends IDownloadService.Stub {
		@Override
		public void startDownloads() {
			downloader.startDownloads();
		}

		@Override
		public void addTask(final int id, final String name, final String vurl, final String surl,
		                    final String kurl, final String lurl) {
			DownloadItem downloadItem = new DownloadItem(id, vurl, kurl, surl, lurl);
			downloader.addItem(downloadItem);
		}
	}
}
