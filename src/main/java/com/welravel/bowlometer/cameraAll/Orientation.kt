/*
 * Turns rotation-vector sensor readings into pitch and roll for a single Listener. startListening
 * registers for samples about every 16 ms, and stopListening unregisters and clears the listener.
 * Readings are dropped while no listener is set or while the last reported accuracy is unreliable.
 * Each accepted reading goes through a rotation matrix and getOrientation, and the pitch and roll
 * are pushed to the listener.
 */
package com.welravel.bowlometer.cameraAll

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log

class Orientation(activity: Activity) : SensorEventListener {

    interface Listener {
        fun onOrientationChanged(pitch: Float, roll: Float)
    }

    private val mSensorManager: SensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private val mRotationSensor: Sensor? = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

    // Sampling period in microseconds.
    private val sensorDelay = 16000

    private var mListener: Listener? = null
    /**
     * This starts as unreliable, so every reading is ignored until onAccuracyChanged reports
     * another status.
     */
    private var mLastAccuracy: Int = SensorManager.SENSOR_STATUS_UNRELIABLE

    fun startListening(listener: Listener) {
        // Passing the same listener again is skipped; a different listener simply replaces the old
        // one without unregistering first.
        if (mListener === listener) return
        mListener = listener
        if (mRotationSensor == null) {
            Log.w("AZE", "Rotation vector sensor not available; will not provide orientation data.")
            return
        }
        mSensorManager.registerListener(this, mRotationSensor, sensorDelay)
    }

    fun stopListening() {
        mSensorManager.unregisterListener(this)
        mListener = null
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        mLastAccuracy = accuracy
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (mListener == null) return
        if (mLastAccuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) return
        if (event.sensor == mRotationSensor) {
            updateOrientation(event.values)
        }
    }

    private fun updateOrientation(rotationVector: FloatArray) {
        val rotationMatrix = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector)

        val adjustedRotationMatrix = FloatArray(9)
        // Remapping X to X and Y to Y leaves the matrix unchanged.
        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, adjustedRotationMatrix)
        val orientation = FloatArray(3)
        SensorManager.getOrientation(adjustedRotationMatrix, orientation)


        // getOrientation yields radians, and multiplying by -57 gives roughly degrees with the
        // sign flipped, so 0.5 rad becomes -28.5.
        val pitch = orientation[1] * -57
        val roll = orientation[2] * -57
        mListener?.onOrientationChanged(pitch, roll)
    }
}
