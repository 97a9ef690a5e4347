package net

import rhen.taxiandroid.protocol.OrderRecord
import java.util.concurrent.CopyOnWriteArrayList

class MessageInfo(val time: Int, val caption: String, val message: String, val noDelay: Boolean)

class ClientStateEvent(val state: Int, val subState: Int)

/** Hands each state event to every registered listener on the caller's thread. */
class StateDispatcher {
    fun interface Listener { fun onStateEvent(e: ClientStateEvent) }

    private val listeners = CopyOnWriteArrayList<Listener>()

    fun register(l: Listener) { listeners.addIfAbsent(l) }
    fun unregister(l: Listener) { listeners.remove(l) }
    fun dispatch(e: ClientStateEvent) { for (l in listeners) l.onStateEvent(e) }
}

/** Orders seen as the current order, each once by idx (the latest record kept); idx 0 is no order. */
class OrderHistory {
    private val orders = ArrayList<OrderRecord>()

    @Synchronized
    fun update(rec: OrderRecord) {
        if (rec.idx == 0) return
        val i = orders.indexOfFirst { it.idx == rec.idx }
        if (i < 0) orders.add(rec) else orders[i] = rec
    }
}
