/*
 * Tests how a Session handles packets the dispatch server pushes: stoyan counts and their sound,
 * message kinds, offers, state changes and which of them are saved, order info and chat fetches.
 * Pushes are sent by text command, and sync() waits for a marker message, so later asserts see
 * every earlier push handled. saved() reads the state back from StateStore the way a new session
 * would. This lets a test compare memory with storage.
 */
package comm

import android.media.ToneGenerator
import core.StateStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowToneGenerator
import rhen.taxiandroid.comm.ChatHelper
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.frmMessage
import rhen.taxiandroid.ngui.frmOrderPredlag
import rhen.taxiandroid.ngui.frmReservOrderPredlag
import rhen.taxiandroid.ngui.frmToMainForm
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.protocol.PacketClientEventRequest
import rhen.taxiandroid.protocol.PacketListClientChatMessagesRequest
import rhen.taxiandroid.protocol.PacketPredlagRequestAcc
import rhen.taxiandroid.protocol.PacketPredlagResponse
import support.SessionTest

class SessionPushTest : SessionTest() {
    /**
     * A fresh ClientState loaded from StateStore shows what a restarted session would get,
     * separate from the live one.
     */
    private fun saved() = Session.ClientState().also { StateStore(app).load(it) }
    /**
     * first throws if no stoyan has that idx.
     */
    private fun stoyan(idx: Int) = session.stoyanFullOrEmpty().stoyanList.first { it.idx == idx }
    /** Waits until the session handled every packet pushed before. */
    private fun sync() {
        server.command("message 0 sync .")
        // removeIf returns true only once the marker is found, and it removes it, so message
        // counts in the test are not changed.
        await { session.getPendingMessages().removeIf { it.caption == "sync" } }
    }

    @Test
    fun moreOrdersOnAStoyanOfTheDistrictPlaysItsSound() {
        startSession()
        // Accepting 501 and 503 takes them off the free lists, so stoyan 1 first reports no
        // orders.
        for (i in listOf(501, 503)) session.respondPredlag(OrderRecord(i), true, 5)
        server.command("stoyans")
        await { stoyan(1).orderCount == 0 }
        for (i in listOf(501, 503)) session.respondPredlag(OrderRecord(i), false, 0)
        server.command("stoyans")
        // Declining puts one order on stoyan 1 and one on stoyan 3.
        await { stoyan(1).orderCount == 1 && stoyan(3).orderCount == 1 }
        // Only one prompt tone plays although two stoyans gained an order; the districts read back
        // elsewhere are 1 and 2.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().count { it.type() == ToneGenerator.TONE_PROP_PROMPT })
    }

    @Test
    fun eachMessageTypeShowsAsItsKind() {
        startSession()
        // Five types are pushed, including 7.
        for (t in listOf(0, 1, 7, 2, 3)) server.command("message $t C$t text")
        started(frmMessage::class.java)
        await { session.getPendingMessages().size == 4 }
        val shown = session.getPendingMessages().map { listOf(it.caption, it.time, it.noDelay) }
        // Four messages stay pending and C7 is absent. Each kind has its own display time and
        // noDelay flag, and only C3 gets 180 with noDelay false.
        assertEquals(listOf(listOf("C0", 35, true), listOf("C1", 7, true), listOf("C2", 35, true), listOf("C3", 180, false)), shown)
        // Exactly one of the pushed kinds plays a NACK tone.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().count { it.type() == ToneGenerator.TONE_PROP_NACK })
    }

    @Test
    fun offerOpensItsFormAndIsAnswered() {
        startSession()
        server.command("offer 601")
        // A reservation offer opens frmReservOrderPredlag with freeorder false; the default true
        // would pass if the extra were missing.
        assertFalse(started(frmReservOrderPredlag::class.java).getBooleanExtra("freeorder", true))
        server.command("offer 501")
        started(frmOrderPredlag::class.java)
        // Each offer is acknowledged, two acks for two offers.
        await { server.received.count { it is PacketPredlagRequestAcc } == 2 }
        assertEquals(listOf(5, 10, 15), app.prefs.waitTimes)
        assertEquals(true, session.respondPredlag(session.predlag.orderRecord, true, 10)?.isSuccessful)
        val r = received(PacketPredlagResponse::class.java)
        // The chosen wait time of 10 goes out as a byte.
        assertEquals(listOf(501, 10.toByte(), true), listOf(r.orderIdx, r.waitTime, r.isAccepted))
        await { session.clientState.state == 6 && session.clientState.getOrderRecord().idx == 501 }
        // The server's state moves to 6 after the accepted answer.
        assertEquals(6, server.state)
    }

