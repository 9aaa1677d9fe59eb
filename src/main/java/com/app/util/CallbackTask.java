/*
 * Runs a TaskCallback's hooks through AsyncTask: onStart and onFinish on the UI thread and
 * onBackground on a worker thread, while a null callback turns every hook into a no-op.
 */
package com.app.util;

import android.os.AsyncTask;

/**
 * Thuc thi background voi cac sk callback
 */
public class CallbackTask extends AsyncTask<Void, Void, Void> {

	private TaskCallback callback;

	public CallbackTask(TaskCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		if (callback != null)
			callback.onStart();
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (callback != null)
			callback.onBackground();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (callback != null)
			callback.onFinish();
	}

}
