/*
 * Checks the minute buttons frmMinuteList builds from the waiting list in prefs and from the
 * intent extras. Each case builds a fresh activity with the list 5, 10, 15, so results differ only
 * by the extras.
 */
package ui

import android.app.Activity
import android.content.Intent
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.ngui.frmMinuteList

@RunWith(RobolectricTestRunner::class)
class MinuteListTest {
    private val app = RuntimeEnvironment.getApplication() as TaxiApplication

    private fun open(predvar: Boolean, predvarTime: String, arriving: String): frmMinuteList {
        app.prefs.setWaitingList(listOf(5, 10, 15))
        val i = Intent(app, frmMinuteList::class.java).putExtra("ispredvar", predvar)
            .putExtra("predvartime", predvarTime).putExtra("arriving_time_minutes", arriving)
        return Robolectric.buildActivity(frmMinuteList::class.java, i).setup().get()
    }

    /**
     * Reads the button captions from rightPanel in order; every child is cast to Button.
     */
    private fun buttons(a: frmMinuteList) = a.binding.rightPanel.let { p -> (0 until p.childCount).map { (p.getChildAt(it) as Button).text.toString() } }

    @Test
    fun buttonsFromWaitListWithArrivalMark() {
        // Arriving minutes choose the starred entry: 7 stars 10, and 5 and 3 star 5. 40 stars 15,
        // and 0 stars none. So the star goes to the smallest entry not below the arrival, or to
        // the last entry when all are below.
        assertEquals(listOf("5 минут", "* 10 минут *", "15 минут"), buttons(open(false, "0", "7")))
        assertEquals(listOf("* 5 минут *", "10 минут", "15 минут"), buttons(open(false, "0", "5")))
        assertEquals(listOf("* 5 минут *", "10 минут", "15 минут"), buttons(open(false, "0", "3")))
        assertEquals(listOf("5 минут", "10 минут", "* 15 минут *"), buttons(open(false, "0", "40")))
        assertEquals(listOf("5 минут", "10 минут", "15 минут"), buttons(open(false, "0", "0")))
    }

    @Test
    fun preBookedShowsItsTimeAndBackCancels() {
        // A pre-booked order shows one button built from predvartime in place of the list, and
        // actionButton finishes with RESULT_CANCELED.
        val a = open(true, "90", "0")
        assertEquals(listOf("90 минут"), buttons(a))
        a.binding.actionButton.performClick()
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
    }
}
