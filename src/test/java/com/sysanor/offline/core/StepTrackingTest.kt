/*
 * Two tests of step tracking. One checks that the container picks the fake tracker when the
 * Robolectric device has no step sensor. The other feeds a shadow step counter into a
 * `SensorStepTracker` and checks that the day's count starts at the first reading and survives
 * counter resets.
 */
package com.sysanor.offline.core

import android.Manifest
import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.test.core.app.ApplicationProvider
import com.sysanor.offline.tracking.FakeStepTracker
import com.sysanor.offline.tracking.SensorStepTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class StepTrackingTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun deviceWithoutStepSensorGetsTheFakeTracker() {
        // No sensor is added in this test, so the container sees a device without a step counter.
        assertTrue(AppContainer.stepTracker is FakeStepTracker)
    }

    @Test
    fun stepCounterCountsFromTheDaysFirstReading() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java)!!)
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        sensors.addSensor(counter)
        // The activity-recognition permission is granted before the tracker is built and started.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        val tracker = SensorStepTracker(app)

        tracker.start()
        listOf(12_000f, 12_450f).forEach {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(it)).build())
        }

        // The first reading is the baseline: 12,450 − 12,000 = 450.
        assertEquals(450, tracker.stepsToday.value)
        // A reboot restarts the counter, twice here; the day's earlier steps stay.
        listOf(30f, 10f).forEach {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(it)).build())
        }
        // Each drop below the previous reading is counted as a counter restarted from zero: 450 +
        // 30 for the reading of 30, then + 10 for the reading of 10, gives 490.
        assertEquals(490, tracker.stepsToday.value)
    }
}
