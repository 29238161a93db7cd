/*
 * Holds one relation response; RelationFetcher copies both fields into ThingListDataBean, where
 * the sort list lands in deviceSortResponseBeans.
 */
package com.calverex.sdk.home.bean;

import java.util.List;

/** A home's relation tree (JSON keyed by BizParentTypeEnum types) and the sort data of its devices and groups. */
public class ThingRelationListDataBean {
    public String relation;
    public List<DeviceSortResponseBean> deviceSortResponseBeanList;

    public String getRelation() {
        return relation;
    }

    public List<DeviceSortResponseBean> getDeviceSortResponseBeanList() {
        return deviceSortResponseBeanList;
    }
}
