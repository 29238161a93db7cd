/*
 * Declares commands sent to a scanned, unpaired device by advertising, plus a check of whether
 * that device accepts such commands at all.
 */
package com.calverex.smart.android.ble;

import com.calverex.smart.android.ble.api.ScanDeviceBean;

/**
 * Controls a device before it is paired, by advertising a command that the device scans for. Each
 * command answers 0 once its advertisement is started and -1 when it can't be sent.
 */
public interface IThingBleBeaconPreCtrl {
    int flash(ScanDeviceBean device, int flashTime, long advTime);

    int on(ScanDeviceBean device, long advTime);

    int off(ScanDeviceBean device, long advTime);

    int reverse(ScanDeviceBean device, long advTime);

    /**
     * Unlike the fixed on, off, reverse and flash commands above, advertises the caller's own
     * bytes.
     */
    int sendData(ScanDeviceBean device, byte[] data, long advTime);

    boolean supportPreCtrl(ScanDeviceBean device);
}
