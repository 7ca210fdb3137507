/*
 * Pins down the card billing arithmetic. It checks which invoice (as a month and year) a purchase
 * falls in, for a given closing day and due day. It checks the period and date texts that
 * getInvoiceInfo builds, and how getActiveDueCalendar's result moves with today's date. Months are
 * zero-based Calendar constants.
 */
package com.lorrorel.app.data.model

import java.util.Calendar
import java.util.Calendar.*
import org.junit.Assert.assertEquals
import org.junit.Test

/** Invoice month of a purchase, invoice period texts and the active due month. */
class CreditCardBillingCycleTest {
    private val c = CreditCardBillingCycle
    /**
     * The purchase is made at noon local time on the given day. The result pairs the invoice's due
     * month with its year.
     */
    private fun buy(y: Int, m: Int, d: Int, closing: Int, due: Int) =
        c.calculateInvoiceForPurchase(Calendar.getInstance().apply { set(y, m, d, 12, 0) }.timeInMillis, closing, due)

    @Test
    fun invoiceMonthOfPurchase() {
        // With closing day 10 and due day 5, the due day falls before the closing day, so the
        // invoice is due in the month after it closes. A purchase on the 9th lands in the invoice
        // closing on 10 March, which is due in April. A purchase on the 10th, the closing day
        // itself, already moves to May.
        assertEquals(APRIL to 2024, buy(2024, MARCH, 9, 10, 5))
        assertEquals(MAY to 2024, buy(2024, MARCH, 10, 10, 5))
        assertEquals(MAY to 2024, buy(2024, MARCH, 12, 10, 5))
        // With closing day 3 and due day 10, the invoice is due in the month it closes. A purchase
        // on 2 March gives the March invoice, and one on 3 March gives April.
        assertEquals(MARCH to 2024, buy(2024, MARCH, 2, 3, 10))
        assertEquals(APRIL to 2024, buy(2024, MARCH, 3, 3, 10))
        // The same rules carry across the year: December purchases land in January or February of
        // 2025.
        assertEquals(JANUARY to 2025, buy(2024, DECEMBER, 15, 27, 3))
        assertEquals(FEBRUARY to 2025, buy(2024, DECEMBER, 28, 27, 3))
        assertEquals(JANUARY to 2025, buy(2024, DECEMBER, 20, 15, 25))
        // With closing day 31, a purchase on 31 January counts as on the closing day and goes to
        // March, while one on the 30th stays in February.
        assertEquals(MARCH to 2025, buy(2025, JANUARY, 31, 31, 5))
        assertEquals(FEBRUARY to 2025, buy(2025, JANUARY, 30, 31, 5))
    }

    @Test
    fun invoiceInfoTexts() {
        val may = c.getInvoiceInfo(MAY, 2024, 10, 5)
        // The May invoice with closing day 10 and due day 5 closes on 10/04. It covers purchases
        // from the previous closing day up to the day before closing, and it is due on 05/05.
        assertEquals(listOf("Compras de 10/03 a 09/04", "10/04", "05/05", APRIL, 2024), listOf(may.periodFormatted, may.closingDateFormatted, may.dueDateFormatted, may.closeMonth, may.closeYear))
        val jan = c.getInvoiceInfo(JANUARY, 2025, 27, 3)
        assertEquals(listOf("Compras de 27/11 a 26/12", DECEMBER, 2024), listOf(jan.periodFormatted, jan.closeMonth, jan.closeYear))
        val mar = c.getInvoiceInfo(MARCH, 2024, 3, 10)
        assertEquals(listOf("Compras de 03/02 a 02/03", "03/03", "10/03", MARCH), listOf(mar.periodFormatted, mar.closingDateFormatted, mar.dueDateFormatted, mar.closeMonth))
        // A closing day of 31 is clamped to February's last day, and the period ends the day
        // before. In 2025 that gives 28 minus 1, which is 27. In leap-year 2024 it gives 29 minus
        // 1, which is 28.
        assertEquals("Compras de 31/01 a 27/02", c.getInvoiceInfo(MARCH, 2025, 31, 5).periodFormatted)
        assertEquals("Compras de 31/01 a 28/02", c.getInvoiceInfo(MARCH, 2024, 31, 5).periodFormatted)
    }

    @Test
    fun activeDueMonthFollowsToday() {
        val now = Calendar.getInstance()
        val next = (now.clone() as Calendar).apply { set(DAY_OF_MONTH, 1); add(MONTH, 1) }
        fun fields(cal: Calendar) = listOf(cal.get(DAY_OF_MONTH), cal.get(MONTH), cal.get(YEAR))
        val day = now.get(DAY_OF_MONTH)
        // When the second argument is today's day, the result is the 1st of the current month. One
        // day less moves the result to the 1st of the next month.
        assertEquals(listOf(1, now.get(MONTH), now.get(YEAR)), fields(c.getActiveDueCalendar(27, day)))
        assertEquals(fields(next), fields(c.getActiveDueCalendar(27, day - 1)))
    }
}
