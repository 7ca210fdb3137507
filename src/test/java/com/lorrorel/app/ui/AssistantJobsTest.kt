/*
 * Drives askAiAssistant through three paths against the same pending bill. With no Gemini key, the
 * reply is built locally from the database. With a key and the gemini.base.url property pointing
 * at a Python process on a free local port, the reply comes from that process. Once the process is
 * killed, the reply falls back to exactly the local text. A blank question adds no chat messages
 * at all.
 */
package com.lorrorel.app.ui

import com.lorrorel.app.AppTest
import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionType
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** askAiAssistant answers locally, from the Gemini stand-in, and locally again when it is down. */
class AssistantJobsTest : AppTest() {
    @Test
    fun askAiAssistant() {
        val vm = startApp()
        db { insertTransaction(TransactionEntity(accountId = 2, categoryId = 1, institution = Institution.ITAU, description = "Conta de Luz",
            merchant = "ENEL", amount = 80.0, type = TransactionType.EXPENSE, paymentMethod = PaymentMethod.PIX, isPaid = false)) }
        val q = "Quais são minhas contas pendentes?"
        fun ask(): String {
            val n = vm.chatMessages.value.size
            vm.askAiAssistant(q)
            // Each answered question adds two entries, the question and the reply. The wait allows
            // up to 30 s. After one ask plus one blank question the count is 3, so the list starts
            // with one entry.
            waitUntil(30_000) { vm.chatMessages.value.size == n + 2 }
            return vm.chatMessages.value.last().text
        }
        val local = ask()
        assertTrue(local, local.contains("**Conta de Luz**: R$ 80,00"))
        // Whitespace-only input is dropped. The count stays 3 after settle, with no question or
        // reply added.
        vm.askAiAssistant("  ")
        settle()
        assertEquals(3, vm.chatMessages.value.size)

        // Binding and closing a ServerSocket on port 0 yields a free port number, which the Python
        // process then binds.
        val port = ServerSocket(0).use { it.localPort }
        val stub = ProcessBuilder("python3", "stubs/gemini_stub.py", "$port").redirectErrorStream(true).start()
        try {
            // readLine blocks until the process prints its first line. This way the first request
            // is not sent before the port is listening.
            assertTrue(stub.inputStream.bufferedReader().readLine().contains("listening on"))
            // The base URL property is set before the key, and the finally block clears it so
            // later tests see no override.
            System.setProperty("gemini.base.url", "http://127.0.0.1:$port")
            vm.setGeminiKey("test-key")
            val remote = ask()
            assertTrue(remote, remote.startsWith("Resposta do assistente (stand-in) para: $q"))
            assertTrue(remote, remote.contains("Contas Mensais Pendentes (Lembretes): 1 (Total R$ 80,00)"))
            stub.destroy()
            stub.waitFor()
            // With the process gone, the remote call cannot connect. The reply equals the earlier
            // local answer, which shows the local fallback is used.
            assertEquals(local, ask())
        } finally {
            stub.destroy()
            System.clearProperty("gemini.base.url")
        }
    }
}
