/*
 * Stand-in for the Samsung Accessory SDK's SAPeerAgent (com.samsung.android.sdk.accessory): the
 * agent on the other device (the watch). The app only passes it around; its public members are
 * the stand-in framework's hooks for a peer (standin.watch.Watch): the peer asks an SAAgent for a
 * service connection and sends data to the agent's socket. Everything runs on the caller's
 * thread.
 */
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public class SAPeerAgent {

    /** The peer's end of the link: receives what the agent's socket sends. */
    public interface Link {
        void onReceive(int channelId, byte[] data);
    }

    private final int[] mChannelIds;
    private final byte[] mKey;
    private final Link mLink;
    private SASocket mSocket;

    /**
     * A peer whose service profile has the given channels, in order, and whose app is signed with
     * a certificate that has the given encoded public key.
     */
    public SAPeerAgent(int[] channelIds, byte[] key, Link link) {
        mChannelIds = channelIds.clone();
        mKey = key;
        mLink = link;
    }

    int[] getChannelIds() {
        return mChannelIds;
    }

    SAAuthenticationToken getAuthenticationToken() {
        return new SAAuthenticationToken(mKey);
    }

    Link getLink() {
        return mLink;
    }

    synchronized void setSocket(SASocket socket) {
        mSocket = socket;
    }

    /** The agent's socket of the accepted connection, null before acceptance. */
    public synchronized SASocket getSocket() {
        return mSocket;
    }

    /** Asks the agent for a service connection (its onServiceConnectionRequested). */
    public void requestServiceConnection(SAAgent agent) {
        agent.onServiceConnectionRequested(this);
    }

    /** Whether a connection was accepted and neither side has ended it. */
    public boolean isConnected() {
        SASocket socket = getSocket();
        return socket != null && socket.isConnected();
    }

    /** Sends data on a channel: the agent's socket gets it in onReceive. */
    public void send(int channelId, byte[] data) throws IOException {
        SASocket socket = getSocket();
        if (socket == null || !socket.isConnected()) {
            throw new IOException("no service connection");
        }
        socket.onReceive(channelId, data.clone());
    }
}
