/*
 * Connection is the transport contract; SocketConnection implements it over one TCP socket at a
 * time. connect closes any previous socket, opens a new one with the host, port and timeout from
 * AppPreferences, and starts a daemon reader thread bound to that socket. Readers compare their
 * socket by identity with the current one, so a replaced or closed socket neither delivers packets
 * nor reports errors. send takes the current output stream and locks it, so concurrent packets are
 * written one after another.
 */
package net

import app.notification.AppPreferences
import rhen.taxiandroid.protocol.Packet
import rhen.taxiandroid.protocol.PacketCodec
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

interface Connection {
    @Throws(IOException::class)
    fun connect()
    @Throws(IOException::class)
    fun send(packet: Packet)
    fun close()
}

/**
 * One socket at a time. A reader thread hands packets to the listener; a link that breaks by
 * itself is reported once, a link closed by close() or a new connect() is not.
 */
class SocketConnection(private val listener: PacketListener, private val prefs: AppPreferences) : Connection {
    private var socket: Socket? = null
    private var out: DataOutputStream? = null

    override fun connect() {
        // Closing first clears the current socket, so the previous reader stops delivering and
        // stays silent.
        close()
        val s = Socket()
        try {
            s.connect(InetSocketAddress(prefs.getHost(), prefs.getPort()), prefs.getConnectTimeout())
            s.tcpNoDelay = true
        } catch (e: IOException) {
            // A failed connect closes the unconnected socket before rethrowing, and the fields
            // stay null.
            s.close()
            throw e
        }
        val input = DataInputStream(BufferedInputStream(s.getInputStream()))
        // The fields are published under the lock that isCurrent, send and close also use.
        synchronized(this) {
            socket = s
            out = DataOutputStream(BufferedOutputStream(s.getOutputStream()))
        }
        Thread({ readLoop(s, input) }, "SocketConnection-reader").apply { isDaemon = true }.start()
    }

    private fun isCurrent(s: Socket) = synchronized(this) { socket === s }

    private fun readLoop(s: Socket, input: DataInputStream) {
        try {
            while (true) {
                val packet = PacketCodec.read(input)
                // A packet read after the socket was replaced is dropped, and the thread ends.
                if (!isCurrent(s)) return
                listener.onReadPacket(packet)
            }
        } catch (e: Exception) {
            synchronized(this) {
                // After close() or a newer connect(), the error is not reported.
                if (socket !== s) return
                socket = null
                out = null
            }
            try { s.close() } catch (_: IOException) { }
            // The listener receives a fixed message text together with the original exception.
            listener.onConnectionError("Связь с сервером прервана", e)
        }
    }

    override fun send(packet: Packet) {
        // Without a current socket, this throws an IOException with a fixed message text.
        val o = synchronized(this) { out } ?: throw IOException("Нет соединения с сервером")
        // Locking on the stream keeps two concurrent sends from interleaving their bytes.
        synchronized(o) {
            PacketCodec.write(o, packet)
            o.flush()
        }
    }

    override fun close() {
        // Swapped under the lock and closed outside it. Closing makes the reader's blocking read
        // throw, and that reader then returns silently.
        val s = synchronized(this) {
            val s = socket
            socket = null
            out = null
            s
        }
        try { s?.close() } catch (_: IOException) { }
    }
}
