/*
 * Callbacks that SocketConnection calls from its reader thread: once for each packet read, and
 * once when a link breaks by itself.
 */
package net

import rhen.taxiandroid.protocol.Packet

interface PacketListener {
    fun onReadPacket(packet: Packet)
    fun onConnectionError(errMsg: String, e: Exception)
}
