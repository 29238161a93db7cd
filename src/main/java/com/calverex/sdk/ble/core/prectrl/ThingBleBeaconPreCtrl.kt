/*
 * Routes pre-control commands for a scanned BLE device (flash, on, off, reverse, send data,
 * support check) to one of two delegate controllers, chosen by comparing the device's configType
 * with BleConfigType values. WIFI devices go to the BLE-WiFi controller, and SIG_TOGETHER and
 * BEACON_MESH devices go to the mesh controller. Every other type, and a null device, gets -1 (or
 * false) without touching either delegate. The singleton's only shared state is the two delegates,
 * each built lazily on first use and reused afterwards; wake reaches only the BLE-WiFi one,
 * through a cast to its concrete class.
 */
package com.calverex.sdk.ble.core.prectrl

import com.calverex.smart.android.ble.IThingBleBeaconPreCtrl
import com.calverex.smart.android.ble.api.BleConfigType
import com.calverex.smart.android.ble.api.ScanDeviceBean

object ThingBleBeaconPreCtrl : IThingBleBeaconPreCtrl {
    /**
     * The factory is a separate lambda handed to lazy below, so the mesh controller is only
     * constructed when a mesh-type device first needs it.
     */
    private val meshAdvPreControlInit: () -> IThingBleBeaconPreCtrl = {
        MeshAdvPreControl()
    }

    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls still produce one instance,
     * which all later calls share.
     */
    private val meshAdvPreControl: IThingBleBeaconPreCtrl by lazy(meshAdvPreControlInit)

    private val bleWifiAdvPreControlInit: () -> IThingBleBeaconPreCtrl = {
        BleWifiAdvPreControl()
    }

    /**
     * If only mesh devices are ever seen, this controller is never constructed.
     */
    private val bleWifiAdvPreControl: IThingBleBeaconPreCtrl by lazy(bleWifiAdvPreControlInit)

    override fun flash(
        device: ScanDeviceBean?,
        flashTime: Int,
        advTime: Long
    ): Int {
        // The null check runs before any branch, so a null device never forces either lazy
        // delegate to be created.
        device ?: return -1
        // For example, if configType equals CONFIG_TYPE_WIFI.type, flashTime and advTime are
        // forwarded unchanged and the delegate's Int result is returned as is.
        return if (device.configType == BleConfigType.CONFIG_TYPE_WIFI.type ) {
            bleWifiAdvPreControl.flash(device, flashTime, advTime)
        } else if (device.configType == BleConfigType.CONFIG_TYPE_SIG_TOGETHER.type
            || device.configType == BleConfigType.CONFIG_TYPE_BEACON_MESH.type) {
            // The two mesh-style types share one controller instance.
            meshAdvPreControl.flash(device, flashTime, advTime)
        } else if (device.configType == BleConfigType.CONFIG_TYPE_SINGLE.type) {
            -1
        } else if (device.configType == BleConfigType.CONFIG_TYPE_BEACON.type) {
            -1
        } else {
            -1
        }
    }

    override fun off(
        device: ScanDeviceBean?,
        advTime: Long
    ): Int {
        // Same dispatch as flash. The SINGLE and BEACON branches return the same -1 as the final
        // else, so only WIFI and the mesh types reach a delegate.
        device ?: return -1
        return if (device.configType == BleConfigType.CONFIG_TYPE_WIFI.type) {
            bleWifiAdvPreControl.off(device, advTime)
        } else if (device.configType == BleConfigType.CONFIG_TYPE_SIG_TOGETHER.type
            || device.configType == BleConfigType.CONFIG_TYPE_BEACON_MESH.type
        ) {
            meshAdvPreControl.off(device, advTime)
        }  else if (device.configType == BleConfigType.CONFIG_TYPE_SINGLE.type) {
            -1
        } else if (device.configType == BleConfigType.CONFIG_TYPE_BEACON.type) {
            -1
        } else {
            -1
        }
    }

    override fun on(
        device: ScanDeviceBean?,
        advTime: Long
    ): Int {
        device ?: return -1
        return if (device.configType == BleConfigType.CONFIG_TYPE_WIFI.type) {
            bleWifiAdvPreControl.on(device, advTime)
        } else if (device.configType == BleConfigType.CONFIG_TYPE_SIG_TOGETHER.type
            || device.configType == BleConfigType.CONFIG_TYPE_BEACON_MESH.type
        ) {
            // For example, on(device, 500) for a BEACON_MESH device returns whatever
            // meshAdvPreControl.on(device, 500) returns.
            meshAdvPreControl.on(device, advTime)
        }  else if (device.configType == BleConfigType.CONFIG_TYPE_SINGLE.type) {
            -1
        } else if (device.configType == BleConfigType.CONFIG_TYPE_BEACON.type) {
            -1
        } else {
            -1
        }
    }

    override fun reverse(
        device: ScanDeviceBean?,
        advTime: Long
    ): Int {
        device ?: return -1
        return if (device.configType == BleConfigType.CONFIG_TYPE_WIFI.type) {
            bleWifiAdvPreControl.reverse(device, advTime)
        } else if (device.configType == BleConfigType.CONFIG_TYPE_SIG_TOGETHER.type
            || device.configType == BleConfigType.CONFIG_TYPE_BEACON_MESH.type
        ) {
            meshAdvPreControl.reverse(device, advTime)
        }  else if (device.configType == BleConfigType.CONFIG_TYPE_SINGLE.type) {
            -1
        } else if (device.configType == BleConfigType.CONFIG_TYPE_BEACON.type) {
            -1
        } else {
            -1
        }
    }

    override fun sendData(
        device: ScanDeviceBean?,
        data: ByteArray?,
        advTime: Long
    ): Int {
        // Only the device is null-checked here. A null data array is passed straight to the
        // delegate, so any handling of it happens there.
        device ?: return -1
        return if (device.configType == BleConfigType.CONFIG_TYPE_WIFI.type) {
            bleWifiAdvPreControl.sendData(device, data, advTime)
        } else if (device.configType == BleConfigType.CONFIG_TYPE_SIG_TOGETHER.type
            || device.configType == BleConfigType.CONFIG_TYPE_BEACON_MESH.type
        ) {
            meshAdvPreControl.sendData(device, data, advTime)
        }  else if (device.configType == BleConfigType.CONFIG_TYPE_SINGLE.type) {
            -1
        } else if (device.configType == BleConfigType.CONFIG_TYPE_BEACON.type) {
            -1
        } else {
            -1
        }
    }

    override fun supportPreCtrl(device: ScanDeviceBean?): Boolean {
        // Unlike the command methods, this returns false rather than -1 for a null device or an
        // unsupported type.
        device ?: return false
        return if (device.configType == BleConfigType.CONFIG_TYPE_WIFI.type) {
            bleWifiAdvPreControl.supportPreCtrl(device)
        } else if (device.configType == BleConfigType.CONFIG_TYPE_SIG_TOGETHER.type
            || device.configType == BleConfigType.CONFIG_TYPE_BEACON_MESH.type
        ) {
            meshAdvPreControl.supportPreCtrl(device)
        }  else if (device.configType == BleConfigType.CONFIG_TYPE_SINGLE.type) {
            false
        } else if (device.configType == BleConfigType.CONFIG_TYPE_BEACON.type) {
            false
        } else {
            false
        }
    }

    /**
     * 唤醒 BLE-WiFi 设备
     */
    fun wake(mac: String, advTime: Long) {
        (bleWifiAdvPreControl as? BleWifiAdvPreControl)?.wake(mac, advTime)
    }
}
