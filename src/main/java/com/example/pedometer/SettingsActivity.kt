/*
 * Lets the user edit the daily step goal stored under "daily_goal" in the same preferences that
 * MainActivity reads, with the field prefilled from the stored value or 8000. Save accepts only
 * whole numbers from 100 to 100,000, writes the goal with apply and closes; cancel closes without
 * writing.
 */
package com.example.pedometer

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.pedometer.databinding.ActivitySettingsBinding

class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val prefs = getSharedPreferences("pedometer_prefs", MODE_PRIVATE)

        // 現在の目標を表示
        val currentGoal = prefs.getInt("daily_goal", 8000)
        binding.etGoal.setText(currentGoal.toString())

        // 保存ボタン
        binding.btnSave.setOnClickListener {
            // Empty, non-numeric or out-of-range input, such as "abc" or "50", only shows a toast
            // and keeps the screen open; both bounds are inclusive.
            val input = binding.etGoal.text.toString().toIntOrNull()
            if (input == null || input < 100 || input > 100000) {
                Toast.makeText(this, "100〜100,000の間で入力してください", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            prefs.edit().putInt("daily_goal", input).apply()
            Toast.makeText(this, "目標を ${String.format("%,d", input)} 歩に設定しました！", Toast.LENGTH_SHORT).show()
            finish()
        }

        // キャンセルボタン
        binding.btnCancel.setOnClickListener {
            finish()
        }
    }
}
