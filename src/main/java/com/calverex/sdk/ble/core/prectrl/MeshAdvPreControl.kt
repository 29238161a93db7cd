/*
 * Builds its parameters with one nested chain of a_2 calls, and also requires extended advertising
 * support from the adapter before it claims pre-control.
 */
package com.calverex.sdk.ble.core.prectrl

import android.bluetooth.le.AdvertisingSetParameters
import com.calverex.smart.android.ble.api.ScanDeviceBean
import com.google.common.io.a_2

/** Pre-control of mesh devices: extended, connectable advertising on LE 1M. */
class MeshAdvPreControl : AdvPreControl("MeshAdvPreControl") {
    override fun parameters(): AdvertisingSetParameters =
        a_2.z(a_2.v(a_2.C(a_2.B(a_2.e(a_2.D(a_2.d())))))).build()

    override fun supportPreCtrl(device: ScanDeviceBean?): Boolean =
        super.supportPreCtrl(device) && adapter()?.isLeExtendedAdvertisingSupported == true
}
