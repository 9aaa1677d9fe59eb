/*
 * Callbacks a session delivers: each incoming line, connection with the peer's address and port,
 * and disconnection.
 */
package com.syrevio.net.callback;

public interface ClientListener {
	void onMessage(String message);
	void onDisconnected();
	void onConnected(String address, int port);
}
