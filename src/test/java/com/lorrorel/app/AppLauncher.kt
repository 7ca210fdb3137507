package com.lorrorel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.ui.LaunchMode
import com.lorrorel.app.ui.MainViewModel
import com.lorrorel.app.ui.RecurrenceFrequency
import com.lorrorel.app.data.model.TransactionType
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host, Robolectric (README: `mvn -q test -Dtest=AppLauncher`; the test run
 * leaves it out). It launches MainActivity, prints what the screen shows with the counts of
 * accounts and categories, feeds a few entries through the app's own jobs, prints the screen again
 * and saves it as target/app-start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher : AppTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val vm = startApp()
        printScreen(vm)
        listOf(Institution.NUBANK, Institution.SANTANDER, Institution.MERCADO_PAGO).forEach {
            vm.simulateBankNotification(it)
            vm.awaitBanner(it.displayName)
        }
        vm.addCompleteTransaction(
            "Conta de luz", 180.0, TransactionType.EXPENSE, true, LaunchMode.UNICO, 1,
            RecurrenceFrequency.MENSAL, false, System.currentTimeMillis() + 86_400_000L, 10,
            "Moradia", "Energia Elétrica (Luz)", db { getAccountById(2L) }, false
        )
        vm.awaitBanner("Conta de luz")
        printScreen(vm)
        val png = File("target/app-start.png")
        scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: ${png.absolutePath}")
    }

    private fun printScreen(vm: MainViewModel) {
        waitUntil { compose.onRoot().printToString().contains("Text = ") }
        compose.waitForIdle()
        println("== Tela (${db { getAccountsList() }.size} contas, ${db { getCategoriesList() }.size} categorias, banner: ${vm.statusBanner.value})")
        compose.onRoot().printToString().lines().filter { "Text = " in it }.forEach { println("  " + it.substringAfter("Text = ")) }
    }
}
