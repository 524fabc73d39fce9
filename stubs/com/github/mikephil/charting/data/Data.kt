// Stand-in for the chart library's bar data classes, which no registry here serves.
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.formatter.ValueFormatter

class BarEntry(val x: Float, val y: Float)

class BarDataSet(val entries: List<BarEntry>, val label: String) {
    var colors: List<Int> = listOf(Color.BLUE)
    var valueTextColor = Color.BLACK
    var valueTextSize = 10f
    var valueFormatter = ValueFormatter()
}

class BarData(val dataSet: BarDataSet) {
    /** Width of a bar as a share of one step on the x axis. */
    var barWidth = 0.85f
}
