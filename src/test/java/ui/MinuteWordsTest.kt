/*
 * Checks RussianPluralizer's choice among its four forms. 1 and 21 take the first form, 2 and 22
 * the second, and 5, 11 and 12 the third. VINITEL swaps the first form for the fourth.
 */
package ui

import org.junit.Assert.assertEquals
import org.junit.Test
import v4.MinuteWordForm
import v4.RussianPluralizer

class MinuteWordsTest {
    @Test
    fun minuteWordsByRussianRules() {
        val w = RussianPluralizer("минута", "минуты", "минут", "минуту")
        assertEquals(listOf("минута", "минуты", "минут", "минут", "минут", "минута", "минуты"),
            listOf(1L, 2L, 5L, 11L, 12L, 21L, 22L).map { w.forCount(it, MinuteWordForm.IMENITEL) })
        assertEquals(listOf("минуту", "минуты", "минут"), listOf(21L, 2L, 11L).map { w.forCount(it, MinuteWordForm.VINITEL) })
    }
}
