/*
 * A positive-button handler that does nothing, so clicking only dismisses the dialog.
 */
package com.welravel.bowlometer.cameraAll

import android.content.DialogInterface

internal object NoGyroDialogOkListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, id: Int) = Unit
}
