/*
 * Caches the SDK's device data in concurrent maps, so lookups and updates can come from any
 * thread. The maps are keyed by device id, group id, mesh id, product id plus version, and product
 * id. Putting a device subscribes its MQTT topic and opens its LAN channel, and the
 * DeviceEventCenter that the store owns hears a new addition or any removal. A listener registered
 * in the constructor writes reported dps into cached devices. queryDev fetches one device from the
 * cloud and stores it like any other put.
 */
package com.calverex.smart.home.sdk;

import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.core.PluginManager;
import com.calverex.sdk.device.analysis.ConnectStatusManager;
import com.calverex.sdk.hardware.HardwareManager;
import com.calverex.sdk.home.cache.ThingHomeRelationCacheManager;
import com.calverex.sdk.yu.api.IYuPlugin;
import com.calverex.smart.android.base.ApiParams;
import com.calverex.smart.android.hardware.LanDeviceCache;
import com.calverex.smart.android.mqtt.IThingMqttRetainChannelListener;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.home.sdk.bean.ProductRefBean;
import com.calverex.smart.interior.api.IThingBlePlugin;
import com.calverex.smart.interior.device.IDeviceMqttProtocolListener;
import com.calverex.smart.interior.device.IThingHardwareOnlineStatusListener;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.interior.device.bean.GroupRespBean;
import com.calverex.smart.mqtt.ThingMqttServer;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.api.IThingDeviceListManager;
import com.calverex.smart.sdk.bean.BlueMeshBean;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.GroupBean;
import com.calverex.smart.sdk.bean.ProductBean;
import com.calverex.smart.sdk.bean.ProductPanelInfoBean;
import com.calverex.smart.sdk.bean.ProductStandardConfig;
import com.calverex.smart.sdk.bean.SigMeshBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's device data in memory: devices, groups and meshes, products by id and version, and
 * each product's standard config, refs and panel info.
 */
public final class ThingHomeDataStore implements IThingDeviceListManager, IThingBlePlugin.IThingBeaconManager {
    /** Fetches one device. */
    public static final String API_DEVICE_GET = "thing.m.device.get";
    /**
     * Keyed by devId, so a later put with the same id replaces the bean.
     */
    private final Map<String, DeviceBean> devices = new ConcurrentHashMap<>();
    private final Map<Long, GroupBean> groups = new ConcurrentHashMap<>();
    private final Map<String, BlueMeshBean> meshes = new ConcurrentHashMap<>();
    /**
     * The key is the product id, "/" and the version, for example "p1/1.0". Each version of a
     * product is therefore kept apart.
     */
    private final Map<String, ProductBean> products = new ConcurrentHashMap<>();
    private final Map<String, ProductStandardConfig> standardConfigs = new ConcurrentHashMap<>();
    private final Map<String, ProductRefBean> productRefs = new ConcurrentHashMap<>();
    private final Map<String, ProductPanelInfoBean> panelInfos = new ConcurrentHashMap<>();
    /**
     * The center keeps this store so that onDpUpdate can reach the cached devices.
     */
    private final DeviceEventCenter eventCenter = new DeviceEventCenter(this);

    /**
     * Maps each caller's listener to the channel wrapper registered for it, so that unregistering
     * can find and remove that exact wrapper.
     */
    private final Map<IDeviceMqttProtocolListener<?>, IThingMqttRetainChannelListener> protocolListeners =
            new ConcurrentHashMap<>();

    /** A device's dp report updates its dps on the SDK's MQTT channel. */
    public ThingHomeDataStore() {
        // Registered for the store's lifetime. Messages without reported dps, or for devices not
        // in the map, are ignored. The update time comes from the local clock, not from the
        // message.
        ThingMqttServer.INSTANCE.registerMqttRetainChannelListener(message -> {
            JSONObject dps = ThingSmartDevice.reportedDps(message);
            DeviceBean device = devices.get(message.getDataId());
            if (dps != null && device != null) {
                device.updateDps(dps, System.currentTimeMillis());
            }
        });
    }

    @Override
    public DeviceBean getDeviceBean(String devId) {
        // A null id returns null here, because ConcurrentHashMap.get would throw on a null key.
        return devId == null ? null : devices.get(devId);
    }

    /**
     * The SDK's MQTT channel then hears what the device sends, and its LAN channel opens once it is
     * heard on the LAN; a new device is told as added.
     */
    public void putDeviceBean(DeviceBean deviceBean) {
        // put returns the previous bean, so null means the id is new. A replaced bean still gets
        // its topic subscribed and its channel opened again, but no added event.
        boolean added = devices.put(deviceBean.devId, deviceBean) == null;
        ThingMqttServer.INSTANCE.subscribe(ThingMqttServer.deviceTopic(deviceBean.devId), null);
        HardwareManager.getInstance().openChannel(deviceBean.devId);
        if (added) {
            eventCenter.onAdded(deviceBean.devId);
        }
    }

