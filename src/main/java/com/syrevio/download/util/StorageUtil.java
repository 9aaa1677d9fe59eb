/*
 * Disk helpers: the free space of a directory, and whether a URL's file already exists in a
 * folder.
 */
package com.syrevio.download.util;

import android.os.StatFs;

import java.io.File;

public class StorageUtil {
	private static final String TAG = StorageUtil.class.getSimpleName();

	/**
	 * Get available storage.
	 *
	 * @param dirStr The directory string.
	 * @return the free storage in byte.
	 */
	public static long getAvailableStorage(String dirStr) {
		long availableStorage = 0;

		if (dirStr == null) {
			new Exception(TAG + " getAvailableStorage:Storage Directory can not null").printStackTrace();

		} else {
			StatFs statfs = null;
			try {
				statfs = new StatFs(dirStr);
				long blockCount = statfs.getAvailableBlocks();
				long blockSize = statfs.getBlockSize();
				// Free bytes are available blocks times block size, so 1000 blocks of 4096 bytes
				// give 4096000; a null path or a StatFs failure leaves 0.
				availableStorage = blockCount * blockSize;
			} catch (RuntimeException e) {
				e.printStackTrace();
			}

		}

		return availableStorage;
	}

	/**
	 * An empty URL counts as downloaded, so callers skip it. Any leftover .download partial is
	 * deleted, even when the result is false.
	 */
	public static boolean isFileDownloaded(String url, String rootPath) {
		boolean isDownloaded = false;
		try {
			if (StringUtil.isEmpty(url)) {
				isDownloaded = true;

			} else {
				String fileName = NetworkUtil.getFileName(url);

				File file = new File(rootPath + "/" + fileName);
				File tempFile = new File(rootPath + "/" + fileName + ".download");
				// Remove a leftover partial download
				if (tempFile.exists()) {
					tempFile.delete();
				}

				if (file.exists()) {
					isDownloaded = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isDownloaded;
	}
}
