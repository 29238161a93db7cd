// Stand-in for the Matter controller library (connectedhomeip's Java device controller and its
// native layer: not on Maven Central, a host for devices, not rebuilt) and for the Matter devices
// it reaches. A device is made by the host with device(discriminator, pin): its vendor and
// product, its address on the network, whether it is a Thread device and a small attribute state
// by endpoint, cluster and attribute; its fabrics, ACL, network and commissioning window follow
// from what the controllers do. Commissioning completes for the node id it was given when the
// discriminator and PIN match (an unknown discriminator is never found, a wrong PIN fails the
// PASE session; a PASE session opened on its own reports its end with onPairingComplete), asks the NOC chain issuer for the node's certificates when one is set, installs
// the fabric, reports "SendNOC", joins the network given and completes. A PASE session that is not
// used for 15 s ends. Operational sessions reach the nodes that are on the controller's fabric and
// reachable. Every answer comes on the main thread. The compressed fabric id is the first 8 bytes
// of SHA-256(root certificate, fabric id). A device put on MQTT with answerOnMqtt also runs the
// app's Matter commands there ("matter_command": read_attributes and invoke) as its first fabric.
package chip.devicecontroller;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.matterlib.MatterQrCodeEncoder;
import com.calverex.sdk.matterlib.MatterSetupPayload;

import chip.devicecontroller.model.AttributeWriteRequest;
import chip.devicecontroller.model.ChipAttributePath;
import chip.devicecontroller.model.NodeState;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import cloud.MqttBroker;

import matter.onboardingpayload.DiscoveryCapability;

public class ChipDeviceController {
    public static final long DESCRIPTOR = 0x1D;
    public static final long ACCESS_CONTROL = 0x1F;
    public static final long BASIC_INFORMATION = 0x28;
    public static final long POWER_SOURCE = 0x2F;
    public static final long GENERAL_COMMISSIONING = 0x30;
    public static final long NETWORK_COMMISSIONING = 0x31;
    public static final long ADMINISTRATOR_COMMISSIONING = 0x3C;
    public static final long OPERATIONAL_CREDENTIALS = 0x3E;
    /** The PASE session failed: wrong PIN. */
    public static final long ERROR_PASE = 0x38;
    /** The device couldn't join the network it was given. */
    public static final long ERROR_NETWORK = 0x2D;
    /** The node id is not being commissioned, or no NOC chain came. */
    public static final int ERROR_INCORRECT_STATE = 3;
    private static final long PASE_IDLE_MS = 15000;
    /** The status of a path that the device doesn't have, in its answers over MQTT. */
    private static final int UNSUPPORTED_ATTRIBUTE = 0x86;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<Integer, Device> DEVICES = new ConcurrentHashMap<>();
    private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<>();
    private static long lastPointer;

    final ControllerParams params;
    private final long compressedFabricId;
    private NOCChainIssuer nocChainIssuer;
    private CompletionListener completionListener;
    /** The PASE session of each node being commissioned. */
    private final Map<Long, Session> commissionees = new ConcurrentHashMap<>();
    private Session awaitingNoc;
    private volatile boolean closed;

    public ChipDeviceController(ControllerParams params) {
        this.params = params;
        compressedFabricId = compress(params.rootCertificate, params.fabricId);
    }

    /** The host's device with this discriminator, made with the PIN on first use. */
    public static Device device(int discriminator, long pin) {
        return DEVICES.computeIfAbsent(discriminator, d -> new Device(discriminator, pin));
    }

    public interface NOCChainIssuer {
        void onNOCChainGenerationNeeded(CSRInfo csrInfo, AttestationInfo attestationInfo);
    }

    public interface CompletionListener {
        void onPairingComplete(long errorCode);

        void onReadCommissioningInfo(int vendorId, int productId, int wifiEndpointId, int threadEndpointId);

        void onCommissioningStatusUpdate(long nodeId, String stage, long errorCode);

        void onCommissioningComplete(long nodeId, long errorCode);
    }

    public void setNOCChainIssuer(NOCChainIssuer issuer) {
        nocChainIssuer = issuer;
    }

