/*
 * Checks the duplicate scan and the jobs that act on its candidate list. One test walks a scan,
 * marking one pair and then all pairs as legitimate, and deleting a duplicate. It also confirms
 * that confirmed pairs are not reported again by later scans. The other test builds rows that each
 * differ from a base row in one field and asserts which pairs the scan reports. Pairs are compared
 * as (original id, duplicate id) in list order.
 */
package com.lorrorel.app.ui

import com.lorrorel.app.AppTest
import com.lorrorel.app.data.model.Institution.*
import com.lorrorel.app.data.model.TransactionSource.*
import com.lorrorel.app.data.model.TransactionType.INCOME
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Duplicate scan and its follow-up jobs with the pairing rules. */
class DuplicateJobsTest : AppTest() {
    /**
     * Noon today, so the millisecond offsets added below keep every row on the same calendar day.
     */
    private val noon = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 12) }.timeInMillis

    /**
     * Dismissing first empties the list, so the wait can only end on the result of this new scan.
     */
    private fun MainViewModel.scan(): List<Pair<Long, Long>> {
        dismissDuplicateCandidates()
        assertTrue(duplicateCandidates.value.isEmpty())
        scanForDuplicates()
        waitUntil { duplicateCandidates.value.isNotEmpty() }
        return duplicateCandidates.value.map { it.original.id to it.duplicate.id }
    }

    @Test
    fun duplicateJobs() {
        val vm = startApp()
        // Three pairs share an amount (10, 11, 12) and a day but differ in text. The earlier
        // manual row should be the original and the notification row the duplicate.
        val p = listOf("IFOOD RESTAURANTE" to "iFood *Restaurante", "UBER TRIP" to "Uber", "PADARIA" to "Padaria Sol").mapIndexed { i, (a, b) ->
            put(jobTx(1, NUBANK, 10.0 + i, desc = a, time = noon + i)).id to
                put(jobTx(1, NUBANK, 10.0 + i, desc = b, time = noon + 10 + i, src = NOTIFICATION)).id
        }
        assertEquals(p, vm.scan())
        // The reason string formats the amount with a dot decimal, unlike the comma used in
        // banners.
        assertEquals("Mesmo valor (R$ 10.00) no mesmo dia", vm.duplicateCandidates.value[0].reason)

        vm.markDuplicatePairAsLegitimate(vm.duplicateCandidates.value[0])
        vm.awaitBanner("Duplicidade confirmada como devida.")
        // Marking a pair as legitimate removes it from the current list, and the next scan skips
        // it too.
        assertEquals(p.drop(1), vm.duplicateCandidates.value.map { it.original.id to it.duplicate.id })
        assertEquals(p.drop(1), vm.scan())

        vm.deleteDuplicateTransactions(listOf(p[2].second))
        assertEquals("1 lançamento(s) duplicado(s) removido(s) com sucesso!", vm.awaitBanner("removido"))
        assertEquals(null, row(p[2].second))
        // Six rows were inserted and one was deleted.
        assertEquals(6 - 1, db { getTransactionsList() }.size)
        waitUntil { vm.duplicateCandidates.value.map { it.original.id to it.duplicate.id } == listOf(p[1]) }

        vm.markAllDuplicatesAsLegitimate()
        assertEquals("1 par(es) de lançamentos confirmados como devidos.", vm.awaitBanner("confirmados"))
        assertTrue(vm.duplicateCandidates.value.isEmpty())
        // After markAll, nothing is left to report. settle is used because waitUntil would never
        // see a non-empty list.
        vm.scanForDuplicates()
        settle()
        assertTrue(vm.duplicateCandidates.value.isEmpty())
    }

    @Test
    fun pairingRules() {
        val vm = startApp()
        // Base expense; each variant below changes one thing.
        fun base(amount: Double = 30.0, t: Long = noon, m: String = "PADARIA PAO QUENTE") = jobTx(2, ITAU, amount, desc = m, time = t)
        put(base())
        // None of these should pair with the base row. The changes are income versus expense,
        // 30.01 versus 30.0, the previous day, a different merchant, and another account.
        listOf(
            base().copy(type = INCOME), base(30.01), base(t = noon - 86_400_000L), base(m = "POSTO SHELL"),
            base().copy(accountId = 4, institution = MERCADO_PAGO)
        ).forEach { put(it.copy(source = NOTIFICATION)) }
        // Two OFX rows that match in every field except dedupHash. They are not reported as a
        // pair.
        listOf("h1", "h2").forEach { put(jobTx(5, PICPAY, 77.0, desc = "MERCADO LIVRE", time = noon, src = OFX_IMPORT, hash = it)) }
        val c = (1..3).map { put(jobTx(3, SANTANDER, 12.0, desc = "CAFE", time = noon + it)).id }
        // Three identical CAFE rows a millisecond apart give two pairs, each with the earliest row
        // as the original. The second and third rows are not paired with each other.
        assertEquals(listOf(c[0] to c[1], c[0] to c[2]), vm.scan())
    }
}
