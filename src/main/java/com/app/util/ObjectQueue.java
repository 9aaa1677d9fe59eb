/*
 * Hands each pushed object to a listener on one background thread, which the first push starts,
 * taking the most recently pushed first. Pushing an object that is already waiting moves it to the
 * top instead of adding a duplicate.
 */
package com.app.util;

import java.util.Stack;

public class ObjectQueue {

	public static final String TAG = ObjectQueue.class.getSimpleName();
	private Stack<Object> items = new Stack<Object>();
	private ItemListener listener;
	private DispatchThread worker;

	public interface ItemListener {
		public void onItem(Object item);
	}

	public class DispatchThread extends Thread {
		private boolean running = true;

		@Override
		public void run() {
			try {
				while (running) {
					synchronized (items) {
						// Waits on items while it is empty, and push's notifyAll wakes it.
						if (items.size() == 0) {
							items.wait();
						}
					}

					if (items.size() > 0) {
						Object item = null;
						synchronized (items) {
							item = items.pop();
						}
						if (listener != null && item != null) {
							listener.onItem(item);
						}
					}
				}
			} catch (Exception ex) {
				Logger.error(TAG, "---------------------------->error="
						+ ex.getMessage());
				ex.printStackTrace();
				// Any exception, including one thrown by the listener, ends dispatch for good,
				// since push starts the thread only while it is in state NEW.
				running = false;
			}
		}
	}

	public ObjectQueue() {
		worker = new DispatchThread();
	}

	public ObjectQueue(ItemListener listener) {
		this.listener = listener;
		worker = new DispatchThread();
	}

	public void push(Object obj) {
		if (obj != null) {
			synchronized (items) {
				items.remove(obj);
				items.push(obj);
				items.notifyAll();
			}
			if (worker.getState() == Thread.State.NEW) {
				worker.start();
			}
		}

	}

}
