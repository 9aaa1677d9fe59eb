/*
 * Background thread that connects to host on port, which is 2512 unless setPort is called before
 * start, and writes every byte the socket delivers into filePath until the peer closes the stream.
 * Start, percent progress, finish and error are each posted to the activity's UI thread for the
 * listener. fileSize serves only to scale progress.
 */
package com.syrevio.net.client;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class FileDownloader extends Thread {
	public static final String TAG = FileDownloader.class.getSimpleName();
	private Activity activity;
	private DownloadListener listener;
	
	private String filePath;
	private String host;
	private Socket socket;
	private int port = 2512;
	private long totalSize;

	public FileDownloader(Activity activity, String host, String filePath, long fileSize) {
		this.activity = activity;
		this.host = host;
		this.filePath = filePath;
		this.totalSize = fileSize;
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			download();
		} catch (final Exception ex) {
			ex.printStackTrace();
			// Only the socket is closed on failure; the listener then gets the exception on the UI
			// thread.
			if (socket != null) {
				try {
					System.out.println("=============>port close="
							+ socket.getLocalPort());
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (listener != null) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						listener.onError(ex);
						
					}
				});
				
			}
		}
	}

	private void download() throws IOException {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (listener != null){
					listener.onStart();
				}
			}
		});
		socket = new Socket(host, port);
		InputStream is = socket.getInputStream();
		File f = new File(filePath);
		f.delete();
		OutputStream os = new FileOutputStream(filePath);
		byte[] buffer = new byte[1024 * 8];
		int read = 0;
		int total = 0;
		// read() returns -1 once the peer closes, and that is the only normal end of the transfer.
		while ((read = is.read(buffer)) > 0) {
			os.write(buffer, 0, read);
			total += read;
			// Example: 4096 of 16384 bytes gives 25. A fileSize of 0 gives Infinity, which the int
			// cast turns into Integer.MAX_VALUE.
			final int progress = (int) (((float) total / (float) totalSize) * 100);
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (listener != null){
						listener.onProgress(progress);
					}
				}
			});
		}
		
		os.flush();
		os.close();
		is.close();
		socket.close();
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (listener != null){
					listener.onFinish();
				}
				
			}
		});
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public interface DownloadListener {
		void onStart();
		void onProgress(int percent);
		void onError(Exception e);
		void onFinish();
	}
}
