/*
 * Stand-in for the OkSse library (com.here.oksse): the entry point that opens a server-sent-events
 * stream, written from SmartSwitchService's calls (a static factory taking the URL and extra
 * headers, which connects at once); okhttp-sse reads the stream.
 */
package com.here.oksse;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OkSse {

    private static OkHttpClient sClient;

    /**
     * One client for all streams. No read timeout: an event stream can stay quiet for as long as
     * the server has nothing to say.
     */
    private static synchronized OkHttpClient client() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .readTimeout(0, TimeUnit.MILLISECONDS)
                    .build();
        }
        return sClient;
    }

    /** Makes an event source for the URL with the given (live) map of extra request headers and connects it. */
    public static ServerSentEvent newServerSentEvent(String url, Map<String, String> headers,
                                                     ServerSentEvent.Listener listener) {
        // The library's OkSse is an instance, built around a client, whose newServerSentEvent
        // takes a ready Request; this static form with a URL and a header map is only the stub's.
        RealServerSentEvent sse = new RealServerSentEvent(client(), url, headers, listener);
        sse.connect(sse.getClient());
        return sse;
    }
}
