/*
 * Checks each MultiControlBusiness request against a local server that answers the seven linkage
 * APIs from inline JSON. Every call goes through GroupMemberBusinessTest.check, which takes the
 * API name, its version, a name=value parameter and a lambda that hands the listener to the
 * business method. It gives back the success result, or for a failed call the text "failure" with
 * the API name and the error code.
 */
package com.calverex.sdk.home;

import static com.calverex.sdk.home.GroupMemberBusinessTest.check;
import static org.junit.Assert.assertEquals;

import com.calverex.smart.android.device.bean.DeviceDpInfoBean;
import com.calverex.smart.android.device.bean.DeviceMultiControlRelationBean;
import com.calverex.smart.android.device.bean.MultiControlBean;
import com.calverex.smart.android.device.bean.MultiControlDevInfoBean;
import com.calverex.smart.android.device.bean.MultiControlLinkBean;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class MultiControlBusinessTest {
    @BeforeClass
    public static void startCloud() throws Exception {
        // The server is kept in GroupMemberBusinessTest's static cloud field, which this class
        // also reads for recorded calls and closes after its tests. The disable API gets an error
        // answer so the failure path is covered.
        GroupMemberBusinessTest.cloud = CloudServer.start("{"
                + "\"thing.m.linkage.dev.list\": {\"result\": [{\"devId\": \"plug1\", \"name\": \"Plug\"}]},"
                + "\"thing.m.linkage.multi.query.i18n\": {\"result\": [{\"dpId\": 1, \"name\": \"Switch\"}]},"
                + "\"thing.m.linkage.device.multi.datapoint\": {\"result\": {\"mcGroups\": [{\"id\": 31, \"groupName\": \"Hall\"}]}},"
                + "\"thing.m.linkage.multi.control.list\": {\"result\": {\"multiGroup\": {\"id\": 31},"
                + " \"groupDetail\": [{\"devId\": \"plug1\", \"dpId\": 1}, {\"devId\": \"lamp1\", \"dpId\": 1}]}},"
                + "\"thing.m.linkage.multi.control.save\": {\"result\": {\"id\": 31, \"groupName\": \"Hall\", \"enabled\": true}},"
                + "\"thing.m.linkage.multi.control.enable\": {\"result\": true},"
                + "\"thing.m.linkage.multi.control.disable\": {\"errorCode\": \"NOT_FOUND\", \"errorMsg\": \"no such group\"}}");
    }

    @AfterClass
    public static void stopCloud() {
        GroupMemberBusinessTest.cloud.close();
    }

    @Test
    public void linkageIsQueriedBoundAndUnbound() throws Exception {
        MultiControlBusiness business = new MultiControlBusiness();
        // The device list request is version 3.0 and carries sourceType=multiControlGroup, a value
        // the caller never passes, so the business adds it itself.
        assertEquals("plug1", ((MultiControlDevInfoBean) ((List<?>) check("thing.m.linkage.dev.list", "3.0", "sourceType=multiControlGroup",
                l -> business.getMultiControlDevices(7001, l))).get(0)).devId);
        assertEquals("Switch", ((DeviceDpInfoBean) ((List<?>) check("thing.m.linkage.multi.query.i18n", "1.0", "devId=plug1",
                l -> business.getMultiControlDpInfos(7001, "plug1", l))).get(0)).name);
        assertEquals(31, ((DeviceMultiControlRelationBean) check("thing.m.linkage.device.multi.datapoint", "1.0", "devId=plug1",
                l -> business.getDeviceMultiControlRelation(7001, "plug1", l))).mcGroups.get(0).id);
        assertEquals("lamp1", ((MultiControlLinkBean) check("thing.m.linkage.multi.control.list", "1.0", "dpId=1",
                l -> business.getMultiControlLinks(7001, "plug1", "1", l))).groupDetail.get(1).devId);
        // The group expression is sent as the groupExpr parameter exactly as written.
        String expr = "{\"groupName\":\"Hall\",\"groupDetail\":[{\"devId\":\"plug1\",\"dpId\":1}]}";
        assertEquals(true, ((MultiControlBean) check("thing.m.linkage.multi.control.save", "1.0", "groupExpr=" + expr,
                l -> business.saveMultiControl(7001, expr, l))).enabled);
        assertEquals(true, check("thing.m.linkage.multi.control.enable", "1.0", "multiControlId=31",
                l -> business.enableMultiControl(31, l)));
        // The disable call fails with NOT_FOUND, so the result is the failure text naming the API
        // and the code.
        assertEquals("failure thing.m.linkage.multi.control.disable NOT_FOUND", check("thing.m.linkage.multi.control.disable", "1.0",
                "multiControlId=31", l -> business.disableMultiControl(31, l)));
        // The home id given to saveMultiControl reaches the server as gid 7001 in the recorded
        // save request.
        assertEquals(7001, GroupMemberBusinessTest.cloud.calls("thing.m.linkage.multi.control.save").get(0).getLongValue("gid"));
    }
}
