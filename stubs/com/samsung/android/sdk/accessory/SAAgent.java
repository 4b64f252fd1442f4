/*
 * Stand-in for the Samsung Accessory SDK's SAAgent (com.samsung.android.sdk.accessory): the
 * phone-side service of an accessory profile, made with a name and the app's SASocket subclass.
 * Written from SamsungAccessoryProtocolService: the callbacks it overrides,
 * authenticatePeerAgent, acceptServiceConnectionRequest and getServiceChannelId. A peer
 * (standin.watch.Watch through SAPeerAgent.requestServiceConnection) asks for a connection;
 * authenticating reports the peer's token in onAuthenticationResponse, and accepting makes the
 * app's socket class and reports it in onServiceConnectionResponse.
 */
package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

public abstract class SAAgent extends Service {

    private final String mName;
    private final Class<? extends SASocket> mSocketClass;
    private int[] mChannelIds = new int[0];

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        mName = name;
        mSocketClass = socketClass;
    }

    /** The channel id at the index in the service profile of the current connection's peer. */
    public int getServiceChannelId(int index) {
        return mChannelIds[index];
    }

    /** Reports the peer's token (its app's certificate key) in onAuthenticationResponse, with error 0. */
    protected void authenticatePeerAgent(SAPeerAgent peerAgent) {
        onAuthenticationResponse(peerAgent, peerAgent.getAuthenticationToken(), 0);
    }

    /**
     * Accepts a peer's request: makes the socket class with the constructor it declares (an inner
     * class gets this agent as its enclosing instance), connects it and reports it with result 0.
     */
    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        SASocket socket;
        try {
            Class<?> enclosing = mSocketClass.getEnclosingClass();
            boolean inner = mSocketClass.isMemberClass() && !Modifier.isStatic(mSocketClass.getModifiers());
            Constructor<? extends SASocket> constructor = inner
                    ? mSocketClass.getDeclaredConstructor(enclosing)
                    : mSocketClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            socket = inner ? constructor.newInstance(this) : constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            onError(peerAgent, "cannot make " + mSocketClass.getName() + ": " + e, 1);
            return;
        }
        mChannelIds = peerAgent.getChannelIds();
        socket.connect(peerAgent);
        peerAgent.setSocket(socket);
        onServiceConnectionResponse(peerAgent, socket, 0);
    }

    protected abstract void onServiceConnectionRequested(SAPeerAgent peerAgent);

    /** Result 0 means connected, with the socket of the connection. */
    protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);

    protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

    protected abstract void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int errorCode);

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        Log.e(mName, "error " + errorCode + ": " + errorMessage);
    }
}
