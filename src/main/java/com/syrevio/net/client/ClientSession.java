/*
 * Client side of a line session over a socket that is already connected. poll() runs once, before
 * start(): it opens the reader and an auto-flushing writer, marks the session OPEN and hands it to
 * the ConnectionListener, which starts it. Unlike BaseSession's private per-tick poll, nothing
 * here reads data.
 */
package com.syrevio.net.client;

import com.syrevio.net.callback.ConnectionListener;
import com.syrevio.net.session.BaseSession;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class ClientSession extends BaseSession {
	
	public static final String TAG = ClientSession.class.getSimpleName();
	
	private ConnectionListener connectionListener;

	public ClientSession(Socket socket, int port) {
		super(socket, port);
	}
	
	public void setListener(ConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	@Override
	public void onDisconnected() {
		// This goes out only if the session is still OPEN with a writer. When called from poll()'s
		// failure path, send() drops it.
		send("$$$");
		if (this.connectionListener != null) {
			connectionListener.onSessionClosed(this);
		}
	}

	@Override
	public void onConnected() {
		
	}
	
	public void poll() {
		try {
			this.state = 0;
			this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			this.writer = new PrintWriter(socket.getOutputStream(), true);
			this.state = SESSION_STATE_OPEN;
			this.address = socket.getInetAddress().getHostAddress();
			if (connectionListener != null) {
				connectionListener.onSessionOpened(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
			onDisconnected();
		}
	}
}
