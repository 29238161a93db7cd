/*
 * Coordinates outgoing and incoming calls. It finds the ProviderContext registered for the call's
 * bizType, or failing that its category, wraps the call in a ThingCallUnitOut or ThingCallUnitIn,
 * and starts its UI. At most one unit is current at a time, held in callUnitRef. A started unit
 * waits in callUnitMap under its sessionId until launchUISuccess moves it into callUnitRef and
 * records the session as consumed. Units report back through this listener, and
 * callUnitHasBeenDisposed clears the slot. Any call that arrives while a unit is current is
 * rejected with BUSY.
 */
package com.calverex.smart.call.module

import com.calverex.smart.call.module.api.bean.ThingCall
import com.calverex.smart.call.module.api.bean.ThingCallError
import com.calverex.smart.call.module.api.bean.ThingCallType
import com.calverex.smart.call.module.api.ui.ICallInterface
import com.calverex.smart.call.module.api.unit.ICallUnitListener
import com.calverex.smart.call.module.api.unit.IThingCallUnit
import com.calverex.smart.android.common.utils.L
import com.calverex.smart.call.module.api.util.ThingCallModuleUtil
import com.calverex.smart.call.module.bean.ProviderContext
import com.calverex.smart.call.module.unit.AbsThingCallUnit
import com.calverex.smart.call.module.unit.ThingCallUnitIn
import com.calverex.smart.call.module.unit.ThingCallUnitOut
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.atomic.AtomicReference

internal object ThingCallManager : ICallUnitListener {
    val TAG = "ThingCallManager"
    /**
     * Keys are whatever strings callers register, either bizType or category values. Registering
     * the same key again replaces the earlier context.
     */
    private val providerMap: MutableMap<String, ProviderContext> =
        Collections.synchronizedMap<String, ProviderContext>(mutableMapOf())

    /**
     * Holds the single active unit, and null means idle. canLaunchCall and isCalling read this
     * slot.
     */
    private val callUnitRef = AtomicReference<IThingCallUnit>()
    /**
     * Entries are only ever added, never removed. A sessionId that once reached launchUISuccess is
     * therefore refused by receiveCall with ALREADY_ANSWERED from then on.
     */
    private var consumedSessionSet = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * These are units whose UI has been launched but has not yet reported success. They are held
     * weakly, so an entry can read back as null if the unit has been collected.
     */
    private val callUnitMap = Collections.synchronizedMap(mutableMapOf<String, WeakReference<IThingCallUnit>>())

    private fun checkSessionHasConsumed(sessionId: String) = consumedSessionSet.contains(sessionId)

    override fun callUnitHasBeenDisposed(callUnit: AbsThingCallUnit) {
        L.i(TAG, "callUnitHasBeenDisposed call:${callUnit.call}")
        // The slot is cleared only when the disposed unit is the current one. A disposed unit that
        // never became current leaves the active call untouched.
        if (callUnit.sessionId == callUnitRef.get()?.sessionId) {
            callUnitRef.set(null)
        } else {
            L.w(TAG, "sessionId does not match!")
        }
        callUnitMap.remove(callUnit.call.sessionId)
    }

    val curCallUnit: IThingCallUnit?
        get() = callUnitRef.get()

    fun getProviderContext(category: String): ProviderContext? {
        return providerMap[category]
    }

