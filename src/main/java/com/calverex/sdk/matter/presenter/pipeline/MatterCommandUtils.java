/*
 * Builds the JSON commands sent over a device's pipeline and reads the device's answers into
 * beans. read takes cluster and attribute ids in pairs and wraps them as endpoint 0 paths in a
 * read_attributes command, while invoke builds a cluster command on endpoint 0. Every command gets
 * a fresh seq from one shared counter, which BaseMatterDevice matches against the answer.
 * parseAttributesCommand and warpBaseAttributes work in the other direction, picking known
 * cluster/attribute pairs out of the answer's attribute list.
 */
package com.calverex.sdk.matter.presenter.pipeline;

import chip.devicecontroller.ChipDeviceController;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.matter.presenter.pipeline.bean.MatterFabricAttributeBean;
import com.calverex.sdk.matterlib.MatterDeviceCache;
import com.calverex.sdk.matterlib.MatterQrCodeEncoder;
import com.calverex.sdk.matterlib.MatterSetupPayload;
import com.calverex.smart.sdk.api.IThingMatterMultipleFabricDevice;
import com.calverex.smart.sdk.bean.OperationalFabricInfo;
import com.calverex.smart.sdk.bean.ThingMatterAttributeBasicInfo;
import com.calverex.smart.sdk.bean.ThingMatterDeviceBean;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import matter.onboardingpayload.DiscoveryCapability;

/**
 * The Matter commands that a device or its gateway runs for the app over its pipeline
 * ("matter_command"): attribute reads, {command: read_attributes, seq, attributes: [{endpointId,
 * clusterId, attributeId}]}, answered with each path and its value; and cluster commands,
 * {command: invoke, seq, endpointId, clusterId, commandId, fields}, answered with a status and
 * what the command gives.
 */
public enum MatterCommandUtils {
    INSTANCE;
    /**
     * A single counter for the whole process, so seq values never repeat within a run, whatever
     * prefix they carry.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();
    /** Basic Information attributes by id, as ThingMatterAttributeBasicInfo names them. */
    private static final Map<Integer, String> BASIC_INFO = new HashMap<>();

    static {
        // The array index is the attribute id and each entry is the bean field it fills. Null
        // entries mark ids that are left out of reads and parsing, so 14 ids between 1 and 18 are
        // used.
        String[] names = {null, "vendorName", "vendorId", "productName", "productId", "nodeLabel", "location",
                "hardwareVersion", "hardwareVersionString", "softwareVersion", "softwareVersionString", null, null,
                "productURL", "productLabel", "serialNumber", null, null, "uniqueId"};
        for (int id = 0; id < names.length; id++) {
            if (names[id] != null) {
                BASIC_INFO.put(id, names[id]);
            }
        }
    }

    /** A sequence number for one request to the device, unique in this run. */
    public static String getSeqString(String devId) {
        // The prefix is whatever the caller passes: "read", "invoke" or a device id, giving for
        // example "read_7".
        return devId + "_" + SEQ.incrementAndGet();
    }

    private static JSONObject path(long clusterId, long attributeId) {
        // Ordered, so the path serializes as endpointId, clusterId, attributeId.
        JSONObject path = new JSONObject(true);
        path.put("endpointId", 0);
        path.put("clusterId", clusterId);
        path.put("attributeId", attributeId);
        return path;
    }

    private JSONObject read(long... clusterAndAttribute) {
        JSONArray paths = new JSONArray();
        // Arguments come as cluster, attribute pairs, so their count must be even; read(a, 1, b,
        // 2) gives two paths in that order.
        for (int i = 0; i < clusterAndAttribute.length; i += 2) {
            paths.add(path(clusterAndAttribute[i], clusterAndAttribute[i + 1]));
        }
        return createReadCommand(paths);
    }

    private static JSONObject invoke(long clusterId, long commandId, JSONObject fields) {
        JSONObject command = new JSONObject(true);
        command.put("command", "invoke");
        // Commands built here get an "invoke_" seq; getOpenParingWindowCommand replaces it with
        // one prefixed by the device id.
        command.put("seq", getSeqString("invoke"));
        command.put("endpointId", 0);
        command.put("clusterId", clusterId);
        command.put("commandId", commandId);
        command.put("fields", fields);
        return command;
    }

    /** The path of the Fabrics attribute. */
    public Map<String, Object> readFabricInfoAttr() {
        // Returned as a Map, which a JSONObject already is, so callers can put it straight into a
        // path list of their own.
        return path(ChipDeviceController.OPERATIONAL_CREDENTIALS, 1);
    }

    public JSONObject createReadCommand(JSONArray paths) {
        JSONObject command = new JSONObject(true);
        command.put("command", "read_attributes");
        command.put("seq", getSeqString("read"));
        command.put("attributes", paths);
        return command;
    }

