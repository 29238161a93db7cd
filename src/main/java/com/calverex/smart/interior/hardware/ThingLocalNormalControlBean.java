/*
 * Control frame built with chained setters, each of which stores one public field and returns the
 * same bean. ThingQueryInfoBuilder fills one through these setters, and
 * IThingHardware.normalControl sends one.
 */
package com.calverex.smart.interior.hardware;

import com.alibaba.fastjson.JSONObject;

/** A JSON frame for a LAN device: where it goes, its frame type and the keys to send it with. */
public class ThingLocalNormalControlBean {
    public String devId;
    public JSONObject data;
    public String lpv;
    public String localKey;
    /**
     * Zero until set. Its setter is named setFrameTypeEnum, even though it takes a plain int.
     */
    public int frameType;

    public ThingLocalNormalControlBean setDevId(String devId) {
        this.devId = devId;
        return this;
    }

    public ThingLocalNormalControlBean setData(JSONObject data) {
        this.data = data;
        return this;
    }

    public ThingLocalNormalControlBean setLpv(String lpv) {
        this.lpv = lpv;
        return this;
    }

    public ThingLocalNormalControlBean setLocalKey(String localKey) {
        this.localKey = localKey;
        return this;
    }

    public ThingLocalNormalControlBean setFrameTypeEnum(int frameType) {
        this.frameType = frameType;
        return this;
    }
}
