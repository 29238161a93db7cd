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
import com.calverex.smart.home.sdk.ThingHomeSdk;
import com.calverex.smart.interior.device.bean.DeviceRespBean;
import com.calverex.smart.android.network.ThingSmartNetWork;
import com.calverex.smart.mqtt.ThingMqttServer;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.api.MatterActivatorCallback;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;
import java.util.function.Function;

import cloud.CloudServer;
import cloud.MqttBroker;

/** The home that the Matter tests run in: the cloud stand-in, the home's fabric, and waits. */
final class MatterHome {
    /** A root certificate valid from 2020 to 2129. */
    static final String RCAC = "MIIBQDCB56ADAgECAggvtC2hkFiEcjAKBggqhkjOPQQDAjAUMRIwEAYDVQQDEwlob21lLXJvb3QwIBcNMjAwMTAxMTAyODI0WhgPMjEyOTA3MDgxMDI4MjRaMBQxEjAQBgNVBAMTCWhvbWUtcm9vdDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABIEcdOC/2dFN/txcfKian1CtTlbEcZjYx0Mo8ptnbbBs3d9d3PIvHYlya+lMBH5gxwrvDns68qyRXUOsXwodflyjITAfMB0GA1UdDgQWBBR4cVz25FBy6n2lk672OjhHUBE/UTAKBggqhkjOPQQDAgNIADBFAiEAn2XTEsZt+rTVFZTK1sEMP3El9tRjYMTaJgLIetUjSS8CIBYbbNTSda2ofWV25IKvvR3+qTyKCq+fYrXRuf6hkNVv";
    static final long HOME = 7001;
    static final long FABRIC_ID = 4096;
    static CloudServer cloud;

    private MatterHome() {
    }

    static CloudServer startCloud() throws Exception {
        cloud = CloudServer.start("{}");
        cloud.put("m.thing.matter.noc.issue", "{\"result\": {\"rcac\": \"" + RCAC + "\", \"noc\": \"" + RCAC
                + "\", \"fabricId\": " + FABRIC_ID + ", \"nodeId\": 1}}");
        cloud.put("smartlife.m.matter.device.node.batch.get", "{\"result\": []}");
        return cloud;
    }

    /** The app's SDK on the cloud stand-in, with the home's fabric active. */
    static void initFabric() throws Exception {
        ThingSmartNetWork.setBaseUrl(cloud.url());
        List<Object> answers = new java.util.ArrayList<>();
        FabricInfoManager.getInstance().initFabric(RuntimeEnvironment.getApplication(), HOME, into(answers));
        await(answers);
    }

    static <T> IThingDataCallback<T> into(List<Object> answers) {
        return new IThingDataCallback<T>() {
            public void onSuccess(T result) {
                answers.add(result);
            }

            public void onError(String errorCode, String errorMessage) {
                answers.add("error " + errorCode);
            }
        };
    }

    static MatterActivatorCallback activator(List<Object> answers) {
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

    /** Runs the main looper until the first answer, which may come from any thread. */
    static Object await(List<Object> answers) throws InterruptedException {
        for (int i = 0; i < 1000 && answers.isEmpty(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("no answer", !answers.isEmpty());
        return answers.get(0);
    }

    /** Runs the main looper a while longer, for answers that should not come. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Plays a device on MQTT: each request {reqType, data} gets the answer the function gives, with its seq. */
    static void answerOnMqtt(String devId, Function<JSONObject, JSONObject> device) {
        MqttBroker.getInstance().subscribe("smart/device/in/" + devId, (topic, payload) -> {
            JSONObject request = JSON.parseObject(payload).getJSONObject("data");
            JSONObject body = device.apply(request);
            if (body == null) {
                return;
            }
            body.put("seq", request.getJSONObject("data").getString("seq"));
            JSONObject answer = new JSONObject();
            answer.put("reqType", request.getString("reqType"));
            answer.put("data", body);
            JSONObject message = new JSONObject();
            message.put("protocol", 23);
            message.put("data", answer);
            MqttBroker.getInstance().publish(ThingMqttServer.deviceTopic(devId), message.toJSONString());
        });
    }

    /** A BLE device of the home, with the transfer service, that connects after the app asks. */
    static BluetoothDevice bleDevice(String devId, String mac) {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        DeviceRespBean device = new DeviceRespBean();
        device.devId = devId;
        device.mac = mac;
        ThingHomeSdk.getDataInstance().addDevList(java.util.Collections.singletonList(device));
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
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
    static void notifyFrom(BluetoothDevice remote, byte[] bytes) {
        BluetoothGatt gatt = Shadows.shadowOf(remote).getBluetoothGatts().get(0);
        Shadows.shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt,
                gatt.getService(BleTransferLink.SERVICE).getCharacteristic(BleTransferLink.NOTIFY), bytes);
    }
}