    /** The sub-device with this node id on the gateway, or null. */
    public DeviceBean getSubDeviceBeanByNodeId(String parentDevId, String nodeId) {
        for (DeviceBean device : devices.values()) {
            // A linear scan in which both ids must match. A null argument matches nothing, and the
            // first match found is returned.
            if (nodeId != null && nodeId.equals(device.nodeId) && parentDevId != null && parentDevId.equals(device.parentDevId)) {
                return device;
            }
        }
        return null;
    }

    public void removeDeviceBean(String devId) {
        // Only a removal that actually found a device fires the event, so removing the same id
        // twice notifies once.
        if (devices.remove(devId) != null) {
            eventCenter.onRemoved(devId);
        }
    }

    /** The device as the cloud listed it, or null when it was not loaded from a home's list. */
    public DeviceRespBean getDevRespBean(String devId) {
        DeviceBean device = getDeviceBean(devId);
        // instanceof also turns a device that isn't in the store into null.
        return device instanceof DeviceRespBean ? (DeviceRespBean) device : null;
    }

    /**
     * Each device keeps its product, when the product is already here. A device already loaded
     * has its cloud online flag and its dps reconciled with the loaded one.
     */
    @Override
    public void addDevList(List<DeviceRespBean> deviceList) {
        for (DeviceRespBean device : deviceList) {
            // The product is attached only if that exact id and version are already loaded. A
            // product loaded later is not attached afterwards.
            if (device.productBean == null) {
                device.productBean = getProductBeanByVer(device.productId, device.productVer);
            }
            // loaded is the bean stored now, or null for a new device. It has to be read before
            // putDeviceBean replaces it, which is why both merges run first.
            DeviceRespBean loaded = getDevRespBean(device.devId);
            ConnectStatusManager.INSTANCE.updateDevCloudOnline(device, loaded);
            ConnectStatusManager.INSTANCE.mergeDeviceRespBeanDps(device, loaded);
            putDeviceBean(device);
        }
    }

    public GroupBean getGroupBean(long groupId) {
        return groups.get(groupId);
    }

    /** The group's devices that are loaded, as the home's relations list them, or null for a group that is not. */
    public List<DeviceBean> getDeviceBeanList(long groupId) {
        // Membership comes from the relation cache; this store's groups map only decides whether
        // the id is known.
        return groups.containsKey(groupId) ? ThingHomeRelationCacheManager.getInstance().getGroupDeviceList(groupId) : null;
    }

    public GroupRespBean getGroupRespBean(long groupId) {
        GroupBean group = groups.get(groupId);
        return group instanceof GroupRespBean ? (GroupRespBean) group : null;
    }

    public void addGroupList(List<? extends GroupBean> groupList) {
        for (GroupBean group : groupList) {
            // Keyed by group id, so a later group with the same id replaces the earlier one.
            groups.put(group.id, group);
        }
    }

    public BlueMeshBean getMeshBean(String meshId) {
        return meshId == null ? null : meshes.get(meshId);
    }

    public void updateBuleMesh(List<BlueMeshBean> meshList) {
        for (BlueMeshBean mesh : meshList) {
            meshes.put(mesh.meshId, mesh);
        }
    }

    /** The Yu plugin sets up its channel for each sig mesh. */
    public void updateSigMesh(List<SigMeshBean> meshList) {
        // The plugin is looked up once per call. Without it, the meshes are still stored, just
        // with no channel set up.
        IYuPlugin yuPlugin = PluginManager.service(IYuPlugin.class);
        for (SigMeshBean mesh : meshList) {
            meshes.put(mesh.meshId, mesh);
            if (yuPlugin != null) {
                yuPlugin.onMeshChanged(mesh);
            }
        }
    }

    @Override
    public void updateBeaconMesh(List<BlueMeshBean> beacons) {
        // Beacon meshes share the mesh map, so a beacon and a mesh with the same id overwrite each
        // other.
        updateBuleMesh(beacons);
    }

    @Override
    public ProductBean getProductBeanByVer(String productId, String productVer) {
        // This needs the exact version; getProductBean finds any version.
        return products.get(productId + "/" + productVer);
    }

    public void putProductBean(ProductBean productBean) {
        products.put(productBean.id + "/" + productBean.ver, productBean);
    }

    @Override
    public void addProductList(List<ProductBean> productList) {
        for (ProductBean product : productList) {
            putProductBean(product);
        }
    }

    @Override
    public ProductStandardConfig getStandardProductConfig(String productId) {
        return productId == null ? null : standardConfigs.get(productId);
    }

    public void putStandardProductConfig(String productId, ProductStandardConfig config) {
        standardConfigs.put(productId, config);
    }

    @Override
    public void putStandardProductConfig(ArrayList<ProductStandardConfig> configs) {
        for (ProductStandardConfig config : configs) {
            putStandardProductConfig(config.productId, config);
        }
    }

