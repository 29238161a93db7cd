/*
 * Shared base class and helpers for the Matter tests. Each subclass gets one CloudServer per test
 * class, started from a JSON file before its tests and closed after them. Callback helpers collect
 * answers into a list, as results or "error <code>" strings, while await and settle drive
 * Robolectric's main looper as other threads deliver. Further helpers build discovered devices,
 * run the connect step, and put a hub on the LAN, a device on MQTT or a BLE device with the
 * transfer service. Tests that need the home's fabric call initFabric first.
 */
package com.calverex.sdk.matterlib;

import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.matter.presenter.FabricInfoManager;
import com.calverex.smart.android.ble.BleTransferLink;
import com.calverex.smart.android.device.ThingNetworkInterface;
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.android.network.ThingSmartNetWork;
import com.calverex.smart.mqtt.ThingMqttServer;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.DiscoveryResult;
import com.calverex.smart.sdk.bean.PASEParameters;
import com.calverex.smart.sdk.api.MatterActivatorCallback;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;
import java.util.function.Function;

import cloud.CloudServer;
import cloud.MqttBroker;

/** The home that the Matter tests run in: the cloud stand-in for each class (its fabric is 4096), the home's fabric, and waits. */
public abstract class MatterHome {
    /**
     * The home id passed to initFabric and used as spaceId in commissioning parameters.
     */
    public static final long HOME = 7001;
    public static final long FABRIC_ID = 4096;
    /**
     * Static and shared: startCloud replaces it for each test class, so tests within one class see
     * the puts and recorded calls of earlier tests in that class.
     */
    public static CloudServer cloud;

