/*
 * Callback interface with hooks for connect, disconnect and refresh events.
 */
package com.syrevio.karaoke.remote.phone;

public interface RemoteCallback {
    void onConnect();

    void onDisconnect();

    void onRefresh();
}
