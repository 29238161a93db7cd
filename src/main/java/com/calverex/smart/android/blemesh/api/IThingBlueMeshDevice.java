/*
 * Declares control of one mesh's devices. Dp values go either to one node by its node id or to a
 * group by its local id, each with a result callback. One listener hears the mesh's device events
 * and is removed by an unregister call that takes no argument.
 */
package com.calverex.smart.android.blemesh.api;

import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.api.bluemesh.IMeshDevListener;

/** Control of the devices of one mesh. */
public interface IThingBlueMeshDevice {
    /** Sends dp values, as JSON by dp id, to the node; pcc is its product category. */
    void publishDps(String nodeId, String pcc, String dps, IResultCallback callback);

    /** Sends dp values to the mesh group at localId, to its devices of the category. */
    void multicastDps(String localId, String category, String dps, IResultCallback callback);

    void registerMeshDevListener(IMeshDevListener listener);

    void unRegisterMeshDevListener();
}
