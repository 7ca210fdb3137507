/*
 * Checks how applyExpense and applyIncome move balance and overdraftUsed, using three fixtures: an
 * account with no overdraft limit, one with a 100.0 limit, and one that is already 30.0 into its
 * overdraft.
 */
package com.lorrorel.app.data.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/** Overdraft rules of AccountEntity.applyExpense / applyIncome. */
class AccountEntityTest {
    private val acc = AccountEntity(institution = Institution.ITAU, name = "Itaú", type = AccountType.CHECKING, balance = 50.0)
    private val od = acc.copy(overdraftLimit = 100.0)
    private val inOd = od.copy(balance = 0.0, overdraftUsed = 30.0)

    @Test
    fun expenseFloorsAtZeroOrDrawsOnOverdraft() {
        assertEquals(acc.copy(balance = 20.0), acc.applyExpense(30.0))
        // With no limit, an 80.0 expense on 50.0 stops the balance at 0, and the missing 30.0 is
        // recorded nowhere.
        assertEquals(acc.copy(balance = 0.0), acc.applyExpense(80.0))
        assertEquals(od.copy(balance = 10.0), od.applyExpense(40.0))
        // With a limit, 80.0 on 50.0 empties the balance and puts the remaining 30.0 into
        // overdraftUsed.
        assertEquals(od.copy(balance = 0.0, overdraftUsed = 30.0), od.applyExpense(80.0))
        assertEquals(inOd.copy(overdraftUsed = 50.0), inOd.applyExpense(20.0))
        // Zero and negative amounts return the same instance, not just an equal copy.
        assertSame(od, od.applyExpense(0.0))
        assertSame(od, od.applyExpense(-5.0))
    }

    @Test
    fun incomePaysOverdraftFirst() {
        assertEquals(acc.copy(balance = 150.0), acc.applyIncome(100.0))
        // Income of 100.0 against 30.0 used first clears the overdraft, and the remaining 70.0
        // goes to the balance.
        assertEquals(inOd.copy(balance = 70.0, overdraftUsed = 0.0), inOd.applyIncome(100.0))
        assertEquals(inOd.copy(overdraftUsed = 10.0), inOd.applyIncome(20.0))
        assertEquals(inOd.copy(overdraftUsed = 0.0), inOd.applyIncome(30.0))
        assertSame(inOd, inOd.applyIncome(0.0))
        assertSame(inOd, inOd.applyIncome(-1.0))
    }
}
