/*
 * Stand-in for the Samsung Accessory SDK's SASocket (com.samsung.android.sdk.accessory): one
 * service connection between the phone's agent and a peer, with numbered channels. Written from
 * SamsungAccessoryProtocolService's ServiceConnection: send, close and the callbacks it overrides.
 * What the socket sends goes to the peer's SAPeerAgent.Link.
 */
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {

    private final String mName;
    private SAPeerAgent mPeerAgent;
    private boolean mConnected = false;

    protected SASocket(String name) {
        mName = name;
    }

    /** Called by SAAgent when the connection with the peer is accepted. */
    synchronized void connect(SAPeerAgent peerAgent) {
        mPeerAgent = peerAgent;
        mConnected = true;
    }

    synchronized boolean isConnected() {
        return mConnected;
    }

    /** Sends data to the peer on a channel; fails once the connection is closed. */
    public void send(int channelId, byte[] data) throws IOException {
        SAPeerAgent peerAgent;
        synchronized (this) {
            if (!mConnected) {
                throw new IOException(mName + ": not connected");
            }
            peerAgent = mPeerAgent;
        }
        peerAgent.getLink().onReceive(channelId, data.clone());
    }

    /** Ends the connection from this side; the peer sees it closed. */
    public synchronized void close() {
        mConnected = false;
    }

    public abstract void onError(int channelId, String errorMessage, int errorCode);

    /** Data the peer sent on a channel. */
    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);
}
