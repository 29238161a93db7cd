/*
 * Wraps one camera device for pan and tilt moves and for its saved preset list. The constructor
 * gets a device handle from the device plugin, and each move is published as a dp on that handle.
 * The preset request fetches a JSON list from the cloud and fills whatever ListView bindView
 * found. bindView therefore has to run before the answer arrives, or the names are dropped.
 */
package com.norrilor.smart_homes.util;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.core.PluginManager;
import com.calverex.smart.android.base.ApiParams;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.interior.api.IThingDevicePlugin;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.api.IThingDevice;
import com.norrilor.smart_homes.PublishDpsCallback;
import com.norrilor.smart_homes.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A camera's PTZ: moves are the device's "ptz_control" dp, and its presets (collection points)
 * come from the cloud into the list under the PTZ controller.
 */
public class CameraPTZHelper {
    private static final String TAG = "CameraPTZHelper";
    public static final String API_COLLECTION_POINT_LIST = "thing.m.ipc.memory.point.list";
    private final String devId;
    /**
     * The generic device handle for devId; PTZ moves are simply dps published on it.
     */
    private final IThingDevice ptzManager;
    /**
     * Set only by bindView, so it is null until then; the success path checks for that.
     */
    private ListView collectionPointView;

    public CameraPTZHelper(String devId) {
        this.devId = devId;
        IThingDevicePlugin devicePlugin = PluginManager.service(IThingDevicePlugin.class);
        // When the device plugin is unavailable, the handle stays null and ptzControl does
        // nothing.
        ptzManager = devicePlugin == null ? null : devicePlugin.newDeviceInstance(devId);
    }

    public IThingDevice getPtzManager() {
        return ptzManager;
    }

    public View getCollectionPointView() {
        return collectionPointView;
    }

    public void bindView(View ptzController) {
        // Looks the list up beneath the given view, so ptzController must contain
        // ptz_collection_points or the field becomes null.
        collectionPointView = ptzController.findViewById(R.id.ptz_collection_points);
    }

    /** Moves the camera: "0" up, "2" left, "4" down, "6" right. */
    public void ptzControl(String direction) {
        if (ptzManager != null) {
            // The direction string is sent unchanged as the dp value, and the publish outcome
            // reaches PublishDpsCallback, not the caller.
            ptzManager.publishDps("ptz_control", direction, new PublishDpsCallback());
        }
    }

    /** Asks the cloud for the presets and lists their names. */
    public void requestCollectionPointList() {
        // The request posts only devId, under version "1.0".
        ApiParams params = new ApiParams(API_COLLECTION_POINT_LIST, "1.0", true);
        params.putPostData("devId", devId);
        new Business().asyncArrayList(params, JSONObject.class, new Business.ResultListener<ArrayList<JSONObject>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<JSONObject> bizResult, String apiName) {
                // Failures are only logged, so the list keeps whatever it showed before.
                L.e(TAG, "collection points: " + bizResponse.getErrorCode() + " " + bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<JSONObject> bizResult, String apiName) {
                List<String> names = new ArrayList<>();
                for (JSONObject point : bizResult) {
                    // Names keep the cloud's order; fastjson's getString gives null for a point
                    // without a name, and that null is added as it is.
                    names.add(point.getString("name"));
                }
                // A result that arrives before bindView is discarded; a new adapter replaces any
                // list shown earlier.
                if (collectionPointView != null) {
                    collectionPointView.setAdapter(new ArrayAdapter<>(collectionPointView.getContext(),
                            android.R.layout.simple_list_item_1, names));
                }
            }
        });
    }

    /** Logs a PTZ command's outcome under its tag. */
    public static class ResultCallback implements IResultCallback {
        private final String tag;

        public ResultCallback(String tag) {
            this.tag = tag;
        }

        @Override
        public void onError(String code, String error) {
            // Both outcomes are logged under the helper's TAG with the caller's tag prefixed, so
            // several commands can share one log filter.
            L.e(TAG, tag + " onError: " + code + " " + error);
        }

        @Override
        public void onSuccess() {
            L.i(TAG, tag + " onSuccess");
        }
    }
}
