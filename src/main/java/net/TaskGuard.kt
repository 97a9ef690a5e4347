package net

import rhen.taxiandroid.comm.Session
import java.util.Timer
import java.util.TimerTask

/**
 * Watches the link while the main loop runs: sends an echo after the echo interval of quiet and
 * reconnects when nothing has arrived for the link timeout. Session.sendEcho also resets the
 * echo time, so the reset instant of its own echo is remembered; any other reset is an arrival.
 */
class TaskGuard(private val session: Session) {
    private val timer = Timer("TaskGuard", true)
    private var ownReset = -1L
    private var lastArrival = resetInstant()

    init {
        val p = session.prefs
        val period = maxOf(50L, minOf(1000L, p.getEchoInterval() / 4L, p.getLinkTimeout() / 4L))
        timer.schedule(object : TimerTask() {
            override fun run() = tick()
        }, period, period)
    }

    /** The instant of the last echo-time reset, read within one clock millisecond. */
    private fun resetInstant(): Long {
        while (true) {
            val t = System.currentTimeMillis()
            val since = session.getTimeSinceEcho()
            if (System.currentTimeMillis() == t) return t - since
        }
    }

    private fun tick() {
        val reset = resetInstant()
        if (reset != ownReset && reset > lastArrival) lastArrival = reset
        val now = System.currentTimeMillis()
        if (now - lastArrival >= session.prefs.getLinkTimeout()) {
            stop()
            session.reconnect()
        } else if (now - reset >= session.prefs.getEchoInterval()) {
            session.sendEcho()
            ownReset = resetInstant()
        }
    }

    fun stop() { timer.cancel() }
}
