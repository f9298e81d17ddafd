/*
 * Counts today's steps from the device step counter sensor, or from the step detector when no
 * counter can be registered, and publishes the count through a StateFlow. Sensor events pass
 * through onSensorChanged into one of two update paths. Each path saves the day and count to
 * SharedPreferences and then sets the flow value. At construction the flow starts from the count
 * saved for the current local date, so the number survives a process restart within a day. No
 * events arrive until start succeeds, which needs the permission; stop unregisters the listener.
 */
package com.sysanor.offline.tracking

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SensorStepTracker(
    context: Context,
) : StepTracker, SensorEventListener {
    private val appContext = context.applicationContext
    private val sensorManager = appContext.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    init {
        // Without a step sensor construction fails, so AppContainer falls back to FakeStepTracker.
        checkNotNull(
            sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
                ?: sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR),
        ) { "No step sensor" }
    }

    private val state = MutableStateFlow(restoredStepsToday())
    override val stepsToday: StateFlow<Int> = state

    /**
     * Guards against registering twice: start returns early while this is true, and stop returns
     * early while it is false.
     */
    private var isStarted = false
    private var activeSensorType: Int? = null

    /**
     * Prefers TYPE_STEP_COUNTER and tries TYPE_STEP_DETECTOR only when the counter is absent or
     * fails to register. If both fail, isStarted stays false, so a later call can try again.
     */
    override fun start() {
        if (isStarted) {
            return
        }
        if (!hasActivityRecognitionPermission()) {
            return
        }
        val manager = sensorManager ?: return

        val stepCounter = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        if (stepCounter != null && manager.registerListener(this, stepCounter, SensorManager.SENSOR_DELAY_NORMAL)) {
            isStarted = true
            activeSensorType = Sensor.TYPE_STEP_COUNTER
            return
        }

        val stepDetector = manager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
        if (stepDetector != null && manager.registerListener(this, stepDetector, SensorManager.SENSOR_DELAY_NORMAL)) {
            isStarted = true
            activeSensorType = Sensor.TYPE_STEP_DETECTOR
        }
    }

    override fun stop() {
        if (!isStarted) {
            return
        }
        sensorManager?.unregisterListener(this)
        isStarted = false
        activeSensorType = null
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) {
            return
        }
        val sensor = event.sensor ?: return
        when (sensor.type) {
            Sensor.TYPE_STEP_COUNTER -> {
                // The step counter reports a cumulative total since the last reboot in the first
                // value, converted here to Int.
                val totalSinceBoot = event.values.firstOrNull()?.toInt() ?: return
                updateFromStepCounter(totalSinceBoot)
            }

            Sensor.TYPE_STEP_DETECTOR -> {
                // Each detector event counts as at least one step; a missing, zero or negative
                // value is treated as 1.
                val delta = max(1, event.values.firstOrNull()?.toInt() ?: 1)
                updateFromStepDetector(delta)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    /**
     * Today's steps are totalSinceBoot minus a stored baseline. On a new day the current total
     * becomes the baseline, so the day starts at 0. Normally the stored baseline is reused:
     * baseline 10000 and total 10300 give 300. If total minus baseline falls below the count
     * already restored for today, the baseline becomes minus that count: with 500 restored and the
     * counter back at 20, baseline -500 gives 520.
     */
    private fun updateFromStepCounter(totalSinceBoot: Int) {
        // Days are keyed by the ISO local date in the system time zone, so a change of zone or the
        // passing of midnight starts a new key.
        val todayKey = LocalDate.now(ZoneId.systemDefault()).toString()
        val storedDay = prefs.getString(KEY_DAY, null)
        val editor = prefs.edit()
        val restoredSteps = restoredStepsToday()

        val baseline = when {
            storedDay != todayKey -> totalSinceBoot.also {
                editor.putString(KEY_DAY, todayKey)
                editor.putInt(KEY_BASELINE_STEPS, it)
            }

            totalSinceBoot - prefs.getInt(KEY_BASELINE_STEPS, totalSinceBoot) < restoredSteps -> (-restoredSteps).also {
                // A device reboot restarts the counter at 0; the baseline keeps the steps counted before it.
                editor.putInt(KEY_BASELINE_STEPS, it)
            }

            else -> prefs.getInt(KEY_BASELINE_STEPS, totalSinceBoot)
        }

        // The count is saved as the last emitted value with today's key; restoredStepsToday and
        // the detector path read it back later.
        val stepsToday = (totalSinceBoot - baseline).coerceAtLeast(0)
        editor
            .putString(KEY_LAST_EMITTED_DAY, todayKey)
            .putInt(KEY_LAST_EMITTED_STEPS, stepsToday)
            .apply()
        state.value = stepsToday
    }

    /**
     * Adds delta to the current flow value, but starts from 0 when the last saved day is not
     * today, so the total resets on the first event after midnight.
     */
    private fun updateFromStepDetector(delta: Int) {
        val todayKey = LocalDate.now(ZoneId.systemDefault()).toString()
        val previous = if (prefs.getString(KEY_LAST_EMITTED_DAY, null) == todayKey) {
            state.value
        } else {
            0
        }
        val stepsToday = (previous + delta).coerceAtLeast(0)
        prefs.edit()
            .putString(KEY_LAST_EMITTED_DAY, todayKey)
            .putInt(KEY_LAST_EMITTED_STEPS, stepsToday)
            .apply()
        state.value = stepsToday
    }

    /**
     * Returns the saved count only when it was saved under today's date key and 0 otherwise; a
     * negative stored count reads as 0.
     */
    private fun restoredStepsToday(): Int {
        val todayKey = LocalDate.now(ZoneId.systemDefault()).toString()
        if (prefs.getString(KEY_LAST_EMITTED_DAY, null) != todayKey) {
            return 0
        }
        return prefs.getInt(KEY_LAST_EMITTED_STEPS, 0).coerceAtLeast(0)
    }

    private fun hasActivityRecognitionPermission(): Boolean {
        // ACTIVITY_RECOGNITION is a runtime permission only from API 29 (Q); earlier versions need none.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACTIVITY_RECOGNITION,
        ) == PackageManager.PERMISSION_GRANTED
    }

    companion object {
        private const val PREFS_NAME = "sensor_step_tracker"
        private const val KEY_DAY = "day"
        private const val KEY_BASELINE_STEPS = "baseline_steps"
        private const val KEY_LAST_EMITTED_DAY = "last_emitted_day"
        private const val KEY_LAST_EMITTED_STEPS = "last_emitted_steps"
    }
}