    @Override
    public List<ProductStandardConfig> getAllStandardProductConfigsFromLocal() {
        // Returns a copy, so callers cannot change the map, and later puts don't show up in the
        // list.
        return new ArrayList<>(standardConfigs.values());
    }

    @Override
    public ProductRefBean getProductRefBean(String productId) {
        return productId == null ? null : productRefs.get(productId);
    }

    @Override
    public List<ProductRefBean> getAllProductRefListFromLocal() {
        return new ArrayList<>(productRefs.values());
    }

    @Override
    public void putProductRefList(ArrayList<ProductRefBean> productRefList) {
        for (ProductRefBean productRef : productRefList) {
            productRefs.put(productRef.id, productRef);
        }
    }

    @Override
    public ProductPanelInfoBean getDeviceProductPanelInfoBean(String productId) {
        return productId == null ? null : panelInfos.get(productId);
    }

    @Override
    public void putDeviceProductPanelInfoBean(String productId, ProductPanelInfoBean panelInfo) {
        // A null productId falls back to the panel info's own productId as the key.
        panelInfos.put(productId == null ? panelInfo.productId : productId, panelInfo);
    }

    public DeviceEventCenter getEventCenter() {
        return eventCenter;
    }

    /** Hands each MQTT message of the bean's protocol, the number in its class name (MQ_205_...), on as the bean. */
    @Override
    public <T> void registerDeviceMqttListener(Class<T> type, IDeviceMqttProtocolListener<T> listener) {
        // For example, a class named MQ_205_Foo splits into MQ, 205 and Foo. The listener then
        // gets protocol 205 messages, with their data object converted to that class. A name whose
        // second part is not a number makes parseInt throw NumberFormatException before anything
        // is registered.
        int protocol = Integer.parseInt(type.getSimpleName().split("_")[1]);
        IThingMqttRetainChannelListener channelListener = message -> {
            if (message.getProtocol() == protocol) {
                listener.onResult(message.getData().getObject("data", type));
            }
        };
        // The map is keyed by listener alone, so the type plays no part in unregistering.
        protocolListeners.put(listener, channelListener);
        ThingMqttServer.INSTANCE.registerMqttRetainChannelListener(channelListener);
    }

    @Override
    public <T> void unRegisterDeviceMqttListener(Class<T> type, IDeviceMqttProtocolListener<T> listener) {
        // remove returns the wrapper or null, so unregistering an unknown listener does nothing.
        IThingMqttRetainChannelListener channelListener = protocolListeners.remove(listener);
        if (channelListener != null) {
            ThingMqttServer.INSTANCE.removeMqttRetainChannelListener(channelListener);
        }
    }

    public List<DeviceBean> getDeviceList() {
        // Returns a snapshot copy, which later additions and removals don't change.
        return new ArrayList<>(devices.values());
    }

    /** The sub-device with this node id on the gateway, as the cloud listed it. */
    public DeviceRespBean getSubDev(String gwId, String nodeId) {
        DeviceBean device = getSubDeviceBeanByNodeId(gwId, nodeId);
        return device instanceof DeviceRespBean ? (DeviceRespBean) device : null;
    }

    /** Any loaded version of the product. */
    public ProductBean getProductBean(String productId) {
        // When several versions are loaded, whichever the map yields first is returned.
        for (ProductBean product : products.values()) {
            if (product.id.equals(productId)) {
                return product;
            }
        }
        return null;
    }

    @Override
    public void queryDev(String devId, IThingDataCallback<DeviceBean> callback) {
        // Home id 0 means no gid is set on the request.
        queryDev(0, devId, callback);
    }

    /** A home id of 0 leaves the home out. */
    @Override
    public void queryDev(long homeId, String devId, IThingDataCallback<DeviceBean> callback) {
        ApiParams params = new ApiParams(API_DEVICE_GET, "1.0", true);
        params.putPostData("devId", devId);
        if (homeId != 0) {
            params.setGid(homeId);
        }
        new Business().asyncRequest(params, DeviceRespBean.class, new Business.ResultListener<DeviceRespBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, DeviceRespBean bizResult, String apiName) {
                // The response's error code and message go straight to the callback, and nothing
                // is cached.
                callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, DeviceRespBean device, String apiName) {
                // The product is attached the same way as in addDevList, but nothing is merged
                // with a loaded bean. The fetched bean replaces the cached one wholesale.
                if (device.productBean == null) {
                    device.productBean = getProductBeanByVer(device.productId, device.productVer);
                }
                putDeviceBean(device);
                callback.onSuccess(device);
            }
        });
    }

    @Override
    public void registerThingHardwareOnlineStatusListener(IThingHardwareOnlineStatusListener listener) {
        // Hands the listener to the LAN device cache; this store keeps no reference to it.
        LanDeviceCache.INSTANCE.addOnlineStatusListener(listener);
    }
}