    protected MatterHome() {
    }

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudServer.start(java.nio.file.Paths.get("stubs/host/cloud-example.json"));
        // Gives the node batch API an empty result by default, so any flow that queries device
        // nodes gets an answer; a test overrides it with its own put.
        cloud.put("smartlife.m.matter.device.node.batch.get", "{\"result\": []}");
    }

    @AfterClass
    public static void stopCloud() {
        cloud.close();
    }

    /** The app's SDK on the cloud stand-in, with the home's fabric active. */
    public static void initFabric() throws Exception {
        // The base URL must be set before initFabric so the fabric's cloud requests reach cloud.
        ThingSmartNetWork.setBaseUrl(cloud.url());
        List<Object> answers = new java.util.ArrayList<>();
        FabricInfoManager.getInstance().initFabric(RuntimeEnvironment.getApplication(), HOME, into(answers));
        // The answer is not inspected: an "error <code>" answer ends the wait the same way a
        // result does.
        await(answers);
    }

    /**
     * Generic in T, so one list can collect answers of any result type; a success appends the
     * result itself and an error appends "error " plus the code, dropping the message.
     */
    public static <T> IThingDataCallback<T> into(List<Object> answers) {
        return new IThingDataCallback<T>() {
            public void onSuccess(T result) {
                answers.add(result);
            }

            public void onError(String errorCode, String errorMessage) {
                answers.add("error " + errorCode);
            }
        };
    }

    /**
     * A success appends the DeviceBean, an error appends "error <code>", and an attestation
     * failure appends "attestation " with the long errorCode, not the int code.
     */
    public static MatterActivatorCallback activator(List<Object> answers) {
        return new MatterActivatorCallback() {
            public void onError(String errorCode, String errorMessage) {
                answers.add("error " + errorCode);
            }

            public void onActivatorSuccess(DeviceBean deviceBean) {
                answers.add(deviceBean);
            }

            public void onDeviceAttestationFailed(long devicePtr, long errorCode, int code) {
                answers.add("attestation " + errorCode);
            }
        };
    }

    /** A device found over BLE; the stand-in's connection id is its discriminator. */
    public static DiscoveryResult foundOverBle(long nodeId, int discriminator) {
        // Builds a BLE discovery whose BLE result is built from the discriminator alone.
        DiscoveryResult found = new DiscoveryResult();
        found.discoveryType = DiscoveryResult.DiscoveryType.BLE;
        found.nodeId = nodeId;
        found.bleResult = new DiscoveryResult.BleDiscoveryResult(discriminator);
        return found;
    }

    /** The SDK's connect step to the device found: its ConnectResult, or "error <code>". */
    public static Object connect(DiscoveryResult found, long pin) throws InterruptedException {
        // Gives no timeout, so the wait is bounded only by await's own loop of roughly 5 seconds.
        List<Object> answers = new java.util.ArrayList<>();
        MatterCommissionSession.getInstance().connectDevice(new PASEParameters.PASEParametersBuilder().setupPinCode(pin)
                .discoveryResult(found).build(), into(answers));
        return await(answers);
    }

    /** The uuid TLV that a Thing device holds on Thing's cluster: {16: uuid}. */
    public static byte[] uuidTlv(String uuid) {
        // Encoded as US-ASCII, so each character is one byte.
        byte[] text = uuid.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        // The buffer holds 4 header bytes, the text and 1 trailing byte; for "uuid-17" (7 bytes)
        // that is 12 bytes. The length goes in as a single byte.
        return java.nio.ByteBuffer.allocate(text.length + 5).put(new byte[]{0x15, 0x30, 0x10, (byte) text.length})
                .put(text).put((byte) 0x18).array();
    }

    /** Runs the main looper until the first answer, which may come from any thread. */
    public static Object await(List<Object> answers) throws InterruptedException {
        // Up to 1000 rounds: each round runs the main looper's pending tasks and then sleeps 5 ms,
        // so answers from other threads have time to land (about 5 s of sleep in all).
        for (int i = 0; i < 1000 && answers.isEmpty(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Fails with "no answer" if nothing came. Only the first answer is returned, so callers
        // check the list size to rule out duplicates.
        assertTrue("no answer", !answers.isEmpty());
        return answers.get(0);
    }

    /** Runs the main looper a while longer, for answers that should not come. */
    public static void settle() throws InterruptedException {
        // A fixed 40 rounds, about 200 ms of sleep; it never stops early, because its purpose is
        // to let unwanted answers appear.
        for (int i = 0; i < 40; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** The device's answer to a request {reqType, data}: the body it gives, with the request's seq; null for none. */
    private static JSONObject answer(JSONObject request, JSONObject body) {
        // A null body means the device stays silent: hubOnLan's firmware then returns null, and
        // answerOnMqtt publishes nothing.
        if (body == null) {
            return null;
        }
        // Copies the request's seq into the body so the app can match the reply to its request;
        // the caller's body object is changed in place.
        body.put("seq", request.getJSONObject("data").getString("seq"));
        JSONObject answer = new JSONObject();
        answer.put("reqType", request.getString("reqType"));
        answer.put("data", body);
        return answer;
    }

    /** Puts a hub of the home on the LAN, where the app hears it: it answers each request on its channel as answerOnMqtt does. */
    public static ThingNetworkInterface.Device hubOnLan(String devId, String localKey, Function<JSONObject, JSONObject> hub)
            throws InterruptedException {
        // The hub listens on loopback with the given local key and protocol version "3.5".
        ThingNetworkInterface.Device device = new ThingNetworkInterface.Device(devId, "127.0.0.1", localKey, "3.5");
        device.proAbility = 1;
        // The hub function receives the whole request {reqType, data} and returns only the reply
        // body; answer adds seq and reqType.
        device.firmware = request -> answer(request, hub.apply(request));
        ThingNetworkInterface.addDevice(device);
        // Settles so the app can pick up the newly added LAN device before the test goes on.
        settle();
        return device;
    }

    /** Plays a device on MQTT: each request {reqType, data} gets the answer the function gives, with its seq. */
    public static void answerOnMqtt(String devId, Function<JSONObject, JSONObject> device) {
        // Listens on the device's inbound topic; the payload is an envelope whose data field holds
        // the request.
        MqttBroker.getInstance().subscribe("smart/device/in/" + devId, (topic, payload) -> {
            JSONObject request = JSON.parseObject(payload).getJSONObject("data");
            JSONObject answer = answer(request, device.apply(request));
            if (answer == null) {
                return;
            }
            JSONObject message = new JSONObject();
            // The reply is wrapped with protocol 23 and published on the topic
            // ThingMqttServer.deviceTopic gives for this device.
            message.put("protocol", 23);
            message.put("data", answer);
            MqttBroker.getInstance().publish(ThingMqttServer.deviceTopic(devId), message.toJSONString());
        });
    }

    /** A BLE device of the home, with the transfer service, that connects after the app asks. */
    public static BluetoothDevice bleDevice(String devId, String mac) {
        // Grants BLUETOOTH_CONNECT to the application, so the SDK's BLE calls run with that
        // permission in place.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        DeviceRespBean device = new DeviceRespBean();
        device.devId = devId;
        device.mac = mac;
        // Adds the device to the home's list with its MAC, so the SDK can resolve the MAC from the
        // devId.
        ThingHomeSdk.getDataInstance().addDevList(java.util.Collections.singletonList(device));
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        // Runs when the app opens a GATT connection. It adds the transfer service with its write
        // and notify characteristics, then posts the connected state to the main looper, so the
        // connection completes only once that looper is run (through settle or await).
        Shadows.shadowOf(remote).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(BleTransferLink.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(BleTransferLink.WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
            service.addCharacteristic(new BluetoothGattCharacteristic(BleTransferLink.NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
            Shadows.shadowOf(gatt).addDiscoverableService(service);
            new android.os.Handler(Looper.getMainLooper()).post(() ->
                    Shadows.shadowOf(remote).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
        });
        return remote;
    }

    /** The device notifies the bytes on its transfer channel. */
    public static void notifyFrom(BluetoothDevice remote, byte[] bytes) {
        // Takes the first GATT the app opened, so it must run after the app has connected;
        // otherwise get(0) throws.
        BluetoothGatt gatt = Shadows.shadowOf(remote).getBluetoothGatts().get(0);
        // Calls the app's GATT callback directly, as if the notify characteristic had changed to
        // these bytes.
        Shadows.shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt,
                gatt.getService(BleTransferLink.SERVICE).getCharacteristic(BleTransferLink.NOTIFY), bytes);
    }
}
