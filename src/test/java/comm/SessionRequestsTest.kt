/*
 * Tests of Session requests the driver makes: free, nearest, reservation and history order lists,
 * taking and cancelling an order, stoyan check-in and check-out, and chat fetch and send. Each
 * test logs in through SessionTest and checks both the session's results and what the dispatch
 * server received or now holds. ekips() reads crew counts per real stoyan after each check-in or
 * check-out.
 */
package comm

import core.StateStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import rhen.taxiandroid.comm.ChatHelper
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.ClientChatMessageRecord
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.protocol.PacketCancelOrderRequest
import rhen.taxiandroid.protocol.PacketClientChatMessageToServer
import rhen.taxiandroid.protocol.PacketClientEventRequest
import support.SessionTest

class SessionRequestsTest : SessionTest() {
    /**
     * Entries with idx 0 or below are dropped, which leaves out the total entry (idx -1) and keeps
     * only real stoyans.
     */
    private fun ekips() = session.getStoyanListWithTotal().filter { it.idx > 0 }.map { it.ekipCount }

    @Test
    fun orderListsKeepTheDistrictWhereFiltered() {
        startSession()
        assertEquals(listOf(501, 502, 503), session.getFreeOrders(0).orders.map { it.idx })
        // Filtering by district 1 leaves only 501.
        assertEquals(listOf(501), session.getFreeOrders(1).orders.map { it.idx })
        assertEquals(listOf(501, 502), session.getNearestFreeOrders().map { it.idx })
        assertEquals(listOf(601), session.getReservationOrders().map { it.idx })
        assertEquals(listOf(401, 402), session.getOrderHistory().map { it.idx })
    }

    @Test
    fun takeFreeOrderThenCancelEndsTheTrip() {
        startSession()
        // takeFreeOrder returns only after the server has moved to state 6.
        assertTrue(session.takeFreeOrder(OrderRecord(501), 10).isSuccessful)
        assertEquals(6, server.state)
        await { session.clientState.state == 6 && session.clientState.getOrderRecord().idx == 501 }
        session.cancelOrderAsync()
        assertEquals(501, received(PacketCancelOrderRequest::class.java).orderIdx)
        // Cancelling also sends do_Exit for the same order.
        assertEquals(501, received(PacketClientEventRequest::class.java) { it.event == "do_Exit" }.orderid)
        assertEquals(0, server.state)
        assertEquals(0, session.clientState.state)
        // The stored state is also 0, so a restart would not reopen the trip.
        assertEquals(0, Session.ClientState().also { StateStore(app).load(it) }.state)
        // The do_Exit event is cleared once the server accepts it.
        await { session.getLastEvent() == null }
    }

    @Test
    fun stoyanCheckInAndOutMoveTheCounts() {
        startSession()
        assertEquals(listOf(2, 0), ekips())
        session.checkInStoyan(2)
        assertEquals(listOf(2, 1), ekips())
        session.checkInStoyan(2)
        // Checking in to the same stoyan again changes no count.
        assertEquals(listOf(2, 1), ekips())
        session.checkInStoyan(1)
        // Checking in to stoyan 1 moves the crew from stoyan 2 to 1: 2,1 becomes 3,0.
        assertEquals(listOf(3, 0), ekips())
        // Position 3 is the driver's place in stoyan 1's queue of three.
        assertEquals(1 to 3, session.stoyanFullOrEmpty().let { it.currentStoyanId to it.currentStoyanPosition })
        session.checkOutStoyan()
        assertEquals(listOf(2, 0), ekips())
        assertEquals(0, session.stoyanFullOrEmpty().currentStoyanId)
    }

    @Test
    fun chatFetchAndSend() {
        // ChatHelper is static, so earlier tests' messages are cleared first.
        ChatHelper.clear()
        startSession()
        server.command("state 6 501")
        await { session.clientState.getOrderRecord().idx == 501 }
        assertTrue(session.fetchChatMessages())
        // A fetched client message also adds a pending message captioned "От клиента".
        await { session.getPendingMessages().any { it.caption == "От клиента" } }
        val live = ChatHelper.getMessagesLiveData()
        assertEquals(listOf("m1", "m2"), live.value!!.messages.map { it.id })
        assertTrue(session.sendChatMessage("Еду"))
        val sent = received(PacketClientChatMessageToServer::class.java)
        assertEquals(501 to "Еду", sent.orderIdx to sent.text)
        // The sent text is added locally, growing the list from two to three.
        await { live.value!!.messages.size == 3 }
        val last = live.value!!.messages.last()
        assertEquals("Еду" to ClientChatMessageRecord.TYPE_SENDER_DRIVER, last.text to last.senderType)
    }
}
