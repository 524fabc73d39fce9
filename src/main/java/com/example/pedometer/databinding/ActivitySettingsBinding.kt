/*
 * Inflates the settings layout with no parent and finds the goal field and the save and cancel
 * buttons at construction; a missing id makes requireViewById throw there.
 */
package com.example.pedometer.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.core.view.ViewCompat
import com.example.pedometer.R

/** Binding for activity_settings.xml, as view binding would generate it. */
class ActivitySettingsBinding private constructor(val root: View) {
    val etGoal: EditText = ViewCompat.requireViewById(root, R.id.etGoal)
    val btnSave: Button = ViewCompat.requireViewById(root, R.id.btnSave)
    val btnCancel: Button = ViewCompat.requireViewById(root, R.id.btnCancel)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivitySettingsBinding(inflater.inflate(R.layout.activity_settings, null, false))
    }
}
