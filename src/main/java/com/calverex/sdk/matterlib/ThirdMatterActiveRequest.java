/*
 * A thin client for the Matter cloud. Each public method forwards its arguments to one
 * MatterApiBusiness call and adapts the reply through answer. The caller's data callback then gets
 * onSuccess with the parsed result, or onError with the response's error code and message. The
 * class holds no state besides the business object, and no method depends on another having run.
 */
package com.calverex.sdk.matterlib;

import com.calverex.sdk.matter.bean.FabricInfo;
import com.calverex.sdk.matter.model.bean.DeviceACLInfo;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.api.IThingMatterMultipleFabricDevice;
import com.calverex.smart.sdk.bean.DeviceNodeBean;
import com.calverex.smart.sdk.bean.MatterProductInfoBean;
import com.calverex.smart.sdk.bean.ThirdMatterActiveBean;
import com.calverex.smart.sdk.bean.ThreadBleActiveBean;

import java.util.ArrayList;
import java.util.Set;

/** The Matter cloud requests, answered through data callbacks. */
public class ThirdMatterActiveRequest {
    /**
     * All requests from one instance go through this business object.
     */
    private final MatterApiBusiness business = new MatterApiBusiness();

    /**
     * Adapts a data callback to the network layer's result listener. The API name is ignored, and
     * on failure any partial result is dropped, so the caller sees only the code and message.
     */
    private static <T> Business.ResultListener<T> answer(IThingDataCallback<T> callback) {
        return new Business.ResultListener<T>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, T bizResult, String apiName) {
                callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, T bizResult, String apiName) {
                // The result goes on exactly as the network layer parsed it, null included, with
                // no check here.
                callback.onSuccess(bizResult);
            }
        };
    }

    public void activeThirdMatterDevice(long gid, int protocolType, String activeData, String activeExtra, int source,
                                        String productId, String vendorId, String matterPid, int discriminator,
                                        long nodeId, String options, IThingDataCallback<ThirdMatterActiveBean> callback) {
        business.activeThirdMatterDevice(gid, protocolType, activeData, activeExtra, source, productId, vendorId,
                matterPid, discriminator, nodeId, options, answer(callback));
    }

    /** Binds the Thread device, known to the cloud by its id, to the gateway. */
    public void bindThreadBleDevice(String devId, String uuid, String matterNodeIdHex, String gatewayId,
                                    IThingDataCallback<Boolean> callback) {
        // The business side names this request bindThreadStatus; its Boolean result is passed on
        // as is.
        business.bindThreadStatus(devId, uuid, matterNodeIdHex, gatewayId, answer(callback));
    }

    public void activateThreadBle(String uuid, String productId, String gid, IThingDataCallback<ThreadBleActiveBean> callback) {
        // The gid is a String here, while the fabric request below takes it as a long.
        business.activateThreadBle(uuid, productId, gid, answer(callback));
    }

    /** The Thing product of a device that is already on another admin's fabric, by its uuid. */
    public void fetchThirdProductId(String uuid, IThingDataCallback<String> callback) {
        // The business side names this request checkMultipleFabric; its String result is the
        // product id.
        business.checkMultipleFabric(uuid, answer(callback));
    }

    /** Reports a third-party product's endpoint abilities; the cloud answers the Thing product for it. */
    public void reportAbility(String vendorId, String productId, String abilityJson, String options,
                              IThingDataCallback<MatterProductInfoBean> callback) {
        // The abilities travel as one JSON string; options are sent unchanged.
        business.getThirdMatterProductInfo(vendorId, productId, abilityJson, options, answer(callback));
    }

    public void requestFabricNodes(Set<String> devIds, IThingDataCallback<ArrayList<DeviceNodeBean>> callback) {
        // Asks for the node info of several devices in one request, with the set passed as given.
        business.getDeviceNodes(devIds, answer(callback));
    }

    public void requestAclData(String devId, IThingDataCallback<ArrayList<DeviceACLInfo>> callback) {
        business.syncDeviceAcl(devId, answer(callback));
    }

    /** A shared device's fabric, with a NOC for the app's key. */
    public void requestFabricInfo(String devId, String publicKeyBase64, IThingDataCallback<FabricInfo> callback) {
        // This overload and the gid one below share a name; the type of the first argument, a
        // devId String or a long gid, picks the cloud request.
        business.issueNocByDevId(devId, publicKeyBase64, answer(callback));
    }

    /** The home's fabric, with a NOC for the app's key. */
    public void requestFabricInfo(long gid, String publicKeyBase64, IThingDataCallback<FabricInfo> callback) {
        business.issueNocForGid(gid, publicKeyBase64, answer(callback));
    }

    public void requestMultipleFabricPasscode(String devId, boolean forceRefresh,
                                              IThingDataCallback<IThingMatterMultipleFabricDevice.MultipleFabricPasscode> callback) {
        // forceRefresh is passed through as is; nothing is cached on this side.
        business.getMultipleFabricPasscode(devId, forceRefresh, answer(callback));
    }
}