    @Test
    fun stateChangesWithTheMeterRuleAnd131And151NotSaved() {
        startSession()
        started(frmToMainForm::class.java) // the state the stand-in tells after login
        assertEquals(0, session.clientState.state)
        server.command("state 3")
        started(frmToMainForm::class.java)
        assertEquals(3, session.clientState.state)
        // State 3 reaches storage, not only memory.
        await { saved().state == 3 }
        server.command("state 6 501")
        // State 6 with an order is saved with subState 6.
        await { saved().subState == 6 }
        session.startTaxometer(false)
        for (c in listOf("state 3", "state 131", "state 151")) server.command(c)
        sync()
        // In memory the last pushed state, 151, holds.
        assertEquals(151, session.clientState.state)
        // Storage still shows state 6, now with subState 8 and order 501. None of 3, 131 or 151
        // was written there while the meter ran.
        assertEquals(listOf(6, 8, 501), saved().let { listOf(it.state, it.subState, it.getOrderRecord().idx) })
    }

    @Test
    fun exitedOrderOfferedAgainInState0GetsDoExitAgain() {
        startSession()
        server.command("state 6 501")
        await { saved().getOrderRecord().idx == 501 }
        session.exitOrder()
        // exitOrder sends do_Exit for the current order.
        received(PacketClientEventRequest::class.java) { it.event == "do_Exit" && it.orderid == 501 }
        await { session.clientState.state == 0 && session.clientState.getOrderRecord().idx == 0 }
        server.received.clear()
        server.command("state 6 501")
        // The same order offered again in state 6 gets do_Exit once more instead of being taken.
        received(PacketClientEventRequest::class.java) { it.event == "do_Exit" && it.orderid == 501 }
        sync()
        // sync() ensures the repeated push was handled before checking the state stayed 0 with no
        // order.
        assertEquals(0 to 0, session.clientState.state to session.clientState.getOrderRecord().idx)
    }

    @Test
    fun flagPushSetsNotCompleteOrder() {
        startSession()
        server.command("flag 1 1")
        await { session.clientState.isHasNotCompleteOrder }
    }

    @Test
    fun orderInfoAppliedOnlyInState6WithAnOrder() {
        startSession()
        // orderinfo is ignored in state 6 with no order and in state 13. Only the last one, in
        // state 6 on order 501, is applied.
        for (c in listOf("state 6", "orderinfo 502", "state 13 601", "orderinfo 601", "state 6 501", "orderinfo 502"))
            server.command(c)
        sync()
        assertEquals(502, session.clientState.getOrderRecord().idx)
        // Only the one applied update adds the change notice.
        assertEquals(1, session.getPendingMessages().count { it.message == "Изменение данных по заказу!" })
    }

    @Test
    fun orderInfoAddFetchesChatWhenItsLastIdChanges() {
        // ChatHelper is static, so messages from earlier tests are cleared first.
        ChatHelper.clear()
        startSession()
        server.command("state 6 501")
        // Chat info for order 502, not the current 501, starts no fetch.
        server.command("orderinfoadd 502 chat=m9")
        server.command("orderinfoadd 501 cancancel=1")
        await { ChatHelper.getMessagesLiveData().value?.messages?.size == 2 }
        // A tariff change without a new chat id starts no fetch either.
        server.command("orderinfoadd 501 tariff=1")
        server.command("chat 501 Где вы?")
        server.command("orderinfoadd 501 chat=m3")
        await { ChatHelper.getMessagesLiveData().value?.messages?.size == 3 }
        val order = session.clientState.getOrderRecord()
        assertEquals(listOf(501, 1, true), listOf(order.idx, order.tariff, order.isCanCancelOrder))
        // Exactly two chat list requests, both for 501, one per changed chat id.
        assertEquals(listOf(501, 501), server.received.filterIsInstance<PacketListClientChatMessagesRequest>().map { it.orderIdx })
    }
}
