// Stand-in for the vendor cloud's MQTT broker (a server that commands devices, not rebuilt): an
// in-process broker. It keeps every message published to it, in order, for a run or test to read
// back, and delivers each to the subscribers of its topic; a run injects the cloud's own messages
// with publish too. A run or test may drop the link to the broker and make it again: the client
// hears it, and while it is down nothing is delivered or kept.
package cloud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class MqttBroker {
    private static final MqttBroker INSTANCE = new MqttBroker();
    private final Map<String, List<BiConsumer<String, String>>> subscribers = new ConcurrentHashMap<>();
    /** Each message published: its topic and its payload. */
    public final List<String[]> published = new CopyOnWriteArrayList<>();
    private final List<Consumer<Boolean>> connectionListeners = new CopyOnWriteArrayList<>();
    private volatile boolean connected = true;

    public static MqttBroker getInstance() {
        return INSTANCE;
    }

    public void subscribe(String topic, BiConsumer<String, String> subscriber) {
        subscribers.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(subscriber);
    }

    /** The client hears each change of its link to the broker. */
    public void onConnection(Consumer<Boolean> listener) {
        connectionListeners.add(listener);
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        for (Consumer<Boolean> listener : connectionListeners) {
            listener.accept(connected);
        }
    }

    public void publish(String topic, String payload) {
        if (!connected) {
            return;
        }
        published.add(new String[]{topic, payload});
        for (BiConsumer<String, String> subscriber : subscribers.getOrDefault(topic, new ArrayList<>())) {
            subscriber.accept(topic, payload);
        }
    }

    /** The payloads published to a topic, oldest first. */
    public List<String> payloads(String topic) {
        List<String> payloads = new ArrayList<>();
        for (String[] message : published) {
            if (message[0].equals(topic)) {
                payloads.add(message[1]);
            }
        }
        return payloads;
    }
}
