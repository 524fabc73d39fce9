/*
 * Runs as a foreground service that turns the device's cumulative step-counter readings into a
 * count for the current day. Each sensor event goes through the same steps: check for a date
 * change, measure the reading against a baseline, save to shared preferences under both the
 * running total and a dated history key, then send the count to the widget broadcast and the
 * ongoing notification. The baseline is kept only in memory as initialSteps. After a restart, a
 * day change or a reset broadcast, it is rebuilt from the next reading and the saved total.
 */
package com.example.pedometer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class StepCounterService : Service(), SensorEventListener {

    companion object {
        const val ACTION_STEP_UPDATE = "com.example.pedometer.STEP_UPDATE"
        const val EXTRA_STEPS = "steps"
        const val ACTION_RESET = "com.example.pedometer.RESET"
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "pedometer_channel"
    }

    private lateinit var sensorManager: SensorManager
    private var stepSensor: Sensor? = null
    private lateinit var prefs: SharedPreferences
    /**
     * Mirrors "steps_today" in preferences and is loaded in onCreate, so a recreated service
     * continues the day's count instead of starting over.
     */
    private var todaySteps: Int = 0
    // 歩数計算の基準点となるセンサー値
    private var initialSteps: Int = -1

    // 二重計測防止のための最小間隔（ミリ秒）
    private val MIN_STEP_INTERVAL_MS = 250L
    /**
     * Wall-clock time of the last event that was counted; skipped events leave it unchanged.
     */
    private var lastStepTime: Long = 0

    // リセット用ブロードキャストを受け取る
    private val resetReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // リセット時はinitialStepsもリセットして再基準点を作る
            todaySteps = 0
            // -1 is the sentinel that onSensorChanged checks, so the next reading becomes the new
            // baseline and the count restarts from zero.
            initialSteps = -1
            saveSteps()
            broadcastSteps()
        }
    }

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences("pedometer_prefs", MODE_PRIVATE)
        // 起動時は保存されていた歩数を引き継ぎ、センサー値から再計算する
        todaySteps = prefs.getInt("steps_today", 0)
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        createNotificationChannel()
        // Must follow createNotificationChannel because the notification is posted on that
        // channel.
        startForeground(NOTIFICATION_ID, buildNotification(todaySteps))

        val intentFilter = IntentFilter(ACTION_RESET)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above the receiver is not exported, so only broadcasts sent from
            // inside the app can trigger a reset.
            registerReceiver(resetReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(resetReceiver, intentFilter)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val sensor = stepSensor
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        } else {
            // TYPE_STEP_COUNTERセンサーが存在しない場合はサービスを停止する
            stopSelf()
        }
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // reloads the saved count.
        return START_STICKY
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null || event.sensor?.type != Sensor.TYPE_STEP_COUNTER) return

        // The reading is the cumulative count from the sensor, truncated to Int. Example: with
        // 1200 steps saved and a first reading of 50000, the baseline becomes 48800, and a later
        // reading of 50010 gives 1210.
        val currentSensorValue = event.values[0].toInt()

        // Runs before the baseline step so that on a new day the baseline is rebuilt against a
        // zeroed count instead of yesterday's total.
        resetIfNewDay()

        // ---- 基準点の設定 ----
        // 起動後の最初のイベントでセンサー値を基準点として記録する。
        if (initialSteps == -1) {
            // 現在のセンサー値 - 保存済みの今日の歩数 = 逆算した実質基準点
            // つまり: initialSteps + todaySteps = currentSensorValue
            initialSteps = currentSensorValue - todaySteps
        }

        // ---- デバウンス処理 ----
        val now = System.currentTimeMillis()
        // A skipped event loses no steps, because the counter is cumulative and the next counted
        // reading includes them; the baseline above is still set even when the first event is
        // skipped.
        if (now - lastStepTime < MIN_STEP_INTERVAL_MS) return
        lastStepTime = now

        // 基準点からの差分で歩数を計算する
        todaySteps = (currentSensorValue - initialSteps).coerceAtLeast(0)

        // The count reaching here is clamped to zero if a reading falls below the baseline; it is
        // saved on every counted event so steps_today stays current for the widget and the next
        // onCreate.
        saveSteps()
        broadcastSteps()
        updateNotification(todaySteps)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun broadcastSteps() {
        val intent = Intent(ACTION_STEP_UPDATE).apply {
            // Manifest receivers (StepWidget) get only broadcasts aimed at their package.
            setPackage(packageName)
            putExtra(EXTRA_STEPS, todaySteps)
        }
        sendBroadcast(intent)
    }

    private fun saveSteps() {
        // Each day's count goes under its own history key built from the yyyyMMdd string, so the
        // last saved value for a day remains after midnight; last_date is not written here.
        val df = SimpleDateFormat("yyyyMMdd", Locale.JAPAN)
        val today = df.format(Date())
        prefs.edit()
            .putInt("steps_today", todaySteps)
            .putInt("history_$today", todaySteps)
            .apply()
    }

    private fun resetIfNewDay() {
        val df = SimpleDateFormat("yyyyMMdd", Locale.JAPAN)
        val today = df.format(Date())
        // last_date is written only here, so steps_today is zeroed once per date change while the
        // previous day's total stays in its history key.
        val lastDate = prefs.getString("last_date", "")
        if (lastDate != today) {
            initialSteps = -1   // 新しい日は基準点をリセット
            todaySteps = 0
            prefs.edit()
                .putInt("steps_today", 0)
                .putString("last_date", today)
                .apply()
        }
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "歩数計",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "歩数を計測中"
            setShowBadge(false)
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(steps: Int): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above; tapping the
        // notification opens MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("歩数計")
            .setContentText("本日の歩数: ${String.format("%,d", steps)} 歩")
            .setSmallIcon(R.drawable.ic_footprint)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setSilent(true)
            .build()
    }

    private fun updateNotification(steps: Int) {
        val manager = getSystemService(NotificationManager::class.java)
        // Posting again under NOTIFICATION_ID replaces the foreground notification instead of
        // adding a second one.
        manager.notify(NOTIFICATION_ID, buildNotification(steps))
    }

    /**
     * Binding is not supported; the service only runs when started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        // Releases the sensor listener from onStartCommand and the reset receiver from onCreate.
        sensorManager.unregisterListener(this)
        unregisterReceiver(resetReceiver)
    }
}
