/*
 * Sends POST requests through one shared OkHttp client and returns the reply body as text. Both
 * public overloads only build a RequestBody and hand it to the private post. That method picks the
 * client, bound to a given Android Network if one is passed, adds the headers, runs the call
 * synchronously and turns a non-2xx status, a missing body or any exception into a logged null.
 */
package com.zalvavel.smartswitch.utils;

import android.net.Network;

import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.data.NameValuePair;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * HTTPS POSTs to the servers. Each call blocks until the reply, so callers run it off the main
 * thread. A call returns the reply's body, or null when anything fails (no connection, an error
 * status, an exception).
 */
public class HttpMgr {
    /**
     * Shared by every call. Clients for a specific network are built from it with newBuilder, so
     * they keep its settings.
     */
    private static final OkHttpClient sClient = new OkHttpClient();

    /**
     * Posts the form fields (application/x-www-form-urlencoded) with the headers.
     *
     * @param network the network to send on, or null for the default one
     * @param headers request headers, may be null
     */
    public static String post(Network network, String url, ArrayList<NameValuePair> headers,
                              ArrayList<NameValuePair> form) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        if (form != null) {
            for (NameValuePair pair : form) {
                // A null value is sent as an empty field (name=), so the field is never dropped.
                // Fields with the same name are all appended and all sent.
                formBuilder.add(pair.getName(), pair.getValue() == null ? "" : pair.getValue());
            }
        }
        return post(network, url, headers, formBuilder.build());
    }

    /**
     * Posts the body as it is, with the headers. The body carries no content type of its own, so
     * the Content-type header the caller gives is the one sent.
     *
     * @param network the network to send on, or null for the default one
     * @param headers request headers, may be null
     */
    public static String post(Network network, String url, ArrayList<NameValuePair> headers,
                              String body) {
        // A null body is sent as an empty one.
        return post(network, url, headers, RequestBody.create(null, body == null ? "" : body));
    }

    private static String post(Network network, String url, ArrayList<NameValuePair> headers,
                               RequestBody body) {
        try {
            OkHttpClient client = sClient;
            if (network != null) {
                // A new client is built on every call with a given network. Its sockets come from
                // that network's factory, so the request goes out on that network even when it is
                // not the default.
                client = sClient.newBuilder().socketFactory(network.getSocketFactory()).build();
            }

            Request.Builder requestBuilder = new Request.Builder().url(url).post(body);
            if (headers != null) {
                for (NameValuePair header : headers) {
                    // header() replaces any earlier value with the same name, so when the list has
                    // duplicate names the last one wins.
                    requestBuilder.header(header.getName(), header.getValue());
                }
            }

            // execute() blocks until the reply or a failure. A network error throws and is handled
            // by the catch below.
            Response response = client.newCall(requestBuilder.build()).execute();
            try {
                // isSuccessful is true only for 200–299, so a 404 or 500 reply gives null even if
                // it has a body.
                if (!response.isSuccessful() || response.body() == null) {
                    if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch", "post " + url + ": HTTP " + response.code());
                    return null;
                }
                return response.body().string();
            } finally {
                // Closing in finally releases the connection on both the null and the success
                // path.
                response.close();
            }
        } catch (Exception e) {
            if (SmartSwitchApplication.LOG) Utils.printLog(4096, "SmartSwitch", "post " + url + ": " + e);
            return null;
        }
    }
}
