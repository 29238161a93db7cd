/*
 * Resolves web page URLs for a camera's value-added services and inspection reports. It validates
 * the request fields, creates a cloud camera from ThingIPCSdk.getCloud() on every call, and
 * forwards the fields to one of that camera's URL-config requests. Each request is answered
 * through a callback object built from this instance, the caller's OperationCallBack, the
 * request's extInfo and its hybridType. onGetUrlSuccess checks a JSON answer against an expected
 * type before passing its url to the caller. Failures go to onFailure: -1310 for bad or
 * unsupported input, -1360 when no cloud camera can be made, -1301 for an unusable answer. A null
 * callback makes every failure silent.
 */
package com.calverex.smart.camera.middleware;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.android.camera.sdk.ThingIPCSdk;
import com.calverex.smart.android.camera.sdk.api.IThingIPCCloud;
import com.calverex.smart.android.camera.sdk.api.IThingIPCVAS;
import com.calverex.smart.android.camera.sdk.bean.CameraVASInspectionParams;
import com.calverex.smart.android.camera.sdk.bean.CameraVASParams;
import com.calverex.smart.camera.camerasdk.thingplayer.callback.OperationCallBack;
import com.calverex.smart.camera.ipccamerasdk.cloud.IThingCloudCamera;
import com.calverex.smart.android.common.utils.L;

public final class ThingIPCVASImpl implements IThingIPCVAS {
    // Hands the url to the callback only when the returned type matches the requested one.
    public static void onGetUrlSuccess(ThingIPCVASImpl vas, int expectedType, JSONObject jsonObject, OperationCallBack operationCallBack, Object extInfo) {
        // getInteger yields an Integer that is unboxed here, so a missing "type" key or a null
        // jsonObject throws and lands in the catch below, which reports -1301 just as a type
        // mismatch does.
        try {
            int type = jsonObject.getInteger("type");
            String url = jsonObject.getString("url");
            // Example: expectedType 2 with a reply of type 2 passes the url on, while a reply of
            // type 1 is logged and fails with -1301. The url goes out as received, which is null
            // when the key is absent.
            if (expectedType == type) {
                L.i("ThingIPCVAS", "onGetUrlSuccess success,type=" + type + ",url=" + url);
                if (operationCallBack != null) {
                    operationCallBack.onSuccess(0, 0, url, extInfo);
                    return;
                }
                return;
            }
            L.e("ThingIPCVAS", "onGetUrlSuccess fail,type=" + type);
            if (operationCallBack != null) {
                operationCallBack.onFailure(0, 0, -1301, extInfo);
            }
        } catch (Exception e) {
            L.e("ThingIPCVAS", "onGetUrlSuccess fail, jsonObject get failure");
            if (operationCallBack != null) {
                operationCallBack.onFailure(0, 0, -1301, extInfo);
            }
        }
    }

    @Override // com.calverex.smart.android.camera.sdk.api.IThingIPCVAS
    public final void fetchInspectionDetailUrl(CameraVASInspectionParams cameraVASInspectionParams, OperationCallBack operationCallBack) {
        // Only devId and spaceId are required; languageCode, reportId and time go through
        // unchecked. The params object itself may be null at this point, so this failure carries a
        // null extInfo rather than the request's.
        if (cameraVASInspectionParams == null || TextUtils.isEmpty(cameraVASInspectionParams.devId) || TextUtils.isEmpty(cameraVASInspectionParams.spaceId)) {
            if (operationCallBack != null) {
                operationCallBack.onFailure(0, 0, -1310, null);
                return;
            }
            return;
        }
        String devId = cameraVASInspectionParams.devId;
        String spaceId = cameraVASInspectionParams.spaceId;
        String languageCode = cameraVASInspectionParams.languageCode;
        int hybridType = cameraVASInspectionParams.hybridType;
        long time = cameraVASInspectionParams.time;
        String reportId = cameraVASInspectionParams.reportId;
        Object extInfo = cameraVASInspectionParams.extInfo;
        // A new cloud camera is created for every request. If the SDK has no cloud, or cannot
        // create a camera, the request fails with -1360 and this time carries extInfo.
        IThingIPCCloud cloud = ThingIPCSdk.getCloud();
        IThingCloudCamera thingCloudCamera = cloud != null ? cloud.createCloudCamera() : null;
        if (thingCloudCamera == null) {
            if (operationCallBack != null) {
                operationCallBack.onFailure(0, 0, -1360, extInfo);
                return;
            }
            return;
        }
        // Only hybridType 2 selects the hybrid form: 2 gives true, and 0, 1 or any other value
        // gives false. The raw hybridType still goes to the callback.
        boolean hybrid = true;
        if (hybridType != 2) {
            hybrid = false;
        }
        thingCloudCamera.getVideoCheckUrlConfig(reportId, time, hybrid, spaceId, devId, "", languageCode, new InspectionUrlCallback(this, operationCallBack, extInfo, hybridType));
    }

