/*
 * Collects what the home fetchers gather into one object. Each fetcher's mergeInto writes its own
 * fields: RelationFetcher the relation and sort data, ProductListFetcher the products. The public
 * fields and the getters expose the same values.
 */
package com.calverex.sdk.home.bean;

import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.interior.device.bean.GroupRespBean;
import com.calverex.smart.sdk.bean.BlueMeshBean;
import com.calverex.smart.sdk.bean.ProductBean;
import com.calverex.smart.sdk.bean.SigMeshBean;

import java.util.ArrayList;
import java.util.List;

/**
 * A home's whole payload: the home, its devices, groups, meshes and products, what others share
 * with its user, and its relation tree (JSON keyed by BizParentTypeEnum types) with sort data.
 */
public class ThingListDataBean {
    /**
     * Starts null, unlike the lists below, until something assigns it.
     */
    public HomeResponseBean homeResponseBean;
    /**
     * Every list starts empty, so a field no fetcher fills reads as an empty list, not null; a
     * fetcher that assigns a null list replaces that.
     */
    public List<DeviceRespBean> deviceRespBeen = new ArrayList<>();
    public List<DeviceRespBean> deviceRespShareList = new ArrayList<>();
    public List<GroupRespBean> groupBeen = new ArrayList<>();
    public List<GroupRespBean> groupRespShareList = new ArrayList<>();
    public List<ProductBean> productBeen = new ArrayList<>();
    public List<BlueMeshBean> meshBeen = new ArrayList<>();
    public List<SigMeshBean> sigMeshBeen = new ArrayList<>();
    public List<BlueMeshBean> beacons = new ArrayList<>();
    /**
     * Starts null; RelationFetcher sets it from the relation response.
     */
    public String relation;
    public List<DeviceSortResponseBean> deviceSortResponseBeans = new ArrayList<>();

    public HomeResponseBean getHomeResponseBean() {
        return homeResponseBean;
    }

    public List<DeviceRespBean> getDeviceRespBeen() {
        return deviceRespBeen;
    }

    public List<DeviceRespBean> getDeviceRespShareList() {
        return deviceRespShareList;
    }

    public List<GroupRespBean> getGroupBeen() {
        return groupBeen;
    }

    public List<GroupRespBean> getGroupRespShareList() {
        return groupRespShareList;
    }

    public List<ProductBean> getProductBeen() {
        return productBeen;
    }

    public List<BlueMeshBean> getMeshBeen() {
        return meshBeen;
    }

    public List<SigMeshBean> getSigMeshBeen() {
        return sigMeshBeen;
    }

    public List<BlueMeshBean> getBeacons() {
        return beacons;
    }

    public String getRelation() {
        return relation;
    }

    public List<DeviceSortResponseBean> getDeviceSortResponseBeans() {
        return deviceSortResponseBeans;
    }

    /**
     * Stores the given reference without copying, so later changes to that list show here.
     */
    public void setDeviceSortResponseBeans(List<DeviceSortResponseBean> deviceSortResponseBeans) {
        this.deviceSortResponseBeans = deviceSortResponseBeans;
    }
}
