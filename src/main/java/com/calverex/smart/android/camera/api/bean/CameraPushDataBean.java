/*
 * Public-field bean that ThingHomeCamera fills from the "data" object of a protocol 43 MQTT
 * message.
 */
package com.calverex.smart.android.camera.api.bean;

/** A camera's push (protocol 43), such as a doorbell ring: its event type and data. */
public class CameraPushDataBean {
    public String devId;
    /** The node id, when a sub-device of a gateway pushed. */
    public String cid;
    public String etype;
    /** The event's data: for a ring, the call's message id. */
    public String edata;
    /** When the push was sent, in seconds or milliseconds. */
    public long timestamp;
    /** When the event happened, in seconds or milliseconds; absent in older pushes. */
    public Long dataTimestamp;
}