    public void setCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }

    public long getCompressedFabricId() {
        return compressedFabricId;
    }

    /** Opens a PASE session over the BLE connection; the stand-in's connection id is the device's discriminator. */
    public void establishPaseConnection(long deviceId, int connId, long setupPincode) {
        pase(deviceId, DEVICES.get(connId), setupPincode);
    }

    /** Opens a PASE session to the device at the address on the network. */
    public void establishPaseConnection(long deviceId, String address, int port, long setupPincode) {
        for (Device device : DEVICES.values()) {
            if (address.equals(device.address) && port == device.port) {
                pase(deviceId, device, setupPincode);
            }
        }
    }

    private void pase(long deviceId, Device device, long setupPincode) {
        if (closed || device == null) {
            return; // not found: the search goes on until the caller gives up
        }
        if (device.pin == setupPincode) {
            commissionees.put(deviceId, new Session(device, null, deviceId, this).pase());
        }
        answer(() -> completionListener.onPairingComplete(device.pin == setupPincode ? 0 : ERROR_PASE));
    }

    /** Commissions the device on the network at the address: PASE, credentials, done. */
    public void pairDeviceWithAddress(long deviceId, String address, int port, int discriminator, long pinCode, byte[] csrNonce) {
        Device device = DEVICES.get(discriminator);
        if (closed || device == null || !address.equals(device.address) || port != device.port) {
            return; // not found: the search goes on until the caller gives up
        }
        if (device.pin != pinCode) {
            answer(() -> completionListener.onCommissioningComplete(deviceId, ERROR_PASE));
            return;
        }
        // No onPairingComplete(0) comes on this path, where the library reports the finished PASE
        // session through it before commissioning goes on; csrNonce is never read.
        Session pase = new Session(device, null, deviceId, this).pase();
        commissionees.put(deviceId, pase);
        commission(pase, null);
    }

    /** Commissions the device of the node's PASE session onto the network given. */
    public void commissionDevice(long deviceId, byte[] csrNonce, NetworkCredentials credentials) {
        Session pase = commissionees.get(deviceId);
        if (closed || pase == null) {
            answer(() -> completionListener.onCommissioningComplete(deviceId, ERROR_INCORRECT_STATE));
            return;
        }
        commission(pase, credentials);
    }

    private void commission(Session pase, NetworkCredentials credentials) {
        pase.credentials = credentials;
        Device device = pase.device;
        answer(() -> {
            completionListener.onReadCommissioningInfo(device.vendorId, device.productId, device.thread ? -1 : 0, device.thread ? 0 : -1);
            if (nocChainIssuer == null) {
                installNoc(pase, params);
            } else {
                awaitingNoc = pase;
                nocChainIssuer.onNOCChainGenerationNeeded(new CSRInfo(device.csr(pase.nodeId)), new AttestationInfo());
            }
        });
    }

    /** The NOC chain for the node waiting for it; 0 when it is taken. */
    public int onNOCChainGeneration(ControllerParams chain) {
        Session pase = awaitingNoc;
        // Only the presence of an operational certificate is checked, where a device refuses a NOC
        // that doesn't chain to its root or match the CSR it sent.
        if (closed || pase == null || chain.operationalCertificate == null || chain.operationalCertificate.length == 0) {
            return ERROR_INCORRECT_STATE;
        }
        awaitingNoc = null;
        installNoc(pase, chain);
        return 0;
    }

    private void installNoc(Session pase, ControllerParams chain) {
        // The fabric id and vendor id come from this controller's params and the node id from the
        // commissioning call, not from the chain, where a device reads its fabric id and node id
        // out of the NOC.
        pase.fabric = pase.device.addFabric(chain.rootCertificate, params.fabricId, pase.nodeId, chain.adminSubject, params.controllerVendorId);
        answer(() -> {
            // SendNOC is the only stage reported, where the library reports each commissioning
            // stage in turn.
            completionListener.onCommissioningStatusUpdate(pase.nodeId, "SendNOC", 0);
            answer(() -> {
                long error = pase.device.join(pase.credentials);
                completionListener.onCommissioningComplete(pase.nodeId, error);
            });
        });
    }

    public long getDeviceBeingCommissionedPointer(long nodeId) {
        Session pase = commissionees.get(nodeId);
        return pase == null ? 0 : pase.pointer;
    }

    public void stopDevicePairing(long deviceId) {
        Session pase = commissionees.remove(deviceId);
        if (pase != null) {
            SESSIONS.remove(pase.pointer);
        }
    }

    /** Opens a CASE session to the node on this controller's fabric. */
    public void getConnectedDevicePointer(long nodeId, GetConnectedDeviceCallbackJni.GetConnectedDeviceCallback callback) {
        for (Device device : DEVICES.values()) {
            for (Fabric fabric : device.fabrics) {
                if (!closed && device.reachable && fabric.compressedId == compressedFabricId && fabric.nodeId == nodeId) {
                    long pointer = new Session(device, fabric, nodeId, this).pointer;
                    answer(() -> callback.onDeviceConnected(pointer));
                    return;
                }
            }
        }
        // Fails at once when no reachable device has a matching fabric, where the library first
        // looks for the node on the network and fails only when that times out.
        answer(() -> callback.onConnectionFailure(nodeId, new Exception("node " + Long.toHexString(nodeId) + " not reachable")));
    }

    public void releaseOperationalDevicePointer(long devicePtr) {
        SESSIONS.remove(devicePtr);
    }

    /** Reads the paths; an attribute id of WILDCARD reads all that the device has of the cluster. */
    public void readAttributePath(ReportCallback callback, long devicePtr, List<ChipAttributePath> paths, int imTimeoutMs) {
        answer(() -> {
            NodeState state = new NodeState();
            for (ChipAttributePath path : paths) {
                try {
                    Session session = session(devicePtr);
                    // A wildcard lists only ids stored in attributes, where a device reports every
                    // attribute of the cluster. So on endpoint 0 of OPERATIONAL_CREDENTIALS it
                    // reads 2 but not 1, 3 or 5, which read answers itself.
                    List<Long> attributes = path.getAttributeId() == ChipAttributePath.WILDCARD
                            ? session.device.attributeIds(path.getEndpointId(), path.getClusterId())
                            : Collections.singletonList(path.getAttributeId());
                    for (long attribute : attributes) {
                        state.add(path.getEndpointId(), path.getClusterId(), attribute,
                                read(devicePtr, path.getEndpointId(), path.getClusterId(), attribute));
                    }
                } catch (Exception e) {
                    // One failing path ends the read with onError for it and no onReport, where a
                    // device gives that path a status and still reports the rest.
                    callback.onError(path, e);
                    return;
                }
            }
            callback.onReport(state);
        });
    }

    public void write(WriteAttributesCallback callback, long devicePtr, List<AttributeWriteRequest> requests,
                      int timedRequestTimeoutMs, int imTimeoutMs) {
        answer(() -> {
            for (AttributeWriteRequest request : requests) {
                try {
                    Device device = session(devicePtr).device;
                    ChipAttributePath path = request.path;
                    // Every path takes the value, where a device refuses a read-only or missing
                    // attribute. A value written to a path that read answers itself, such as
                    // 0/40/2 for the vendor id, is stored but never read back.
                    device.set(path.getEndpointId(), path.getClusterId(), path.getAttributeId(), JSON.parse(request.jsonValue));
                    callback.onResponse(path);
                } catch (Exception e) {
                    callback.onError(request.path, e);
                }
            }
        });
    }

    /** Opens an enhanced commissioning window with the PIN; answers the setup codes that it gives. */
    public void openPairingWindowWithPINCallback(long devicePtr, int duration, long iteration, int discriminator,
                                                 Long setupPinCode, OpenCommissioningCallback callback) {
        answer(() -> {
            try {
                Session session = session(devicePtr);
                session.fabric();
                // Duration and iteration are never read and the window stays open until revoked,
                // where a device closes it after the duration and answers Busy when a window is
                // already open.
                session.device.windowStatus = 1;
                MatterSetupPayload payload = new MatterSetupPayload();
                payload.setVendorId(session.device.vendorId);
                payload.setProductId(session.device.productId);
                payload.setDiscriminator(discriminator);
                payload.setSetupPinCode(setupPinCode);
                payload.setDiscoveryCapabilities(new HashSet<>(Collections.singleton(DiscoveryCapability.ON_NETWORK)));
                MatterQrCodeEncoder encoder = new MatterQrCodeEncoder();
                callback.onSuccess(session.nodeId, encoder.encodeManualCode(payload), encoder.encodePayload(payload));
            } catch (Exception e) {
                callback.onError((int) ERROR_INCORRECT_STATE, devicePtr);
            }
        });
    }

    public boolean isClosed() {
        return closed;
    }

    /** Ends the controller: its commissioning stops and it opens no more sessions. */
    public void close() {
        closed = true;
        for (Session pase : commissionees.values()) {
            SESSIONS.remove(pase.pointer);
        }
        commissionees.clear();
        awaitingNoc = null;
    }

    static void answer(Runnable runnable) {
        MAIN.post(runnable);
    }

    static Session session(long devicePtr) throws Exception {
        Session session = SESSIONS.get(devicePtr);
        long now = SystemClock.uptimeMillis();
        if (session != null && session.pase && now - session.lastUsed > PASE_IDLE_MS) {
            SESSIONS.remove(devicePtr);
            session.owner.commissionees.remove(session.nodeId);
            session = null;
        }
        if (session == null) {
            throw new Exception("no session " + devicePtr);
        }
        session.lastUsed = now;
        return session;
    }

    static Object read(long devicePtr, int endpointId, long clusterId, long attributeId) throws Exception {
        Session session = session(devicePtr);
        return session.device.read(session.fabric, endpointId, clusterId, attributeId);
    }

    static long compress(byte[] root, long fabricId) {
        try {
            // Hashes the whole root certificate (none counts as empty), where Matter derives the
            // compressed id with a KDF from the root's public key salted by the fabric id, so the
            // ids differ from a real controller's.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(root == null ? new byte[0] : root);
            digest.update(ByteBuffer.allocate(8).putLong(fabricId).array());
            return ByteBuffer.wrap(digest.digest()).getLong();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** What a session does on the device it reaches. */
    interface Command {
        void run(Session session) throws Exception;
    }

    /** A PASE session (no fabric until its NOC is in) or a CASE session on a fabric. */
    static final class Session {
        final Device device;
        final long nodeId;
        final ChipDeviceController owner;
        final long pointer;
        Fabric fabric;
        NetworkCredentials credentials;
        boolean pase;
        long lastUsed = SystemClock.uptimeMillis();

        Session(Device device, Fabric fabric, long nodeId, ChipDeviceController owner) {
            this.device = device;
            this.fabric = fabric;
            this.nodeId = nodeId;
            this.owner = owner;
            synchronized (SESSIONS) {
                pointer = ++lastPointer;
            }
            SESSIONS.put(pointer, this);
        }

        Session pase() {
            pase = true;
            return this;
        }

        Fabric fabric() throws Exception {
            if (fabric == null) {
                throw new Exception("the session has no fabric yet");
            }
            return fabric;
        }
    }

    static final class Fabric {
        int index;
        long fabricId;
        long nodeId;
        long compressedId;
        byte[] root;
        int vendorId;
        String label = "";
        final List<ChipStructs.AccessControlClusterAccessControlEntryStruct> acl = new CopyOnWriteArrayList<>();
    }

    /** A Matter device of the host. */
    public static final class Device {
        public final int discriminator;
        public final long pin;
        public String address;
        public int port;
        public int vendorId = 0xFFF1;
        public int productId = 0x8001;
        /** A Thread device, else a Wi-Fi one. */
        public boolean thread;
        /** Whether it answers on its operational network. */
        public boolean reachable = true;
        /** By "endpoint/cluster/attribute". */
        public final Map<String, Object> attributes = new ConcurrentHashMap<>();
        final List<Fabric> fabrics = new CopyOnWriteArrayList<>();
        /** 0: no commissioning window open, 1: an enhanced one. */
        public int windowStatus;
        private int lastFabricIndex;

        Device(int discriminator, long pin) {
            this.discriminator = discriminator;
            this.pin = pin;
            set(0, OPERATIONAL_CREDENTIALS, 2, 5);
            set(0, GENERAL_COMMISSIONING, 0, 0L);
        }

        public Device set(int endpointId, long clusterId, long attributeId, Object value) {
            attributes.put(endpointId + "/" + clusterId + "/" + attributeId, value);
            return this;
        }

        /** Puts the device on the controller's fabric as the node, as if that controller had commissioned it. */
        public void commissionInto(ChipDeviceController controller, long nodeId) {
            addFabric(controller.params.rootCertificate, controller.params.fabricId, nodeId, controller.params.adminSubject,
                    controller.params.controllerVendorId);
        }

        /** The fabrics' indexes and node ids, for the host to read back. */
        public Map<Integer, Long> fabricNodes() {
            Map<Integer, Long> nodes = new HashMap<>();
            for (Fabric fabric : fabrics) {
                nodes.put(fabric.index, fabric.nodeId);
            }
            return nodes;
        }

        /** The subjects of each ACL entry on the fabric with this index. */
        public List<List<Long>> aclSubjects(int fabricIndex) {
            List<List<Long>> subjects = new ArrayList<>();
            for (Fabric fabric : fabrics) {
                if (fabric.index == fabricIndex) {
                    for (ChipStructs.AccessControlClusterAccessControlEntryStruct entry : fabric.acl) {
                        subjects.add(entry.subjects);
                    }
                }
            }
            return subjects;
        }

        Fabric addFabric(byte[] root, long fabricId, long nodeId, long adminSubject, int vendorId) {
            Fabric fabric = new Fabric();
            // Nothing limits the fabric count or refuses a second fabric with the same root and
            // fabric id. A device answers TableFull past its supported fabrics, 5 here, and
            // FabricConflict for such a duplicate.
            fabric.index = ++lastFabricIndex;
            fabric.fabricId = fabricId;
            fabric.nodeId = nodeId;
            fabric.root = root;
            fabric.compressedId = compress(root, fabricId);
            fabric.vendorId = vendorId;
            ArrayList<Long> admins = new ArrayList<>();
            admins.add(adminSubject);
            fabric.acl.add(new ChipStructs.AccessControlClusterAccessControlEntryStruct(5, 2, admins, null, fabric.index));
            fabrics.add(fabric);
            return fabric;
        }

        void removeFabric(Integer index) throws Exception {
            for (Fabric fabric : fabrics) {
                if (index != null && fabric.index == index) {
                    fabrics.remove(fabric);
                    return;
                }
            }
            throw new Exception("no fabric " + index);
        }

        void writeAcl(Fabric fabric, List<ChipStructs.AccessControlClusterAccessControlEntryStruct> entries) {
            fabric.acl.clear();
            for (ChipStructs.AccessControlClusterAccessControlEntryStruct entry : entries) {
                fabric.acl.add(new ChipStructs.AccessControlClusterAccessControlEntryStruct(entry.privilege, entry.authMode,
                        entry.subjects, entry.targets, fabric.index));
            }
        }

        void closeWindow() {
            windowStatus = 0;
        }

        /** Joins the network: 0, or the error; an on-network device (no credentials) is already on one. */
        long join(NetworkCredentials credentials) {
            if (credentials == null) {
                return 0;
            }
            byte[] networkId;
            if (credentials.wiFiCredentials != null && !thread && credentials.wiFiCredentials.ssid != null
                    && !credentials.wiFiCredentials.ssid.isEmpty()) {
                networkId = credentials.wiFiCredentials.ssid.getBytes();
            } else if (credentials.threadCredentials != null && thread && credentials.threadCredentials.operationalDataset != null
                    && credentials.threadCredentials.operationalDataset.length > 0) {
                networkId = credentials.threadCredentials.operationalDataset;
            } else {
                return ERROR_NETWORK;
            }
            ArrayList<ChipStructs.NetworkCommissioningClusterNetworkInfoStruct> networks = new ArrayList<>();
            networks.add(new ChipStructs.NetworkCommissioningClusterNetworkInfoStruct(networkId, true));
            set(0, NETWORK_COMMISSIONING, 1, networks);
            return 0;
        }

        private static Fabric scoped(Fabric fabric) throws Exception {
            if (fabric == null) {
                throw new Exception("the session has no fabric yet");
            }
            return fabric;
        }

        /** Runs the app's Matter commands that come on the device's MQTT topic, as its first fabric. */
        public void answerOnMqtt(String devId) {
            MqttBroker.getInstance().subscribe("smart/device/in/" + devId, (topic, payload) -> {
                JSONObject request = JSON.parseObject(payload).getJSONObject("data");
                if (!"matter_command".equals(request.getString("reqType"))) {
                    return;
                }
                JSONObject command = request.getJSONObject("data");
                JSONObject body = new JSONObject(true);
                body.put("seq", command.getString("seq"));
                try {
                    body.putAll(run(command, fabrics.isEmpty() ? null : fabrics.get(0)));
                    body.put("status", 0);
                } catch (Exception e) {
                    body.put("status", 1);
                    body.put("error", e.getMessage());
                }
                JSONObject answer = new JSONObject(true);
                answer.put("reqType", "matter_command");
                answer.put("data", body);
                JSONObject message = new JSONObject(true);
                message.put("protocol", 23);
                message.put("data", answer);
                answer(() -> MqttBroker.getInstance().publish("smart/device/out/" + devId, message.toJSONString()));
            });
        }

        private JSONObject run(JSONObject command, Fabric fabric) throws Exception {
            JSONObject result = new JSONObject(true);
            if ("read_attributes".equals(command.getString("command"))) {
                JSONArray attributes = new JSONArray();
                for (Object item : command.getJSONArray("attributes")) {
                    JSONObject path = (JSONObject) ((JSONObject) item).clone();
                    try {
                        path.put("value", JSON.parse(JSON.toJSONString(read(fabric, path.getIntValue("endpointId"), path.getLongValue("clusterId"),
                                path.getLongValue("attributeId")))));
                    } catch (Exception e) {
                        path.put("status", UNSUPPORTED_ATTRIBUTE);
                    }
                    attributes.add(path);
                }
                result.put("attributes", attributes);
            } else if (command.getLongValue("clusterId") == ADMINISTRATOR_COMMISSIONING) {
                // Command id 0 opens the window and any other closes it, so an
                // OpenBasicCommissioningWindow (id 1) closes it, where a device would open a basic
                // window.
                windowStatus = command.getLongValue("commandId") == 0 ? 1 : 0;
            } else if (command.getLongValue("clusterId") == OPERATIONAL_CREDENTIALS && command.getLongValue("commandId") == 0x0A) {
                removeFabric(command.getJSONObject("fields").getInteger("fabricIndex"));
            } else {
                throw new Exception("unsupported command " + command);
            }
            return result;
        }

        byte[] csr(long nodeId) {
            // Not a signing request but 12 bytes of discriminator and node id, where a device
            // sends a DER-encoded PKCS #10 request.
            return ByteBuffer.allocate(12).putInt(discriminator).putLong(nodeId).array();
        }

        List<Long> attributeIds(int endpointId, long clusterId) {
            List<Long> ids = new ArrayList<>();
            String prefix = endpointId + "/" + clusterId + "/";
            for (String key : attributes.keySet()) {
                if (key.startsWith(prefix)) {
                    ids.add(Long.parseLong(key.substring(prefix.length())));
                }
            }
            Collections.sort(ids);
            return ids;
        }

        Object read(Fabric fabric, int endpointId, long clusterId, long attributeId) throws Exception {
            if (endpointId == 0 && clusterId == BASIC_INFORMATION && (attributeId == 2 || attributeId == 4)) {
                return attributeId == 2 ? vendorId : productId;
            } else if (endpointId == 0 && clusterId == OPERATIONAL_CREDENTIALS && attributeId == 1) {
                ArrayList<ChipStructs.OperationalCredentialsClusterFabricDescriptorStruct> list = new ArrayList<>();
                for (Fabric f : fabrics) {
                    list.add(new ChipStructs.OperationalCredentialsClusterFabricDescriptorStruct(f.root, f.vendorId,
                            f.fabricId, f.nodeId, f.label, f.index));
                }
                return list;
            } else if (endpointId == 0 && clusterId == OPERATIONAL_CREDENTIALS && attributeId == 3) {
                return fabrics.size();
            } else if (endpointId == 0 && clusterId == OPERATIONAL_CREDENTIALS && attributeId == 5) {
                return scoped(fabric).index;
            } else if (endpointId == 0 && clusterId == ACCESS_CONTROL && attributeId == 0) {
                return new ArrayList<>(scoped(fabric).acl);
            } else if (endpointId == 0 && clusterId == ADMINISTRATOR_COMMISSIONING && attributeId == 0) {
                return windowStatus;
            } else if (endpointId == 0 && clusterId == NETWORK_COMMISSIONING && attributeId == 0xFFFC) {
                return thread ? 2L : 1L;
            }
            Object value = attributes.get(endpointId + "/" + clusterId + "/" + attributeId);
            if (value == null) {
                throw new Exception("unsupported attribute " + endpointId + "/" + clusterId + "/" + attributeId);
            }
            return value;
        }
    }
}
