/*
 * Stand-in for a Gear watch running the SmartSwitch watch app: the peer of the phone's accessory
 * agent (SamsungAccessoryProtocolService, an SAAgent). A test creates the service, hands it to a
 * Watch and connects; the Watch sends the JSON requests the service handles and collects what the
 * service sends back, per channel. Calls into the agent run on the caller's thread; replies the
 * service sends from other threads are queued and read with poll.
 */
package standin.watch;

import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Watch {

    private final SAAgent mAgent;
    private final SAPeerAgent mPeerAgent;
    private final ConcurrentHashMap<Integer, BlockingQueue<String>> mReceived =
            new ConcurrentHashMap<Integer, BlockingQueue<String>>();

    /**
     * A watch whose app is signed with a certificate that has the given encoded public key, and
     * whose service profile has the given channels (the SmartSwitch one uses 304).
     */
    public Watch(SAAgent agent, byte[] key, int... channelIds) {
        mAgent = agent;
        mPeerAgent = new SAPeerAgent(channelIds, key, new SAPeerAgent.Link() {
            @Override
            public void onReceive(int channelId, byte[] data) {
                queue(channelId).add(new String(data, StandardCharsets.UTF_8));
            }
        });
    }

    private BlockingQueue<String> queue(int channelId) {
        BlockingQueue<String> queue = mReceived.get(channelId);
        if (queue == null) {
            mReceived.putIfAbsent(channelId, new LinkedBlockingQueue<String>());
            queue = mReceived.get(channelId);
        }
        return queue;
    }

    /** Asks the agent for a service connection; returns whether it was authenticated and accepted. */
    public boolean connect() {
        mPeerAgent.requestServiceConnection(mAgent);
        return mPeerAgent.isConnected();
    }

    /** Sends a message (e.g. {"method":"get_user_credential"}) to the agent on a channel. */
    public void send(int channelId, String message) throws IOException {
        mPeerAgent.send(channelId, message.getBytes(StandardCharsets.UTF_8));
    }

    /** The next message the agent sent on the channel, waiting up to timeoutMillis; null if none came. */
    public String poll(int channelId, long timeoutMillis) throws InterruptedException {
        return queue(channelId).poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
