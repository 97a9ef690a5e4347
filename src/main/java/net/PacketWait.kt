package net

import app.notification.AppPreferences
import rhen.taxiandroid.protocol.Packet
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** Matches replies handed over by the session thread to the threads waiting for them. */
class PacketWait(private val connection: Connection, private val prefs: AppPreferences) {
    private class Waiter(val replyClass: Class<*>) : CompletableFuture<Packet>()

    private val waiters = CopyOnWriteArrayList<Waiter>()

    fun sendAndWait(packet: Packet, replyClass: Class<*>): Packet? {
        val w = Waiter(replyClass)
        waiters.add(w)
        try {
            connection.send(packet)
            return w.get(prefs.getReplyTimeout().toLong(), TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            throw PacketTimeoutException()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        } finally {
            waiters.remove(w)
        }
    }

    /** Gives the packet to the first waiter for its class; false when nobody waits for it. */
    fun deliver(pack: Packet): Boolean =
        waiters.any { it.replyClass.isInstance(pack) && it.complete(pack) }

    fun cancelAll() {
        for (w in waiters) w.completeExceptionally(CancelException())
    }
}
