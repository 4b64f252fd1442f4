/*
 * Stand-in for the OkSse library (com.here.oksse, a server-sent-events client on OkHttp): the
 * event source handle and its listener, written from SmartSwitchService's SSEHandler and its calls.
 */
package com.here.oksse;

import okhttp3.Request;
import okhttp3.Response;

public interface ServerSentEvent {

    /** Ends the stream for good: no listener call follows, and a later connect does nothing. */
    void close();

    /** Callbacks of one event source; they are called on OkHttp's reading thread. */
    interface Listener {

        /** The server answered with a successful response; events follow. */
        void onOpen(ServerSentEvent sse, Response response);

        /** One event: the last event id seen (or null), the event name ("message" when unnamed) and its data. */
        void onMessage(ServerSentEvent sse, String id, String event, String message);

        /** A comment line (":" followed by text). */
        void onComment(ServerSentEvent sse, String comment);

        /** The server asked for a new reconnection delay; return true to accept it. */
        boolean onRetryTime(ServerSentEvent sse, long milliseconds);

        /**
         * The connection failed or the server refused the request. Return true to reconnect after
         * the reconnection delay, false to give up (onClosed follows).
         */
        boolean onRetryError(ServerSentEvent sse, Throwable throwable, Response response);

        /** The stream ended, or failed without a retry. */
        void onClosed(ServerSentEvent sse);

        /** Before a retry: returns the request to send (e.g. the original one). */
        Request onPreRetry(ServerSentEvent sse, Request originalRequest);
    }
}
