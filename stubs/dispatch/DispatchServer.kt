// Stand-in for the taxi dispatch server, which can't be had here. Plain JVM: it listens on a loopback
// port and speaks the app's protocol with the app's own packet classes and PacketCodec, answering from
// an in-memory state loaded from dispatch.txt. Console lines (see command) push what a dispatcher sends.
package dispatch

import rhen.taxiandroid.protocol.*
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class DispatchServer(dataFile: String = "stubs/dispatch/dispatch.txt", private val requestedPort: Int = 0) {
    class Driver(val callsign: Int, val password: String, val vehicles: List<NamedRecord>, val drivers: List<NamedRecord>)
    class Stoyan(val idx: Int, val name: String, val district: Int, val crews: MutableList<Int>)
    /** kind: free, reserved (pre-booked, open), mine (pre-booked, taken by the driver), current, past. */
    class Order(var rec: OrderRecord, val stoyan: Int, var kind: String)

    private class Client(val socket: Socket) {
        val out = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
        var callsign = 0
        fun send(p: Packet) = try { PacketCodec.write(out, p) } catch (_: IOException) { }
    }

    /** Every packet received, in order; tests read (and may clear) it. */
    val received = CopyOnWriteArrayList<Packet>()
    var port = 0
        private set
    /** The driver's state as the server sees it (6 = on an order). */
    var state = 0
        private set
    var verbose = false

    private val prefs = HashMap<String, String>()
    private val districts = ArrayList<NamedRecord>()
    private val distances = ArrayList<StoyanDistance>()
    private val drivers = HashMap<Int, Driver>()
    private val stoyans = ArrayList<Stoyan>()
    private val orders = LinkedHashMap<Int, Order>()
    private val history = ArrayList<String>()
    private val chats = HashMap<Int, MutableList<ClientChatMessageRecord>>()
    private val sessions = HashMap<String, Int>()
    private val clients = CopyOnWriteArrayList<Client>()
    private var current: Order? = null
    private var server: ServerSocket? = null
    private var chatId = 0

    init {
        fun named(s: String) = s.split(',').filter { it.isNotBlank() }
            .map { NamedRecord(it.substringBefore(':').trim().toInt(), it.substringAfter(':')) }
        for (line in File(dataFile).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val f = line.split('|', limit = 10)
            when (f[0]) {
                "prefs" -> f.drop(1).forEach { prefs[it.substringBefore('=')] = it.substringAfter('=') }
                "district" -> {
                    districts += NamedRecord(f[1].toInt(), f[2])
                    f.getOrNull(3)?.let { distances += StoyanDistance(f[1].toInt(), it.toDouble()) }
                }
                "driver" -> drivers[f[1].toInt()] = Driver(f[1].toInt(), f[2], named(f[3]), named(f[4]))
                "stoyan" -> stoyans += Stoyan(f[1].toInt(), f[2], f[3].toInt(), ints(f[4]).toMutableList())
                "order" -> orders[f[2].toInt()] = Order(OrderRecord(f[2].toInt(), f[9], f[3].toInt(), f[1] == "reserved",
                    f[7].toInt(), f[6], f[5], f[8].toInt()), f[4].toInt(), f[1])
                "message" -> history += f[1]
                "chat" -> addChat(f[1].toInt(), f[3], f[2].toInt())
                else -> error("dispatch.txt: unknown line $line")
            }
        }
    }

    private fun ints(s: String?) = s.orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() }

    private fun addChat(orderIdx: Int, text: String, sender: Int): String {
        val id = "m${++chatId}"
        chats.getOrPut(orderIdx) { ArrayList() } += ClientChatMessageRecord(id, text, System.currentTimeMillis(), sender)
        orders[orderIdx]?.let { it.rec = it.rec.copy(isChatAvailable = true, lastOrderChatMessageId = id) }
        return id
    }

    fun start(): DispatchServer {
        val ss = ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress())
        server = ss
        port = ss.localPort
        thread(isDaemon = true, name = "dispatch-accept") {
            while (true) {
                val s = try { ss.accept() } catch (_: IOException) { break }
                thread(isDaemon = true, name = "dispatch-client") { serve(Client(s)) }
            }
        }
        return this
    }

    fun stop() {
        server?.close()
        for (c in clients) c.socket.close()
    }

    private fun serve(c: Client) {
        clients += c
        try {
            val inp = DataInputStream(BufferedInputStream(c.socket.getInputStream()))
            while (true) {
                val p = PacketCodec.read(inp)
                received += p
                if (verbose) println("<- ${p.javaClass.simpleName}")
                try { answer(c, p) } catch (e: Exception) { e.printStackTrace() }
            }
        } catch (_: IOException) {
        } finally {
            clients -= c
            c.socket.close()
        }
    }

    fun <T> waitFor(cls: Class<T>, timeoutMs: Long, pred: (T) -> Boolean = { true }): T? {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            received.filterIsInstance(cls).firstOrNull(pred)?.let { return it }
            if (System.currentTimeMillis() > end) return null
            Thread.sleep(10)
        }
    }

    private fun list(kind: String, pred: (Order) -> Boolean = { true }) =
        orders.values.filter { it.kind == kind && pred(it) }.map { it.rec }

    private fun move(idx: Int, from: String, to: String): Boolean {
        val o = orders[idx]?.takeIf { it.kind == from } ?: return false
        o.kind = to
        return true
    }

    private fun makeCurrent(o: Order) {
        o.kind = "current"
        current = o
        state = 6
    }

    /** True when a do_Exit ended the current order. */
    private fun applyEvent(event: String, orderIdx: Int): Boolean {
        if (event != "do_Exit") return false
        val ended = current != null
        current?.kind = "past"
        current = null
        state = 0
        return ended
    }

    private fun stoyanList(callsign: Int): PacketStoyanFullResponse {
        val mine = stoyans.firstOrNull { callsign in it.crews }
        return PacketStoyanFullResponse(
            stoyans.map { s -> StoyanRecord(s.idx, s.name, s.district, list("free") { it.stoyan == s.idx }.size, 0, true, s.crews.size) },
            mine != null, mine?.idx ?: 0, (mine?.crews?.indexOf(callsign) ?: -1) + 1,
            districts.map { d -> PredvarOrderCount(d.idx, list("reserved") { it.rec.idxDistrict == d.idx }.size) }, distances.toList())
    }

    private fun prefsPacket() = PacketPrefsCommon(
        intervalSendGPS = prefs["gps"]?.toInt() ?: 30, messageTempls = prefs["templates"].orEmpty().split(','),
        fcmSernderId = prefs["fcm"].orEmpty(), tariffList = prefs["tariffs"].orEmpty().split(','),
        currency = prefs["currency"].orEmpty(), availableDistrictsList = districts.toList(),
        logLevel = prefs["log"]?.toInt() ?: 0, isShowNearestButton = true, isShowClientLate = true)

    private fun createSession(p: PacketCreateSessionRequest): PacketCreateSessionResponse {
        val d = drivers[p.pozivnoy]
        if (d == null || d.password != p.password) return PacketCreateSessionResponse(2)
        if ((d.vehicles.size != 1 || d.drivers.size != 1) &&
            (d.vehicles.none { it.idx == p.vehicleId } || d.drivers.none { it.idx == p.driverId }))
            return PacketCreateSessionResponse(3, vehicles = d.vehicles, drivers = d.drivers)
        val key = UUID.randomUUID().toString()
        sessions[key] = d.callsign
        return PacketCreateSessionResponse(1, key)
    }

    @Synchronized
    private fun answer(c: Client, p: Packet) {
        val stoyan = { idx: Int -> stoyans.firstOrNull { it.idx == idx } }
        when (p) {
            is PacketEchoRequest -> { Thread.sleep(2); c.send(PacketEchoResponse()) } // a reply in a later ms than the echo
            is PacketCreateSessionRequest -> c.send(createSession(p))
            is PacketLoginRequest -> {
                val callsign = p.sessionKey?.let { sessions[it] }
                if (callsign == null) {
                    c.send(PacketLoginResponse(false, "Сессия не найдена, войдите заново"))
                    return
                }
                c.callsign = callsign
                if (p.event != "nop") applyEvent(p.event.substringBefore(';'), p.event.substringAfter(';').toIntOrNull() ?: 0)
                c.send(PacketLoginResponse(true, ""))
                c.send(prefsPacket())
                c.send(stoyanList(callsign))
                c.send(current?.let { PacketClientStateChangedRequest(6, orderRecord = it.rec) } ?: PacketClientStateChangedRequest(0))
            }
            is PacketListFreeOrdersRequest ->
                c.send(PacketListFreeOrdersResponse(list("free") { p.stoyIdx <= 0 || it.stoyan == p.stoyIdx }))
            is PacketListFreeNearestOrdersRequest -> c.send(PacketListFreeOrdersResponse(list("free")))
            is PacketListReservationOrderRequest -> c.send(PacketListReservationOrderResponse(list("reserved")))
            is PacketListHistoryOrderRequest -> c.send(PacketListHistoryOrderResponse(list("past")))
            is PacketPredlagResponse -> {
                val o = orders[p.orderIdx]
                if (o == null) return c.send(PacketPredlagResponseAcc(false, "Заказ не найден"))
                if (!p.isAccepted) o.kind = if (o.rec.predvar) "reserved" else "free" else makeCurrent(o)
                c.send(PacketPredlagResponseAcc(true, ""))
                if (p.isAccepted) c.send(PacketClientStateChangedRequest(6, orderRecord = o.rec))
            }
            is PacketTakeFreeOrderRequest -> {
                val o = orders[p.orderIdx]?.takeIf { it.kind == "free" }
                    ?: return c.send(PacketTakeFreeOrderResponse(false, "Заказ уже взят другим водителем"))
                makeCurrent(o)
                c.send(PacketTakeFreeOrderResponse(true, "Заказ ваш"))
                c.send(PacketClientStateChangedRequest(6, orderRecord = o.rec))
            }
            is PacketTakeReservOrderRequest -> c.send(if (move(p.orderIdx, "reserved", "mine"))
                PacketTakeReservOrderResponse(true, "Заказ закреплён за вами") else PacketTakeReservOrderResponse(false, "Заказ недоступен"))
            is PacketReservOrderCanselRequest -> c.send(if (move(p.orderIdx, "mine", "reserved"))
                PacketReservOrderCanselResponse(true, "Вы отказались от заказа") else PacketReservOrderCanselResponse(false, "Заказ не закреплён за вами"))
            is PacketEarlyConfirmReservOrderRequest -> c.send(if (orders[p.orderIdx]?.kind == "mine")
                PacketEarlyConfirmReservOrderResponse(true, "Заказ подтверждён") else PacketEarlyConfirmReservOrderResponse(false, "Заказ не закреплён за вами"))
            is PacketCancelOrderRequest -> {
                current?.kind = "free"
                current = null
                state = 0
                c.send(PacketCancelOrderResponse(true, "Заказ снят"))
            }
            is PacketLateRequest -> c.send(PacketLateResponse(true, "Клиент предупреждён об опоздании"))
            is PacketEkipCheckOnStoyanRequest -> {
                val s = if (p.isCheckIn) stoyan(p.stoyIdx) ?: return c.send(PacketEkipCheckOnStoyanResponse(false, "Стоянка не найдена")) else null
                stoyans.forEach { it.crews -= c.callsign }
                s?.crews?.add(c.callsign)
                c.send(PacketEkipCheckOnStoyanResponse(true,
                    if (s != null) "Вы на стоянке «${s.name}», очередь ${s.crews.size}" else "Вы снялись со стоянки"))
            }
            is PacketEkipCheckOnStoyanFinishRequest -> c.send(stoyan(p.stoyIdx)?.let { PacketEkipCheckOnStoyanResponse(true, "Стоянка завершения: ${it.name}") }
                ?: PacketEkipCheckOnStoyanResponse(false, "Стоянка не найдена"))
            is PacketEkipListOnStoyanRequest -> c.send(PacketEkipListOnStoyanResponse(stoyan(p.stoyIdx)?.crews?.toList().orEmpty()))
            is PacketMessageToServer -> history += "${p.pozivnoy}: ${p.text}"
            is PacketListHistoryMessageRequest -> c.send(PacketListHistoryMessageResponse(history.toList()))
            is PacketListClientChatMessagesRequest -> c.send(PacketListClientChatMessagesResponse(chats[p.orderIdx]?.toList().orEmpty()))
            is PacketClientChatMessageToServer -> addChat(p.orderIdx, p.text, ClientChatMessageRecord.TYPE_SENDER_DRIVER)
            is PacketCreditRequest -> c.send(PacketCreditResponse(true, prefs["credit"].orEmpty()))
            is PacketClientStateAddInfoCreditRequest -> c.send(PacketClientStateAddInfoCreditResponse(true, prefs["credit"].orEmpty()))
            is PacketClientStateAddInfoPhotoOsmotrRequest ->
                c.send(PacketClientStateAddInfoPhotoOsmotrResponse(listOf("Спереди", "Сзади", "Слева", "Справа", "Салон"), true, ""))
            is PacketFirstOsmotrRequest -> c.send(PacketFirstOsmotrResponse(true, ""))
            is PacketFinishOsmotrRequest -> c.send(PacketFinishOsmotrResponse(true, "Фотоосмотр принят"))
            is PacketTakeDelayPhotoosmotrRequest -> c.send(PacketTakeDelayPhotoosmotrResponse(true, if (p.isDelay) "Фотоосмотр отложен" else ""))
            is PacketFiscalCheckRequest -> c.send(PacketFiscalCheckResponse(true, "Чек сформирован"))
            is PacketTripFinishedInfoRequest -> c.send(PacketTripFinishedInfoResponse(true, "Поездка завершена"))
            is PacketClientEventRequest -> if (applyEvent(p.event, p.orderid)) c.send(PacketClientStateChangedRequest(0))
            else -> { } // coordinates, photo parts, FCM token, version, rating, terminal state, flags, acks: recorded only
        }
    }

    private fun push(p: Packet): String {
        val c = clients.lastOrNull() ?: return "no app connected"
        c.send(p)
        return "sent ${p.javaClass.simpleName}"
    }

    /** Runs one console line (as typed) and returns what to print. */
    @Synchronized
    fun command(line: String): String = try {
        val a = line.trim().split(Regex("\\s+"))
        val order = { i: Int -> orders[a[i].toInt()] ?: throw IllegalArgumentException("no order ${a[i]}") }
        val rest = { i: Int -> a.drop(i).joinToString(" ") }
        when (a[0]) {
            "offer" -> order(1).rec.let { push(PacketPredlagRequest(it, a.getOrNull(2) ?: if (it.predvar) "PREDVARPREDLAG" else "PREDLAG")) }
            "state" -> {
                val o = a.getOrNull(2)?.toIntOrNull()?.let { order(2) }
                state = a[1].toInt()
                if (state == 6 && o != null) makeCurrent(o)
                if (state == 0) applyEvent("do_Exit", 0)
                push(PacketClientStateChangedRequest(state, message = rest(if (o != null) 3 else 2), orderRecord = o?.rec ?: OrderRecord.nullOrderRecord))
            }
            "orderinfo" -> push(PacketOrderInfo(order(1).rec))
            "orderinfoadd" -> {
                val o = order(1)
                for (kv in a.drop(2)) {
                    val v = kv.substringAfter('=')
                    o.rec = when (kv.substringBefore('=')) {
                        "canwait" -> o.rec.copy(isCanTaxWaitTime = v == "1")
                        "cancancel" -> o.rec.copy(isCanCancelOrder = v == "1")
                        "chat" -> o.rec.copy(lastOrderChatMessageId = v, isChatAvailable = true)
                        "tariff" -> o.rec.copy(tariff = v.toInt())
                        "payment" -> o.rec.copy(paymentStatus = OrderRecord.PaymentStatus.valueOf(v))
                        else -> throw IllegalArgumentException("unknown key in $kv")
                    }
                }
                push(PacketOrderInfoAdd(o.rec))
            }
            "message" -> {
                history += "${a[2]}: ${rest(3)}"
                push(PacketMessageToClient(a[1].toInt(), a[2], rest(3)))
            }
            "flag" -> push(PacketChangeFlagForAuto(a[1].toInt(), a[2] == "1"))
            "stoyans" -> push(stoyanList(clients.lastOrNull()?.callsign ?: 0))
            "chat" -> "added chat message ${addChat(order(1).rec.idx, rest(2), ClientChatMessageRecord.TYPE_SENDER_CLIENT)}"
            "raw" -> clients.lastOrNull()?.out?.let { synchronized(it) { it.writeInt(a[1].toInt()); it.writeInt(0); it.flush() }; "sent frame ${a[1]}" } ?: "no app connected"
            "quit" -> { stop(); "bye" }
            else -> HELP
        }
    } catch (e: Exception) {
        "error: $e"
    }

    companion object {
        const val HELP = """commands:
  offer <orderIdx> [PREDLAG|PREDVARPREDLAG]   offer an order
  state <state> [orderIdx] [message...]       change the driver's state
  orderinfo <orderIdx>                        send the order's data
  orderinfoadd <orderIdx> key=value...        change and send: canwait=1 cancancel=1 chat=<msgId> tariff=<n> payment=<PaymentStatus>
  message <type 0-3> <caption> <text...>      message to the driver (0,2 info, 1 error, 3 long)
  flag <flagType> <0|1>                       change a flag of the driver (PacketChangeFlagForAuto)
  stoyans                                     send the stoyan list
  chat <orderIdx> <text...>                   add a client's chat message (then: orderinfoadd <orderIdx> chat=<msgId>)
  raw <typeNumber>                            send an empty frame of that type number (unknown types)
  help, quit"""
    }
}

fun main(args: Array<String>) {
    val server = DispatchServer(args.getOrElse(1) { "stubs/dispatch/dispatch.txt" }, args.getOrNull(0)?.toInt() ?: 9090).start()
    server.verbose = true
    println("dispatch stand-in on 127.0.0.1:${server.port}; type help")
    while (true) {
        val line = readLine() ?: break
        if (line.isBlank()) continue
        println(server.command(line))
        if (line.trim() == "quit") return
    }
    Thread.sleep(Long.MAX_VALUE) // stdin closed: keep serving
}
