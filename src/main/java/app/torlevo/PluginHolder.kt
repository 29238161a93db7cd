/*
 * One stateless object answers for every plugin interface, so each lookup either goes straight to
 * an SDK singleton or builds a new object. All store-type lookups, including the device list,
 * mesh, beacon, group cache and event center, go through ThingHomeSdk.getDataInstance(), so they
 * share one store. Both MQTT lookups return ThingMqttServer.INSTANCE, and the BLE manager is
 * BleTransferLink.INSTANCE. Device, group, mesh, token-search and activator objects are made new
 * on each call and kept nowhere. Nothing is held between calls, so the methods need no order.
 */
package app.torlevo

import android.app.Application
import android.content.Context
import com.calverex.smart.android.base.ApiParams
import com.calverex.smart.android.ble.BleTransferLink
import com.calverex.smart.android.ble.IThingBleManager
import com.calverex.smart.android.blemesh.api.IThingBlueMeshDevice
import com.calverex.smart.android.network.Business
import com.calverex.smart.home.sdk.BatchExecutionManager
import com.calverex.smart.home.sdk.DeviceEventCenter
import com.calverex.smart.home.sdk.GwSubDevActivator
import com.calverex.smart.home.sdk.ThingBlueMeshDevice
import com.calverex.smart.home.sdk.ThingHomeDataStore
import com.calverex.smart.home.sdk.ThingHomeSdk
import com.calverex.smart.home.sdk.ThingSmartDevice
import com.calverex.smart.home.sdk.ThingSmartGroup
import com.calverex.smart.home.sdk.TokenActivationSearch
import com.calverex.smart.home.sdk.api.IThingDeviceActivator
import com.calverex.smart.home.sdk.builder.ThingGwSubDevActivatorBuilder
import com.calverex.smart.interior.api.IThingBlePlugin
import com.calverex.smart.interior.api.IThingDeviceActivatorPlugin
import com.calverex.smart.interior.api.IThingBlueMeshPlugin
import com.calverex.smart.interior.api.IThingDevicePlugin
import com.calverex.smart.interior.api.IThingGroupPlugin
import com.calverex.smart.interior.api.IThingHomePlugin
import com.calverex.smart.interior.api.IThingMqttPlugin
import com.calverex.smart.interior.config.ICheckDevAcitveStatusByToken
import com.calverex.smart.interior.config.ICheckDevActiveStatusByTokenListener
import com.calverex.smart.interior.log.IThingLogPlugin
import com.calverex.smart.interior.mqtt.IThingMqttServer
import com.calverex.smart.mqtt.ThingMqttServer
import com.calverex.smart.sdk.api.IThingActivator
import com.calverex.smart.sdk.api.IThingDevice
import com.calverex.smart.sdk.api.IThingDeviceListManager
import com.calverex.smart.sdk.api.IThingGroup

/**
 * The device plugin, and the home, group, mesh, MQTT, BLE, activator and log plugins: their lookups
 * answer from the SDK's device data; analytics events go to the cloud's real-time log.
 */
object PluginHolder : IThingDevicePlugin, IThingHomePlugin, IThingGroupPlugin, IThingBlueMeshPlugin, IThingMqttPlugin,
    IThingBlePlugin, IThingDeviceActivatorPlugin, IThingDeviceActivator, IThingLogPlugin {
    /**
     * The API name that event() posts to, as version 1.0.
     */
    const val API_EVENT_LOG = "m.hades.app.real.time.log"

    /**
     * The same store that getDataInstance returns, typed here as the device list manager.
     */
    override fun getThingSmartDeviceInstance(): IThingDeviceListManager {
        return ThingHomeSdk.getDataInstance()
    }

    /**
     * Each call makes a new device object for the id and caches nothing, so two calls give two
     * objects.
     */
    override fun newDeviceInstance(devId: String): IThingDevice = ThingSmartDevice(devId)

    override fun getMqttServerInstance(): IThingMqttServer = ThingMqttServer.INSTANCE

    /**
     * The channel and the server are one object, so whatever is registered through either lands on
     * the same instance.
     */
    override fun getMqttChannelInstance(): IThingMqttServer = ThingMqttServer.INSTANCE

    override fun getDataInstance(): ThingHomeDataStore = ThingHomeSdk.getDataInstance()

    override fun getGroupCacheInstance(): ThingHomeDataStore = ThingHomeSdk.getDataInstance()

    override fun getMeshInstance(): ThingHomeDataStore = ThingHomeSdk.getDataInstance()

    override fun getSigMeshInstance(): ThingHomeDataStore = ThingHomeSdk.getDataInstance()

    override fun getDevListCacheManager(): ThingHomeDataStore = ThingHomeSdk.getDataInstance()

    /**
     * Read from the store on each call rather than kept, so it follows whatever instance
     * getDataInstance returns.
     */
    override fun getEventCenter(): DeviceEventCenter = ThingHomeSdk.getDataInstance().eventCenter

    /**
     * The context is not used; the model is built from the id alone, as newDeviceInstance does.
     */
    override fun getDevModel(context: Context?, devId: String): ThingSmartDevice = ThingSmartDevice(devId)

    /**
     * A new manager on each call; none is kept here.
     */
    override fun getBatchExecutionManager(): BatchExecutionManager = BatchExecutionManager()

    override fun newGroupInstance(groupId: Long): IThingGroup = ThingSmartGroup(groupId)

    override fun newBlueMeshDeviceInstance(meshId: String): IThingBlueMeshDevice = ThingBlueMeshDevice(meshId)

    /**
     * Built the same way as newBlueMeshDeviceInstance; only the id passed differs.
     */
    override fun newSigMeshDeviceInstance(meshId: String): IThingBlueMeshDevice = ThingBlueMeshDevice(meshId)

    override fun getThingBeaconManager(): ThingHomeDataStore = ThingHomeSdk.getDataInstance()

    override fun getThingBleManager(): IThingBleManager = BleTransferLink.INSTANCE

    /**
     * The application is not used; the search gets only the token and the listener.
     */
    override fun newCheckDevAcitveStatusByToken(application: Application, token: String,
                                                listener: ICheckDevActiveStatusByTokenListener): ICheckDevAcitveStatusByToken =
        TokenActivationSearch(token, listener)

    /**
     * The holder is its own activator, so activator calls come back to this object.
     */
    override fun getActivatorInstance(): IThingDeviceActivator = this

    override fun newGwThreadSubDevActivator(builder: ThingGwSubDevActivatorBuilder): IThingActivator = GwSubDevActivator(builder)

    /**
     * Posts eventId and the values map as post data and passes no listener, so the caller gets no
     * result back.
     */
    override fun event(eventId: String, values: Map<String, Any?>) {
        // As in BleLogUtil.createParams, the third argument is the session-required flag.
        val params = ApiParams(API_EVENT_LOG, "1.0", true)
        params.putPostData("eventId", eventId)
        params.putPostData("values", values)
        // A new Business object is made for each event; none is kept between calls.
        Business().asyncRequest(params)
    }
}
