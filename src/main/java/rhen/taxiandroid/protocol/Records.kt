package rhen.taxiandroid.protocol

import java.io.Serializable

/** A district, vehicle or driver. */
data class NamedRecord(val idx: Int, val name: String) : Serializable

data class OrderRecord(
    val idx: Int = 0,
    val text: String = "",
    val idxDistrict: Int = 0,
    val predvar: Boolean = false,
    val predvarTime: Int = 0,
    val arrivingTimeMinutes: String = "0",
    val waitingList: String = "",
    val tariff: Int = 0,
    val nameLogo: String = "",
    val lastOrderChatMessageId: String? = null,
    val isCanTaxWaitTime: Boolean = false,
    val isCanCancelOrder: Boolean = false,
    val isChatAvailable: Boolean = false,
    val paymentStatus: PaymentStatus = PaymentStatus.UNKNOWN,
) : Serializable {
    fun waitingListAsList(): List<Int> = waitingList.split(',').mapNotNull { it.trim().toIntOrNull() }

    enum class PaymentStatus {
        PAYED_BY_CARD, PAYED_BY_CARD_DIRECT, PAYED_BY_CASH, PAYMENT_MANUAL_AWAITNG,
        PAYMENT_MANUAL_TIMEOUT_MAY_BE_CASH, PAYED_BY_DOGOVOR, UNKNOWN, PAYMENT_INPROGRESS
    }

    companion object {
        val nullOrderRecord = OrderRecord()
    }
}

/** isFinishAllowed: the stoyan may be chosen as the finish stoyan. */
class StoyanRecord(
    val idx: Int, val name: String, val idxDistrict: Int, val orderCount: Int, val color: Int,
    val isFinishAllowed: Boolean, var ekipCount: Int
) : Serializable

data class PredvarOrderCount(val idxDistrict: Int, val count: Int) : Serializable

data class StoyanDistance(val idxDistrict: Int, val distance: Double?) : Serializable

data class ClientChatMessageRecord(val id: String, val text: String, val time: Long, val senderType: Int) : Serializable {
    companion object {
        const val TYPE_SENDER_CLIENT = 0
        const val TYPE_SENDER_DRIVER = 1
    }
}

data class ShiftPeriod(val start: Long, val end: Long) : Serializable

/** A finished trip as the taximeter reports it: durations in ms, times in epoch ms. */
data class TripInfo(
    val orderId: Int,
    val cost: Double,
    val distance: Double,
    val allDistance: Double,
    val idlePeriod: Long,
    val timeTrip: Long,
    val tariffIdx: Int,
    val tariffName: String,
    val startTime: Long,
    val endTime: Long,
    val freeStand: Long,
    val tripMList: List<String>,
    val cost_fix: Double,
    val cost_tax: Double,
    val timeMove: Long,
    val waitPeriod: Long,
    val summgpstariffgrid: Double,
    val uuid: String,
    val routePartDataList: List<String>,
) : Serializable
