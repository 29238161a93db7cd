/*
 * Turns doorbell push events into call sessions and moves each call through answer, hang-up,
 * refuse, cancel and answered-elsewhere states. Push data arrives through the listener registered
 * in init. It is filtered by an optional intercept and by the ring timeout, then handed to
 * generateCallModel. That method either only notifies observers (type null or "doorbell") or
 * stores a CallSession in callModelMap keyed by message id. While a stored session exists,
 * incoming 308 messages go to onMqtt308Message, and local actions send 308 events back through
 * sendMqtt308Message. Sessions leave the map only through removeCallSession, which drops the 308
 * listener once no stored session remains.
 */
package com.calverex.smart.camera.middleware

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.calverex.smart.android.camera.api.bean.CameraPushDataBean
import com.calverex.smart.android.camera.sdk.ThingHomeCamera
import com.calverex.smart.android.camera.sdk.ThingIPCSdk
import com.calverex.smart.android.camera.sdk.api.IThingIPCDoorBellManager
import com.calverex.smart.android.camera.sdk.api.IThingIPCDoorBellMsgIntercept
import com.calverex.smart.android.camera.sdk.bean.ThingDoorBellCallModel
import com.calverex.smart.android.camera.sdk.callback.IDoorBellConfigDataSource
import com.calverex.smart.android.camera.sdk.callback.ThingSmartDoorBellObserver
import com.calverex.smart.android.network.util.TimeStampManager
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.sdk.api.IResultCallback
import com.calverex.smart.sdk.api.IThingGetBeanCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object DoorBellManager : IThingIPCDoorBellManager {
    private const val TAG = "ThingIPCDoorBellManager"

    /**
     * Resolved lazily on first use, so the home proxy is only read when the object is first
     * touched.
     */
    private val homeCamera by lazy { ThingIPCSdk.getHomeProxy().cameraInstance }
    /**
     * Kept as one instance so that registerCamera308Listener and unRegisterCamera308Listener
     * always receive the same reference.
     */
    private val camera308Callback = IThingGetBeanCallback<String> { mqttMessage -> onMqtt308Message(mqttMessage) }

    private var msgIntercept: IThingIPCDoorBellMsgIntercept? = null

    /**
     * Copy-on-write lets observers be added or removed while a notification loop is iterating,
     * without breaking that loop.
     */
    private val observers = CopyOnWriteArrayList<ThingSmartDoorBellObserver>()

    /**
     * Keyed by messageId; only calls whose type is neither null nor "doorbell" are ever put here.
     */
    private val callModelMap = ConcurrentHashMap<String, CallSession>()

    /**
     * Runs once, when the object is first accessed, so push events are only received after
     * something has used DoorBellManager.
     */
    init {
        val pushListener = IThingGetBeanCallback<CameraPushDataBean> { pushBean -> onPushData(pushBean) }
        homeCamera.registerCameraPushListener(pushListener)
    }

    /**
     * Derives the call time in milliseconds, applies the intercept and the ring timeout, resolves
     * the real device id, then creates the call.
     */
    fun onPushData(pushBean: CameraPushDataBean) {
        L.i(TAG, "43 protocol, msgId:${pushBean.edata}, devId:${pushBean.devId}")
        var callTimeStamp = TimeStampManager.instance().currentTimeStamp * 1000L
        // A positive dataTimestamp wins; otherwise the push's own timestamp is used.
        val timestamp = pushBean.dataTimestamp?.takeIf { it > 0 } ?: pushBean.timestamp
        val timestampString = timestamp.toString()
        if (!TextUtils.isEmpty(timestampString)) {
            // A 10-digit value is treated as seconds and multiplied by 1000; any other length is
            // taken as milliseconds already.
            if (timestampString.length == 10) {
                callTimeStamp = timestampString.toLong() * 1000
            } else {
                callTimeStamp = timestampString.toLong()
            }
        }

        val intercept = msgIntercept
        // The intercept sees the push only after the timestamp is parsed, and returning true drops
        // the push entirely.
        if (intercept?.intercept(pushBean) == true) {
            L.i(TAG, "43 protocol, msg id exist")
            return
        }
        // With a cid present, the push came from a sub-device, so the node lookup under
        // pushBean.devId yields the sub-device id, falling back to pushBean.devId if none is
        // found.
        val devId = if (!TextUtils.isEmpty(pushBean.cid)) {
            // 由zigbee设备上报的门铃推送43消息的话
            val deviceBean = ThingIPCSdk.getHomeProxy().dataInstance?.getSubDeviceBeanByNodeId(
                pushBean.devId,
                pushBean.cid
            )
            (deviceBean?.devId ?: pushBean.devId).also {
                L.i(TAG, "sub device id:$it")
            }
        } else pushBean.devId
        // A per-device value from the data source overrides the global ringTimeOut, which is also
        // passed as the data source's default.
        var timeout = DoorBellConfig.dataSource?.getDoorbellRingTimeOut(
            devId,
            DoorBellConfig.ringTimeOut
        )
            ?: DoorBellConfig.ringTimeOut
        timeout *= 1000
        // Remaining ring time in ms; with a 25 s timeout and a push that is 30000 ms old, 25000 -
        // 30000 is negative and the call is dropped.
        if (timeout - (TimeStampManager.instance().currentTimeStamp * 1000 - callTimeStamp) <= 0) {
            L.e(TAG, "43 protocol, calling time out: $callTimeStamp")
            return
        }
        generateCallModel(
            devId,
            pushBean.etype,
            pushBean.edata,
            callTimeStamp,
            pushBean.cid
        )
    }

    /**
     * Clears anything pending on both of the session's handlers before removing it, so no queued
     * task fires for a call that is gone. Safe to call with null.
     */
    fun removeCallSession(callSession: CallSession?) {
        if (callSession == null) return
        callSession.handler.removeCallbacksAndMessages(null)
        callSession.timeoutHandler.removeCallbacksAndMessages(null)
        callModelMap.remove(callSession.callModel.messageId)
        // 没有进行中的非门铃呼叫时，移除308下行数据的监听
        val hasCameraDoorbellCalling =
            callModelMap.values.find { it.callModel.type != null && it.callModel.type!! != "doorbell" } != null
        if (!hasCameraDoorbellCalling) {
            homeCamera.unRegisterCamera308Listener(camera308Callback)
        }
    }


    override fun generateCallModel(
        devId: String?,
        devType: String?,
        messageId: String?,
        timestamp: Long
    ) {
        generateCallModel(devId, devType, messageId, timestamp, null)
    }

    /**
     * Rejects missing ids, a missing type or a zero timestamp, so every stored session has all
     * three and a real time.
     */
    override fun generateCallModel(
        devId: String?,
        devType: String?,
        messageId: String?,
        timestamp: Long,
        cid: String?
    ) {
        if (devId.isNullOrEmpty() || devType.isNullOrEmpty() || messageId.isNullOrEmpty() || timestamp == 0L) {
            L.i(
                TAG,
                "params is illegal, devId:$devId, devType:$devType, messageId:$messageId, timestamp:$timestamp"
            )
            return
        }
        // Only stored sessions are checked, so a pending doorbell-type call never blocks a new one
        // from the same device.
        if (DoorBellConfig.ignoreWhenCalling) {
            val callSession = callModelMap.values.find { it.callModel.devId == devId }
            if (callSession != null) {
                L.i(TAG, "Call ignored, mIgnoreWhenCalling:${DoorBellConfig.ignoreWhenCalling}")
                return
            }
        }

        val callSession = CallSession()
        callSession.callModel.type = devType
        callSession.callModel.devId = devId
        callSession.callModel.messageId = messageId
        callSession.callModel.time = timestamp
        callSession.callModel.cid = cid
        L.i(TAG, "generateCallModel:\n ${callSession.callModel}")
        // 门铃类型的呼叫只通知观察者，不加入呼叫管理
        if (callSession.callModel.type == null || callSession.callModel.type == "doorbell") {
            val deviceBean = ThingIPCSdk.getHomeProxy().dataInstance?.getDeviceBean(devId)
            L.i(TAG, "call not support:$devType")
            for (observer in observers) {
                observer.doorBellCallDidReceivedFromDevice(callSession.callModel, deviceBean)
            }
        } else {
            // The check runs before the new session is inserted, so the listener is registered
            // only when the map holds no call yet.
            val hasCameraDoorbellCalling =
                callModelMap.values.find { it.callModel.type != null && it.callModel.type != "doorbell" } != null
            if (!hasCameraDoorbellCalling) {
                // 首个非门铃呼叫时注册308下行数据的监听
                homeCamera.registerCamera308Listener(camera308Callback)
            }
            // Stored before start() and before observers are notified, so observers can already
            // look the call up by its messageId.
            callModelMap[messageId] = callSession
            callSession.start()
            val deviceBean = ThingIPCSdk.getHomeProxy().dataInstance?.getDeviceBean(devId)
            for (observer in observers) {
                observer.doorBellCallDidReceivedFromDevice(callSession.callModel, deviceBean)
            }
        }
    }

    /**
     * Builds a JSON body of the form {type, data: {cid?, devId, event, eData}} and publishes it
     * with the device's pv and localKey. Returns quietly on a null session.
     */
    fun sendMqtt308Message(callSession: CallSession?, event: String) {
        L.i(TAG, "sendMQTT308Message:$event")
        val callModel = callSession?.callModel ?: return
        var devId = callModel.devId
        val jsonObject = JSONObject().apply {
            put("type", callModel.type)
            val dataObject = JSONObject()
            // For a sub-device call, the devId is swapped for the parent device's id, so the
            // message is addressed and signed with the parent's keys.
            if (!TextUtils.isEmpty(callModel.cid)) {
                ThingIPCSdk.getHomeProxy().dataInstance?.getDeviceBean(devId)?.let { device ->
                    if (device.parentDevId != null) {
                        devId = device.parentDevId
                    }
                }
                dataObject.put("cid", callModel.cid)
            }
            dataObject.put("devId", devId)
            dataObject.put("event", event)
            dataObject.put("eData", callModel.messageId)
            put("data", dataObject)
        }
        // If no device bean is known for the resolved id, nothing is published and no error is
        // reported.
        val deviceBean = ThingIPCSdk.getHomeProxy().dataInstance.getDeviceBean(devId) ?: return
        homeCamera.publish(devId, deviceBean.pv, deviceBean.localKey, jsonObject, ThingHomeCamera.PROTOCOL_CALL,
            object : IResultCallback {

                override fun onError(code: String?, error: String?) {
                    L.e(TAG, "sendMQTT308Message $event fail, code:$code, error:$error")
                }

                override fun onSuccess() {
                    L.i(TAG, "sendMQTT308Message event:$event success")
                }
            })
    }

    /**
     * Handles call events reported from elsewhere. Input without data, devId or event is ignored,
     * as is any event other than accept, stop or cancel.
     */
    fun onMqtt308Message(msg: String) {
        L.i(TAG, "308 protocol, data:$msg")
        val dataObject = JSON.parseObject(msg, JSONObject::class.java)?.getJSONObject("data") ?: return
        val devId = dataObject.getString("devId") ?: return
        val messageId = dataObject.getString("eData")
        val cid = dataObject.getString("cid")
        val event = dataObject.getString("event") ?: return
        // The session is matched by messageId first, then by cid, then by devId; with no match the
        // message is dropped.
        val callSession = if (!messageId.isNullOrEmpty()) {
            callModelMap[messageId]
        } else {
            if (!cid.isNullOrEmpty()) {
                callModelMap.values.find { it.callModel.cid == cid }
            } else {
                callModelMap.values.find { it.callModel.devId == devId }
            }
        } ?: return
        val callModel = callSession.callModel

        when (event) {
            "accept" -> {
                // An accept that follows our own answer is ignored. Otherwise the call is marked
                // as answered elsewhere but kept, so answerDoorBellCall then refuses it.
                if (!callModel.isAnsweredBySelf) {
                    callModel.isAnsweredByOther = true
                    try {
                        for (observer in observers) {
                            observer.doorBellCallDidAnsweredByOther(callModel)
                        }
                    } catch (ex: Exception) {
                        L.e(TAG, "Exception --$ex")
                    }

                }
            }
            "stop" -> {
                // An observer that throws stops the rest of the loop, but the exception is logged
                // and the session is still removed below.
                try {
                    for (observer in observers) {
                        observer.doorBellCallDidHangUp(callModel)
                    }
                } catch (ex: Exception) {
                    L.e(TAG, "Exception --$ex")
                }
                removeCallSession(callSession)
            }
            "cancel" -> {
                // Set before observers run, so any answer attempt made from a callback already
                // sees the call as canceled.
                callModel.isCanceled = true
                try {
                    for (observer in observers) {
                        observer.doorBellCallDidCanceled(callModel, false)
                    }
                } catch (ex: Exception) {
                    L.e(TAG, "Exception --$ex")
                }
                removeCallSession(callSession)
            }
        }
    }


    override fun setConfigDataSource(dataSource: IDoorBellConfigDataSource?) {
        DoorBellConfig.dataSource = dataSource
    }

    override fun set43MsgIntercept(intercept: IThingIPCDoorBellMsgIntercept?) {
        this.msgIntercept = intercept
    }

    override fun getAllObservers(): List<ThingSmartDoorBellObserver>{
        return observers.toList()
    }

    override fun getCallModelByMessageId(messageId: String?): ThingDoorBellCallModel?{
        return messageId?.let { callModelMap[it] }?.callModel
    }

    override fun addObserver(observer: ThingSmartDoorBellObserver?) {
        L.i(TAG, "addObserver:${observer}")
        if (observer != null) {
            observers.addIfAbsent(observer)
        }
    }

    override fun removeObserver(observer: ThingSmartDoorBellObserver?) {
        L.i(TAG, "removeObserver:${observer}")
        if (observer != null) {
            observers.remove(observer)
        }
    }

    override fun removeAllObservers() {
        L.i(TAG, "removeAllObservers")
        observers.clear()
    }

    override fun setDoorbellRingTimeOut(second: Int) {
        L.i(TAG, "setDoorbellRingTimeOut:${second}s")
        DoorBellConfig.ringTimeOut = second
    }

    override fun setIgnoreWhenCalling(ignore: Boolean) {
        L.i(TAG, "setIgnoreWhenCalling:${ignore}")
        DoorBellConfig.ignoreWhenCalling = ignore
    }

    /**
     * Checks run in a fixed order: unknown, doorbell type, answered elsewhere, canceled, expired,
     * already answered. Each failure returns its own negative code, and 0 means accepted.
     */
    override fun answerDoorBellCall(messageId: String?): Int {
        L.i(TAG, "answerDoorBellCall:${messageId}")
        val callSession = messageId?.let { callModelMap[it] }
        if (callSession == null) {
            return -2300
        }
        val callModel = callSession.callModel
        // 门铃类型的呼叫不支持接听
        if (callModel.type == null || callModel.type == "doorbell") {
            return -2306
        }
        if (callModel.isAnsweredByOther) {
            return -2301
        }
        if (callModel.isCanceled) {
            return -2302
        }
        // Elapsed ms since the call; with a 25 s timeout, a call made 10000 ms ago passes because
        // 10000 is not above 25000.
        val callTime =
            TimeStampManager.instance().currentTimeStamp * 1000 - callModel.time
        var timeout = DoorBellConfig.dataSource?.getDoorbellRingTimeOut(
            callModel.devId,
            DoorBellConfig.ringTimeOut
        )
            ?: DoorBellConfig.ringTimeOut
        timeout *= 1000
        if (callTime > timeout) {
            return -2303
        }
        if (callModel.isAnsweredBySelf) {
            return -2304
        }
        // Marked before the accept is sent, so a 308 "accept" echo for this call is ignored by
        // onMqtt308Message.
        callModel.isAnsweredBySelf = true
        sendMqtt308Message(callSession, "accept")
        // Pending work on the ring handler is dropped once answered, and a CallTimeoutTask is
        // queued on the separate timeoutHandler.
        callSession.handler.removeCallbacksAndMessages(null)
        callSession.timeoutHandler.post(CallTimeoutTask(callSession))
        for (observer in observers) {
            observer.doorBellCallDidAnswered(callModel)
        }
        return 0
    }

    /**
     * Only a call this side answered can be hung up. The stop is sent and the session removed
     * before observers hear of it.
     */
    override fun hangupDoorBellCall(messageId: String?): Int {
        L.i(TAG, "hangupDoorBellCall:${messageId}")
        val callSession = messageId?.let { callModelMap[it] }
        if (callSession == null) {
            return -2300
        }
        val callModel = callSession.callModel
        // 门铃类型的呼叫不支持挂断
        if (callModel.type == null || callModel.type == "doorbell") {
            return -2306
        }
        if (!callModel.isAnsweredBySelf) {
            return -2305
        }
        sendMqtt308Message(callSession, "stop")
        removeCallSession(callSession)
        for (observer in observers) {
            observer.doorBellCallDidHangUp(callModel)
        }
        return 0
    }

    /**
     * Unknown ids and doorbell-type calls return silently. Any exception, including one from an
     * observer, is only logged at debug level.
     */
    override fun refuseDoorBellCall(messageId: String?) {
        L.i(TAG, "refuseDoorBellCall:${messageId}")
        try {
            val callSession = messageId?.let { callModelMap[it] } ?: return
            val callModel = callSession.callModel
            // 门铃类型的呼叫不支持拒接
            if (callModel.type == null || callModel.type == "doorbell") {
                return
            }
            sendMqtt308Message(callSession, "refuse")
            removeCallSession(callSession)
            for (observer in observers) {
                observer.doorBellCallDidRefuse(callModel)
            }
        } catch (ex: Exception) {
            L.d(TAG, "refuseDoorBellCall Exception --$ex")
        }
    }

}