    fun launchCall(
        targetId: String,
        type: ThingCallType,
        timeout: Long,
        extra: Map<String, Any>,
        success: () -> Unit,
        failure: (ThingCallError) -> Unit
    ) {
        L.i(TAG, "launchCall targetId:$targetId")
        // This turns a relative timeout into an absolute deadline. For example, a current time of
        // 1,000,000 ms plus a 30,000 ms timeout stores 1,030,000 in ThingCall.timeout.
        val timestamp = ThingCallModuleUtil.currentTimeMillis() + timeout
        val bizType = extra["bizType"] as? String ?: ""
        val category = extra["category"] as? String ?: ""
        // A non-empty bizType is looked up first, and category is the fallback. For example, if
        // bizType "a" is unregistered and category "b" is registered, the context for "b" is used.
        // An empty bizType skips straight to category.
        val providerContext =
            (if (bizType.isNotEmpty()) {
                getProviderContext(bizType)
            } else null)
                ?: getProviderContext(category)

        if (providerContext == null) {
            L.e(TAG, "providerContext is null")
            failure(ThingCallError.GENERAL)
        } else {
            // The sessionId is the uid concatenated with the current time.
            val call = ThingCall(
                appDeviceId = ThingCallModuleUtil.appDeviceId,
                type = type,
                from = ThingCallModuleUtil.uid,
                targetId = targetId,
                sessionId = ThingCallModuleUtil.uid + ThingCallModuleUtil.currentTime(),
                timeout = timestamp,
                extra = extra,
                isCaller = true
            )
            L.d(TAG, "launchCall call:$call")
            val unitOut = ThingCallUnitOut(
                call,
                callMessageHandler = providerContext.messageHandlerProvider.messageHandler(call), this
            )
            // A unit is started only when idle. It is parked in callUnitMap and becomes current
            // only later, in launchUISuccess.
            if (callUnitRef.get() == null) {
                unitOut.launchCallUI(providerContext.interfaceProvider, success, failure)
                callUnitMap[call.sessionId] = WeakReference(unitOut)
                return
            } else {
                L.e(
                    TAG,
                    "launchCall fail last call has not finish sessionId: ${callUnitRef.get()?.sessionId}"
                )
                // On the busy path, the new call gets a reject event and the active call's
                // interface is asked to cancel with the new call. The new unit is then destroyed
                // and BUSY is reported.
                unitOut.messageHandler.sendRejectEvent(call, {}, {})
                curCallUnit?.callInterface?.callCancel(call)
                unitOut.destroy()
                failure(ThingCallError.BUSY)
            }
        }
    }

    override fun launchUISuccess(call: ThingCall, callInterface: ICallInterface?) {
        L.i(TAG, "launchUISuccess call:$call")
        // This is null if no pending entry exists or its weak reference was cleared.
        val unit = callUnitMap[call.sessionId]?.get()
        var compared = false
        // The loop tries to claim the empty slot. It leaves either when the claim succeeds or when
        // another unit already occupies the slot, and retries only if the slot read as empty but
        // the swap lost a race. If unit is null, compareAndSet(null, null) succeeds, so the
        // session is marked consumed without any unit becoming current.
        while (true) {
            if (callUnitRef.compareAndSet(null, unit)) {
                compared = true
                break
            }
            if (callUnitRef.get() != null) {
                break
            }
        }
        if (compared) {
            unit?.callInterface = callInterface
            unit?.launchUISuccess()
            consumedSessionSet.add(call.sessionId)
        } else {
            L.e(TAG, "callUnitRef is not null")
        }
        // The pending entry is dropped whether or not the unit became current.
        callUnitMap.remove(call.sessionId)
    }

    fun receiveCall(call: ThingCall, success: (() -> Unit)?, failure: ((ThingCallError) -> Unit)?) {
        // This guards against a call being delivered again after its UI has already been shown
        // once.
        if (checkSessionHasConsumed(call.sessionId)) {
            L.w(TAG, "receiveCall sessionId has been consumed")
            failure?.invoke(ThingCallError.ALREADY_ANSWERED)
            return
        }
        val bizType = call.bizType ?: ""
        val category = call.category ?: ""
        val providerContext =
            (if (bizType.isNotEmpty()) {
                getProviderContext(bizType)
            } else null)
                ?: getProviderContext(category)
        L.i(TAG, "receiveCall call:$call providerContext:$providerContext")
        // With no provider for bizType or category, the call fails with GENERAL.
        if (providerContext != null) {
            val callUnit =
                ThingCallUnitIn(call, messageHandler = providerContext.messageHandlerProvider.messageHandler(call), this)
            if (callUnitRef.get() == null) {
                callUnit.launchCallUI(
                    providerContext.interfaceProvider,
                    { success?.invoke() },
                    { failure?.invoke(it) }
                )
                callUnitMap[call.sessionId] = WeakReference(callUnit)
            } else {
                // Unlike launchCall, failure is reported first here, before the active call is
                // asked to cancel and the new unit is rejected and destroyed.
                failure?.invoke(ThingCallError.BUSY)
                curCallUnit?.callInterface?.callCancel(call)
                L.d(TAG, "receiveCall failed callUnitRef not null")
                callUnit.messageHandler.sendRejectEvent(call, {}, {})
                callUnit.destroy()
            }
        } else {
            failure?.invoke(ThingCallError.GENERAL)
        }
    }

    fun registerCallModuleProvider(category: String, providerContext: ProviderContext) {
        L.d(TAG, "registerCallModuleProvider category:$category providerContext:$providerContext")
        providerMap[category] = providerContext
    }
}
