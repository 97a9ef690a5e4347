/*
 * Declares the reply packets the client receives from the server, each a Packet subclass whose
 * constructor values are its payload. Replies that only report success or failure extend
 * AbstractPacketSimpleResponse and pass isSuccessful and message up unchanged. The three order
 * lists pass their records to AbstractPacketListOrders in the same way, so code that reads one
 * list can read any of them. The remaining replies hold their own read-only lists of chat records,
 * text lines or integers.
 */
package rhen.taxiandroid.protocol

/** retcode: 1 ok with sessionkey, 2 wrong password; otherwise a vehicle or driver must be chosen from the lists. */
class PacketCreateSessionResponse(
    val retcode: Int, val sessionkey: String = "", val trackedApps: List<String> = emptyList(),
    val vehicles: List<NamedRecord> = emptyList(), val drivers: List<NamedRecord> = emptyList()
) : Packet()

class PacketLoginResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message)

/**
 * The only data class here, so two chat replies with equal message lists compare equal and it gets
 * copy and toString; the other replies compare by identity.
 */
data class PacketListClientChatMessagesResponse(val messages: List<ClientChatMessageRecord>) : Packet()

/**
 * Holds plain text lines; the packet gives them no structure beyond their order in the list.
 */
class PacketListHistoryMessageResponse(val messages: List<String>) : Packet()

/**
 * This and the two list replies below have the same constructor and add nothing to
 * AbstractPacketListOrders, so only the concrete class tells the receiver which list of orders it
 * holds.
 */
class PacketListFreeOrdersResponse(orders: List<OrderRecord>) : AbstractPacketListOrders(orders)

class PacketListReservationOrderResponse(orders: List<OrderRecord>) : AbstractPacketListOrders(orders)

class PacketListHistoryOrderResponse(orders: List<OrderRecord>) : AbstractPacketListOrders(orders)

/**
 * A bare list of integers with no success flag, so an empty list is the only way this reply can
 * express that nothing was found.
 */
class PacketEkipListOnStoyanResponse(val ekips: List<Int>) : Packet()

/**
 * Combines a simple success/message result with a list of photo names, which is why it takes the
 * photos first and hands only the last two arguments to the base class.
 */
class PacketClientStateAddInfoPhotoOsmotrResponse(val photos: List<String>, isSuccessful: Boolean, message: String) :
    AbstractPacketSimpleResponse(isSuccessful, message)

/**
 * From here on, every reply adds no members of its own, so a handler can tell these apart only by
 * checking the class.
 */
class PacketClientStateChangedResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message)
class PacketCreditResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message)
class PacketLateResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message)
class PacketEarlyConfirmReservOrderResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message)
class PacketCancelOrderResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message)
class PacketClientStateAddInfoCreditResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message)
/**
 * Answers a PacketPredlagResponse, as the note on that request says; it is not the acknowledgement
 * that the client sends itself (PacketPredlagRequestAcc).
 */
class PacketPredlagResponseAcc(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message)
class PacketTakeReservOrderResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message)
class PacketTakeFreeOrderResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message)
class PacketReservOrderCanselResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message)
class PacketFinishOsmotrResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message)
class PacketFirstOsmotrResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message)
class PacketEkipCheckOnStoyanResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message)
class PacketFiscalCheckResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message)
class PacketTakeDelayPhotoosmotrResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message)
class PacketTripFinishedInfoResponse(isSuccessful: Boolean, message: String) : AbstractPacketSimpleResponse(isSuccessful, message)
