/*
 * Finishes an access-control write on a Matter node. When the node accepts the write, the subject
 * node ids are reported to the cloud for the device, and the cloud's answer alone decides what the
 * waiting request callback hears. A rejected write is answered with code 3025 and no report is
 * made.
 */
package com.calverex.sdk.matter.presenter;

import chip.devicecontroller.ChipClusters;

import com.calverex.sdk.matterlib.MatterApiBusiness;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.home.sdk.callback.IThingResultCallback;

import java.util.ArrayList;

/** After the ACL write: the written subjects are reported to the cloud, then the caller is answered. */
public class AclWriteResultCallback implements ChipClusters.DefaultClusterCallback {
    private final AclWriteCallback outer;
    private final ArrayList<Long> subjects;

    public AclWriteResultCallback(AclWriteCallback outer, ArrayList<Long> subjects, ChipClusters.AccessControlCluster cluster) {
        this.outer = outer;
        this.subjects = subjects;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSuccess() {
        // Read once here so that both cloud answers reach the same callback; a null callback does
        // not stop the report from going out.
        IThingResultCallback<Boolean> callback = outer.indexCallback.request.callback;
        new MatterApiBusiness().reportDeviceAcl(outer.indexCallback.request.bean.getDevId(), subjects, true,
                new Business.ResultListener<Boolean>() {
                    @Override
                    public void onFailure(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                        if (callback != null) {
                            // The cloud's own error code and message are passed through, so the
                            // caller sees a failure even though the device already holds the new
                            // ACL.
                            callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                        }
                    }

                    @Override
                    public void onSuccess(BusinessResponse bizResponse, Boolean bizResult, String apiName) {
                        if (callback != null) {
                            callback.onSuccess(true);
                        }
                    }
                });
    }

    @Override
    public void onError(Exception error) {
        if (outer.indexCallback.request.callback != null) {
            outer.indexCallback.request.callback.onError("3025", "write acl failed: " + error);
        }
    }
}
