/*
 * Pins the order of six comparators by sorting small shuffled lists and checking the exact result.
 */
package com.lorrorel.app

import com.lorrorel.app.data.model.Institution
import com.lorrorel.app.data.model.PaymentMethod
import com.lorrorel.app.data.model.TransactionEntity
import com.lorrorel.app.data.model.TransactionType
import com.lorrorel.app.domain.parser.DescendingPairFirstComparator
import com.lorrorel.app.domain.parser.PositionedText
import com.lorrorel.app.domain.parser.PositionedTextByXComparator
import com.lorrorel.app.ui.TransactionIdComparator
import com.lorrorel.app.ui.compareByInstallment
import com.lorrorel.app.ui.screens.TransactionTimestampDescendingComparator
import com.lorrorel.app.ui.screens.TripleSecondDescendingComparator
import org.junit.Assert.assertEquals
import org.junit.Test

/** The sort orders used by the lists and the statement importer. */
class ComparatorsTest {
    @Test
    fun sortOrders() {
        // Entries differ only in id, timestamp and current installment, so each comparator's key
        // can be read from the expected order.
        fun t(id: Long, ts: Long, n: Int) = TransactionEntity(
            id, 1, 1, Institution.NUBANK, "", "", 1.0, TransactionType.EXPENSE, PaymentMethod.CREDIT, timestamp = ts, installmentCurrent = n
        )
        // a, b, c have ids 1, 2, 3, timestamps 7, 5, 9 and installments 3, 1, 2.
        val (a, b, c) = listOf(t(1, 7, 3), t(2, 5, 1), t(3, 9, 2))
        assertEquals(listOf(a, b, c), listOf(c, a, b).sortedWith(TransactionIdComparator()))
        // Installments 1, 2, 3 give b, c, a.
        assertEquals(listOf(b, c, a), listOf(a, c, b).sortedWith { x, y -> x compareByInstallment y })
        // Timestamps descending, 9, 7, 5, give c, a, b.
        assertEquals(listOf(c, a, b), listOf(b, a, c).sortedWith(TransactionTimestampDescendingComparator()))
        // Only the middle element differs; the expected 30.0, 12.5, 1.0 is descending on it.
        assertEquals(listOf(30.0, 12.5, 1.0), listOf(Triple(1, 12.5, 0), Triple(2, 30.0, 0), Triple(3, 1.0, 0)).sortedWith(TripleSecondDescendingComparator()).map { it.second })
        assertEquals(listOf(3.0, 2.0, 1.0), listOf(1.0 to "x", 3.0 to "y", 2.0 to "z").sortedWith(DescendingPairFirstComparator()).map { it.first })
        // The first argument orders here: 10, 20, 30 gives a, b, c, whereas the second values 5,
        // 1, 0 would give the reverse.
        assertEquals(listOf("a", "b", "c"), listOf(PositionedText(30.0, 0.0, "c"), PositionedText(10.0, 5.0, "a"), PositionedText(20.0, 1.0, "b")).sortedWith(PositionedTextByXComparator()).map { it.text })
    }
}
