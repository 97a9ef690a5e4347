package rhen.taxiandroid.protocol

// Packets the server sends on its own (not as a reply to a request).

class PacketEchoRequest : Packet()

class PacketEchoResponse : Packet()

data class PacketStoyanFullResponse(
    val stoyanList: List<StoyanRecord>,
    var checkedOnStoyan: Boolean = false,
    var currentStoyanId: Int = 0,
    var currentStoyanPosition: Int = 0,
    val predvarCounts: List<PredvarOrderCount> = emptyList(),
    val distances: List<StoyanDistance> = emptyList(),
    val freeNearestOrderColor: Int = 0,
) : Packet()

/** type: 0 and 2 info, 1 error, 3 long info. */
class PacketMessageToClient(val type: Int, val caption: String, val message: String) : Packet()

/** action: "PREDLAG" or "PREDVARPREDLAG". */
class PacketPredlagRequest(val orderRecord: OrderRecord, val action: String) : Packet()

class PacketClientStateChangedRequest(
    val state: Int,
    val statePhotoOsmotr: Int = 0,
    val message: String = "",
    val isHasNotCompleteOrder: Boolean = false,
    val dynKoef: Double = 1.0,
    val gradeDynKoef: Int = 0,
    val photoDelayNote: String = "",
    val orderRecord: OrderRecord = OrderRecord.nullOrderRecord,
    val shiftPeriod: ShiftPeriod? = null,
) : Packet()

class PacketOrderInfo(val orderRecord: OrderRecord) : Packet()

class PacketOrderInfoAdd(val orderRecord: OrderRecord) : Packet()

/** Sent both ways. flagType: 0 meet orders automatically, 1 pre-booked orders automatically. */
class PacketChangeFlagForAuto(val flagType: Int, val isFlagvalue: Boolean) : Packet()
