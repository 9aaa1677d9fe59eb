/*
 * Builds a live list of devices that announce themselves by multicast. The multicast thread adds
 * an entry for each new sender, named by the datagram text, or refreshes the last-seen time of a
 * known sender. Every 5 seconds a task on the Handler of the thread that called start() removes
 * stale entries and passes the list to the ScanListener. The list is locked because both threads
 * touch it. stop() cancels the task, closes the listener and discards the list.
 */
package com.syrevio.net.client;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;

public class DeviceScanner {
	public static final String TAG = DeviceScanner.class.getSimpleName();
	private MulticastListener multicast;
	private ScanListener listener;
	private ArrayList<DeviceInfo> devices;
	private volatile boolean scanning = false;
	private Handler handler;

	/**
	 * Must run on a thread with a Looper, since the Handler binds to the caller's thread.
	 */
	public void start() {
		handler = new Handler();
		devices = new ArrayList<DeviceScanner.DeviceInfo>();
		scanning = true;
		startListening();
	}

	/**
	 * Removes entries last seen more than 5000 ms ago: one seen at 0 survives a check at 5000 and
	 * is removed at 10000. The listener gets the shared list itself, even when pruning empties it,
	 * but not when the list was already empty. Each run re-posts itself until scanning stops.
	 */
	private void pruneStale() {
		if (!scanning) {
			return;
		}

		try {
			synchronized (devices) {

				if (devices != null && devices.size() > 0) {
					Iterator<DeviceInfo> iterator = devices.iterator();
					while (iterator.hasNext()) {
						DeviceInfo dev = iterator.next();
						if (System.currentTimeMillis() - dev.lastSeen > 5000L) {
							iterator.remove();
						}
					}

					if (listener != null) {
						listener.onDevicesUpdated(devices);
					}
				}
			}

			if (handler != null) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						pruneStale();
					}
				}, 5000L);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onError(e);
			}
		}
	}

	private void startListening() {
		try {
			multicast = new MulticastListener();
			multicast.setListener(new MulticastListener.MulticastCallback() {

				@Override
				public void onMessage(String message, String fromHost) {
					if (devices != null) {
						synchronized (devices) {
							// Checked again under the lock because stop() may have discarded the
							// list while this thread waited.
							if (devices == null) {
								return;
							}
							DeviceInfo dev = findDevice(fromHost);
							if (dev == null) {
								dev = new DeviceInfo();
								dev.name = message;
								dev.address = fromHost;
								// An empty announcement falls back to the sender's address as the
								// name.
								if (dev.name == null
										|| dev.name.length() == 0) {
									dev.name = fromHost;
								}
								dev.lastSeen = System.currentTimeMillis();
								devices.add(dev);
							} else {
								dev.lastSeen = System.currentTimeMillis();
							}
						}
					}
				}

				@Override
				public void onError(Exception e) {
					// After stop, the closed socket's exception is no error to report.
					if (scanning && listener != null) {
						listener.onError(e);
					}
				}
			});
			multicast.start();
			if (handler != null) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						pruneStale();
					}
				}, 5000L);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callers hold the list's lock; entries are matched on the sender's address.
	 */
	private DeviceInfo findDevice(String host) {
		if (devices.size() > 0) {
			for (DeviceInfo info : devices) {
				if (host != null && info.address.equals(host)) {
					return info;
				}
			}
		}
		return null;
	}

	public void setListener(ScanListener listener) {
		this.listener = listener;
	}

	public void stop() {
		// Cleared first so that a prune already queued returns without re-posting.
		scanning = false;
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}

		if (multicast != null) {
			multicast.stopListening();
			multicast = null;
		}

		if (devices != null) {
			synchronized (devices) {
				if (devices != null) {
					devices.clear();
					devices = null;
				}
			}
		}

	}

	/**
	 * Equality goes by address and ordering by name. Two entries compare as equal in order when
	 * either name is null.
	 */
	public class DeviceInfo implements Comparable {
		public String name;
		public String address;
		public long lastSeen;

		@Override
		public int compareTo(Object another) {
			return compareByName((DeviceInfo) another);
		}

		@Override
		public boolean equals(Object o) {
			try {
				if (o instanceof DeviceInfo) {
					DeviceInfo other = (DeviceInfo) o;
					return this.address.equals(other.address);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return super.equals(o);
		}

		public int compareByName(DeviceInfo other) {
			if (this.name != null && other.name != null) {
				return this.name.compareTo(other.name);
			}
			return 0;
		}
	}

	public interface ScanListener {
		void onError(Exception e);

		void onDevicesUpdated(ArrayList<DeviceInfo> deviceInfos);
	}
}
