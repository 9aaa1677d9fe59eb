package com.app.util;

/**
 * Truoc, trong va sau khi thuc thi background thi OS se goi den cac phuong thuc
 * nay
 */
public interface TaskCallback {
	public void onStart();

	public void onBackground();

	/**
	 * Not called when the task is cancelled, because AsyncTask skips onPostExecute then.
	 */
	public void onFinish();
}
