package app.torlevo

import com.calverex.smart.home.sdk.ThingHomeSdk
import com.calverex.smart.interior.api.IThingDevicePlugin
import com.calverex.smart.sdk.api.IThingDeviceListManager

/**
 * The device plugin: its lookups answer from the SDK's device data.
 */
object PluginHolder : IThingDevicePlugin {
    override fun getThingSmartDeviceInstance(): IThingDeviceListManager {
        return ThingHomeSdk.getDataInstance()
    }
}
