/*
 * An immutable message record: the constructor sets the four values once, and the getters only
 * read them back.
 */
package com.calverex.smart.android.mqtt;

import com.alibaba.fastjson.JSONObject;

/** A message that reached the SDK's MQTT channel: its protocol number and its whole payload. */
public class MqttMessageBean {
    private final int protocol;
    private final JSONObject data;
    private final String dataId;
    private final boolean fromCloud;

    /**
     * data is kept as passed, so the payload object is shared with whoever built the message.
     */
    public MqttMessageBean(int protocol, JSONObject data, String dataId, boolean fromCloud) {
        this.protocol = protocol;
        this.data = data;
        this.dataId = dataId;
        this.fromCloud = fromCloud;
    }

    public int getProtocol() {
        return protocol;
    }

    /** The payload as sent: {protocol, t, data}. */
    public JSONObject getData() {
        return data;
    }

    /** The id of the device, or of the home, whose topic carried the message. */
    public String getDataId() {
        return dataId;
    }

    public boolean isFromCloud() {
        return fromCloud;
    }
}
