/*
 * Exercises ThingMatterMultipleFabricDevice on a device that is also commissioned into a second
 * admin's fabric. It covers fetching a derived passcode from the cloud, building the setup codes,
 * and opening and revoking a commissioning window. It also covers reading and removing fabrics and
 * reading the Wi-Fi SSID and basic information. The shared helper builds the device through
 * FabricInfoManagerTest.homeDevice, adds the foreign fabric and a network entry, and makes the
 * device answer over MQTT. Canned passcode and vendor answers are put once for the whole class.
 */
package com.calverex.sdk.matter.presenter;

import static com.calverex.sdk.matterlib.MatterHome.await;
import static com.calverex.sdk.matterlib.MatterHome.cloud;
import static com.calverex.sdk.matterlib.MatterHome.into;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import chip.devicecontroller.ChipDeviceController;
import chip.devicecontroller.ChipStructs;
import chip.devicecontroller.ControllerParams;

import com.calverex.sdk.matterlib.MatterHome;
import com.calverex.smart.sdk.api.IThingMatterMultipleFabricDevice.MultipleFabricPasscode;
import com.calverex.smart.sdk.api.IThingMatterMultipleFabricDevice.SetupCodePayload;
import com.calverex.smart.sdk.api.IThingMultipleFabricCallback;
import com.calverex.smart.sdk.bean.OperationalFabricInfo;
import com.calverex.smart.sdk.bean.ThingMatterAttributeBasicInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThingMatterMultipleFabricDeviceTest extends MatterHome {
    /** The passcode and discriminator of the Matter specification's example setup codes. */
    private static final String MANUAL_CODE = "34970112332";

    @BeforeClass
    public static void answerPasscodes() {
        // The passcode answer fixes passcode 20202021, discriminator 3840, vendor 65521 and a 180
        // s duration; the tests expect exactly these values back through the setup codes and
        // callbacks.
        cloud.put("smartlife.m.matter.derivation.passcode.get", "{\"result\": {\"duration\": 180, \"iteration\": 1000,"
                + " \"discriminator\": 3840, \"passcode\": 20202021, \"pid\": 32768, \"vendorId\": 65521}}");
        // Vendor 65522 is the vendor of the second controller built in shared, so that fabric gets
        // the label Other Home.
        cloud.put("m.thing.matter.vendor.info.get", "{\"result\": [{\"vendorId\": 65522, \"name\": \"Other Home\"}]}");
    }

    /** A Wi-Fi device of the home that another admin's fabric shares, on MQTT as well. */
    private static ChipDeviceController.Device shared(String devId, int discriminator, long nodeId) throws Exception {
        ChipDeviceController.Device device = FabricInfoManagerTest.homeDevice(devId, discriminator, nodeId);
        // Fabric 9 with vendor 65522 is the foreign fabric, where the device becomes node 0x900,
        // so the device ends up on two fabrics.
        device.commissionInto(new ChipDeviceController(ControllerParams.newBuilder().setFabricId(9)
                .setRootCertificate(new byte[]{9}).setControllerVendorId(65522).build()), 0x900);
        // Attribute 1 of the network commissioning cluster on endpoint 0 becomes a list with one
        // connected network named home-net; the SSID answers come from this entry.
        device.set(0, ChipDeviceController.NETWORK_COMMISSIONING, 1, new ArrayList<>(Collections.singletonList(
                new ChipStructs.NetworkCommissioningClusterNetworkInfoStruct("home-net".getBytes(), true))));
        device.answerOnMqtt(devId);
        return device;
    }

    /**
     * Decodes base38 text as used in Matter QR codes. Each chunk of up to five characters is read
     * as a number, with its last character most significant. The number is then written out
     * little-endian: 3 bytes for 5 characters, 2 for 4, and 1 otherwise.
     */
    private static byte[] base38(String text) {
        String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-.";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i += 5) {
            String chunk = text.substring(i, Math.min(i + 5, text.length()));
            long value = 0;
            // Iterating from the chunk's end makes the first character the least significant
            // digit: for "10" the value goes 0, then 0*38+1 = 1, giving the single byte 0x01.
            for (int j = chunk.length() - 1; j >= 0; j--) {
                value = value * 38 + alphabet.indexOf(chunk.charAt(j));
            }
            for (int j = 0; j < (chunk.length() == 5 ? 3 : chunk.length() == 4 ? 2 : 1); j++) {
                bytes.write((int) (value >> (8 * j)) & 0xFF);
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void passcodeOpensTheCommissioningWindowWithItsSetupCodes() throws Exception {
        ChipDeviceController.Device device = shared("ma1", 3901, 0xA1);
        ThingMatterMultipleFabricDevice shared = new ThingMatterMultipleFabricDevice("ma1");
        List<Object> answers = new ArrayList<>();
        shared.getMultipleFabricPasscodeForceRefresh(into(answers));
        MultipleFabricPasscode passcode = (MultipleFabricPasscode) await(answers);
        assertEquals(20202021L, (long) passcode.passcode);
        assertEquals("true", cloud.calls("smartlife.m.matter.derivation.passcode.get").get(0).getJSONObject("postData").getString("forceRefresh"));

        List<Object> window = new ArrayList<>();
        shared.sendEnhancedCommissioningCommand(passcode, into(window));
        assertEquals(MANUAL_CODE, ((SetupCodePayload) await(window)).manualPairingCode);

        // substring(3) drops the three-character prefix that comes before the base38 data.
        byte[] qr = base38(shared.generateQrCodeStr(passcode).substring(3));
        // The vendor id sits in the 16 bits after the first 3: 5 bits from byte 0, 8 from byte 1
        // and 3 from byte 2; 65521 is the vendor from the passcode answer.
        assertEquals(65521, (qr[0] & 0xFF) >> 3 | (qr[1] & 0xFF) << 5 | (qr[2] & 0x07) << 13);
        // ISO-8859-1 maps each byte to one char, so the bytes can be compared as text; the payload
        // must end with the device id ma1 and a 0x18 byte.
        assertTrue(new String(qr, StandardCharsets.ISO_8859_1).endsWith("ma1\u0018"));

        // Sets the window status attribute back to 0 before a second window is asked for through
        // the SSID-reporting variant.
        device.set(0, ChipDeviceController.ADMINISTRATOR_COMMISSIONING, 0, 0);
        List<Object> enhanced = new ArrayList<>();
        shared.sendEnhancedCommissioningCommand(false, new IThingMultipleFabricCallback() {
            public void onNetworkInfo(String ssid) {
                enhanced.add(ssid);
            }

            public void onSuccess(SetupCodePayload payload) {
                enhanced.add(payload.manualPairingCode + " " + payload.duration);
            }

            public void onError(String errorCode, String errorMessage) {
                enhanced.add("error " + errorCode);
            }
        });
        // This variant answers twice, network info first and then success, so settling repeats
        // until both are in or 100 rounds pass.
        for (int i = 0; i < 100 && enhanced.size() < 2; i++) {
            MatterHome.settle();
        }
        assertEquals(java.util.Arrays.asList("home-net", MANUAL_CODE + " 180"), enhanced);
    }

    @Test
    public void fabricsAreReadRemovedAndTheWindowRevoked() throws Exception {
        ChipDeviceController.Device device = shared("ma2", 3902, 0xA2);
        ThingMatterMultipleFabricDevice shared = new ThingMatterMultipleFabricDevice("ma2");
        List<Object> fabrics = new ArrayList<>();
        shared.readFabrics(into(fabrics));
        List<?> infos = (List<?>) await(fabrics);
        // Entry 1 is the foreign fabric, labelled through the vendor info lookup for 65522; entry
        // 0 is marked as the current fabric.
        assertEquals("Other Home", ((OperationalFabricInfo) infos.get(1)).label);
        assertTrue(((OperationalFabricInfo) infos.get(0)).isCurrent);

        List<Object> counts = new ArrayList<>();
        shared.readSupportedFabrics(into(counts));
        shared.readCommissionedFabrics(into(counts));
        shared.readAccessControlSubjects(into(counts));
        // The three reads answer asynchronously into one list, so settling repeats until three
        // answers are in.
        for (int i = 0; i < 100 && counts.size() < 3; i++) {
            MatterHome.settle();
        }
        // Expected: 5 supported fabrics, 2 commissioned, and one ACL subject list holding the long
        // 1.
        assertEquals(java.util.Arrays.asList(5, 2, Collections.singletonList(1L)), counts);

        List<Object> removed = new ArrayList<>();
        // Removing fabric index 1 is refused with error 3056, while removing index 2 answers 0 and
        // leaves only index 1 among the device's fabrics.
        shared.removeFabric(1, into(removed));
        assertEquals("error 3056", await(removed));
        removed.clear();
        shared.removeFabric(2, into(removed));
        assertEquals(0, await(removed));
        assertEquals(Collections.singleton(1), device.fabricNodes().keySet());

        MultipleFabricPasscode passcode = new MultipleFabricPasscode();
        passcode.passcode = 20202021L;
        passcode.discriminator = 3840;
        // A window is opened first so that there is one to revoke; its answer is ignored.
        shared.sendEnhancedCommissioningCommand(passcode, into(new ArrayList<>()));
        List<Object> revoked = new ArrayList<>();
        shared.revokeCommissioningCommand(into(revoked));
        assertEquals(null, await(revoked));
        // Revoking answers null and puts the device's window status back to 0.
        assertEquals(0, device.windowStatus);
    }

    @Test
    public void wifiSsidAndBasicInfoAreRead() throws Exception {
        ChipDeviceController.Device device = shared("ma3", 3903, 0xA3);
        device.set(0, ChipDeviceController.BASIC_INFORMATION, 3, "Plug")
                .set(0, ChipDeviceController.BASIC_INFORMATION, 0x0F, "SN-1");
        ThingMatterMultipleFabricDevice shared = new ThingMatterMultipleFabricDevice("ma3");
        List<Object> ssid = new ArrayList<>();
        shared.getWifiDeviceSsid(into(ssid));
        assertEquals("home-net", await(ssid));

        List<Object> info = new ArrayList<>();
        shared.queryAttributeBasicInfo(into(info));
        ThingMatterAttributeBasicInfo basic = (ThingMatterAttributeBasicInfo) await(info);
        // Attribute 3 gives the product name and 0x0F the serial number, and the vendor id 65521
        // is answered alongside them.
        assertEquals("Plug SN-1 65521", basic.getProductName() + " " + basic.getSerialNumber() + " " + basic.getVendorId());

        // Attributes are keyed as endpoint/cluster/attribute with the id in decimal, so attribute
        // 0x0F is "15".
        device.attributes.remove("0/" + ChipDeviceController.BASIC_INFORMATION + "/15"); // no serial number now
        info.clear();
        shared.queryAttributeBasicInfo(into(info));
        // A missing serial number leaves the field null instead of failing the whole query.
        assertEquals(null, ((ThingMatterAttributeBasicInfo) await(info)).getSerialNumber());
    }

    @Test
    public void aDeviceFoundWithoutItsMatterEntryAnswersAnError() {
        String name = ThingMatterDeviceConnectManager.operationalName(0xAB, 0xA4);
        ThingMatterDeviceConnectManager.INSTANCE.addOperationalDevice(name, "ma4");
        ThingMatterDeviceConnectManager.INSTANCE.handleServiceResolve(name, "_matter._tcp", "local", "10.0.0.4", 5540,
                Collections.emptyMap(), 120, 0);
        List<Object> window = new ArrayList<>();
        // ma4 has no Matter device entry, since nothing added it through addAndConnectDevice or
        // homeDevice.
        new ThingMatterMultipleFabricDevice("ma4").sendEnhancedCommissioningCommand(new MultipleFabricPasscode(), into(window));
        // The list is checked without await, so error 3028 must be answered before
        // sendEnhancedCommissioningCommand returns.
        assertEquals(Collections.singletonList("error 3028"), window);
    }
}
