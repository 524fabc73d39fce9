/*
 * Robolectric tests of the history screen that seed saved daily totals and then check the chart
 * and summary texts. The weekly view is checked first, then the switch to the monthly view and
 * back. A final test renders the chart to a bitmap and checks its pixels. Every test goes through
 * openWithHistory, so they all share the same three saved days.
 */
package com.example.pedometer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.github.mikephil.charting.charts.BarChart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {
    /**
     * Judging by the asserts, bars for days at or above the goal are green and all other bars,
     * including empty days, are blue.
     */
    private val green = Color.parseColor("#4ADE80")
    private val blue = Color.parseColor("#3B82F6")

    /**
     * Counts back whole calendar days from now. With "yyyyMMdd" it builds the same day key that
     * the history_ prefs use.
     */
    private fun daysAgo(days: Int, pattern: String): String =
        SimpleDateFormat(pattern, Locale.JAPAN).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -days) }.time)

    /**
     * Seeds today with 9000 steps, six days ago with 3000 and twenty days ago with 8000. The last
     * of these falls outside the 7-day range but inside the 30-day one, which is what lets the
     * monthly test see more.
     */
    private fun openWithHistory(): HistoryActivity {
        prefs().edit()
            .putInt("history_" + today(), 9000)
            .putInt("history_" + daysAgo(6, "yyyyMMdd"), 3000)
            .putInt("history_" + daysAgo(20, "yyyyMMdd"), 8000)
            .commit()
        return Robolectric.setupActivity(HistoryActivity::class.java)
    }

    private fun text(activity: HistoryActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun weeklyChartAndSummaryFromSavedHistory() {
        val activity = openWithHistory()
        val chart = activity.findViewById<BarChart>(R.id.barChart)
        val set = chart.data!!.dataSet

        // Bars run oldest first: index 0 is six days ago and index 6 is today, with zeros for the
        // unsaved days between.
        assertEquals(listOf(3000f, 0f, 0f, 0f, 0f, 0f, 9000f), set.entries.map { it.y })
        assertEquals(listOf(blue, blue, blue, blue, blue, blue, green), set.colors)
        assertEquals(daysAgo(6, "M/d"), chart.xAxis.valueFormatter!!.getFormattedValue(0f))
        assertEquals(daysAgo(0, "M/d"), chart.xAxis.valueFormatter!!.getFormattedValue(6f))
        // No daily_goal is saved, so the goal line sits at the default of 8000.
        assertEquals(8000f, chart.axisLeft.limitLines.last().limit)
        // Zero values format as an empty string, so empty days carry no value label.
        assertEquals("", set.valueFormatter.getFormattedValue(0f))
        assertEquals("9000", set.valueFormatter.getFormattedValue(9000f))
        // The total is 9000 + 3000 = 12000. The average divides that by all 7 days, 12000 / 7 =
        // 1714.28…, shown as 1,714. Only today's 9000 reaches 8000, so one day counts as achieved.
        assertEquals("12,000 歩", text(activity, R.id.tvTotal))
        assertEquals("1,714 歩/日", text(activity, R.id.tvAvg))
        assertEquals("1日達成", text(activity, R.id.tvAchieved))
    }

    @Test
    fun monthlyAndWeeklyButtonsSwitchTheRange() {
        // With a goal of 5000, the monthly range holds today's 9000 and the 8000 from twenty days
        // ago above it, and 3000 below. That gives "2日達成" and a total of 20,000.
        prefs().edit().putInt("daily_goal", 5000).commit()
        val activity = openWithHistory()
        val chart = activity.findViewById<BarChart>(R.id.barChart)
        activity.findViewById<View>(R.id.btnMonthly).performClick()

        assertEquals(30, chart.data!!.dataSet.entries.size)
        // The monthly axis labels show only the day of month, and the first of the 30 bars is 29
        // days ago.
        assertEquals(daysAgo(29, "d"), chart.xAxis.valueFormatter!!.getFormattedValue(0f))
        assertEquals("2日達成", text(activity, R.id.tvAchieved))
        assertEquals("20,000 歩", text(activity, R.id.tvTotal))
        // The unselected range button is dimmed to half alpha.
        assertEquals(0.5f, activity.findViewById<View>(R.id.btnWeekly).alpha)
        assertEquals(1f, activity.findViewById<View>(R.id.btnMonthly).alpha)

        activity.findViewById<View>(R.id.btnWeekly).performClick()
        assertEquals(7, chart.data!!.dataSet.entries.size)
        assertEquals(1f, activity.findViewById<View>(R.id.btnWeekly).alpha)
        assertEquals(0.5f, activity.findViewById<View>(R.id.btnMonthly).alpha)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun chartDrawsTheBarsInTheirColours() {
        val chart = openWithHistory().findViewById<BarChart>(R.id.barChart)
        chart.measure(700, 400)
        chart.layout(0, 0, 700, 400)
        val bitmap = Bitmap.createBitmap(700, 400, Bitmap.Config.ARGB_8888)
        chart.draw(Canvas(bitmap))

        // One bar per 100 px: the oldest day's bar, an empty day, and today's bar above the goal.
        assertEquals(blue, bitmap.getPixel(50, 370))
        // x = 350 is the middle slot, three days ago with 0 steps. It can read as transparent only
        // if no grid background is painted behind the bars.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(350, 370))
        assertEquals(green, bitmap.getPixel(650, 370))
    }
}
