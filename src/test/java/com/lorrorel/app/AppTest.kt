package com.lorrorel.app

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.lorrorel.app.data.local.AppDatabase
import com.lorrorel.app.data.local.DespesasDao
import com.lorrorel.app.ui.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Starts the app as Android would, here in Robolectric, and waits for its asynchronous work. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
abstract class AppTest {
    val context: Application get() = ApplicationProvider.getApplicationContext()
    val dao: DespesasDao get() = AppDatabase.getInstance(context).despesasDao()
    var scenario: ActivityScenario<MainActivity>? = null
        private set

    @Before
    fun freshApp() {
        // Each test gets a new Application from Robolectric, but these singletons would keep the last one.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    @After
    fun closeApp() {
        // The app's coroutines resume on the main looper, whose queue Robolectric drops when the
        // test ends: they finish first.
        settle()
        scenario?.close()
        settle()
    }

    /** Launches MainActivity and returns its MainViewModel once the start-up passes have run. */
    fun startApp(): MainViewModel {
        val launched = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
        var viewModel: MainViewModel? = null
        launched.onActivity { viewModel = ViewModelProvider(it)[MainViewModel::class.java] }
        waitUntil { db { getAccountsList().size == 6 && getCategoriesList().size == 24 } }
        settle(500)
        return viewModel!!
    }

    fun <T> db(block: suspend DespesasDao.() -> T): T = runBlocking { dao.block() }

    /** Runs the main looper until the condition holds, as the app's coroutines resume there. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(10)
        }
    }

    /** Lets queued database work and its callbacks finish when no visible change can be awaited. */
    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Waits for the banner the VM sets when a job ends, and returns it. */
    fun MainViewModel.awaitBanner(contains: String): String {
        waitUntil { statusBanner.value?.contains(contains) == true }
        return statusBanner.value!!
    }
}
