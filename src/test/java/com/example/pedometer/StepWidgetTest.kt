/*
 * Robolectric tests of the home screen widget. They place widgets through the shadow
 * AppWidgetManager, render their RemoteViews into real views, and check the step, progress and
 * goal figures. They also check the tap that opens the app and that a package-targeted step
 * broadcast updates every placed widget.
 */
package com.example.pedometer

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StepWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * getViewFor applies the widget's current RemoteViews to a fresh view tree, so each call
     * reflects the latest update.
     */
    private fun <T : View> view(id: Int, viewId: Int): T = widgets.getViewFor(id).findViewById(viewId)

    @Test
    fun placedWidgetShowsStepsProgressAndGoalAndOpensTheApp() {
        prefs().edit().putInt("steps_today", 2500).putInt("daily_goal", 10000).commit()
        // Creating the widget runs the provider's update, which fills the views from the prefs
        // seeded above: 2500 of 10000 is 25%.
        val id = widgets.createWidget(StepWidget::class.java, R.layout.widget_step)

        assertEquals("2,500", view<TextView>(id, R.id.widget_steps).text.toString())
        assertEquals("25%", view<TextView>(id, R.id.widget_progress).text.toString())
        assertEquals("目標: 10,000歩", view<TextView>(id, R.id.widget_goal).text.toString())
        assertEquals(25, view<ProgressBar>(id, R.id.widget_progressbar).progress)

        // Clicking the root must fire the widget's pending intent and start MainActivity.
        view<View>(id, R.id.widget_root).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun followsTheServiceUpdates() {
        // Two widgets are placed so the update must reach every id, not only the first.
        val ids = widgets.createWidgets(StepWidget::class.java, R.layout.widget_step, 2)
        // The package is set because, as the service test notes, only a broadcast naming the app's
        // package reaches the widget's manifest receiver.
        app.sendBroadcast(Intent(StepCounterService.ACTION_STEP_UPDATE).setPackage(app.packageName)
            .putExtra(StepCounterService.EXTRA_STEPS, 4000))
        shadowOf(Looper.getMainLooper()).idle()

        for (id in ids) assertEquals("4,000", view<TextView>(id, R.id.widget_steps).text.toString())
    }
}
