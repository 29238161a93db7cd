package com.calverex.smart.home.sdk.api;

import com.calverex.smart.home.sdk.builder.ThingGwSubDevActivatorBuilder;
import com.calverex.smart.sdk.api.IThingActivator;

/** The SDK's activators. */
public interface IThingDeviceActivator {
    /** Reports each sub-device that joins the gateway until stopped or timed out. */
    IThingActivator newGwThreadSubDevActivator(ThingGwSubDevActivatorBuilder builder);
}
