/*
 * Maps purchases and due months onto credit-card billing cycles using java.util.Calendar, whose
 * months are zero-based. calculateInvoiceForPurchase steps forward from a purchase to its closing
 * month and then to its due month. getInvoiceInfo steps back from a due month to the closing month
 * and cycle start, and builds a CreditCardInvoiceInfo. In both methods, a due day that is not
 * after the closing day puts the due date one month after closing.
 */
package com.lorrorel.app.data.model

import java.util.Calendar

object CreditCardBillingCycle {

    // Returns the (zero-based month, year) of the invoice that a purchase falls into.
    fun calculateInvoiceForPurchase(
        purchaseTimeMillis: Long,
        closingDay: Int,
        dueDay: Int
    ): Pair<Int, Int> {
        val calendar = Calendar.getInstance().apply { timeInMillis = purchaseTimeMillis }
        val purchaseDay = calendar.get(Calendar.DAY_OF_MONTH)
        val purchaseMonth = calendar.get(Calendar.MONTH)
        val purchaseYear = calendar.get(Calendar.YEAR)

        val closingDate = Calendar.getInstance().apply {
            set(Calendar.YEAR, purchaseYear)
            set(Calendar.MONTH, purchaseMonth)
            set(Calendar.DAY_OF_MONTH, 1)
            // A purchase on or after the closing day falls into the next month's closing; for
            // example, closingDay 10 and a purchase on 15 March give an April closing.
            if (purchaseDay >= closingDay) {
                add(Calendar.MONTH, 1)
            }
        }

        val finalClosingMonth = closingDate.get(Calendar.MONTH)
        val finalClosingYear = closingDate.get(Calendar.YEAR)

        val invoiceDate = Calendar.getInstance().apply {
            set(Calendar.YEAR, finalClosingYear)
            set(Calendar.MONTH, finalClosingMonth)
            set(Calendar.DAY_OF_MONTH, 1)
            // With dueDay 20 and closingDay 10, the April closing stays April (3); with dueDay 5,
            // it moves to May (4).
            if (dueDay <= closingDay) {
                add(Calendar.MONTH, 1)
            }
        }

        return Pair(invoiceDate.get(Calendar.MONTH), invoiceDate.get(Calendar.YEAR))
    }

    fun getInvoiceInfo(
        dueMonth: Int,
        dueYear: Int,
        closingDay: Int,
        dueDay: Int
    ): CreditCardInvoiceInfo {
        val dueCal = Calendar.getInstance().apply {
            set(Calendar.YEAR, dueYear)
            set(Calendar.MONTH, dueMonth)
            set(Calendar.DAY_OF_MONTH, 1)
        }

        val closingCal = dueCal.clone() as Calendar
        // Example: dueMonth 4 (May), closingDay 10 and dueDay 5 give the closing month April (3).
        if (dueDay <= closingDay) {
            closingCal.add(Calendar.MONTH, -1)
        }

        val actualClosingMonth = closingCal.get(Calendar.MONTH)
        val actualClosingYear = closingCal.get(Calendar.YEAR)

        val startCal = closingCal.clone() as Calendar
        startCal.add(Calendar.MONTH, -1)
        val periodStartDisplayDay = closingDay
        // The start month is one month before closing, converted to one-based for display; in the
        // example it is 3.
        val periodStartDisplayMonth = startCal.get(Calendar.MONTH) + 1

        // The cycle ends the day before the closing day of the closing month.
        val endCal = closingCal.clone() as Calendar
        val maxDays = endCal.getActualMaximum(Calendar.DAY_OF_MONTH)
        // Clamping keeps a closing day such as 31 inside short months before stepping back one
        // day; in the example the cycle ends on 9 April.
        endCal.set(Calendar.DAY_OF_MONTH, closingDay.coerceIn(1, maxDays))
        endCal.add(Calendar.DAY_OF_MONTH, -1)

        val periodEndDisplayDay = endCal.get(Calendar.DAY_OF_MONTH)
        val periodEndDisplayMonth = endCal.get(Calendar.MONTH) + 1

        val closingDateFormatted = "${closingDay.toString().padStart(2, '0')}/${(actualClosingMonth + 1).toString().padStart(2, '0')}"
        val dueDateFormatted = "${dueDay.toString().padStart(2, '0')}/${(dueMonth + 1).toString().padStart(2, '0')}"
        // Example output: "Compras de 10/03 a 09/04", with the closing label "10/04" and the due
        // label "05/05".
        val periodFormatted =
            "Compras de ${periodStartDisplayDay.toString().padStart(2, '0')}/${periodStartDisplayMonth.toString().padStart(2, '0')} a " +
                    "${periodEndDisplayDay.toString().padStart(2, '0')}/${periodEndDisplayMonth.toString().padStart(2, '0')}"

        return CreditCardInvoiceInfo(
            dueMonth = dueMonth,
            dueYear = dueYear,
            closeMonth = actualClosingMonth,
            closeYear = actualClosingYear,
            closingDay = closingDay,
            dueDay = dueDay,
            cycleStartDay = closingDay,
            cycleStartMonth = periodStartDisplayMonth,
            closingDateFormatted = closingDateFormatted,
            dueDateFormatted = dueDateFormatted,
            periodFormatted = periodFormatted
        )
    }

    /**
     * Returns the first day of the current month, or of next month once today's day is past
     * dueDay; the time of day stays that of the call.
     */
    fun getActiveDueCalendar(closingDay: Int, dueDay: Int): Calendar {
        val today = Calendar.getInstance()
        val currentDay = today.get(Calendar.DAY_OF_MONTH)

        val defaultDue = Calendar.getInstance()
        defaultDue.set(Calendar.DAY_OF_MONTH, 1)

        if (currentDay > dueDay) {
            defaultDue.add(Calendar.MONTH, 1)
        }

        return defaultDue
    }
}
