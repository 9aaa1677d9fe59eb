/*
 * Base for a line-based socket session. A subclass opens the reader and writer and sets the state
 * to OPEN. start() then runs a thread that every 20 ms checks the connection, sends a keep-alive
 * from time to time, and passes at most one incoming line to the ClientListener. A "$$$" line, a
 * stream failure or a writer error goes to the subclass's onDisconnected(), and stop() ends the
 * thread and closes the socket.
 */
package com.syrevio.net.session;

import com.syrevio.net.callback.ClientListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

public abstract class BaseSession implements Runnable {
	public static final String TAG = BaseSession.class.getSimpleName();
	public static final int SESSION_STATE_OPEN = 1;
	public static final int SESSION_STATE_ERROR = 2;
	protected String address;
	/**
	 * OPEN or ERROR, except for the 0 a subclass may set while opening streams; run() polls only
	 * in OPEN.
	 */
	protected int state;
	
	protected PrintWriter writer;
	protected BufferedReader reader;
	protected Socket socket;
	protected ClientListener listener;
	private Thread thread;
	private boolean running;
	private boolean connectedNotified;
	private boolean sending;
	protected int port;
	private long lastActivity;
	private int idleCount;
	private StringBuffer buffer = new StringBuffer ();
	
	public BaseSession(Socket socket, int port) {
		this.socket = socket;
		// Starts as ERROR, so nothing is polled or sent until a subclass marks the session OPEN.
		this.state = SESSION_STATE_ERROR;
		this.port = port;
	}

	@Override
	public void run() {
		while (running) {
			try {
				Thread.sleep(20);

				switch (state) {
				case SESSION_STATE_OPEN:
					poll();
					break;
				case SESSION_STATE_ERROR:
					break;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Also reached when stop() interrupts the sleep.
				onDisconnected();
			} catch (Exception e) {
				e.printStackTrace();
				onDisconnected();
			}
		}
	}

	public void setListener(ClientListener listener) {
		this.listener = listener;
	}

	/**
	 * Does nothing while a thread exists. After stop() it can run again; the subclass hook fires
	 * only the first time, but the listener's onConnected fires every time.
	 */
	public void start() {
		if (thread == null) {
			thread = new Thread(this);
			this.running = true;
			thread.start();
			sending = false;
			if (!connectedNotified) {
				connectedNotified = true;
				onConnected();
			}
			
			if(listener != null) {
				listener.onConnected(this.address, port);
			}
			
		}
	}

	public void stop() {
		try {
			running = false;
			state = SESSION_STATE_ERROR;
			idleCount = 0;
			sending = false;
			if (thread != null) {
				thread.interrupt();
				thread = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A second caller waits while another send is running. The message is dropped silently when it
	 * is empty, or when the state is not OPEN. A newline is appended because the peer reads lines.
	 */
	public synchronized void send(String message) {
		if (sending || buffer == null ||
				writer == null || message == null || message.equals("")) {
			return;
		}
		
		try {
			if (state == SESSION_STATE_OPEN) {
				sending = true;
				buffer.append(message + "\n");
				writer.print(buffer);
				writer.flush();
				buffer.setLength(0);
				sending = false;
			} else {
				sending = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			onDisconnected();
		}
	}

	private void poll() {
		if (buffer == null || writer == null || socket == null) {
			return;
		}
		
		if (!socket.isConnected()) {
			onDisconnected();
			return;
		}
		
		if (lastActivity > 0 && System.currentTimeMillis() - lastActivity > 3000L) {
			onDisconnected();
			return;
		}
		
		// keep-alive ping every fifth poll; it is stripped from incoming messages
		idleCount++;
		// At 20 ms of sleep per tick, the ping goes out about every 100 ms plus polling time.
		if (idleCount >= 5){
			send("!!!!123");
			idleCount = 0;
		}
		
		// PrintWriter swallows write exceptions; checkError() flushes and reports them, which is
		// how a broken peer shows up on the sending side.
		if (writer.checkError()) {
			onDisconnected();
			return;
		}
		
		try {
			if (reader.ready()) {
				String message = reader.readLine();
				if (message != null && message.length() != 0) {
					if ("$$$".equals(message)) {
						onDisconnected();
					} else {
						if (message.contains("!!!!123")) {
							// The pattern has no regex metacharacters, so it matches literally:
							// "!!!!123hello" becomes "hello", and a line holding only the ping
							// becomes empty and is not delivered.
							message = message.replaceAll("!!!!123", "");
						}
						if (listener != null) {
							if (message.length() != 0) {
								listener.onMessage(message);
							}
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			onDisconnected();
		}
	}

	public abstract void onConnected();
	public abstract void onDisconnected();
	
	public int getState() {
		return state;
	}

}
