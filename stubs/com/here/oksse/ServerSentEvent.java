/*
 * Stand-in for the OkSse library (com.here.oksse, a server-sent-events client on OkHttp): the
 * event source handle and its listener, written from SmartSwitchService's SSEHandler and its calls.
 */
package com.here.oksse;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The library's interface also declares request() and setTimeout; this one has only close.
 */
public interface ServerSentEvent {

    /** Ends the stream for good: no listener call follows, and a later connect does nothing. */
    void close();

    /**
     * Callbacks of one event source; they are called on OkHttp's reading thread. The stand-in
     * never retries by itself (SSEHandler declines it) nor reports comments, so it never calls
     * onComment, onRetryTime, onRetryError or onPreRetry: SSEHandler implements them.
     */
    interface Listener {

        /** The server answered with a successful response; events follow. */
        void onOpen(ServerSentEvent sse, Response response);

        /** One event: the last event id seen (or null), the event name ("message" when unnamed) and its data. */
        void onMessage(ServerSentEvent sse, String id, String event, String message);

        void onComment(ServerSentEvent sse, String comment);

        boolean onRetryTime(ServerSentEvent sse, long milliseconds);

        boolean onRetryError(ServerSentEvent sse, Throwable throwable, Response response);

        /** The stream ended, failed, or the server refused the request. */
        void onClosed(ServerSentEvent sse);

        Request onPreRetry(ServerSentEvent sse, Request originalRequest);
    }
}
