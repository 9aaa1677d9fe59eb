package com.syrevio.download.services;

import android.os.Binder;

/**
 * What a client bound to DownloadService can ask of it.
 */
public interface IDownloadService {

	void startDownloads();

	void addTask(int id, String name, String vurl, String surl, String kurl, String lurl);

	/**
	 * The binder DownloadService hands to its clients.
	 */
	abstract class Stub extends Binder implements IDownloadService {
	}
}
