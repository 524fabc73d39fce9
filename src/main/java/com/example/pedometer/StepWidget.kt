/*
 * Shows today's step count and progress toward a daily goal on every placed instance of the
 * home-screen widget. Periodic widget updates read the count from shared preferences, while
 * step-update broadcasts from StepCounterService carry the count directly. Both paths go through
 * updateWidget, which computes the percentage and pushes a fresh RemoteViews layout.
 */
package com.example.pedometer

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

class StepWidget : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Calling super first keeps the standard widget actions, such as periodic updates,
        // dispatched to onUpdate.
        super.onReceive(context, intent)
        if (intent.action == StepCounterService.ACTION_STEP_UPDATE) {
            // A missing extra yields 0, which updateWidget treats as a real count rather than
            // falling back to preferences.
            val steps = intent.getIntExtra(StepCounterService.EXTRA_STEPS, 0)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // Every placed instance of this provider is refreshed, since the step broadcast names
            // no widget IDs.
            val widgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, StepWidget::class.java)
            )
            for (widgetId in widgetIds) {
                updateWidget(context, appWidgetManager, widgetId, steps)
            }
        }
    }

    companion object {
        fun updateWidget(
            context: Context,
            manager: AppWidgetManager,
            widgetId: Int,
            steps: Int = -1
        ) {
            val prefs = context.getSharedPreferences("pedometer_prefs", Context.MODE_PRIVATE)
            // Any negative steps, including the default -1, means no count was supplied and falls
            // back to stored steps_today; daily_goal is 8000 when unset.
            val currentSteps = if (steps >= 0) steps else prefs.getInt("steps_today", 0)
            val goal = prefs.getInt("daily_goal", 8000)
            // Example: with the default goal of 8000, 2000 steps give 25 and 7999 give 99 after
            // truncation. 10000 would give 125 and is capped at 100.
            val progress = ((currentSteps.toFloat() / goal) * 100).toInt().coerceAtMost(100)

            val views = RemoteViews(context.packageName, R.layout.widget_step)
            views.setTextViewText(R.id.widget_steps, String.format("%,d", currentSteps))
            views.setTextViewText(R.id.widget_progress, "$progress%")
            views.setTextViewText(R.id.widget_goal, "目標: ${String.format("%,d", goal)}歩")
            // A maximum of 100 matches the capped percentage, and false makes the bar determinate.
            views.setProgressBar(R.id.widget_progressbar, 100, progress, false)

            // タップでアプリを開く
            val pendingIntent = PendingIntent.getActivity(
                context, 0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )
            // The whole widget root is tappable and opens MainActivity.
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)

            // Replaces that widget's entire layout with these views.
            manager.updateAppWidget(widgetId, views)
        }
    }
}
