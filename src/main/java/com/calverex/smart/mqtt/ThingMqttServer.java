/*
 * Wraps the broker's singleton in one instance for the whole process. subscribe registers each
 * topic with the broker at most once and routes its messages to onMessage. publish and
 * sendDeviceMqttMessage send text only while the shared connected flag is true. The broker's
 * connection callback updates that flag and tells the status callbacks. The topic set, the
 * listener list and the callback set are concurrent collections, so registration can happen while
 * messages are being delivered.
 */
package com.calverex.smart.mqtt;

import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.mqtt.IThingMqttInterceptListener;
import com.calverex.smart.android.mqtt.IThingMqttRetainChannelListener;
import com.calverex.smart.android.mqtt.MqttMessageBean;
import com.calverex.smart.home.sdk.ThingSmartDevice;
import com.calverex.smart.interior.mqtt.IMqttServerStatusCallback;
import com.calverex.smart.interior.mqtt.IThingMqttServer;
import com.calverex.smart.sdk.api.IResultCallback;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import cloud.MqttBroker;

/**
 * The SDK's MQTT channel, on the cloud's broker. Each message on a subscribed topic is handed to
 * the registered listeners, in order, as a {@link MqttMessageBean}; a listener registered again
 * is kept once.
 */
public final class ThingMqttServer implements IThingMqttServer {
    private static final String TAG = "ThingMqttServer";
    /** Prefix of the topic on which a device sends to the app. */
    public static final String DEVICE_TOPIC_PREFIX = "smart/device/out/";
    /**
     * Created when the class loads, so the broker's connection hook is installed exactly once,
     * before any other call.
     */
    public static final ThingMqttServer INSTANCE = new ThingMqttServer();
    /**
     * add returns false for a repeat. This stops a second subscribe from registering onMessage
     * again, which would deliver each message twice.
     */
    private final Set<String> topics = ConcurrentHashMap.newKeySet();
    /**
     * Copy-on-write, so each loop in onMessage walks a snapshot. A listener added or removed
     * during delivery only affects the next message.
     */
    private final CopyOnWriteArrayList<IThingMqttRetainChannelListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<IMqttServerStatusCallback> statusCallbacks = new CopyOnWriteArraySet<>();
    /**
     * The code reported both when publish refuses to send and when the link drops.
     */
    private static final String CONNECTION_LOST = "MQTT_CONNECTION_LOST";
    /**
     * Starts true, so a publish before the broker's first connection report goes straight to the
     * broker. Volatile so that a change written by the broker's callback is seen by publishing
     * threads.
     */
    private volatile boolean connected = true;

    private ThingMqttServer() {
        // Runs once, because the constructor is private and only INSTANCE calls it.
        MqttBroker.getInstance().onConnection(this::onConnection);
    }

    /** The topic on which the device sends to the app. */
    public static String deviceTopic(String devId) {
        // For example, deviceTopic("abc") gives "smart/device/out/abc". onMessage takes the text
        // after the last slash as the id, so it gets "abc" back.
        return DEVICE_TOPIC_PREFIX + devId;
    }

    @Override
    public void subscribe(String topic, IResultCallback callback) {
        // The callback is told success even for a topic already subscribed, and without waiting on
        // the broker.
        if (topics.add(topic)) {
            MqttBroker.getInstance().subscribe(topic, this::onMessage);
        }
        // A null callback is allowed here and in publish.
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void publish(String topic, String message, IResultCallback callback) {
        // Logs the whole message before the link is checked, so refused messages are logged too.
        L.d(TAG, "publish to " + topic + ": " + message);
        // While the link is down, nothing is queued. The caller gets the error, and the message is
        // dropped.
        if (!connected) {
            if (callback != null) {
                callback.onError(CONNECTION_LOST, "the link to the broker is lost");
            }
            return;
        }
        // Success is reported as soon as the broker's publish returns.
        MqttBroker.getInstance().publish(topic, message);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void sendDeviceMqttMessage(String devId, Map<String, Object> data, int protocol, IResultCallback callback) {
        JSONObject message = new JSONObject();
        message.put("protocol", protocol);
        // Seconds, cut down by integer division. For example, 12,345 ms becomes 12.
        message.put("t", System.currentTimeMillis() / 1000);
        message.put("data", data);
        // Goes through publish, so the link check and the callback rules above apply here as well.
        publish(ThingSmartDevice.commandTopic(devId), message.toJSONString(), callback);
    }

    @Override
    public void registerMqttRetainChannelListener(IThingMqttRetainChannelListener listener) {
        // Delivery follows the order of first registration. A listener that is removed and then
        // added again moves to the end.
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeMqttRetainChannelListener(IThingMqttRetainChannelListener listener) {
        listeners.remove(listener);
    }

    /** A callback registered again is still told each change once. */
    @Override
    public void registerMqttCallback(IMqttServerStatusCallback callback) {
        statusCallbacks.add(callback);
    }

    private void onConnection(boolean connected) {
        // The flag is set before the callbacks are told, so a callback that publishes already sees
        // the new state.
        this.connected = connected;
        // Each change is reported to every callback, even when the state did not change.
        for (IMqttServerStatusCallback callback : statusCallbacks) {
            if (connected) {
                callback.onConnectSuccess();
            } else {
                callback.onConnectError(CONNECTION_LOST, "the link to the broker is lost");
            }
        }
    }

    private void onMessage(String topic, String payload) {
        L.d(TAG, "message on " + topic + ": " + payload);
        // fastjson's getIntValue gives 0 when the payload has no protocol key.
        JSONObject data = JSONObject.parseObject(payload);
        // The id is the text after the last slash, and the flag is true only for topics outside
        // the device prefix. For example, "smart/device/out/abc" gives "abc" and false, while
        // "app/x" gives "x" and true.
        MqttMessageBean message = new MqttMessageBean(data.getIntValue("protocol"), data,
                topic.substring(topic.lastIndexOf('/') + 1), !topic.startsWith(DEVICE_TOPIC_PREFIX));
        // Interceptors are asked first, in list order. The first one that returns true stops the
        // message for every listener, including the ones registered before it.
        for (IThingMqttRetainChannelListener listener : listeners) {
            if (listener instanceof IThingMqttInterceptListener
                    && ((IThingMqttInterceptListener) listener).onMessageIntercept(message)) {
                return;
            }
        }
        // Interceptors are listeners too, so one that does not claim the message also gets it
        // here.
        for (IThingMqttRetainChannelListener listener : listeners) {
            listener.onMessageReceived(message);
        }
    }
}
