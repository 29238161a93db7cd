/*
 * Every pre-control call goes through one synchronized advertise method, so only one command is
 * set up at a time. Subclasses supply only the advertising parameters and may narrow
 * supportPreCtrl. The last callback is kept so the next command can stop its set. Each call
 * returns 0 once a_2.o returns, and -1 when the address, the adapter, the data or that call fails.
 */
package com.calverex.sdk.ble.core.prectrl

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import com.calverex.sdk.bluetooth.BluetoothContextHolder
import com.calverex.sdk.bluetooth.HexUtil
import com.calverex.smart.android.ble.IThingBleBeaconPreCtrl
import com.calverex.smart.android.ble.api.ScanDeviceBean
import com.calverex.smart.android.common.utils.L
import com.google.common.io.a_2

/**
 * Sends each command as one advertising set whose manufacturer data is the frame
 * [command, target MAC (6 bytes), arguments]; the device scans for its MAC. A new command stops
 * the one before it, and a set ends by itself after advTime.
 */
abstract class AdvPreControl(private val tag: String) : IThingBleBeaconPreCtrl {
    /**
     * The last command's callback, kept so the next call can stop that set; it is read and written
     * only inside the synchronized advertise.
     */
    private var current: AdvertisingSetCallback? = null

    /** The advertising parameters, built with the a_2 helpers. */
    protected abstract fun parameters(): AdvertisingSetParameters

    override fun flash(device: ScanDeviceBean?, flashTime: Int, advTime: Long): Int =
        advertise(device?.address, CMD_FLASH, byteArrayOf((flashTime shr 8).toByte(), flashTime.toByte()), advTime)

    override fun on(device: ScanDeviceBean?, advTime: Long): Int = advertise(device?.address, CMD_ON, ByteArray(0), advTime)

    override fun off(device: ScanDeviceBean?, advTime: Long): Int = advertise(device?.address, CMD_OFF, ByteArray(0), advTime)

    override fun reverse(device: ScanDeviceBean?, advTime: Long): Int =
        advertise(device?.address, CMD_REVERSE, ByteArray(0), advTime)

    override fun sendData(device: ScanDeviceBean?, data: ByteArray?, advTime: Long): Int =
        if (data == null) -1 else advertise(device?.address, CMD_DATA, data, advTime)

    override fun supportPreCtrl(device: ScanDeviceBean?): Boolean =
        macBytes(device?.address) != null && adapter()?.bluetoothLeAdvertiser != null

    @Synchronized
    protected fun advertise(mac: String?, command: Int, args: ByteArray, advTime: Long): Int {
        // A bad address returns -1 before anything is stopped, so the running set keeps going.
        val target = macBytes(mac) ?: return -1
        val advertiser = adapter()?.bluetoothLeAdvertiser
        if (advertiser == null) {
            L.e(tag, "bluetooth is off")
            return -1
        }
        // For example, CMD_ON for AA:BB:CC:DD:EE:FF gives the 7 bytes 02 AA BB CC DD EE FF.
        val frame = byteArrayOf(command.toByte()) + target + args
        val params = parameters()
        // Stops the previous command's set first, whatever happens to this one.
        current?.let { advertiser.stopAdvertisingSet(it) }
        val callback = object : AdvertisingSetCallback() {
            override fun onAdvertisingSetStarted(advertisingSet: AdvertisingSet?, txPower: Int, status: Int) {
                L.i(tag, "advertising set started, txPower:$txPower, status:$status")
            }
        }
        return try {
            // advTime is read as milliseconds and clamped below: 3000 gives 300, anything under 20
            // gives 1, and anything past 655359 gives 65535.
            L.i(tag, "startAdvertisingSet $params, frame:${HexUtil.bytesToHex(frame, true)}")
            // The duration is in 10 ms units.
            a_2.o(advertiser, params, AdvertiseData.Builder().addManufacturerData(COMPANY_ID, frame).build(),
                (advTime / 10).coerceIn(1, 65535).toInt(), callback)
            // Stored only when the call returns without throwing, so a failed start leaves the
            // older callback in place.
            current = callback
            0
        } catch (e: RuntimeException) {
            // Data too big for the parameters, or no permission to advertise.
            L.e(tag, "startAdvertisingSet failed: ${e.message}")
            -1
        }
    }

    protected fun adapter(): BluetoothAdapter? =
        BluetoothContextHolder.getAppContext()?.getSystemService(BluetoothManager::class.java)?.adapter

    /** "AA:BB:CC:DD:EE:FF" or "AABBCCDDEEFF" as 6 bytes; null for anything else. */
    private fun macBytes(mac: String?): ByteArray? {
        // Only colons are removed, so dashes or spaces leave the wrong length and give null.
        val hex = mac?.replace(":", "")
        if (hex == null || hex.length != 12) {
            return null
        }
        // The return inside map makes macBytes itself return null at the first pair that is not
        // hex, such as "GG".
        val bytes = hex.chunked(2).map { it.toIntOrNull(16) ?: return null }
        // Each pair is 0..255 and toByte keeps its bits, so "FF" becomes -1 as a signed byte.
        return ByteArray(6) { bytes[it].toByte() }
    }

    companion object {
        const val COMPANY_ID = 0xFFFF
        const val CMD_FLASH = 1
        const val CMD_ON = 2
        const val CMD_OFF = 3
        const val CMD_REVERSE = 4
        const val CMD_DATA = 5
        const val CMD_WAKE = 6
    }
}
