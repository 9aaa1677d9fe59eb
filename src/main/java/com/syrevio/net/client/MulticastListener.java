/*
 * Thread that joins a fixed multicast group and hands each datagram, as text plus the sender's
 * address, to the callback. stopListening() clears the flag and closes the socket. The blocked
 * receive then throws, so run() ends through onError, and callers must tell that apart from a real
 * failure.
 */
package com.syrevio.net.client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class MulticastListener extends Thread {
	public static final int MULTICAST_PORT = 2502;
	public static final String MULTICAST_IP_ADDRESS = "224.2.72.251";
	public static final String TAG = MulticastListener.class.getSimpleName();
	private InetAddress group;
	private MulticastSocket socket;
	private MulticastCallback listener;
	private boolean running = true;

	private void joinGroup() throws IOException {
		socket = new MulticastSocket(MULTICAST_PORT);
		group = InetAddress.getByName(MULTICAST_IP_ADDRESS);
		socket.joinGroup(group);
	}

	public void setListener(MulticastCallback listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			joinGroup();
			while (running) {
				// A fresh 1024-byte buffer is used for each datagram; longer datagrams are cut to
				// that size.
				byte[] buf = new byte[1024];
				DatagramPacket recv = new DatagramPacket(buf, buf.length);
				socket.receive(recv);
				// Only the received length is decoded, using the platform default charset.
				String data = new String(recv.getData(), 0, recv.getLength());
				String rmtAdd = recv.getAddress().getHostAddress();
				if (listener != null) {
					listener.onMessage(data, rmtAdd);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onError(e);
			}
		}
	}

	public void stopListening() {
		running = false;

		if (socket != null) {
			try {
				// Leaves the group before closing; if leaving fails, the close still goes ahead.
				socket.leaveGroup(group);
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket.close();
			socket = null;
		}

		try {
			this.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface MulticastCallback {
		void onError(Exception e);

		void onMessage(String data, String host);
	}

}
