/*
 * Styles a dialog's positive button with blue text and a 20sp text size. It does this from the
 * show listener, because the button is only available once the dialog has been shown.
 */
package com.welravel.bowlometer.cameraAll

import android.content.DialogInterface
import android.graphics.Color
import androidx.appcompat.app.AlertDialog

internal class NoGyroDialogShowListener(private val alertDialog: AlertDialog) :
    DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface?) {
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#1499ff"))
        val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.textSize = 20F
    }
}
