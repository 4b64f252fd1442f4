/*
 * Stand-in for the Samsung Accessory SDK's SAAuthenticationToken
 * (com.samsung.android.sdk.accessory): what SAAgent.authenticatePeerAgent reports of a peer, the
 * public key of the certificate its app is signed with.
 */
package com.samsung.android.sdk.accessory;

public class SAAuthenticationToken {

    private final byte[] mKey;

    SAAuthenticationToken(byte[] key) {
        mKey = key;
    }

    /** The encoded public key of the peer app's certificate; null if it has none. */
    public byte[] getKey() {
        return mKey == null ? null : mKey.clone();
    }
}
