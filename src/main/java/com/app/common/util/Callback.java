package com.app.common.util;

import com.app.lib.util.DoneListener;
import com.app.util.CopyCallback;
import com.app.util.QueueTask;

/**
 * A callback that subclasses give a body by overriding run or onSuccess. onDone and execute call
 * run; onCopied calls onSuccess.
 */
public class Callback implements DoneListener, QueueTask, CopyCallback {

	public void run() {
	}

	public void onSuccess() {
	}

	@Override
	public void onDone() {
		run();
	}

	@Override
	public void execute() {
		run();
	}

	@Override
	public void onCopied() {
		onSuccess();
	}
}
