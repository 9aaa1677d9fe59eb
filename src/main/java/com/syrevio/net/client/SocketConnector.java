/*
 * Keeps a client connection to host:port from its own thread. Once a second, while no socket is
 * held, it connects and builds a ClientSession whose poll() calls back onSessionOpened, which
 * stores and starts it. When the session reports a closure, it is handled on the main looper,
 * where the session is stopped and the socket cleared so the next pass reconnects. stop() sends
 * the close marker, stops the session and ends the loop.
 */
package com.syrevio.net.client;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syrevio.net.callback.ClientListener;
import com.syrevio.net.callback.ConnectionListener;
import com.syrevio.net.session.BaseSession;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketConnector implements ConnectionListener, Runnable {
	public static final String TAG = SocketConnector.class.getSimpleName();
	private String host;
	private Socket socket;
	private ClientListener listener;
	private int port;
	private Thread thread;
	private boolean running;
	private ClientSession session;

	public SocketConnector(String host, int port) {
		this.port = port;
		this.host = host;
	}

	public void setListener(ClientListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		while (running) {
			try {
				// Paces reconnect attempts; while a socket is held, the loop only sleeps.
				Thread.sleep(1000);
				
				if (socket == null) {
					Log.d(TAG, "==============>start new socket");
					InetSocketAddress inet = new InetSocketAddress(host, port);
					socket = new Socket();
					socket.connect(inet);
					// the session is stored once it reports itself opened
					ClientSession clientSession = new ClientSession(socket, this.port);
					clientSession.setListener(this);
					clientSession.poll();
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
				closeSocket();
			} catch (UnknownHostException e) {
				e.printStackTrace();
				closeSocket();
			} catch (IOException e) {
				e.printStackTrace();
				closeSocket();
			}
		}
	}

	public void start() {
		if (thread == null) {
			thread = new Thread(this);
			thread.setPriority(Thread.NORM_PRIORITY);
			running = true;
			thread.start();
		}
	}
	
	private void closeSocket (){
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		socket = null;
	}
	
	public void stop() {
		if (session != null) {
			send("$$$");
			// The cast picks BaseSession's ClientListener overload, so only the message callbacks
			// are cleared and the ConnectionListener stays set.
			session.setListener((ClientListener) null);
			session.stop();
			session = null;
		}
		try {
			running = false;
			if (thread != null) {
				thread.interrupt();
				thread = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSessionClosed(final BaseSession baseSession) {
		// A closure may be reported from the session thread or the connector thread; posting keeps
		// disconnect and the listener call on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				disconnect(baseSession);
			}
		});

	}

	private void disconnect(final BaseSession baseSession) {
		if (baseSession != null) {
			try {
				baseSession.stop();
				baseSession.setListener(null);
				this.session = null;
				// No close is needed here: baseSession.stop() already closed this socket, which
				// the session shares.
				this.socket = null;
				if (listener != null) {
					listener.onDisconnected();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				closeSocket();
			}
		}
	}

	@Override
	public void onSessionOpened(BaseSession baseSession) {
		if (baseSession != null) {
			try {
				this.session = (ClientSession)baseSession;
				// The app's ClientListener goes to the session, so start() delivers onConnected
				// and later lines straight to it.
				baseSession.setListener(listener);
				baseSession.start();
			} catch (Exception ex) {
				ex.printStackTrace();
				closeSocket();
			}
		}
	}
	
	public void send(String message) {
		if (socket != null && session != null) {
			session.send(message);
		}
	}
	
	public int getStatus (){
		if (session == null) {
			return BaseSession.SESSION_STATE_ERROR;
		}
		
		if (session.getState() == BaseSession.SESSION_STATE_OPEN) {
			return BaseSession.SESSION_STATE_OPEN;
		}
		
		return BaseSession.SESSION_STATE_ERROR;
	}
}
