/*
 * Shows a bar chart of daily step counts read from shared preferences, switchable between the last
 * 7 and the last 30 days. onCreate styles the chart once, loads the weekly view, and wires two
 * buttons that set isWeekly, dim the inactive button and reload. Each loader builds one BarEntry
 * per day, read from a key of "history_" plus the yyyyMMdd date. It passes the same list to
 * updateChart, which colours the bars and draws the goal line, and to updateSummary, which sets
 * the totals. Both of those read the daily goal, defaulting to 8000.
 */
package com.example.pedometer

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.pedometer.databinding.ActivityHistoryBinding
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class HistoryActivity : AppCompatActivity() {

    private lateinit var binding: ActivityHistoryBinding
    /**
     * Only drives button alpha; which data is shown depends on which loader the click handler
     * calls.
     */
    private var isWeekly = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupChart()
        loadWeeklyData()

        binding.btnWeekly.setOnClickListener {
            isWeekly = true
            updateButtonState()
            loadWeeklyData()
        }
        binding.btnMonthly.setOnClickListener {
            isWeekly = false
            updateButtonState()
            loadMonthlyData()
        }
    }

    private fun updateButtonState() {
        binding.btnWeekly.alpha = if (isWeekly) 1f else 0.5f
        binding.btnMonthly.alpha = if (isWeekly) 0.5f else 1f
    }

    private fun setupChart() {
        binding.barChart.apply {
            description.isEnabled = false
            legend.isEnabled = false
            setDrawGridBackground(false)
            setBackgroundColor(android.graphics.Color.TRANSPARENT)

            axisRight.isEnabled = false
            axisLeft.apply {
                textColor = android.graphics.Color.parseColor("#6B7280")
                gridColor = android.graphics.Color.parseColor("#2D3148")
                axisLineColor = android.graphics.Color.TRANSPARENT
                textSize = 11f
            }
            xAxis.apply {
                position = XAxis.XAxisPosition.BOTTOM
                textColor = android.graphics.Color.parseColor("#6B7280")
                gridColor = android.graphics.Color.TRANSPARENT
                axisLineColor = android.graphics.Color.TRANSPARENT
                textSize = 11f
                granularity = 1f
            }
            setTouchEnabled(false)
            // The animation is set once here; later reloads only call invalidate.
            animateY(600)
        }
    }

    private fun loadWeeklyData() {
        val prefs = getSharedPreferences("pedometer_prefs", Context.MODE_PRIVATE)
        val calendar = Calendar.getInstance()
        val entries = mutableListOf<BarEntry>()
        val labels = mutableListOf<String>()
        val sdf = SimpleDateFormat("yyyyMMdd", Locale.JAPAN)
        val displayFormat = SimpleDateFormat("M/d", Locale.JAPAN)

        // Counting down puts the oldest day at x 0 and today at x 6, e.g. i = 6 is six days ago
        // drawn at x 0.
        for (i in 6 downTo 0) {
            // Resetting to now on each pass keeps every offset relative to today instead of adding
            // up across iterations.
            calendar.time = Date()
            calendar.add(Calendar.DAY_OF_YEAR, -i)
            val dateKey = "history_" + sdf.format(calendar.time)
            // Days with no stored key count as 0 steps.
            val steps = prefs.getInt(dateKey, 0).toFloat()
            entries.add(BarEntry((6 - i).toFloat(), steps))
            labels.add(displayFormat.format(calendar.time))
        }

        updateChart(entries, labels)
        updateSummary(entries)
    }

    private fun loadMonthlyData() {
        val prefs = getSharedPreferences("pedometer_prefs", Context.MODE_PRIVATE)
        val calendar = Calendar.getInstance()
        val entries = mutableListOf<BarEntry>()
        val labels = mutableListOf<String>()
        val sdf = SimpleDateFormat("yyyyMMdd", Locale.JAPAN)
        val displayFormat = SimpleDateFormat("d", Locale.JAPAN)

        // Same scheme over 30 days, giving x 0 to 29; labels carry only the day of month, so a
        // month change is not marked.
        for (i in 29 downTo 0) {
            calendar.time = Date()
            calendar.add(Calendar.DAY_OF_YEAR, -i)
            val dateKey = "history_" + sdf.format(calendar.time)
            val steps = prefs.getInt(dateKey, 0).toFloat()
            entries.add(BarEntry((29 - i).toFloat(), steps))
            labels.add(displayFormat.format(calendar.time))
        }

        updateChart(entries, labels)
        updateSummary(entries)
    }

    private fun updateChart(entries: List<BarEntry>, labels: List<String>) {
        val prefs = getSharedPreferences("pedometer_prefs", Context.MODE_PRIVATE)
        val goal = prefs.getInt("daily_goal", 8000).toFloat()

        // A bar at or above the goal is green, otherwise blue; with goal 8000, a day of exactly
        // 8000 steps is green.
        val colors = entries.map { entry ->
            if (entry.y >= goal) android.graphics.Color.parseColor("#4ADE80")
            else android.graphics.Color.parseColor("#3B82F6")
        }

        val dataSet = BarDataSet(entries, "歩数").apply {
            this.colors = colors
            valueTextColor = android.graphics.Color.parseColor("#6B7280")
            valueTextSize = 9f
            valueFormatter = object : ValueFormatter() {
                // Zero-step days get no value text, and fractional values are cut to whole
                // numbers.
                override fun getFormattedValue(value: Float) = if (value > 0) value.toInt().toString() else ""
            }
        }

        binding.barChart.apply {
            data = BarData(dataSet).apply { barWidth = 0.7f }
            // The formatter maps x index n to labels[n], so labels must stay in the same order as
            // the entries' x values.
            xAxis.valueFormatter = IndexAxisValueFormatter(labels)

            // 目標ライン
            val limitLine = com.github.mikephil.charting.components.LimitLine(goal, "目標").apply {
                lineColor = android.graphics.Color.parseColor("#4ADE80")
                lineWidth = 1f
                textColor = android.graphics.Color.parseColor("#4ADE80")
                textSize = 10f
                enableDashedLine(10f, 5f, 0f)
            }
            axisLeft.apply {
                // Clearing first stops repeated reloads from stacking one goal line per switch.
                removeAllLimitLines()
                addLimitLine(limitLine)
            }

            invalidate()
        }
    }

    private fun updateSummary(entries: List<BarEntry>) {
        val prefs = getSharedPreferences("pedometer_prefs", Context.MODE_PRIVATE)
        val goal = prefs.getInt("daily_goal", 8000)
        // The average uses integer division over every day, zero days included; e.g. 7 days
        // totalling 50000 gives 7142. The empty check avoids dividing by zero.
        val total = entries.sumOf { it.y.toInt() }
        val avg = if (entries.isNotEmpty()) total / entries.size else 0
        // Uses the same at-or-above rule as the bar colours, so this count matches the number of
        // green bars.
        val achieved = entries.count { it.y >= goal }

        // The %,d pattern groups thousands using the default locale's separator.
        binding.tvTotal.text = String.format("%,d 歩", total)
        binding.tvAvg.text = String.format("%,d 歩/日", avg)
        binding.tvAchieved.text = "${achieved}日達成"
    }
}
