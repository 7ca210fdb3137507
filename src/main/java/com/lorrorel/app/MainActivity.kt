/*
 * Entry activity: on every creation it schedules the periodic alert work, asks for notification
 * permission on Android 13 and later when it has not been granted, and then hands the Compose UI
 * to MainScreen together with the activity's view model.
 */
package com.lorrorel.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.lorrorel.app.service.AlertWorker
import com.lorrorel.app.ui.MainViewModel
import com.lorrorel.app.ui.screens.MainScreen

class MainActivity : ComponentActivity() {

    /**
     * viewModels() keeps the same MainViewModel across configuration changes, so its state
     * survives rotation.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AlertWorker.schedulePeriodicAlerts(this)
        // The alerts and budget warnings can only show once the user allows notifications (API 33+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // The request is asynchronous: setContent below runs at once and does not wait for the
            // user's answer.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        setContent { MainScreen(viewModel) }
    }
}
