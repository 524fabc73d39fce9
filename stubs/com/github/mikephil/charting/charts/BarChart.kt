// Stand-in for the chart library's BarChart, which no registry here serves: a View that draws one
// bar per entry of its data, the value texts, the x-axis labels and the left axis's limit lines.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.ComponentBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData

class BarChart(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * Never drawn in this stub, unlike the library's chart, which draws its description text while
     * enabled.
     */
    val description = ComponentBase()
    val legend = ComponentBase()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    val xAxis = XAxis()
    var data: BarData? = null
    private var drawGridBackground = true
    private var touchEnabled = true
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    fun setDrawGridBackground(enabled: Boolean) {
        drawGridBackground = enabled
    }

    /**
     * The flag is only stored here, whereas the library's chart uses it to turn touch gestures
     * such as dragging, zooming and highlighting on or off.
     */
    fun setTouchEnabled(enabled: Boolean) {
        touchEnabled = enabled
    }

    /** Draws the chart again; the bars appear at once rather than growing over the duration. */
    fun animateY(durationMillis: Int) = invalidate()

    private fun px(size: Float) = size * resources.displayMetrics.density

    private fun text(canvas: Canvas, text: String, x: Float, y: Float, color: Int, size: Float) {
        paint.color = color
        paint.textSize = px(size)
        canvas.drawText(text, x, y, paint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val barData = data ?: return
        val set = barData.dataSet
        val w = width.toFloat()
        val top = px(set.valueTextSize) * 1.5f
        val bottom = height - if (xAxis.isEnabled) px(xAxis.textSize) * 1.5f else 0f
        val max = (set.entries.map { it.y } + axisLeft.limitLines.map { it.limit }).maxOrNull()
            ?.takeIf { it > 0f } ?: 1f
        fun yOf(value: Float) = bottom - (bottom - top) * value / max
        val step = w / set.entries.size.coerceAtLeast(1)

        if (drawGridBackground) {
            paint.color = Color.rgb(240, 240, 240)
            canvas.drawRect(0f, top, w, bottom, paint)
        }
        for ((i, entry) in set.entries.withIndex()) {
            val center = step * (entry.x + 0.5f)
            paint.color = set.colors[i % set.colors.size]
            canvas.drawRect(center - step * barData.barWidth / 2, yOf(entry.y),
                center + step * barData.barWidth / 2, bottom, paint)
            text(canvas, set.valueFormatter.getFormattedValue(entry.y), center, yOf(entry.y) - 4,
                set.valueTextColor, set.valueTextSize)
            if (xAxis.isEnabled) {
                val label = xAxis.valueFormatter?.getFormattedValue(entry.x) ?: entry.x.toString()
                text(canvas, label, center, height - 4f, xAxis.textColor, xAxis.textSize)
            }
        }
        if (axisLeft.isEnabled) {
            for (line in axisLeft.limitLines) {
                paint.color = line.lineColor
                paint.strokeWidth = px(line.lineWidth)
                paint.pathEffect = line.dashPathEffect
                canvas.drawLine(0f, yOf(line.limit), w, yOf(line.limit), paint)
                paint.pathEffect = null
                text(canvas, line.label, w - px(line.textSize) * line.label.length, yOf(line.limit) - 4,
                    line.textColor, line.textSize)
            }
        }
        if (legend.isEnabled) text(canvas, set.label, w / 2, top - 4, set.colors[0], legend.textSize)
    }
}
