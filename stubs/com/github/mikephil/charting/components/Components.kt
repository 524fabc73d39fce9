// Stand-in for the chart library's components (axes and limit lines), which no registry here serves.
// It holds only the members that HistoryActivity uses; BarChart draws from them.
package com.github.mikephil.charting.components

import android.graphics.Color
import android.graphics.DashPathEffect
import com.github.mikephil.charting.formatter.ValueFormatter

open class ComponentBase {
    var isEnabled = true
    var textColor = Color.BLACK
    var textSize = 10f
}

open class AxisBase : ComponentBase() {
    /**
     * Stored but never drawn, since this stub draws no grid lines or axis line, unlike the
     * library's axes.
     */
    var gridColor = Color.GRAY
    var axisLineColor = Color.GRAY
    var granularity = 1f
    var valueFormatter: ValueFormatter? = null
}

class YAxis : AxisBase() {
    val limitLines = mutableListOf<LimitLine>()

    fun addLimitLine(line: LimitLine) {
        limitLines.add(line)
    }

    fun removeAllLimitLines() {
        limitLines.clear()
    }
}

class XAxis : AxisBase() {
    enum class XAxisPosition { BOTTOM }

    var position = XAxisPosition.BOTTOM
}

class LimitLine(val limit: Float, val label: String) {
    var lineColor = Color.RED
    var lineWidth = 1f
    var textColor = Color.BLACK
    var textSize = 10f
    var dashPathEffect: DashPathEffect? = null

    fun enableDashedLine(lineLength: Float, spaceLength: Float, phase: Float) {
        dashPathEffect = DashPathEffect(floatArrayOf(lineLength, spaceLength), phase)
    }
}
