/*
 * Requests multi-control data: the devices of a group that support it, a device's datapoint info
 * and relations, the link list for one datapoint, and saving, enabling or disabling a
 * multi-control. Each method builds params for a fixed API name and version and passes them to an
 * inherited Business helper with the expected result type. The class holds no state, so the calls
 * are independent.
 */
package com.calverex.sdk.home;

import com.calverex.sdk.bluetooth.BleLogUtil;
import com.calverex.smart.android.base.ApiParams;
import com.calverex.smart.android.device.bean.DeviceDpInfoBean;
import com.calverex.smart.android.device.bean.DeviceMultiControlRelationBean;
import com.calverex.smart.android.device.bean.MultiControlBean;
import com.calverex.smart.android.device.bean.MultiControlDevInfoBean;
import com.calverex.smart.android.device.bean.MultiControlLinkBean;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.ThingApiParams;

import java.util.ArrayList;

public class MultiControlBusiness extends Business {
    public static final String TAG = "MultiControlBusiness";

    public void getMultiControlDevices(long gid, Business.ResultListener<ArrayList<MultiControlDevInfoBean>> listener) {
        ApiParams apiParams = BleLogUtil.createParams("thing.m.linkage.dev.list", "3.0", true);
        // sourceType is fixed to "multiControlGroup" and sent next to gid.
        BleLogUtil.putLongAndString(gid, apiParams, "gid", "sourceType", "multiControlGroup");
        // The group id is set on the params as well as posted as a field.
        apiParams.setGid(gid);
        asyncArrayList(apiParams, MultiControlDevInfoBean.class, listener);
    }

    public void getMultiControlDpInfos(long gid, String devId, Business.ResultListener<ArrayList<DeviceDpInfoBean>> listener) {
        ThingApiParams apiParams = com.google.android.material.internal.a_2.b("thing.m.linkage.multi.query.i18n", "1.0", "devId", devId);
        apiParams.setGid(gid);
        // Sets session requirement explicitly, because these params come from the a_2.b helper
        // rather than from createParams with true.
        apiParams.setSessionRequire(true);
        asyncArrayList(apiParams, DeviceDpInfoBean.class, listener);
    }

    /**
     * Enabling and disabling address the multi-control only by its id, with no group id set.
     */
    public void enableMultiControl(long id, Business.ResultListener<Boolean> listener) {
        ApiParams apiParams = BleLogUtil.createParams("thing.m.linkage.multi.control.enable", "1.0", true);
        apiParams.putPostData("multiControlId", id);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    public void disableMultiControl(long id, Business.ResultListener<Boolean> listener) {
        ApiParams apiParams = BleLogUtil.createParams("thing.m.linkage.multi.control.disable", "1.0", true);
        apiParams.putPostData("multiControlId", id);
        asyncRequest(apiParams, Boolean.class, listener);
    }

    public void getDeviceMultiControlRelation(long gid, String devId, Business.ResultListener<DeviceMultiControlRelationBean> listener) {
        ThingApiParams postParams = com.google.android.material.internal.a_2.d("thing.m.linkage.device.multi.datapoint", "1.0", true, "devId", devId);
        postParams.setGid(gid);
        asyncRequest(postParams, DeviceMultiControlRelationBean.class, listener);
    }

    public void saveMultiControl(long gid, String groupExpr, Business.ResultListener<MultiControlBean> listener) {
        // groupExpr is posted unchanged, and the saved result is parsed as a MultiControlBean.
        ThingApiParams postParams = com.google.android.material.internal.a_2.d("thing.m.linkage.multi.control.save", "1.0", true, "groupExpr", groupExpr);
        postParams.setGid(gid);
        asyncRequest(postParams, MultiControlBean.class, listener);
    }

    public void getMultiControlLinks(long gid, String devId, String dpId, Business.ResultListener<MultiControlLinkBean> listener) {
        ThingApiParams postParams = com.google.android.material.internal.a_2.b("thing.m.linkage.multi.control.list", "1.0", "devId", devId);
        // dpId is parsed to an int before sending, so "1" is posted as 1, and a non-numeric string
        // throws NumberFormatException before any request is made.
        postParams.putPostData("dpId", Integer.parseInt(dpId));
        postParams.setGid(gid);
        asyncRequest(postParams, MultiControlLinkBean.class, listener);
    }
}
