/*
 * Reads the holder's element only when run, so the dialog may be stored after the runnable is
 * built; a null or non-Dialog element is ignored.
 */
package com.norrilor.smart_homes

import android.app.Dialog
import kotlin.jvm.internal.Ref

/** Dismisses the "saving" dialog once a finished recording is in the gallery. */
class RecordClickRunnable(private val progressDialog: Ref.ObjectRef<*>) : Runnable {
    override fun run() {
        (progressDialog.element as? Dialog)?.dismiss()
    }
}
