/*
 * Shares a Matter device with other admins and reads the fabrics it already belongs to. The types
 * chain the two steps: getMultipleFabricPasscode yields a MultipleFabricPasscode, which
 * sendEnhancedCommissioningCommand turns into a SetupCodePayload. The flag form takes no passcode
 * and reports through IThingMultipleFabricCallback instead.
 */
package com.calverex.smart.sdk.api;

import com.calverex.smart.sdk.bean.OperationalFabricInfo;
import com.calverex.smart.sdk.bean.ThingMatterAttributeBasicInfo;
import com.calverex.smart.sdk.enums.DPEventSrcEnum;

import java.util.List;

/** One Matter device shared with other admins (multi-fabric). */
public interface IThingMatterMultipleFabricDevice {
    void getMultipleFabricPasscode(IThingDataCallback<MultipleFabricPasscode> callback);

    void getMultipleFabricPasscodeForceRefresh(IThingDataCallback<MultipleFabricPasscode> callback);

    void sendEnhancedCommissioningCommand(MultipleFabricPasscode passcode, IThingDataCallback<SetupCodePayload> callback);

    /**
     * Takes a force-refresh flag in place of a passcode.
     */
    void sendEnhancedCommissioningCommand(boolean isForceRefresh, IThingMultipleFabricCallback callback);

    void getWifiDeviceSsid(IThingDataCallback<String> callback);

    void recordPublishDpEvent(DPEventSrcEnum src, String dps);

    void queryAttributeBasicInfo(IThingDataCallback<ThingMatterAttributeBasicInfo> callback);

    void readAccessControlSubjects(IThingDataCallback<List<Long>> callback);

    void readCommissionedFabrics(IThingDataCallback<Integer> callback);

    void readSupportedFabrics(IThingDataCallback<Integer> callback);

    void readFabrics(IThingDataCallback<List<OperationalFabricInfo>> callback);

    void removeFabric(Integer fabricIndex, IThingDataCallback<Integer> callback);

    void revokeCommissioningCommand(IThingDataCallback<Void> callback);

    /**
     * Returns directly, with no callback, building the string from the passcode alone.
     */
    String generateQrCodeStr(MultipleFabricPasscode passcode);

    /** The cloud's passcode for a device's commissioning window, with the window's parameters. */
    class MultipleFabricPasscode {
        /** Seconds the window stays open. */
        public int duration;
        public long iteration;
        public int discriminator;
        /**
         * A boxed Long, so it may be null, unlike the int fields, which start at 0.
         */
        public Long passcode;
        public int pid;
        public int vendorId;
        public int version;
    }

    /** A device's setup codes while its commissioning window is open. */
    class SetupCodePayload {
        public String qrCode;
        public String manualPairingCode;
        /**
         * Neither constructor sets duration, so it stays 0 unless it is assigned.
         */
        public int duration;

        /**
         * Leaves every field null or 0, to be filled one by one.
         */
        public SetupCodePayload() {
        }

        public SetupCodePayload(String qrCode, String manualPairingCode) {
            this.qrCode = qrCode;
            this.manualPairingCode = manualPairingCode;
        }
    }
}
