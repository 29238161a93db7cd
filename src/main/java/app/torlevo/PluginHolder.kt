package app.torlevo

import com.calverex.sdk.hardware.HardwareManager
import com.calverex.smart.home.sdk.ThingHomeDataStore
import com.calverex.smart.home.sdk.ThingHomeSdk
import com.calverex.smart.home.sdk.ThingSmartDevice
import com.calverex.smart.interior.api.IThingBlueMeshPlugin
import com.calverex.smart.interior.api.IThingDevicePlugin
import com.calverex.smart.interior.api.IThingGroupPlugin
import com.calverex.smart.interior.api.IThingHardwarePlugin
import com.calverex.smart.interior.api.IThingHomePlugin
import com.calverex.smart.interior.api.IThingMqttPlugin
import com.calverex.smart.interior.mqtt.IThingMqttServer
import com.calverex.smart.mqtt.ThingMqttServer
import com.calverex.smart.sdk.api.IThingDevice
import com.calverex.smart.sdk.api.IThingDeviceListManager

/**
 * The device plugin, and the home, group, mesh, MQTT and hardware plugins: their lookups answer
 * from the SDK's device data.
 */
object PluginHolder : IThingDevicePlugin, IThingHomePlugin, IThingGroupPlugin, IThingBlueMeshPlugin, IThingMqttPlugin,
    IThingHardwarePlugin {
    override fun getThingSmartDeviceInstance(): IThingDeviceListManager {
        return ThingHomeSdk.getDataInstance()
    }

    override fun newDeviceInstance(devId: String): IThingDevice = ThingSmartDevice(devId)

    override fun getMqttServerInstance(): IThingMqttServer = ThingMqttServer.INSTANCE

    override fun getMqttChannelInstance(): IThingMqttServer = ThingMqttServer.INSTANCE

    override fun getDataInstance(): ThingHomeDataStore = ThingHomeSdk.getDataInstance()

    override fun getGroupCacheInstance(): ThingHomeDataStore = ThingHomeSdk.getDataInstance()

    override fun getMeshInstance(): ThingHomeDataStore = ThingHomeSdk.getDataInstance()

    override fun getSigMeshInstance(): ThingHomeDataStore = ThingHomeSdk.getDataInstance()

    override fun newThingDeviceDataCacheManager(): ThingHomeDataStore = ThingHomeSdk.getDataInstance()

    override fun getHardwareInstance(): HardwareManager = HardwareManager.getInstance()
}
