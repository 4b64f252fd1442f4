/*
 * Stand-in for the OkSse library (com.here.oksse): the event source itself, a server-sent-events
 * stream read by okhttp-sse. Written from SmartSwitchService's calls: it is public, and
 * connect(client) and getClient() reconnect it after onClosed. Each connect sends the headers the
 * caller's map holds at that moment: MainActivity fills and clears that map in place.
 */
package com.here.oksse;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

public class RealServerSentEvent implements ServerSentEvent {

    private final String mUrl;
    private final Map<String, String> mHeaders;
    private final Listener mListener;
    private OkHttpClient mClient;
    private EventSource mSource;
    private boolean mClosed = false;

    RealServerSentEvent(OkHttpClient client, String url, Map<String, String> headers, Listener listener) {
        mClient = client;
        mUrl = url;
        mHeaders = headers;
        mListener = listener;
    }

    /** The client the stream connects with. */
    public synchronized OkHttpClient getClient() {
        return mClient;
    }

    /**
     * Opens the stream with the given client and the headers the map holds now, dropping the
     * connection in progress if any. Does nothing once closed.
     */
    public synchronized void connect(OkHttpClient client) {
        if (mClosed) return;
        mClient = client;
        if (mSource != null) {
            mSource.cancel();
        }
        Request.Builder builder = new Request.Builder().url(mUrl);
        for (Map.Entry<String, String> header : mHeaders.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        mSource = EventSources.createFactory(client).newEventSource(builder.build(), new EventSourceListener() {
            @Override
            public void onOpen(EventSource source, Response response) {
                if (isCurrent(source)) mListener.onOpen(RealServerSentEvent.this, response);
            }

            @Override
            public void onEvent(EventSource source, String id, String type, String data) {
                if (isCurrent(source)) {
                    mListener.onMessage(RealServerSentEvent.this, id, type != null ? type : "message", data);
                }
            }

            @Override
            public void onClosed(EventSource source) {
                if (finish(source)) mListener.onClosed(RealServerSentEvent.this);
            }

            /** A failed or refused connection ends the stream too: the app retries by itself. */
            @Override
            public void onFailure(EventSource source, Throwable throwable, Response response) {
                // On a failure the library's RealServerSentEvent first asks onRetryError and, when
                // it returns true, reconnects after the retry time with onPreRetry's request. Here
                // a failure always ends in onClosed.
                if (finish(source)) mListener.onClosed(RealServerSentEvent.this);
            }
        });
    }

    @Override
    public synchronized void close() {
        mClosed = true;
        if (mSource != null) {
            mSource.cancel();
            mSource = null;
        }
    }

    /** Whether the source is still the live one: not replaced by a later connect, not closed. */
    private synchronized boolean isCurrent(EventSource source) {
        return source == mSource;
    }

    /** Marks the live source as over; false if it was closed or replaced meanwhile. */
    private synchronized boolean finish(EventSource source) {
        if (!isCurrent(source)) return false;
        mSource = null;
        return true;
    }
}
