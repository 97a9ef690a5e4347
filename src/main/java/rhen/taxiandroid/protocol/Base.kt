package rhen.taxiandroid.protocol

import java.io.Serializable

abstract class Packet : Serializable

abstract class AbstractPacketSimpleResponse(val isSuccessful: Boolean, val message: String) : Packet()

abstract class AbstractPacketListOrders(val orders: List<OrderRecord>) : Packet()

/** What PacketCodec returns for a frame whose type number it does not know. */
class PacketUnknown(val sentPacketType: Int) : Packet()
