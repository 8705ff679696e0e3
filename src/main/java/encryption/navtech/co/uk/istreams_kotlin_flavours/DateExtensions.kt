/*
 * Shifts a Date by whole days, months or years through a Calendar in the default time zone,
 * returning a new Date and leaving the receiver unchanged.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import java.util.Calendar
import java.util.Date

fun Date.addDays(days: Int): Date = plus(Calendar.DAY_OF_MONTH, days)

fun Date.addMonths(months: Int): Date = plus(Calendar.MONTH, months)

fun Date.addYears(years: Int): Date = plus(Calendar.YEAR, years)

private fun Date.plus(field: Int, amount: Int): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    calendar.add(field, amount)
    return calendar.time
}
