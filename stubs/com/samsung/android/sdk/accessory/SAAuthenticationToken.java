/*
 * Stand-in for the Samsung Accessory SDK's SAAuthenticationToken
 * (com.samsung.android.sdk.accessory). The app only names it in the signature of
 * SAAgent.onAuthenticationResponse, which nothing triggers here (no peer authentication).
 */
package com.samsung.android.sdk.accessory;

public class SAAuthenticationToken {
}
