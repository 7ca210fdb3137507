package com.lorrorel.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.lorrorel.app.service.AlertWorker
import com.lorrorel.app.ui.MainViewModel
import com.lorrorel.app.ui.screens.MainScreen

class MainActivity : ComponentActivity() {

    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AlertWorker.schedulePeriodicAlerts(this)
        setContent { MainScreen(viewModel) }
    }
}
