/*
 * Robolectric tests of the main screen. They seed the shared prefs, start MainActivity, and check
 * the step figures, the permission flow, live step broadcasts, the reset dialog, day rollover and
 * navigation. Started services, broadcasts and activities are read back through shadowOf on the
 * application and the activity. Broadcast delivery and dialog callbacks need the main looper idled
 * before asserting.
 */
package com.example.pedometer

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Saving last_date as today keeps the activity from treating the saved count as a previous
     * day's, which would zero it.
     */
    private fun saveToday(steps: Int) =
        prefs().edit().putInt("steps_today", steps).putString("last_date", today()).commit()

    /**
     * Without this grant the activity asks for the permissions instead, which the denial test
     * relies on.
     */
    private fun grantAll() = shadowOf(app).grantPermissions(
        Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS)

    private fun text(activity: MainActivity, id: Int) =
        activity.findViewById<TextView>(id).text.toString()

    @Test
    fun opensWithSavedStepsAndFigures() {
        saveToday(2000)
        val activity = Robolectric.setupActivity(MainActivity::class.java)

        assertEquals("2,000", text(activity, R.id.tvSteps))
        // With no saved goal the default of 8000 applies, so 2000 steps is 25% and 6000 remain.
        // The 1.50 km and 80 kcal imply 0.75 m and 0.04 kcal per step.
        assertEquals("25%", text(activity, R.id.tvProgress))
        assertEquals(25, activity.findViewById<ProgressBar>(R.id.progressCircle).progress)
        assertEquals("1.50 km", text(activity, R.id.tvDistance))
        assertEquals("80 kcal", text(activity, R.id.tvCalories))
        assertEquals("目標まで 6,000 歩", text(activity, R.id.tvGoalRemaining))
        assertEquals(
            java.text.SimpleDateFormat("yyyy年MM月dd日 (EEE)", java.util.Locale.JAPAN).format(java.util.Date()),
            text(activity, R.id.tvDate))
    }

    @Test
    fun grantedPermissionsStartTheService() {
        grantAll()
        val activity = Robolectric.setupActivity(MainActivity::class.java)

        // nextStartedService pops the oldest service start the app made, here the one made once
        // the permissions were granted.
        assertEquals(StepCounterService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals("計測中...", text(activity, R.id.tvStatus))
    }

    @Test
    fun refusedPermissionShowsTheNeedAndStartsNothing() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        // The activity asked for the permissions itself because none were granted. The test
        // answers that same request with a denial for each one.
        val request = shadowOf(activity).lastRequestedPermission
        val denied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)

        assertEquals("センサーの権限が必要です", text(activity, R.id.tvStatus))
        assertNull(shadowOf(app).nextStartedService)
    }

    /**
     * The broadcast carries no package, so it reaches only receivers registered at runtime. Idling
     * the main looper delivers it before the asserts.
     */
    private fun sendSteps(steps: Int) {
        app.sendBroadcast(Intent(StepCounterService.ACTION_STEP_UPDATE).putExtra(StepCounterService.EXTRA_STEPS, steps))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun stepUpdatesReachTheScreenOnlyWhileResumed() {
        saveToday(0)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // The goal changes after setup, yet 50 remain at 9950. The activity therefore reads the
        // goal when each update arrives, not once at creation.
        prefs().edit().putInt("daily_goal", 10000).commit()

        val tvSteps = activity.findViewById<TextView>(R.id.tvSteps)
        sendSteps(9950)
        assertEquals("目標まで 50 歩", text(activity, R.id.tvGoalRemaining))
        // Nothing animates below the goal; reaching 10000 starts exactly one animation on the step
        // text.
        assertEquals(0, shadowOf(tvSteps).animations.size)
        sendSteps(10000)
        assertEquals("10,000", text(activity, R.id.tvSteps))
        assertEquals("100%", text(activity, R.id.tvProgress))
        assertEquals("🎉 目標達成！", text(activity, R.id.tvGoalRemaining))
        assertEquals(1, shadowOf(tvSteps).animations.size)

        // After pause the broadcast no longer changes the text, so the activity's receiver is
        // active only while it is resumed.
        controller.pause()
        sendSteps(10050)
        assertEquals("10,000", text(activity, R.id.tvSteps))
    }

    /**
     * Clicks reset, answers the confirmation dialog with the given button, and idles the looper so
     * any reset broadcast is delivered.
     */
    private fun answerReset(button: Int): MainActivity {
        saveToday(1234)
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        activity.findViewById<View>(R.id.btnReset).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun confirmedResetZeroesScreenPrefsAndService() {
        val activity = answerReset(DialogInterface.BUTTON_POSITIVE)

        assertEquals("0", text(activity, R.id.tvSteps))
        assertEquals(0, prefs().getInt("steps_today", -1))
        // Exactly one ACTION_RESET broadcast goes out, which is how the running service learns of
        // the reset.
        assertEquals(1, shadowOf(app).broadcastIntents.count { it.action == StepCounterService.ACTION_RESET })
    }

    @Test
    fun cancelledResetChangesNothing() {
        val activity = answerReset(DialogInterface.BUTTON_NEGATIVE)

        assertEquals("1,234", text(activity, R.id.tvSteps))
        assertEquals(1234, prefs().getInt("steps_today", -1))
        assertEquals(0, shadowOf(app).broadcastIntents.count { it.action == StepCounterService.ACTION_RESET })
    }

    @Test
    fun newDayZeroesTheSavedCount() {
        // A last_date on an earlier day makes startup zero the count and store today's date.
        prefs().edit().putInt("steps_today", 500).putString("last_date", "20000101").commit()
        val activity = Robolectric.setupActivity(MainActivity::class.java)

        assertEquals("0", text(activity, R.id.tvSteps))
        assertEquals(0, prefs().getInt("steps_today", -1))
        assertEquals(today(), prefs().getString("last_date", null))
    }

    @Test
    fun buttonsOpenSettingsAndHistory() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        activity.findViewById<View>(R.id.btnSettings).performClick()
        // nextStartedActivity removes the intent it returns, so the second call sees only the
        // history start.
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        activity.findViewById<View>(R.id.btnHistory).performClick()
        assertEquals(HistoryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
