/*
 * Sends dps to a whole group and registers a listener for it, as IThingDevice does for one device.
 */
package com.calverex.smart.sdk.api;

/** Control of one group of devices. */
public interface IThingGroup {
    /** Sends dp values, as JSON by dp id, to every device of the group. */
    void publishDps(String dps, IResultCallback callback);

    void registerGroupListener(IGroupListener listener);

    void unRegisterGroupListener();
}
