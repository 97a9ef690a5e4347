/*
 * Covers the two offer screens: an ordinary offer accepted through frmMinuteList, and a pre-booked
 * offer declined. The minute list is built by hand from the offer's startActivityForResult intent.
 * Its result is then handed back to the offer screen with receiveResult before the response packet
 * is checked.
 */
package ui

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import rhen.taxiandroid.ngui.frmMinuteList
import rhen.taxiandroid.ngui.frmOrderPredlag
import rhen.taxiandroid.ngui.frmReservOrderPredlag
import rhen.taxiandroid.protocol.PacketPredlagResponse

class OfferScreensTest : ScreenTest() {
    @Test
    fun offerAcceptedWithMarkedMinutes() {
        startSession()
        server.command("offer 501")
        val o = open(frmOrderPredlag::class.java, started(frmOrderPredlag::class.java))
        assertEquals("ул. Ленина, 5 → вокзал, 350 руб.", o.binding.label2.text.toString())
        o.binding.firstButton.performClick()
        val req = shadowOf(o).nextStartedActivityForResult
        val ml = open(frmMinuteList::class.java, req.intent)
        val panel = ml.binding.rightPanel
        (0 until panel.childCount).map { panel.getChildAt(it) as Button }.single { it.text.startsWith("*") }.performClick()
        shadowOf(o).receiveResult(req.intent, shadowOf(ml).resultCode, shadowOf(ml).resultIntent)
        received(PacketPredlagResponse::class.java) { it.orderIdx == 501 && it.isAccepted && it.waitTime == 10.toByte() }
        await { o.isFinishing }
    }

    @Test
    fun preBookedOfferDeclined() {
        startSession()
        server.command("offer 601")
        val o = open(frmReservOrderPredlag::class.java, started(frmReservOrderPredlag::class.java))
        // Order 601 opens frmReservOrderPredlag, and secondButton declines it, so the response has
        // isAccepted false.
        assertEquals("Предварительный заказ", o.binding.label1.text.toString())
        o.binding.secondButton.performClick()
        received(PacketPredlagResponse::class.java) { it.orderIdx == 601 && !it.isAccepted }
        await { o.isFinishing }
    }
}
