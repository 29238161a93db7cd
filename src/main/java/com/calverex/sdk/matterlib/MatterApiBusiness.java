/*
 * Builds and sends cloud API requests used during Matter commissioning and device management. Each
 * method picks one API name and version, marks the request as needing a session, adds its post
 * parameters, and sends it through the request helpers inherited from Business. getPaaCert and
 * checkDeviceAttestation return a BusinessResult on the calling thread; updateGatewayLocation
 * sends without a listener; every other method delivers a typed object or list to its
 * ResultListener.
 */
package com.calverex.sdk.matterlib;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.internal.a_2;
import com.calverex.sdk.bluetooth.BleLogUtil;
import com.calverex.sdk.matter.bean.FabricInfo;
import com.calverex.sdk.matter.model.bean.DeviceACLInfo;
import com.calverex.sdk.matter.model.bean.MatterNodeId;
import com.calverex.sdk.matter.model.bean.VendorInfo;
import com.calverex.smart.android.base.ApiParams;
import com.calverex.smart.android.common.utils.ThingCommonUtil;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.ThingApiParams;
import com.calverex.smart.android.network.business.BusinessResult;
import com.calverex.smart.sdk.ThingBaseSdk;
import com.calverex.smart.sdk.api.IThingMatterMultipleFabricDevice;
import com.calverex.smart.sdk.bean.DeviceNodeBean;
import com.calverex.smart.sdk.bean.MatterProductInfoBean;
import com.calverex.smart.sdk.bean.ProductCloudFileBean;
import com.calverex.smart.sdk.bean.ThingMatterPairInfoBean;
import com.calverex.smart.sdk.bean.ThingMatterProductInfoBean;
import com.calverex.smart.sdk.bean.ThirdMatterActiveBean;
import com.calverex.smart.sdk.bean.ThreadBleActiveBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MatterApiBusiness extends Business {

    /**
     * API names sent to the cloud; each constant is used by exactly one method below.
     */
    public static final String BLE_ACTIVE_API = "m.thing.matter.ble.active";
    public static final String THREAD_STATUS_BIND_API = "m.thing.matter.thread.status.bind";
    public static final String MULTI_FABRIC_CHECK_API = "m.thing.matter.multi.fabric.check";
    public static final String NOC_ISSUE_API = "m.thing.matter.noc.issue";
    public static final String NODE_ALLOC_API = "smartlife.m.matter.node.alloc";
    public static final String ACL_SYNC_API = "m.thing.device.matter.acl.sync";
    public static final String DEVICE_META_SAVE_API = "smartlife.m.device.meta.save";
    public static final String ACL_REPORT_API = "smartlife.m.device.matter.acl.report";
    public static final String CODE_BATCH_GET_API = "smartlife.m.matter.code.batch.get";
    public static final String DP_CONVERT_CONFIG_API = "m.thing.matter.dp.convert.config.batch.get";
    public static final String SMARTLIFE_NOC_ISSUE_API = "smartlife.m.matter.noc.issue";
    public static final String VENDOR_INFO_API = "m.thing.matter.vendor.info.get";
    public static final String DERIVATION_PASSCODE_API = "smartlife.m.matter.derivation.passcode.get";
    public static final String DEVICE_NODE_BATCH_API = "smartlife.m.matter.device.node.batch.get";
    public static final String PRODUCT_INFO_API = "m.thing.matter.product.info.get";
    public static final String THIRD_PRODUCT_INFO_API = "m.thing.matter.third.product.info.get";
    public static final String THIRD_DEVICE_ACTIVE_API = "m.thing.matter.third.device.active";
    public static final String PAA_CERT_API = "m.thing.matter.paa.cert.get";
    public static final String GW_LOCATION_UPDATE_API = "s.m.gw.location.update";
    public static final String DEVICE_ATTESTATION_API = "m.thing.matter.device.attestation.pki.check";

    /**
     * Synchronous: the calling thread waits for the reply; the vendor id goes in the "options"
     * field.
     */
    public BusinessResult<String> getPaaCert(String subjectKeyId, String vid) {
        ThingApiParams params = a_2.d(PAA_CERT_API, "1.0", true, "subjectKeyId", subjectKeyId);
        params.putPostData("options", vid);
        return syncRequest(params, String.class);
    }

    public void getPairInfo(String devId, ResultListener<ArrayList<ThingMatterPairInfoBean>> cb) {
        // The device id is sent under the key "codes", and the reply is parsed as a list of
        // pair-info beans.
        ThingApiParams params = a_2.d(CODE_BATCH_GET_API, "1.0", true, "codes", devId);
        asyncArrayList(params, ThingMatterPairInfoBean.class, cb);
    }

    public void getDpConvertConfig(String productInfos, ResultListener<ArrayList<ProductCloudFileBean>> cb) {
        ThingApiParams params = a_2.d(DP_CONVERT_CONFIG_API, "1.0", true, "productInfos", productInfos);
        asyncArrayList(params, ProductCloudFileBean.class, cb);
    }

    public void syncDeviceAcl(String devId, ResultListener<ArrayList<DeviceACLInfo>> cb) {
        ThingApiParams params = a_2.d(ACL_SYNC_API, "1.0", true, "devId", devId);
        asyncArrayList(params, DeviceACLInfo.class, cb);
    }

    /**
     * Synchronous check of a certificate chain: the PAI and DAC key identifier, issuer and serial
     * number go out as six separate post fields.
     */
    public BusinessResult<String> checkDeviceAttestation(String paiAuthorityKeyIdentifier, String paiIssuer,
                                                         String paiSerialNumber, String dacAuthorityKeyIdentifier,
                                                         String dacIssuer, String dacSerialNumber) {
        ThingApiParams params = a_2.d(DEVICE_ATTESTATION_API,
                "1.0", true,
                "paiAuthorityKeyIdentifier", paiAuthorityKeyIdentifier
        );
        params.putPostData("paiIssuer", paiIssuer);
        params.putPostData("paiSerialNumber", paiSerialNumber);
        params.putPostData("dacAuthorityKeyIdentifier", dacAuthorityKeyIdentifier);
        params.putPostData("dacIssuer", dacIssuer);
        params.putPostData("dacSerialNumber", dacSerialNumber);
        return syncRequest(params, String.class);
    }

    public void saveDeviceMeta(String devId, String metaDataInString, ResultListener<Boolean> cb) {
        ThingApiParams params = a_2.d(DEVICE_META_SAVE_API, "1.0", true, "devId", devId);
        // The metadata must already be serialized; it is passed through as one string under
        // "metas".
        params.putPostData("metas", metaDataInString);
        asyncRequest(params, Boolean.class, cb);
    }

    public void getMatterProductInfo(String vendorId, String productId, ResultListener<ThingMatterProductInfoBean> cb) {
        ThingApiParams params = a_2.d(PRODUCT_INFO_API, "1.0", true, "vid", vendorId);
        params.putPostData("pid", productId);
        asyncRequest(params, ThingMatterProductInfoBean.class, cb);
    }

    /**
     * Activates a Matter device from another vendor under home gid, which is also added to the
     * post data.
     */
    public void activeThirdMatterDevice(long gid, int version, String name, String iotId, int source,
                                        String productId, String vendorId, String matterPid, int discriminator,
                                        long nodeId, String options, ResultListener<ThirdMatterActiveBean> cb) {
        ApiParams params = a_2.c(THIRD_DEVICE_ACTIVE_API, "1.0", true, gid);
        params.putPostData("gid", gid);
        params.putPostData("timeZoneId", ThingCommonUtil.getTimeZoneId());
        params.putPostData("productId", productId);
        // Null or empty name and iotId are sent as empty strings, so both keys are always present;
        // iotId travels under "softVersion".
        if (!TextUtils.isEmpty(name)) {
            params.putPostData("name", name);
        } else {
            params.putPostData("name", "");
        }
        if (!TextUtils.isEmpty(iotId)) {
            params.putPostData("softVersion", iotId);
        } else {
            params.putPostData("softVersion", "");
        }
        params.putPostData("source", source);
        params.putPostData("vendorId", vendorId);
        // The version argument is sent as "protocolType".
        params.putPostData("protocolType", version);
        a_2.j(params, "matterPid", matterPid, discriminator, "discriminator");
        BleLogUtil.putLongAndString(nodeId, params, "nodeId", "options", options);
        asyncRequest(params, ThirdMatterActiveBean.class, cb);
    }

    public void getThirdMatterProductInfo(String vendorId, String productId, String moudleKey, String options, ResultListener<MatterProductInfoBean> cb) {
        ThingApiParams params = a_2.d(THIRD_PRODUCT_INFO_API, "1.0", true, "vid", vendorId);
        params.putPostData("pid", productId);
        params.putPostData("moduleKey", moudleKey);
        params.putPostData("options", options);
        asyncRequest(params, MatterProductInfoBean.class, cb);
    }

    /**
     * Requests an operational certificate for pubKey in home gid, with gid sent as a string in the
     * post data.
     */
    public void issueNoc(long gid, long nodeId, int type, String pubKey, boolean needCat, ResultListener<FabricInfo> cb) {
        ThingApiParams params = a_2.c(NOC_ISSUE_API, "1.0", true, gid);
        params.putPostData("gid", String.valueOf(gid));
        params.putPostData("pubKey", pubKey);
        params.putPostData("type", type);
        String options = "";
        // Only type 1 carries node options: nodeId 5 with needCat false gives {"matterNodeId":5,
        // "needCat":false}; any other type sends "options" as an empty string.
        if (type == 1) {
            options = "{\"matterNodeId\":" + nodeId + ", \"needCat\":" + needCat + "}";
        }
        params.putPostData("options", options);
        asyncRequest(params, FabricInfo.class, cb);
    }

    public void issueNocForGid(long gid, String pubKey, ResultListener<FabricInfo> cb) {
        // Type 2 builds no options, so the nodeId 0 and needCat true passed here are never sent.
        issueNoc(gid, 0, 2, pubKey, true, cb);
    }

    public void allocMatterNodeId(long gid, String uuid, String counter,
                                  String encryptData, int version, String elementId,
                                  String options, ResultListener<MatterNodeId> cb) {
        ApiParams params = BleLogUtil.createParams(NODE_ALLOC_API, "1.0", true);
        // A gid of 0 means no home: the request goes out without a gid.
        if (gid != 0) {
            params.setGid(gid);
        }
        params.putPostData("uuid", uuid);
        params.putPostData("counter", counter);
        a_2.j(params, "encryptedStr", encryptData, version, "type");
        params.putPostData("elementId", elementId);
        params.putPostData("options", options);
        asyncRequest(params, MatterNodeId.class, cb);
    }

    public void updateGatewayLocation(String devId) {
        // Uses API version 2.0, unlike every other call here, which uses 1.0.
        ThingApiParams params = a_2.d(GW_LOCATION_UPDATE_API, "2.0", true, "gwId", devId);
        // Coordinates are read from ThingBaseSdk when the request is built, not when it is sent.
        params.putPostData("lat", ThingBaseSdk.getLatitude());
        params.putPostData("lon", ThingBaseSdk.getLongitude());
        // No listener is given, so the caller never sees the result.
        asyncRequest(params);
    }

    public void checkMultipleFabric(String uuid, ResultListener<String> cb) {
        ThingApiParams params = a_2.d(MULTI_FABRIC_CHECK_API, "1.0", true, "uuid", uuid);
        // Always sends empty options; only the uuid varies.
        params.putPostData("options", "");
        asyncRequest(params, String.class, cb);
    }

    /**
     * Issues a certificate by device id instead of by home and node id as issueNoc does.
     */
    public void issueNocByDevId(String devId, String pubKey, ResultListener<FabricInfo> cb) {
        ThingApiParams params = a_2.d(SMARTLIFE_NOC_ISSUE_API, "1.0", true, "devId", devId);
        params.putPostData("pubKey", pubKey);
        asyncRequest(params, FabricInfo.class, cb);
    }

    public void activateThreadBle(String uuid, String productId, String devId, ResultListener<ThreadBleActiveBean> cb) {
        // The reply is parsed as a ThreadBleActiveBean.
        ThingApiParams params = a_2.d(BLE_ACTIVE_API, "1.0", true, "uuid", uuid);
        params.putPostData("productId", productId);
        // Fixed software, protocol and cloud protocol versions are sent, whatever the device.
        params.putPostData("sv", "1.0");
        params.putPostData("pv", "1.0");
        params.putPostData("cloudPv", "2.2");
        params.putPostData("timeZone", ThingCommonUtil.getTimeZoneValue());
        // The devId argument is sent under "gid".
        params.putPostData("gid", devId);
        JSONObject jsonObject = new JSONObject();
        // fastjson serializes this to {"threadWithBLE":true}.
        jsonObject.put("threadWithBLE", true);
        params.putPostData("options", jsonObject.toJSONString());
        asyncRequest(params, ThreadBleActiveBean.class, cb);
    }

    public void bindThreadStatus(String uuid, String nodeId, String matterNodeId, String productId,
                                 ResultListener<Boolean> cb) {
        // uuid is sent as "devId" and productId as "parentId"; nodeId and matterNodeId are passed
        // as strings without conversion.
        ThingApiParams params = a_2.d(THREAD_STATUS_BIND_API, "1.0", true, "devId", uuid);
        params.putPostData("nodeId", nodeId);
        params.putPostData("matterNodeId", matterNodeId);
        params.putPostData("parentId", productId);
        params.putPostData("sv", "1.0");
        params.putPostData("options", "");
        asyncRequest(params, Boolean.class, cb);
    }

    public void reportDeviceAcl(String devId, List<Long> mtCidS,
                                boolean ackStatus, ResultListener<Boolean> cb) {
        ThingApiParams params = a_2.d(ACL_REPORT_API, "1.0", true, "devId", devId);
        // The list of subject ids is posted as one value under "subjects".
        params.putPostData("subjects", mtCidS);
        // The boolean is sent as a number: true becomes 1, false becomes 0.
        params.putPostData("ack", ackStatus ? 1 : 0);
        asyncRequest(params, Boolean.class, cb);
    }

    public void getMultipleFabricPasscode(String devId, boolean forceRefresh,
                                          ResultListener<IThingMatterMultipleFabricDevice.MultipleFabricPasscode> cb) {
        ThingApiParams params = a_2.d(DERIVATION_PASSCODE_API, "1.0", true, "devId", devId);
        // forceRefresh is passed through to the server as given.
        params.putPostData("forceRefresh", forceRefresh);
        asyncRequest(params, IThingMatterMultipleFabricDevice.MultipleFabricPasscode.class, cb);
    }

    public void getVendorInfo(List<Integer> vendorIds, ResultListener<ArrayList<VendorInfo>> cb) {
        // Unlike the other calls, this one builds ApiParams directly and then sets the session
        // requirement.
        ThingApiParams params = new ApiParams(VENDOR_INFO_API, "1.0");
        params.setSessionRequire(true);
        params.putPostData("vendorIds", vendorIds);
        asyncArrayList(params, VendorInfo.class, cb);
    }

    public void getDeviceNodes(Set<String> devIds, ResultListener<ArrayList<DeviceNodeBean>> cb) {
        // Takes a Set, so each device id goes out at most once in the batch.
        ThingApiParams params = new ApiParams(DEVICE_NODE_BATCH_API, "1.0");
        params.setSessionRequire(true);
        params.putPostData("devIds", devIds);
        asyncArrayList(params, DeviceNodeBean.class, cb);
    }
}
