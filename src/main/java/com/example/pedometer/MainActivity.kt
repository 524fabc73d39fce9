/*
 * Shows today's step count, goal progress, distance and calories, starting from the count saved in
 * the "pedometer_prefs" preferences and then using live counts that StepCounterService broadcasts
 * while this activity is resumed. onCreate first clears the stored count if the saved date is not
 * today, then draws the saved count, then asks for activity recognition permission (and
 * notification permission on Android 13+) before it starts the service in the foreground. The
 * daily goal is read from the same preferences on every update, so a goal saved in
 * SettingsActivity takes effect at the next refresh. A reset writes zero here and broadcasts
 * ACTION_RESET to the service.
 */
package com.example.pedometer

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.animation.AnimationUtils
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.example.pedometer.databinding.ActivityMainBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: SharedPreferences

    /**
     * This is read on every access rather than cached, so a goal changed in settings applies
     * without recreating the activity; 8000 is used when no goal is stored.
     */
    private val dailyGoal: Int
        get() = prefs.getInt("daily_goal", 8000)
    // 1歩の平均歩幅 (m)
    private val STEP_LENGTH_M = 0.75
    // 1歩あたりの消費カロリー (kcal)
    private val CALORIES_PER_STEP = 0.04

    /**
     * The receiver is registered only between onResume and onPause, so updates sent while paused
     * are not shown; a null intent or a missing extra shows 0.
     */
    private val stepReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            val steps = intent?.getIntExtra(StepCounterService.EXTRA_STEPS, 0) ?: 0
            updateUI(steps)
        }
    }

    // 権限リクエスト
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.values.all { it }
        // If any requested permission is denied, the service is not started and only the status
        // text changes.
        if (allGranted) {
            startStepService()
        } else {
            binding.tvStatus.text = "センサーの権限が必要です"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = getSharedPreferences("pedometer_prefs", MODE_PRIVATE)

        // Runs before setupUI, so a new day shows 0 and not the previous day's saved count.
        resetIfNewDay()
        setupUI()
        checkAndRequestPermissions()
    }

    private fun setupUI() {
        // 今日の日付表示
        val sdf = SimpleDateFormat("yyyy年MM月dd日 (EEE)", Locale.JAPAN)
        binding.tvDate.text = sdf.format(Date())

        // リセットボタン
        binding.btnReset.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("リセットの確認")
                .setMessage("今日の歩数をリセットしますか？\nリセットすると元に戻せません。")
                .setPositiveButton("リセットする") { _, _ ->
                    resetSteps()
                }
                .setNegativeButton("キャンセル", null)
                .show()
        }

        binding.btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        binding.btnHistory.setOnClickListener {
          startActivity(Intent(this, HistoryActivity::class.java))
        }

        // 前回の歩数を復元表示
        val savedSteps = getSavedSteps()
        updateUI(savedSteps)
    }

    private fun checkAndRequestPermissions() {
        val needed = mutableListOf<String>()

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACTIVITY_RECOGNITION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            needed.add(Manifest.permission.ACTIVITY_RECOGNITION)
        }

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so it is checked
        // and requested only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                needed.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // With nothing left to ask for, the service starts at once; otherwise it starts from the
        // launcher callback once every permission is granted.
        if (needed.isEmpty()) {
            startStepService()
        } else {
            permissionLauncher.launch(needed.toTypedArray())
        }
    }

    private fun startStepService() {
        val serviceIntent = Intent(this, StepCounterService::class.java)
        startForegroundService(serviceIntent)
        binding.tvStatus.text = "計測中..."
    }

    private fun updateUI(steps: Int) {
        binding.tvSteps.text = String.format("%,d", steps)

        // 円形プログレス
        val progress = ((steps.toFloat() / dailyGoal) * 100).roundToInt()
            .coerceAtMost(100)
        binding.progressCircle.progress = progress
        binding.tvProgress.text = "$progress%"

        // 距離
        val distanceKm = steps * STEP_LENGTH_M / 1000.0
        binding.tvDistance.text = String.format("%.2f km", distanceKm)

        // カロリー
        val calories = (steps * CALORIES_PER_STEP).roundToInt()
        binding.tvCalories.text = "$calories kcal"

        // 目標まであと◯歩
        val remaining = (dailyGoal - steps).coerceAtLeast(0)
        binding.tvGoalRemaining.text = if (remaining == 0) {
            "🎉 目標達成！"
        } else {
            "目標まで ${String.format("%,d", remaining)} 歩"
        }

        // 100歩ごとにアニメーション
        if (steps > 0 && steps % 100 == 0) {
            val anim = AnimationUtils.loadAnimation(this, R.anim.bounce)
            binding.tvSteps.startAnimation(anim)
        }
    }

    private fun getSavedSteps(): Int {
        return prefs.getInt("steps_today", 0)
    }

    /**
     * The stored count is zeroed before the service is told and the screen is updated, so the
     * saved value and the display agree even before the next broadcast arrives.
     */
    private fun resetSteps() {
        prefs.edit().putInt("steps_today", 0).apply()
        // サービスにも通知してリセットさせる
        sendBroadcast(Intent(StepCounterService.ACTION_RESET))
        updateUI(0)
    }

    private fun resetIfNewDay() {
        // The yyyyMMdd strings are compared as text. On the first launch the stored date defaults
        // to empty, which never matches, so today's date gets written.
        val today = SimpleDateFormat("yyyyMMdd", Locale.JAPAN).format(Date())
        val lastDate = prefs.getString("last_date", "")
        if (lastDate != today) {
            // 日付が変わっていたらリセット
            prefs.edit()
                .putInt("steps_today", 0)
                .putString("last_date", today)
                .apply()
            // A running service keeps the previous day's baseline unless it is reset too.
            sendBroadcast(Intent(StepCounterService.ACTION_RESET))
        }
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter(StepCounterService.ACTION_STEP_UPDATE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the RECEIVER_NOT_EXPORTED flag limits this receiver to broadcasts sent
            // by this app.
            registerReceiver(stepReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(stepReceiver, filter)
        }
    }

    override fun onPause() {
        super.onPause()
        // This mirrors the registration in onResume, so the receiver is never left registered
        // while the activity is paused.
        unregisterReceiver(stepReceiver)
    }
}
