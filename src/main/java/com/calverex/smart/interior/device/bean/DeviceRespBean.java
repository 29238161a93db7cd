/*
 * Extends DeviceBean with what the cloud's home listing adds: the share flag, the order in the
 * room and the order in the home, business properties, a product reference, a standard config and
 * the activation time. It also has accessors for inherited fields such as productVer, dps and
 * dpsTime. Two methods, getDeviceTopo and getCommunication, wrap inherited values in small nested
 * objects.
 */
package com.calverex.smart.interior.device.bean;

import com.calverex.smart.home.sdk.bean.DeviceBizPropBean;
import com.calverex.smart.home.sdk.bean.ProductRefBean;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.ProductStandardConfig;

import java.util.Map;

/** A device as the cloud lists it for a home, with the details and orders the SDK adds. */
public class DeviceRespBean extends DeviceBean {
    private boolean isShare;
    private int displayOrder;
    /**
     * Kept apart from displayOrder: one device can be, for example, 3rd in its room and 10th in
     * the home.
     */
    private int homeDisplayOrder;
    private DeviceBizPropBean deviceBizPropBean;
    private ProductRefBean productRefBean;
    private ProductStandardConfig productStandardConfig;
    /** When the device was activated, in seconds. */
    private long activeTime;

    /**
     * Reads productVer, which is inherited from DeviceBean.
     */
    public String getProductVer() {
        return productVer;
    }

    /**
     * Named getIsShare rather than isShare.
     */
    public boolean getIsShare() {
        return isShare;
    }

    public void setIsShare(boolean isShare) {
        this.isShare = isShare;
    }

    /** The order within its room. */
    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    /** The order within the home. */
    public int getHomeDisplayOrder() {
        return homeDisplayOrder;
    }

    public void setHomeDisplayOrder(int homeDisplayOrder) {
        this.homeDisplayOrder = homeDisplayOrder;
    }

    public DeviceBizPropBean getDeviceBizPropBean() {
        return deviceBizPropBean;
    }

    public void setDeviceBizPropBean(DeviceBizPropBean deviceBizPropBean) {
        this.deviceBizPropBean = deviceBizPropBean;
    }

    public ProductRefBean getProductRefBean() {
        return productRefBean;
    }

    public void setProductRefBean(ProductRefBean productRefBean) {
        this.productRefBean = productRefBean;
    }

    public ProductStandardConfig getProductStandardConfig() {
        return productStandardConfig;
    }

    public void setProductStandardConfig(ProductStandardConfig productStandardConfig) {
        this.productStandardConfig = productStandardConfig;
    }

    /**
     * Returns the inherited map itself, so changes through it change this device's dps.
     */
    public Map<String, Object> getDps() {
        return dps;
    }

    /**
     * Stores the map passed in, not a copy.
     */
    public void setDps(Map<String, Object> dps) {
        this.dps = dps;
    }

    /**
     * The inherited map of times, keyed like dps.
     */
    public Map<String, Long> getDpsTime() {
        return dpsTime;
    }

    public void setDpsTime(Map<String, Long> dpsTime) {
        this.dpsTime = dpsTime;
    }

    public long getActiveTime() {
        return activeTime;
    }

    public void setActiveTime(long activeTime) {
        this.activeTime = activeTime;
    }

    /** The device's place in the gateway topology. */
    public DeviceTopoMoudle getDeviceTopo() {
        // A new object each call, so changing it does not change this device.
        DeviceTopoMoudle topo = new DeviceTopoMoudle();
        // Only parentDevId is filled from the inherited field.
        topo.parentDevId = parentDevId;
        return topo;
    }

    public CommunicationModule getCommunication() {
        CommunicationModule communication = new CommunicationModule();
        // Filled from getCommunicationId, which is inherited from DeviceBean.
        communication.communicationNode = getCommunicationId();
        return communication;
    }

    public static class DeviceTopoMoudle {
        public String parentDevId;

        public String getParentDevId() {
            return parentDevId;
        }
    }

    /** The node whose link carries the device's messages. */
    public static class CommunicationModule {
        public String communicationNode;

        public String getCommunicationNode() {
            return communicationNode;
        }
    }

    /** One channel to reach a device on. */
    public static class CommunicationModuleT {
        /**
         * A channel number, as in CommunicationEnum's getType; nothing here checks it.
         */
        public int type;

        public void setType(int type) {
            this.type = type;
        }
    }
}
