/*
 * Inflates the history layout with no parent and finds its range buttons, bar chart and three
 * summary texts once, at construction, so callers use typed fields instead of findViewById.
 */
package com.example.pedometer.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.example.pedometer.R
import com.github.mikephil.charting.charts.BarChart

/** Binding for activity_history.xml, as view binding would generate it. */
class ActivityHistoryBinding private constructor(val root: View) {
    /**
     * requireViewById throws IllegalArgumentException when the layout has no view with the id, so
     * a renamed or removed id fails at inflate time rather than as a null later.
     */
    val btnWeekly: Button = ViewCompat.requireViewById(root, R.id.btnWeekly)
    val btnMonthly: Button = ViewCompat.requireViewById(root, R.id.btnMonthly)
    val barChart: BarChart = ViewCompat.requireViewById(root, R.id.barChart)
    val tvTotal: TextView = ViewCompat.requireViewById(root, R.id.tvTotal)
    val tvAvg: TextView = ViewCompat.requireViewById(root, R.id.tvAvg)
    val tvAchieved: TextView = ViewCompat.requireViewById(root, R.id.tvAchieved)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityHistoryBinding(inflater.inflate(R.layout.activity_history, null, false))
    }
}
