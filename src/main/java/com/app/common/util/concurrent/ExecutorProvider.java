package com.app.common.util.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One shared background thread; jobs run in the order they are handed in.
 */
public class ExecutorProvider {
	private static ExecutorProvider instance;
	private Executor executor;

	public static synchronized ExecutorProvider getInstance() {
		if (instance == null) {
			instance = new ExecutorProvider();
		}
		return instance;
	}

	public synchronized Executor getExecutor() {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
		return executor;
	}
}
