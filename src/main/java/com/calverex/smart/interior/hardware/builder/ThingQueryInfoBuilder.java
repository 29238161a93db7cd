/*
 * Fluent builder for a LAN query. Every frame setter writes into the single frame the builder
 * owns, and the builder also holds the matter flag and the result callback.
 * IFrameTypeQueryManager.newHardwareQueryInstance takes the builder and turns it into a query.
 */
package com.calverex.smart.interior.hardware.builder;

import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.interior.hardware.IThingHardwareResultCallback;
import com.calverex.smart.interior.hardware.ThingLocalNormalControlBean;

/** A LAN query: a control frame whose answer goes to the result callback. */
public class ThingQueryInfoBuilder {
    /**
     * Final and made together with the builder. Each builder therefore owns exactly one frame, and
     * reusing the builder changes that same frame rather than starting a new one.
     */
    public final ThingLocalNormalControlBean frame = new ThingLocalNormalControlBean();
    /**
     * Kept on the builder, not in the frame, so it is not part of the data sent.
     */
    public boolean matter;
    /**
     * Public like the frame. It stays null until setResultCallback is called.
     */
    public IThingHardwareResultCallback resultCallback;

    public ThingQueryInfoBuilder setMatter(boolean matter) {
        this.matter = matter;
        return this;
    }

    public ThingQueryInfoBuilder setDeviceId(String devId) {
        frame.setDevId(devId);
        return this;
    }

    public ThingQueryInfoBuilder setData(JSONObject data) {
        frame.setData(data);
        return this;
    }

    public ThingQueryInfoBuilder setLocalKey(String localKey) {
        frame.setLocalKey(localKey);
        return this;
    }

    public ThingQueryInfoBuilder setLpv(String lpv) {
        frame.setLpv(lpv);
        return this;
    }

    public ThingQueryInfoBuilder setFrameType(int frameType) {
        frame.setFrameTypeEnum(frameType);
        return this;
    }

    public ThingQueryInfoBuilder setResultCallback(IThingHardwareResultCallback resultCallback) {
        this.resultCallback = resultCallback;
        return this;
    }
}
