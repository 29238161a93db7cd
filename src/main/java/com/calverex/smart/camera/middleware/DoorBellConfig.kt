package com.calverex.smart.camera.middleware

import com.calverex.smart.android.camera.sdk.callback.IDoorBellConfigDataSource

/** The doorbell's settings. */
object DoorBellConfig {
    /** Gives a device's own ring time, in place of ringTimeOut. */
    var dataSource: IDoorBellConfigDataSource? = null

    /** Seconds that a call rings before it times out. */
    var ringTimeOut = 25

    /** Drops a device's new call while one of its calls goes on. */
    var ignoreWhenCalling = false
}
