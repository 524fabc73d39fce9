/*
 * Inflates the main screen's layout with no parent and finds, once at construction, its date,
 * status, step, progress, distance, calorie and goal texts, the circular progress bar and the
 * three buttons. Callers then reach every view through a typed field.
 */
package com.example.pedometer.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.example.pedometer.R

/** Binding for activity_main.xml, as view binding would generate it. */
class ActivityMainBinding private constructor(val root: View) {
    /**
     * Each requireViewById throws IllegalArgumentException if the id is missing from the layout,
     * so the constructor either finds all eleven views or fails.
     */
    val tvDate: TextView = ViewCompat.requireViewById(root, R.id.tvDate)
    val tvStatus: TextView = ViewCompat.requireViewById(root, R.id.tvStatus)
    val tvSteps: TextView = ViewCompat.requireViewById(root, R.id.tvSteps)
    val progressCircle: ProgressBar = ViewCompat.requireViewById(root, R.id.progressCircle)
    val tvProgress: TextView = ViewCompat.requireViewById(root, R.id.tvProgress)
    val tvDistance: TextView = ViewCompat.requireViewById(root, R.id.tvDistance)
    val tvCalories: TextView = ViewCompat.requireViewById(root, R.id.tvCalories)
    val tvGoalRemaining: TextView = ViewCompat.requireViewById(root, R.id.tvGoalRemaining)
    val btnReset: Button = ViewCompat.requireViewById(root, R.id.btnReset)
    val btnSettings: Button = ViewCompat.requireViewById(root, R.id.btnSettings)
    val btnHistory: Button = ViewCompat.requireViewById(root, R.id.btnHistory)

    companion object {
        // The root is inflated without a parent, so it receives no layout params from one; the
        // caller attaches binding.root itself.
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
