/*
 * Helpers shared by the tests to reach the app's prefs file and build today's date key.
 * Robolectric gives each test a fresh application, so what a test writes through prefs() lasts
 * only for that test.
 */
package com.example.pedometer

import android.content.Context
import android.content.SharedPreferences
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The app's prefs file, as every screen and the service open it. */
fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("pedometer_prefs", Context.MODE_PRIVATE)

/**
 * Formats the current day in the default time zone as yyyyMMdd, the form used for last_date and
 * the history_ keys.
 */
fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.JAPAN).format(Date())
