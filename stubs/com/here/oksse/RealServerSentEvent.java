/*
 * Stand-in for the OkSse library (com.here.oksse): the event source itself, a server-sent-events
 * reader over OkHttp. Written from SmartSwitchService's calls: it is public, and connect(client)
 * and getClient() reconnect it after onClosed.
 */
package com.here.oksse;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;

public class RealServerSentEvent implements ServerSentEvent {

    /** Reconnection delay before the server sets one with a "retry:" line. */
    private static final long DEFAULT_RETRY_TIME = 3000;

    private final Listener mListener;
    private OkHttpClient mClient;
    private Request mRequest;
    private Call mCall;
    private boolean mClosed = false;
    private long mRetryTime = DEFAULT_RETRY_TIME;
    private String mLastEventId;

    RealServerSentEvent(OkHttpClient client, Request request, Listener listener) {
        mClient = client;
        mRequest = request;
        mListener = listener;
    }

    /** The client the stream connects with. */
    public synchronized OkHttpClient getClient() {
        return mClient;
    }

    /**
     * Opens the stream with the given client, dropping the connection in progress if any. After
     * a reconnection the server is told the last event id seen (Last-Event-ID). Does nothing once
     * closed.
     */
    public synchronized void connect(OkHttpClient client) {
        if (mClosed) return;
        mClient = client;
        if (mCall != null) {
            mCall.cancel();
        }
        Request.Builder builder = mRequest.newBuilder();
        if (mLastEventId != null) {
            builder.header("Last-Event-ID", mLastEventId);
        }
        final Call call = client.newCall(builder.build());
        mCall = call;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failed(call, e, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                read(call, response);
            }
        });
    }

    @Override
    public void close() {
        Call call;
        synchronized (this) {
            mClosed = true;
            call = mCall;
            mCall = null;
        }
        if (call != null) {
            call.cancel();
        }
    }

    /** Whether the call is still the live one: not replaced by a later connect, not closed. */
    private synchronized boolean isCurrent(Call call) {
        return !mClosed && call == mCall;
    }

    /** Marks the live call as over; false if it was closed or replaced meanwhile. */
    private synchronized boolean finish(Call call) {
        if (!isCurrent(call)) return false;
        mCall = null;
        return true;
    }

    /** Reads events until the stream ends. Listener calls are made without holding the lock. */
    private void read(Call call, Response response) {
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful()) {
                failed(call, new IOException("HTTP " + response.code() + " " + response.message()), response);
                return;
            }
            if (!isCurrent(call)) return;
            mListener.onOpen(this, response);

            BufferedSource source = body.source();
            StringBuilder data = new StringBuilder();
            String eventType = null;
            String line;
            while ((line = source.readUtf8Line()) != null) {
                if (!isCurrent(call)) return;
                if (line.isEmpty()) {
                    // A blank line dispatches the event gathered so far; an event without data
                    // is dropped.
                    if (data.length() > 0) {
                        data.setLength(data.length() - 1);
                        String id;
                        synchronized (this) {
                            id = mLastEventId;
                        }
                        mListener.onMessage(this, id, eventType != null ? eventType : "message", data.toString());
                    }
                    data.setLength(0);
                    eventType = null;
                    continue;
                }
                if (line.startsWith(":")) {
                    mListener.onComment(this, stripSpace(line.substring(1)));
                    continue;
                }
                int colon = line.indexOf(':');
                String field = colon < 0 ? line : line.substring(0, colon);
                String value = colon < 0 ? "" : stripSpace(line.substring(colon + 1));
                if (field.equals("data")) {
                    data.append(value).append('\n');
                } else if (field.equals("event")) {
                    eventType = value;
                } else if (field.equals("id")) {
                    synchronized (this) {
                        mLastEventId = value;
                    }
                } else if (field.equals("retry") && value.matches("[0-9]+")) {
                    long retryTime = Long.parseLong(value);
                    if (mListener.onRetryTime(this, retryTime)) {
                        synchronized (this) {
                            mRetryTime = retryTime;
                        }
                    }
                }
            }
        } catch (IOException e) {
            failed(call, e, response);
            return;
        }
        // The server ended the stream.
        if (finish(call)) {
            mListener.onClosed(this);
        }
    }

    /**
     * A failed or refused connection: retried after the reconnection delay if the listener wants
     * it, else the stream is over. Failures of a closed or replaced call are not reported.
     */
    private void failed(Call call, Throwable throwable, Response response) {
        if (!isCurrent(call)) return;
        if (mListener.onRetryError(this, throwable, response)) {
            long retryTime;
            synchronized (this) {
                retryTime = mRetryTime;
            }
            try {
                Thread.sleep(retryTime);
            } catch (InterruptedException e) {
                return;
            }
            if (!isCurrent(call)) return;
            Request request = mListener.onPreRetry(this, mRequest);
            synchronized (this) {
                if (request != null) {
                    mRequest = request;
                }
            }
            connect(getClient());
        } else if (finish(call)) {
            mListener.onClosed(this);
        }
    }

    private static String stripSpace(String value) {
        return value.startsWith(" ") ? value.substring(1) : value;
    }
}
