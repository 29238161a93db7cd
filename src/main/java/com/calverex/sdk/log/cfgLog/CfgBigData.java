/*
 * Holds one pairing event's id, tag, name and timestamp, plus two open-ended key-value maps;
 * reportLog sends a JSON array of these.
 */
package com.calverex.sdk.log.cfgLog;

import java.util.Map;

/** One pairing event as the cloud's log takes it. */
public class CfgBigData {
    private String eventID;
    private String eventTag;
    private String event;
    /**
     * The timestamp is kept as a String, not a number.
     */
    private String timestamp;
    /**
     * The setters store the maps as given, without copying, so later changes by the caller show in
     * the event.
     */
    private Map<String, Object> attributes;
    private Map<String, Object> infos;

    public String getEventID() {
        return eventID;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    public String getEventTag() {
        return eventTag;
    }

    public void setEventTag(String eventTag) {
        this.eventTag = eventTag;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public Map<String, Object> getInfos() {
        return infos;
    }

    public void setInfos(Map<String, Object> infos) {
        this.infos = infos;
    }
}
