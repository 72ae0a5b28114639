/*
 * Unwraps the dialog's context through its ContextWrapper layers to the Activity, then calls
 * finishAffinity, which finishes that activity and those below it with the same affinity.
 */
package com.qualevel.game

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.content.DialogInterface

/** The quit button of the launcher's dialogs: closes the app. */
class QuitClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        var context = (dialog as Dialog).context
        while (context !is Activity && context is ContextWrapper) {
            context = context.baseContext
        }
        (context as Activity).finishAffinity()
    }
}
