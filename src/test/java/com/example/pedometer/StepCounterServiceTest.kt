/*
 * Robolectric tests of the step counting service, driven through a shadow step-counter sensor.
 * Each test seeds the saved count and date, adds the sensor, then creates and starts the service.
 * It then feeds cumulative totals with controlled gaps in time and reads the results back from
 * prefs, broadcasts and the foreground notification. The service counts steps as the difference
 * from a baseline total. Resets, new days and counter restarts all move or clamp that baseline.
 */
package com.example.pedometer

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Starts StepCounterService on a device whose step counter is Robolectric's sensor shadow. */
@RunWith(RobolectricTestRunner::class)
class StepCounterServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)

    /**
     * The sensor is added before create(), because without it the service stops itself, as
     * stopsWithoutAStepCounter shows.
     */
    private fun start(savedSteps: Int, lastDate: String = today()): ServiceController<StepCounterService> {
        prefs().edit().putInt("steps_today", savedSteps).putString("last_date", lastDate).commit()
        shadowOf(sensorManager).addSensor(counter)
        return Robolectric.buildService(StepCounterService::class.java).create().startCommand(0, 1)
    }

    /** Sends the counter's running total, [afterMs] after the previous event. */
    private fun total(value: Int, afterMs: Long = 300) {
        // Moving the clock forward first lets the service measure the gap since the previous
        // event. The default gap is 300 ms, above the 250 ms the service drops under.
        ShadowSystemClock.advanceBy(Duration.ofMillis(afterMs))
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(counter).setValues(floatArrayOf(value.toFloat())).build())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads the notification posted under id 1, the one the service keeps updating with the day's
     * count.
     */
    private fun notificationText(): String = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(1).extras.getString(Notification.EXTRA_TEXT)!!

    private fun lastBroadcastSteps() = shadowOf(app).broadcastIntents
        .last { it.action == StepCounterService.ACTION_STEP_UPDATE }.getIntExtra(StepCounterService.EXTRA_STEPS, -1)

    @Test
    fun runsInTheForegroundAndListensToTheCounter() {
        val service = start(1234).get()

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("本日の歩数: 1,234 歩", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("pedometer_channel", notification.channelId)
        assertEquals(R.drawable.ic_footprint, notification.smallIcon.resId)
        assertTrue(shadowOf(sensorManager).hasListener(service, counter))
    }

    @Test
    fun countsFromTheFirstEventAndDropsEventsUnder250Ms() {
        start(1234)
        // The first total only sets the baseline, so the saved 1234 stays unchanged.
        total(50000)
        assertEquals(1234, prefs().getInt("steps_today", -1))

        // Arriving 100 ms after the last event, this total is dropped and not counted.
        total(50010, afterMs = 100)
        assertEquals(1234, prefs().getInt("steps_today", -1))

        total(50010)
        // The same 50010 sent 300 ms later counts 50010 − 50000 = 10 steps on top of 1234, giving
        // 1244. That figure is saved as the day's count and history, broadcast and shown in the
        // notification.
        assertEquals(1244, prefs().getInt("steps_today", -1))
        assertEquals(1244, prefs().getInt("history_" + today(), -1))
        assertEquals(1244, lastBroadcastSteps())
        // Only a broadcast naming the app's package reaches the widget's manifest receiver.
        assertEquals(app.packageName, shadowOf(app).broadcastIntents.last().`package`)
        assertEquals("本日の歩数: 1,244 歩", notificationText())

        // A total below the baseline (the counter restarted) never gives negative steps.
        total(10)
        // 1234 + (10 − 50000) would be negative, and the count lands at 0 instead.
        assertEquals(0, prefs().getInt("steps_today", -1))
    }

    @Test
    fun resetRestartsFromZeroAtTheNextEvent() {
        start(0)
        // The first total of 1000 is the baseline, and 1100 brings the count to 100 before the
        // reset.
        total(1000)
        total(1100)
        app.sendBroadcast(Intent(StepCounterService.ACTION_RESET))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, prefs().getInt("steps_today", -1))
        assertEquals(0, lastBroadcastSteps())

        // The reset clears the baseline. 1200 becomes the new one, so 1205 counts 5.
        total(1200)
        total(1205)
        assertEquals(5, prefs().getInt("steps_today", -1))
    }

    @Test
    fun newDayRestartsFromZero() {
        start(700, lastDate = "20000101")
        // The saved 700 belongs to an old day. The first event zeroes it and stores today, and
        // 3000 becomes the baseline that 3020 is measured from.
        total(3000)
        assertEquals(0, prefs().getInt("steps_today", -1))
        assertEquals(today(), prefs().getString("last_date", null))

        total(3020)
        assertEquals(20, prefs().getInt("steps_today", -1))
    }

    @Test
    fun newDayOpenedInTheAppRestartsTheRunningCount() {
        start(0)
        total(1000)
        total(1100)
        prefs().edit().putString("last_date", "20000101").commit()
        Robolectric.setupActivity(MainActivity::class.java)

        total(1105)
        // The count is 0 rather than 105, so opening the activity on a new day makes the service
        // re-base on its next total.
        assertEquals(0, prefs().getInt("steps_today", -1))
    }

    @Test
    fun stopsWithoutAStepCounter() {
        // No sensor was added here, so the service finds no step counter and stops itself.
        val service = Robolectric.buildService(StepCounterService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun destroyedStopsListeningAndReceiving() {
        val controller = start(0)
        val service = controller.get()
        controller.destroy()

        // Destroying the service removes its sensor listener and unregisters its ACTION_RESET
        // receiver.
        assertFalse(shadowOf(sensorManager).hasListener(service))
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(StepCounterService.ACTION_RESET) })
    }
}
