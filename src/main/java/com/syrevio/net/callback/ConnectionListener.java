/*
 * Lets ClientSession tell SocketConnector when its streams are open and when the session reports
 * that it is closing.
 */
package com.syrevio.net.callback;

import com.syrevio.net.session.BaseSession;

public interface ConnectionListener {
	void onSessionOpened(BaseSession session);
	void onSessionClosed(BaseSession session);
}
