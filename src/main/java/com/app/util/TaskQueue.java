/*
 * Runs QueueTasks one at a time, newest first, on a single thread set below normal priority and
 * shared through a lazily created singleton. All state is static. The first enqueue starts the
 * worker, and stop clears pending tasks, interrupts the worker and drops the instance, so the next
 * getInstance builds new state.
 */
package com.app.util;

import java.util.Stack;

public class TaskQueue {

	public static final String TAG = TaskQueue.class.getSimpleName();
	private static Stack<QueueTask> queue;
	private static Worker worker;
	private static boolean running = false;
	public static TaskQueue instance;

	protected class Worker extends Thread {
		@Override
		public void run() {
			try {
				while (running) {
					int count = queue.size();

					if (count == 0) {
						synchronized (queue) {
							// Checks emptiness again under the lock because count was read without
							// it, then waits for enqueue's notifyAll.
							if (queue.isEmpty())
								queue.wait();
						}
					} else if (count > 0) {
						QueueTask task = null;
						synchronized (queue) {
							if (!queue.isEmpty())
								task = queue.pop();
						}
						if (task != null)
							task.execute();
					}
					// Thread.interrupted clears the flag, while an interrupt that arrives during
					// wait ends the loop through the InterruptedException handler instead.
					if (Thread.interrupted()) {
						break;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private TaskQueue() {
		queue = new Stack<QueueTask>();
		worker = new Worker();
		worker.setPriority(4);
	}

	public static TaskQueue getInstance() {
		if (instance == null) {
			instance = new TaskQueue();
		}
		return instance;
	}

	public void enqueue(QueueTask task) {
		if (queue != null) {
			synchronized (queue) {
				queue.push(task);
				queue.notifyAll();
			}
			if (worker.getState() == Thread.State.NEW) {
				running = true;
				worker.start();
			}
		}

	}

	public void stop() {
		if (queue != null) {
			synchronized (queue) {
				queue.clear();
				queue = null;
			}
		}

		if (worker != null) {
			running = false;
			worker.interrupt();
			worker = null;
		}

		if (instance != null) {
			instance = null;
		}
	}
}