    /** The network, the fabric slots, the window and the device's vendor and product. */
    public JSONObject getEnhancedData() {
        // parseAttributesCommand fills ssidName, multiModeDev, supportedFabrics,
        // supportedFabricsUsed, windowStatus, currentDevVendorId and currentProductId from the
        // answers to these seven paths.
        return read(ChipDeviceController.NETWORK_COMMISSIONING, 1, ChipDeviceController.NETWORK_COMMISSIONING, 0xFFFC,
                ChipDeviceController.OPERATIONAL_CREDENTIALS, 2, ChipDeviceController.OPERATIONAL_CREDENTIALS, 3,
                ChipDeviceController.ADMINISTRATOR_COMMISSIONING, 0,
                ChipDeviceController.BASIC_INFORMATION, 2, ChipDeviceController.BASIC_INFORMATION, 4);
    }

    /** The fabrics, the current fabric's index and the device's vendor and product. */
    public JSONObject readFabricInfo(boolean fabricFiltered) {
        JSONObject command = read(ChipDeviceController.OPERATIONAL_CREDENTIALS, 1, ChipDeviceController.OPERATIONAL_CREDENTIALS, 5,
                ChipDeviceController.BASIC_INFORMATION, 2, ChipDeviceController.BASIC_INFORMATION, 4);
        // Added as a top-level flag of the command, alongside the paths.
        command.put("fabricFiltered", fabricFiltered);
        return command;
    }

    public JSONObject readCurrentFabricIndex() {
        return read(ChipDeviceController.OPERATIONAL_CREDENTIALS, 5);
    }

    /** RevokeCommissioning. */
    public JSONObject closePairWindowCommand() {
        return invoke(ChipDeviceController.ADMINISTRATOR_COMMISSIONING, 2, new JSONObject());
    }

    /** RemoveFabric. */
    public JSONObject removeFabricIndex(Integer fabricIndex) {
        JSONObject fields = new JSONObject();
        fields.put("fabricIndex", fabricIndex);
        return invoke(ChipDeviceController.OPERATIONAL_CREDENTIALS, 0x0A, fields);
    }

    /** OpenCommissioningWindow with the passcode, for the fabric's vendor and index. */
    public JSONObject getOpenParingWindowCommand(String devId, IThingMatterMultipleFabricDevice.MultipleFabricPasscode passcode,
                                                 int vendorId, int fabricIndex) {
        JSONObject fields = new JSONObject(true);
        // Every field is copied from the passcode the cloud gave, so the window that opens matches
        // the setup codes built by generateSetupCodePayload.
        fields.put("commissioningTimeout", passcode.duration);
        fields.put("passcode", passcode.passcode);
        fields.put("discriminator", passcode.discriminator);
        fields.put("iterations", passcode.iteration);
        fields.put("vendorId", vendorId);
        fields.put("fabricIndex", fabricIndex);
        JSONObject command = invoke(ChipDeviceController.ADMINISTRATOR_COMMISSIONING, 0, fields);
        // Overwrites the "invoke_" seq with one prefixed by the device id.
        command.put("seq", getSeqString(devId));
        return command;
    }

    /** The paths of the Basic Information attributes. */
    public JSONArray getBasicInfoData() {
        JSONArray paths = new JSONArray();
        // Sorted because the map's own order is not fixed, so paths always go out in ascending id
        // order.
        List<Integer> ids = new ArrayList<>(BASIC_INFO.keySet());
        Collections.sort(ids);
        for (int id : ids) {
            paths.add(path(ChipDeviceController.BASIC_INFORMATION, id));
        }
        return paths;
    }

    /** Splits the array into arrays of at most size elements, in order. */
    public List<JSONArray> groupJSONArray(JSONArray array, int size) {
        List<JSONArray> groups = new ArrayList<>();
        // size must be positive. For example, the 14 basic information paths with size 5 give
        // groups of 5, 5 and 4.
        for (int i = 0; i < array.size(); i += size) {
            groups.add(new JSONArray(array.subList(i, Math.min(i + size, array.size()))));
        }
        return groups;
    }

    /** The Basic Information attributes read (a path the device doesn't have comes without a value); null when there are none. */
    public ThingMatterAttributeBasicInfo warpBaseAttributes(JSONArray attributes) {
        JSONObject info = new JSONObject();
        for (int i = 0; i < attributes.size(); i++) {
            JSONObject attribute = attributes.getJSONObject(i);
            // Ids not in BASIC_INFO give null and are skipped, as are attributes from other
            // clusters.
            String name = BASIC_INFO.get(attribute.getIntValue("attributeId"));
            if (attribute.getLongValue("clusterId") == ChipDeviceController.BASIC_INFORMATION && name != null
                    && attribute.containsKey("value")) {
                // Collected under the bean's field names so that toJavaObject can fill the fields
                // by name.
                info.put(name, attribute.get("value"));
            }
        }
        // Null when no attribute matched, so a caller can tell "nothing read" apart from a bean
        // holding defaults.
        return info.isEmpty() ? null : info.toJavaObject(ThingMatterAttributeBasicInfo.class);
    }

