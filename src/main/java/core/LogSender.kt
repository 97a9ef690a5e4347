package core

import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketAppLogEventRequest

/** Sends app log events; those that could not go are sent first on the next successful send. */
class LogSender(private val session: Session) {
    private val pending = ArrayDeque<PacketAppLogEventRequest>()

    @Synchronized
    fun send(event: PacketAppLogEventRequest) {
        pending.addLast(event)
        while (pending.isNotEmpty() && session.trySendAppPacket(pending.first())) pending.removeFirst()
    }
}
