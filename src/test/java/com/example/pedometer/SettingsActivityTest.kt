/*
 * Robolectric tests of the goal settings screen. They check the shown goal, saving in-range goals
 * with a confirmation toast and closing, refusing other input while staying open, and cancelling
 * without writing. The save helper drives the real button click, so validation, pref writes and
 * finish all run as in use.
 */
package com.example.pedometer

import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private fun save(input: String): SettingsActivity {
        val activity = Robolectric.setupActivity(SettingsActivity::class.java)
        activity.findViewById<EditText>(R.id.etGoal).setText(input)
        activity.findViewById<View>(R.id.btnSave).performClick()
        return activity
    }

    @Test
    fun showsTheSavedGoal() {
        // With no daily_goal saved, the field shows the default of 8000.
        assertEquals("8000", Robolectric.setupActivity(SettingsActivity::class.java)
            .findViewById<EditText>(R.id.etGoal).text.toString())
        prefs().edit().putInt("daily_goal", 5000).commit()
        assertEquals("5000", Robolectric.setupActivity(SettingsActivity::class.java)
            .findViewById<EditText>(R.id.etGoal).text.toString())
    }

    @Test
    fun savesAGoalInRangeAndCloses() {
        // Both ends of the range, 100 and 100000, are accepted, so the bounds are inclusive.
        for (goal in listOf(100, 12000, 100000)) {
            val activity = save(goal.toString())
            assertEquals(goal, prefs().getInt("daily_goal", -1))
            assertEquals("目標を ${String.format("%,d", goal)} 歩に設定しました！", ShadowToast.getTextOfLatestToast())
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun refusesOtherInputAndStaysOpen() {
        // These cover empty input, non-numbers, one below and one above the range, and a number
        // too large for an Int. All must give the range toast rather than throw.
        for (input in listOf("", "abc", "99", "100001", "99999999999")) {
            val activity = save(input)
            // Each refused input leaves the goal key absent, so nothing was written even partly.
            assertFalse(prefs().contains("daily_goal"))
            assertEquals("100〜100,000の間で入力してください", ShadowToast.getTextOfLatestToast())
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun cancelClosesWithoutSaving() {
        val activity = Robolectric.setupActivity(SettingsActivity::class.java)
        activity.findViewById<EditText>(R.id.etGoal).setText("5000")
        activity.findViewById<View>(R.id.btnCancel).performClick()
        assertTrue(activity.isFinishing)
        assertFalse(prefs().contains("daily_goal"))
    }
}
