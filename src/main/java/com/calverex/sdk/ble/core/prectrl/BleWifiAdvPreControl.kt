/*
 * Builds its parameters by passing one builder through a chain of a_2 calls, and reuses the base
 * class's framing; wake adds a command that has no arguments.
 */
package com.calverex.sdk.ble.core.prectrl

import android.bluetooth.le.AdvertisingSetParameters
import com.google.common.io.a_2

/**
 * Pre-control of Wi-Fi devices with a BLE beacon: legacy advertising, connectable and scannable,
 * which their legacy scans pick up.
 */
class BleWifiAdvPreControl : AdvPreControl("BleWifiAdvPreControl") {
    override fun parameters(): AdvertisingSetParameters {
        val builder = a_2.d()
        a_2.x(builder, true)
        a_2.l(builder)
        a_2.m(builder, true)
        a_2.w(builder)
        return a_2.z(builder).build()
    }

    /** Wakes the device with this MAC, or every device for "FFFFFFFFFFFF". */
    fun wake(mac: String, advTime: Long) {
        // The result code is dropped, so the caller cannot tell whether the command was sent.
        advertise(mac, CMD_WAKE, ByteArray(0), advTime)
    }
}
