package com.welravel.bowlometer.cameraAll

import android.content.DialogInterface

internal object CameraXSceneOnCreateAlertDialogClosure : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, id: Int) = Unit
}
