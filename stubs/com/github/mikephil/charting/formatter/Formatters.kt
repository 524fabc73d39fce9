// Stand-in for the chart library's value formatters, which no registry here serves.
package com.github.mikephil.charting.formatter

open class ValueFormatter {
    open fun getFormattedValue(value: Float): String = value.toString()
}

/** Labels axis value i with labels[i], and any value outside the list with "". */
class IndexAxisValueFormatter(private val labels: List<String>) : ValueFormatter() {
    /**
     * Truncates, so 0.7 gives labels[0] here, while the library's formatter gives "" for non-whole
     * values.
     */
    override fun getFormattedValue(value: Float) = labels.getOrElse(value.toInt()) { "" }
}
