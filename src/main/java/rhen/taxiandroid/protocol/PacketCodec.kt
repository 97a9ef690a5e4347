package rhen.taxiandroid.protocol

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamClass

/**
 * One frame: Int type number (1-based position in [types]), Int payload length, payload = the packet in Java
 * serialization. New packet classes go at the end of [types] only, so an older reader meets an unknown number.
 */
object PacketCodec {
    private val types: List<Class<out Packet>> = listOf(
        PacketEchoRequest::class.java, PacketEchoResponse::class.java,
        PacketCreateSessionRequest::class.java, PacketCreateSessionResponse::class.java,
        PacketLoginRequest::class.java, PacketLoginResponse::class.java,
        PacketPrefsCommon::class.java, PacketStoyanFullResponse::class.java,
        PacketMessageToClient::class.java, PacketPredlagRequest::class.java,
        PacketClientStateChangedRequest::class.java, PacketClientStateChangedResponse::class.java,
        PacketOrderInfo::class.java, PacketOrderInfoAdd::class.java, PacketChangeFlagForAuto::class.java,
        PacketVersionInfoRequest::class.java, PacketMessageToServer::class.java,
        PacketClientChatMessageToServer::class.java,
        PacketListClientChatMessagesRequest::class.java, PacketListClientChatMessagesResponse::class.java,
        PacketListHistoryMessageRequest::class.java, PacketListHistoryMessageResponse::class.java,
        PacketCreditRequest::class.java, PacketCreditResponse::class.java,
        PacketListFreeNearestOrdersRequest::class.java, PacketListFreeOrdersRequest::class.java,
        PacketListFreeOrdersResponse::class.java,
        PacketListReservationOrderRequest::class.java, PacketListReservationOrderResponse::class.java,
        PacketListHistoryOrderRequest::class.java, PacketListHistoryOrderResponse::class.java,
        PacketLateRequest::class.java, PacketLateResponse::class.java,
        PacketEarlyConfirmReservOrderRequest::class.java, PacketEarlyConfirmReservOrderResponse::class.java,
        PacketEkipListOnStoyanRequest::class.java, PacketEkipListOnStoyanResponse::class.java,
        PacketCancelOrderRequest::class.java, PacketCancelOrderResponse::class.java,
        PacketClientEventRequest::class.java,
        PacketClientStateAddInfoCreditRequest::class.java, PacketClientStateAddInfoCreditResponse::class.java,
        PacketClientStateAddInfoPhotoOsmotrRequest::class.java, PacketClientStateAddInfoPhotoOsmotrResponse::class.java,
        PacketPredlagRequestAcc::class.java, PacketPredlagResponse::class.java, PacketPredlagResponseAcc::class.java,
        PacketTakeReservOrderRequest::class.java, PacketTakeReservOrderResponse::class.java,
        PacketTakeFreeOrderRequest::class.java, PacketTakeFreeOrderResponse::class.java,
        PacketReservOrderCanselRequest::class.java, PacketReservOrderCanselResponse::class.java,
        PacketFinishOsmotrRequest::class.java, PacketFinishOsmotrResponse::class.java,
        PacketFirstOsmotrRequest::class.java, PacketFirstOsmotrResponse::class.java,
        PacketRegularOsmotrWithNumPhotoRequest::class.java, PacketReportEkipCoordsRequest::class.java,
        PacketEkipCheckOnStoyanRequest::class.java, PacketEkipCheckOnStoyanFinishRequest::class.java,
        PacketEkipCheckOnStoyanResponse::class.java,
        PacketRatingRequest::class.java, PacketTerminalStateChanged::class.java,
        PacketFiscalCheckRequest::class.java, PacketFiscalCheckResponse::class.java,
        PacketTakeDelayPhotoosmotrRequest::class.java, PacketTakeDelayPhotoosmotrResponse::class.java,
        PacketFCMTokenRequest::class.java,
        PacketTripFinishedInfoRequest::class.java, PacketTripFinishedInfoResponse::class.java,
        PacketAppLogEventRequest::class.java,
    )

    fun write(out: DataOutputStream, p: Packet) {
        val type = types.indexOf(p.javaClass) + 1
        require(type > 0) { "no type number for ${p.javaClass.name}" }
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(p) }
        synchronized(out) {
            out.writeInt(type)
            out.writeInt(bytes.size())
            bytes.writeTo(out)
            out.flush()
        }
    }

    fun read(inp: DataInputStream): Packet {
        val type = inp.readInt()
        val payload = ByteArray(inp.readInt())
        inp.readFully(payload)
        if (type !in 1..types.size) return PacketUnknown(type)
        // Resolve classes with this package's loader (the caller's may differ, e.g. under Robolectric).
        val objects = object : ObjectInputStream(ByteArrayInputStream(payload)) {
            override fun resolveClass(desc: ObjectStreamClass): Class<*> =
                try { Class.forName(desc.name, false, PacketCodec::class.java.classLoader) } catch (e: ClassNotFoundException) { super.resolveClass(desc) }
        }
        return objects.use { it.readObject() as Packet }
    }
}