    @Override // com.calverex.smart.android.camera.sdk.api.IThingIPCVAS
    public final void fetchValueAddedServiceUrl(CameraVASParams cameraVASParams, OperationCallBack operationCallBack) {
        // devId, categoryCode and spaceId are required. categoryCode must be non-null before the
        // equalsIgnoreCase calls below, which dereference it.
        if (cameraVASParams == null || TextUtils.isEmpty(cameraVASParams.devId) || TextUtils.isEmpty(cameraVASParams.categoryCode) || TextUtils.isEmpty(cameraVASParams.spaceId)) {
            if (operationCallBack != null) {
                operationCallBack.onFailure(0, 0, -1310, null);
                return;
            }
            return;
        }
        // The builder ends with "hybridType=", and the int is handed over beside it together with
        // the "ThingIPCVAS" tag.
        CameraLogger.appendAndLog(new StringBuilder("fetchValueAddedServiceUrl,devId=").append(cameraVASParams.devId)
                .append(",spaceId=").append(cameraVASParams.spaceId).append(",languageCode=").append(cameraVASParams.languageCode)
                .append(",categoryCode=").append(cameraVASParams.categoryCode).append(",hybridType="), cameraVASParams.hybridType,
                "ThingIPCVAS");
        // Category matching ignores case, so "SECURITY_CLOUD_SERVICE" also takes this branch.
        // Cloud storage uses its own request, which is given no category code.
        if (cameraVASParams.categoryCode.equalsIgnoreCase("security_cloud_service")) {
            String devId = cameraVASParams.devId;
            String spaceId = cameraVASParams.spaceId;
            String languageCode = cameraVASParams.languageCode;
            int hybridType = cameraVASParams.hybridType;
            Object extInfo = cameraVASParams.extInfo;
            IThingIPCCloud cloud = ThingIPCSdk.getCloud();
            IThingCloudCamera thingCloudCamera = cloud != null ? cloud.createCloudCamera() : null;
            if (thingCloudCamera != null) {
                thingCloudCamera.getCloudStorageUrlConfig(hybridType == 2, spaceId, devId, "", languageCode, new CloudStorageUrlCallback(this, operationCallBack, extInfo, hybridType));
                return;
            } else if (operationCallBack != null) {
                operationCallBack.onFailure(0, 0, -1360, extInfo);
                return;
            } else {
                return;
            }
        }
        // This flag is shared by the three branches below, and only one of them runs. It starts at
        // 1 and drops to 0 unless hybridType is 2, and is then passed as hybrid != 0. So
        // hybridType 2 gives true and 1 gives false.
        int hybrid = 1;
        if (cameraVASParams.categoryCode.equalsIgnoreCase("ai_service")) {
            String devId = cameraVASParams.devId;
            String spaceId = cameraVASParams.spaceId;
            String categoryCode = cameraVASParams.categoryCode;
            String languageCode = cameraVASParams.languageCode;
            int hybridType = cameraVASParams.hybridType;
            Object extInfo = cameraVASParams.extInfo;
            IThingIPCCloud cloud = ThingIPCSdk.getCloud();
            IThingCloudCamera thingCloudCamera = cloud != null ? cloud.createCloudCamera() : null;
            if (thingCloudCamera != null) {
                if (hybridType != 2) {
                    hybrid = 0;
                }
                // The category code is passed in the case the caller gave, alongside two empty
                // strings. Only the callback class differs between this branch and the next two.
                thingCloudCamera.getValueAddServiceUrlConfig(hybrid != 0, "", categoryCode, spaceId, devId, "", languageCode, new AiServiceUrlCallback(this, operationCallBack, extInfo, hybridType));
                return;
            } else if (operationCallBack != null) {
                operationCallBack.onFailure(0, 0, -1360, extInfo);
                return;
            } else {
                return;
            }
        } else if (cameraVASParams.categoryCode.equalsIgnoreCase("traffic_service")) {
            String devId = cameraVASParams.devId;
            String spaceId = cameraVASParams.spaceId;
            String categoryCode = cameraVASParams.categoryCode;
            String languageCode = cameraVASParams.languageCode;
            int hybridType = cameraVASParams.hybridType;
            Object extInfo = cameraVASParams.extInfo;
            IThingIPCCloud cloud = ThingIPCSdk.getCloud();
            IThingCloudCamera thingCloudCamera = cloud != null ? cloud.createCloudCamera() : null;
            if (thingCloudCamera != null) {
                if (hybridType != 2) {
                    hybrid = 0;
                }
                thingCloudCamera.getValueAddServiceUrlConfig(hybrid != 0, "", categoryCode, spaceId, devId, "", languageCode, new TrafficServiceUrlCallback(this, operationCallBack, extInfo, hybridType));
                return;
            } else if (operationCallBack != null) {
                operationCallBack.onFailure(0, 0, -1360, extInfo);
                return;
            } else {
                return;
            }
        } else if (cameraVASParams.categoryCode.equalsIgnoreCase("ai_inspection_service")) {
            String devId = cameraVASParams.devId;
            String spaceId = cameraVASParams.spaceId;
            String categoryCode = cameraVASParams.categoryCode;
            String languageCode = cameraVASParams.languageCode;
            int hybridType = cameraVASParams.hybridType;
            Object extInfo = cameraVASParams.extInfo;
            IThingIPCCloud cloud = ThingIPCSdk.getCloud();
            IThingCloudCamera thingCloudCamera = cloud != null ? cloud.createCloudCamera() : null;
            if (thingCloudCamera != null) {
                if (hybridType != 2) {
                    hybrid = 0;
                }
                thingCloudCamera.getValueAddServiceUrlConfig(hybrid != 0, "", categoryCode, spaceId, devId, "", languageCode, new AiInspectionUrlCallback(this, operationCallBack, extInfo, hybridType));
                return;
            } else if (operationCallBack != null) {
                operationCallBack.onFailure(0, 0, -1360, extInfo);
                return;
            } else {
                return;
            }
        } else {
            // Any other category, for example "cloud_service", fails with -1310 and a null
            // extInfo. The error is logged whether or not a callback was given.
            if (operationCallBack != null) {
                operationCallBack.onFailure(0, 0, -1310, null);
            }
            L.e("ThingIPCVAS", "fetchValueAddedServiceUrl onFailure, categoryCode=" + cameraVASParams.categoryCode + "not support");
        }
    }
}
