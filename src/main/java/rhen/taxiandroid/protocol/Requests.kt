/*
 * Declares the request packets the client sends to the server, each a Packet subclass whose
 * constructor values are its payload and are fixed once built. Order actions name their order by
 * orderIdx, and stoyan actions name their stoyan by stoyIdx. Some requests carry no fields, so the
 * server can tell them apart only by their class. Small values such as wait times, reasons and
 * terminal state are sent as Byte. Coordinate reports nest their own Serializable records.
 */
package rhen.taxiandroid.protocol

import java.io.Serializable

/**
 * vehicleId and driverId carry the choice that a PacketCreateSessionResponse asks for when its
 * retcode is neither 1 nor 2.
 */
class PacketCreateSessionRequest(val pozivnoy: Int, val password: String, val vehicleId: Int, val driverId: Int, val pincode: String) : Packet()

/** event: an undelivered event as "event;orderid", or "nop". */
class PacketLoginRequest(
    val pozivnoy: Int, val version: String, val event: String, val sessionKey: String?,
    val openSmena: Boolean, val protocolVersion: Int, val apps: List<String>
) : Packet()

/**
 * isAndroid is sent alongside the free-text system string, so the server does not have to parse
 * that string to tell the platform.
 */
class PacketVersionInfoRequest(val version: String, val system: String, val fingerprint: String, val isAndroid: Boolean) : Packet()

/**
 * isToDispatcher picks the addressee; the sender's callsign travels in the packet itself rather
 * than being taken from the session.
 */
class PacketMessageToServer(val text: String, val pozivnoy: Int, val isToDispatcher: Boolean) : Packet()

class PacketClientChatMessageToServer(val orderIdx: Int, val text: String) : Packet()

class PacketListClientChatMessagesRequest(val orderIdx: Int) : Packet()

/**
 * Has no fields; the class alone makes the request.
 */
class PacketListHistoryMessageRequest : Packet()

class PacketCreditRequest : Packet()

/** radius: 0 = the server's default. */
class PacketListFreeNearestOrdersRequest(val radius: Int) : Packet()

class PacketListFreeOrdersRequest(val stoyIdx: Int) : Packet()

class PacketListReservationOrderRequest : Packet()

class PacketListHistoryOrderRequest : Packet()

class PacketLateRequest(val orderIdx: Int) : Packet()

class PacketEarlyConfirmReservOrderRequest(val orderIdx: Int) : Packet()

class PacketEkipListOnStoyanRequest(val stoyIdx: Int) : Packet()

class PacketCancelOrderRequest(val orderIdx: Int) : Packet()

/**
 * Sends the same pair that PacketLoginRequest packs into one "event;orderid" string, here as two
 * separate fields.
 */
class PacketClientEventRequest(val event: String, val orderid: Int) : Packet()

class PacketClientStateAddInfoCreditRequest : Packet()

class PacketClientStateAddInfoPhotoOsmotrRequest : Packet()

/** Acknowledges an offer (PacketPredlagRequest) as soon as it arrives. */
class PacketPredlagRequestAcc : Packet()

/** The driver's answer to an offer; the reply is PacketPredlagResponseAcc. */
class PacketPredlagResponse(val orderIdx: Int, val waitTime: Byte, val isAccepted: Boolean) : Packet()

/**
 * waitTime is a Byte, so it holds only -128..127; a wait of 150 cannot be sent in this request.
 */
class PacketTakeReservOrderRequest(val orderIdx: Int, val waitTime: Byte) : Packet()

class PacketTakeFreeOrderRequest(val orderIdx: Int, val waitTime: Byte) : Packet()

/**
 * reason is a Byte code, not text; the packet does not say what the codes mean.
 */
class PacketReservOrderCanselRequest(val orderIdx: Int, val reason: Byte) : Packet()

class PacketFinishOsmotrRequest(val photoCount: Int) : Packet()

/**
 * lenList is typed List<*>, so any element type is accepted when the request is built.
 */
class PacketFirstOsmotrRequest(val lenList: List<*>) : Packet()

/**
 * Each instance carries one string of data, tagged with a photo number and a packet number, so one
 * photo can take several of these requests.
 */
class PacketRegularOsmotrWithNumPhotoRequest(val numPhoto: Int, val numPacket: Int, val data: String) : Packet()

/**
 * Wraps its payload in a nested holder rather than listing the fields on the packet itself.
 */
class PacketReportEkipCoordsRequest(val data: PacketReportEkipCoordsRequestData) : Packet() {
    // gps and network are both nullable, so a report can carry a fix from either source, both, or
    // neither; the holder and its point record both implement Serializable.
    class PacketReportEkipCoordsRequestData(val gps: ReportEkipCoordGPSPointRecord?, val network: ReportEkipCoordGPSPointRecord?) : Serializable {
        /**
         * time is a Long and speed and accuracy are Floats; as a data class, two points with equal
         * values compare equal.
         */
        data class ReportEkipCoordGPSPointRecord(val lat: Double, val lon: Double, val time: Long,
                                                 val speed: Float, val accuracy: Float) : Serializable
    }
}

/** isCheckIn: true checks in on stoyIdx, false checks out. */
class PacketEkipCheckOnStoyanRequest(val stoyIdx: Int, val isCheckIn: Boolean) : Packet()

/**
 * isConfirm is the answer for that stoyan; compare isCheckIn on PacketEkipCheckOnStoyanRequest,
 * which chooses between checking in and checking out.
 */
class PacketEkipCheckOnStoyanFinishRequest(val stoyIdx: Int, val isConfirm: Boolean) : Packet()

/**
 * kind and rating are plain Ints, and the packet sets no range on either.
 */
class PacketRatingRequest(val orderIdx: Int, val kind: Int, val rating: Int) : Packet()

/**
 * state is sent as a single Byte, so only values in -128..127 fit.
 */
class PacketTerminalStateChanged(val state: Byte) : Packet()

/**
 * forcedRecreate is sent alongside the params string as its own flag, so the params do not need to
 * encode it.
 */
class PacketFiscalCheckRequest(val params: String, val forcedRecreate: Boolean) : Packet()

/**
 * isDelay sends a yes or no on postponing the photo check; the request carries nothing else.
 */
class PacketTakeDelayPhotoosmotrRequest(val isDelay: Boolean) : Packet()

class PacketFCMTokenRequest(val token: String) : Packet()

/** Durations in minutes and money/distances as decimal text. */
class PacketTripFinishedInfoRequest(
    val orderId: Int, val cost: String, val distance: String, val allDistance: String, val idle: String,
    val timeTrip: String, val tariffIdx: Int, val tariffName: String, val startTime: Long, val endTime: Long,
    val freeStand: String, val tripMList: List<String>, val costFix: String, val costTax: String,
    val timeMove: String, val waitPeriod: String, val summ: String, val uuid: String, val routePartDataList: List<String>
) : Packet()

/**
 * Both fields are free text.
 */
class PacketAppLogEventRequest(val event: String, val details: String) : Packet()