    /** The device's answer to a read; null when it holds no attributes. */
    public MatterFabricAttributeBean parseAttributesCommand(String result, String devId) {
        // result is the answer text BaseMatterDevice delivers; its data object holds the
        // attributes list.
        JSONObject data = JSON.parseObject(result).getJSONObject("data");
        JSONArray attributes = data == null ? null : data.getJSONArray("attributes");
        if (attributes == null) {
            return null;
        }
        MatterFabricAttributeBean bean = new MatterFabricAttributeBean();
        ThingMatterDeviceBean device = MatterDeviceCache.getInstance().getMatterDeviceBean(devId);
        for (int i = 0; i < attributes.size(); i++) {
            JSONObject attribute = attributes.getJSONObject(i);
            // Keys are compared as decimal "cluster/attribute" strings, for example the network
            // commissioning constant followed by "/1".
            String key = attribute.getLongValue("clusterId") + "/" + attribute.getLongValue("attributeId");
            Object value = attribute.get("value");
            if (key.equals(ChipDeviceController.NETWORK_COMMISSIONING + "/1")) {
                JSONArray networks = (JSONArray) value;
                if (!networks.isEmpty()) {
                    // Only the first network is used; its networkID is Base64, and the decoded
                    // bytes become the SSID text in the platform default charset.
                    bean.ssidName = new String(Base64.getDecoder().decode(networks.getJSONObject(0).getString("networkID")));
                }
            } else if (key.equals(ChipDeviceController.NETWORK_COMMISSIONING + "/" + 0xFFFC)) {
                // Only bit 0 of the value is looked at.
                bean.multiModeDev = (((Number) value).intValue() & 1) != 0;
            } else if (key.equals(ChipDeviceController.OPERATIONAL_CREDENTIALS + "/2")) {
                bean.supportedFabrics = ((Number) value).intValue();
            } else if (key.equals(ChipDeviceController.OPERATIONAL_CREDENTIALS + "/3")) {
                bean.supportedFabricsUsed = ((Number) value).intValue();
            } else if (key.equals(ChipDeviceController.OPERATIONAL_CREDENTIALS + "/5")) {
                bean.currentFabricIndex = ((Number) value).intValue();
            } else if (key.equals(ChipDeviceController.ADMINISTRATOR_COMMISSIONING + "/0")) {
                // True only when the value is 0.
                bean.windowStatus = ((Number) value).intValue() == 0;
            } else if (key.equals(ChipDeviceController.BASIC_INFORMATION + "/2")) {
                bean.currentDevVendorId = ((Number) value).intValue();
            } else if (key.equals(ChipDeviceController.BASIC_INFORMATION + "/4")) {
                bean.currentProductId = ((Number) value).intValue();
            } else if (key.equals(ChipDeviceController.OPERATIONAL_CREDENTIALS + "/1")) {
                for (Object entry : (JSONArray) value) {
                    OperationalFabricInfo info = ((JSONObject) entry).toJavaObject(OperationalFabricInfo.class);
                    // A fabric is marked current only when both its fabric id and its node id
                    // match the cached device; without a cached device, no fabric is marked.
                    info.isCurrent = device != null && info.fabricId != null && info.fabricId == device.getFabricId()
                            && info.nodeId != null && info.nodeId == device.getNodeId();
                    bean.fabricInfoList.add(info);
                }
            }
        }
        return bean;
    }

    /** The setup codes of the window that the passcode opens. */
    public IThingMatterMultipleFabricDevice.SetupCodePayload generateSetupCodePayload(
            IThingMatterMultipleFabricDevice.MultipleFabricPasscode passcode) {
        MatterSetupPayload payload = new MatterSetupPayload();
        payload.setVersion(passcode.version);
        payload.setVendorId(passcode.vendorId);
        payload.setProductId(passcode.pid);
        payload.setDiscriminator(passcode.discriminator);
        payload.setSetupPinCode(passcode.passcode);
        // Only on-network discovery is set in the payload.
        payload.setDiscoveryCapabilities(Collections.singleton(DiscoveryCapability.ON_NETWORK));
        MatterQrCodeEncoder encoder = new MatterQrCodeEncoder();
        // The QR text and the manual code are encoded from the same payload, so both describe the
        // same window.
        return new IThingMatterMultipleFabricDevice.SetupCodePayload(encoder.encodePayload(payload), encoder.encodeManualCode(payload));
    }
}
