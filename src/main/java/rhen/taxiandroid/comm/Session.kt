/*
 * Runs the driver's link to the dispatch server as an Android foreground service and keeps the
 * driver's client state in step with it. A worker thread started in onCreate loops in run over the
 * numeric `state`: 0 idles, 1 falls back to 0, 2 connects, 3 runs the packet loop, and 4 ends the
 * thread. changeState writes that value and wakes the thread. Packets read on the connection's
 * thread go through onReadPacket into the signals queue. runMainLoop first offers each packet to
 * packetWait, which may hand it to a pending sendAndWait. Any other packet goes to a handler that
 * updates clientState, saves it through StateStore and redraws the forms through
 * closeActivitiesAndShowState. Public request methods wait through sendAndWait for a typed reply
 * and turn a ConnectionException into a fallback response, an error dialog, false or null.
 */
package rhen.taxiandroid.comm

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.StrictMode
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.text.TextUtils
import android.util.Base64
import androidx.core.app.NotificationCompat
import apps.TrackedApps
import com.google.firebase.messaging.FirebaseMessaging
import app.notification.AnalyticsTracker
import app.notification.AppPreferences
import core.EventStore
import core.LogSender
import app.notification.SoundPlayer
import core.StateStore
import core.TimeSync
import gps.GpsMeter
import logs.LogSettings
import net.CancelException
import net.ClientStateEvent
import net.Connection
import net.ConnectionException
import net.MessageInfo
import net.OrderHistory
import net.PacketListener
import net.PacketTimeoutException
import net.PacketWait
import net.SocketConnection
import net.StateDispatcher
import net.TaskGuard
import res.AppDrawables
import res.AppStrings
import res.SpeechDefaults
import rhen.taxiandroid.ngui.OverlayWindow
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.ngui.chat.frmClientChat
import rhen.taxiandroid.ngui.frmAuth
import rhen.taxiandroid.ngui.frmConnecting
import rhen.taxiandroid.ngui.frmMessage
import rhen.taxiandroid.ngui.frmOrderPredlag
import rhen.taxiandroid.ngui.frmReservOrderPredlag
import rhen.taxiandroid.ngui.frmToMainForm
import rhen.taxiandroid.ngui.frmWelcome
import rhen.taxiandroid.protocol.AbstractPacketListOrders
import rhen.taxiandroid.protocol.AbstractPacketSimpleResponse
import rhen.taxiandroid.protocol.ClientChatMessageRecord
import rhen.taxiandroid.protocol.OrderRecord
import rhen.taxiandroid.protocol.Packet
import rhen.taxiandroid.protocol.PacketAppLogEventRequest
import rhen.taxiandroid.protocol.PacketCancelOrderRequest
import rhen.taxiandroid.protocol.PacketCancelOrderResponse
import rhen.taxiandroid.protocol.PacketChangeFlagForAuto
import rhen.taxiandroid.protocol.PacketClientChatMessageToServer
import rhen.taxiandroid.protocol.PacketClientEventRequest
import rhen.taxiandroid.protocol.PacketClientStateAddInfoCreditRequest
import rhen.taxiandroid.protocol.PacketClientStateAddInfoCreditResponse
import rhen.taxiandroid.protocol.PacketClientStateAddInfoPhotoOsmotrRequest
import rhen.taxiandroid.protocol.PacketClientStateAddInfoPhotoOsmotrResponse
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest
import rhen.taxiandroid.protocol.PacketClientStateChangedResponse
import rhen.taxiandroid.protocol.PacketCreateSessionRequest
import rhen.taxiandroid.protocol.PacketCreateSessionResponse
import rhen.taxiandroid.protocol.PacketCreditRequest
import rhen.taxiandroid.protocol.PacketCreditResponse
import rhen.taxiandroid.protocol.PacketEarlyConfirmReservOrderRequest
import rhen.taxiandroid.protocol.PacketEarlyConfirmReservOrderResponse
import rhen.taxiandroid.protocol.PacketEchoRequest
import rhen.taxiandroid.protocol.PacketEchoResponse
import rhen.taxiandroid.protocol.PacketEkipCheckOnStoyanFinishRequest
import rhen.taxiandroid.protocol.PacketEkipCheckOnStoyanRequest
import rhen.taxiandroid.protocol.PacketEkipCheckOnStoyanResponse
import rhen.taxiandroid.protocol.PacketEkipListOnStoyanRequest
import rhen.taxiandroid.protocol.PacketEkipListOnStoyanResponse
import rhen.taxiandroid.protocol.PacketFCMTokenRequest
import rhen.taxiandroid.protocol.PacketFinishOsmotrRequest
import rhen.taxiandroid.protocol.PacketFinishOsmotrResponse
import rhen.taxiandroid.protocol.PacketFirstOsmotrRequest
import rhen.taxiandroid.protocol.PacketFirstOsmotrResponse
import rhen.taxiandroid.protocol.PacketFiscalCheckRequest
import rhen.taxiandroid.protocol.PacketFiscalCheckResponse
import rhen.taxiandroid.protocol.PacketLateRequest
import rhen.taxiandroid.protocol.PacketLateResponse
import rhen.taxiandroid.protocol.PacketListClientChatMessagesRequest
import rhen.taxiandroid.protocol.PacketListClientChatMessagesResponse
import rhen.taxiandroid.protocol.PacketListFreeNearestOrdersRequest
import rhen.taxiandroid.protocol.PacketListFreeOrdersRequest
import rhen.taxiandroid.protocol.PacketListFreeOrdersResponse
import rhen.taxiandroid.protocol.PacketListHistoryMessageRequest
import rhen.taxiandroid.protocol.PacketListHistoryMessageResponse
import rhen.taxiandroid.protocol.PacketListHistoryOrderRequest
import rhen.taxiandroid.protocol.PacketListHistoryOrderResponse
import rhen.taxiandroid.protocol.PacketListReservationOrderRequest
import rhen.taxiandroid.protocol.PacketListReservationOrderResponse
import rhen.taxiandroid.protocol.PacketLoginRequest
import rhen.taxiandroid.protocol.PacketLoginResponse
import rhen.taxiandroid.protocol.PacketMessageToClient
import rhen.taxiandroid.protocol.PacketMessageToServer
import rhen.taxiandroid.protocol.PacketOrderInfo
import rhen.taxiandroid.protocol.PacketOrderInfoAdd
import rhen.taxiandroid.protocol.PacketPredlagRequest
import rhen.taxiandroid.protocol.PacketPredlagRequestAcc
import rhen.taxiandroid.protocol.PacketPredlagResponse
import rhen.taxiandroid.protocol.PacketPredlagResponseAcc
import rhen.taxiandroid.protocol.PacketPrefsCommon
import rhen.taxiandroid.protocol.PacketRatingRequest
import rhen.taxiandroid.protocol.PacketRegularOsmotrWithNumPhotoRequest
import rhen.taxiandroid.protocol.PacketReportEkipCoordsRequest
import rhen.taxiandroid.protocol.PacketReservOrderCanselRequest
import rhen.taxiandroid.protocol.PacketReservOrderCanselResponse
import rhen.taxiandroid.protocol.PacketStoyanFullResponse
import rhen.taxiandroid.protocol.PacketTakeDelayPhotoosmotrRequest
import rhen.taxiandroid.protocol.PacketTakeDelayPhotoosmotrResponse
import rhen.taxiandroid.protocol.PacketTakeFreeOrderRequest
import rhen.taxiandroid.protocol.PacketTakeFreeOrderResponse
import rhen.taxiandroid.protocol.PacketTakeReservOrderRequest
import rhen.taxiandroid.protocol.PacketTakeReservOrderResponse
import rhen.taxiandroid.protocol.PacketTerminalStateChanged
import rhen.taxiandroid.protocol.PacketTripFinishedInfoRequest
import rhen.taxiandroid.protocol.PacketTripFinishedInfoResponse
import rhen.taxiandroid.protocol.PacketUnknown
import rhen.taxiandroid.protocol.PacketVersionInfoRequest
import rhen.taxiandroid.protocol.ShiftPeriod
import rhen.taxiandroid.protocol.StoyanRecord
import rhen.taxiandroid.protocol.TripInfo
import taximeter.Taximeter
import java.io.IOException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.Vector
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Plays three roles at once: it is the Runnable that the worker thread runs, the PacketListener
 * for the connection, and the TextToSpeech init listener. The init block stores each new instance
 * in the companion, so getInstance returns the most recently constructed service.
 */
class Session : Service(), Runnable, PacketListener, TextToSpeech.OnInitListener {

    // ── Constants ────────────────────────────────────────────────────────────
    private val pendingMessages = ArrayList<MessageInfo>()
    // Utterance key of the chat signal sound registered with TextToSpeech
    private val chatSignalKey = "9223372036854775807"
    /**
     * closeActivitiesAndShowState dispatches a ClientStateEvent carrying the (state, subState)
     * pair on this dispatcher each time the forms are redrawn.
     */
    private val eventBus = StateDispatcher()

    /**
     * The three delays are the display times passed to MessageInfo. shortDelay is used by
     * showErrorDialog, longDelay by message types 0 and 2, and defaultDelay by message type 3 and
     * showNotification, which names its parameter intervalSec.
     */
    private val shortDelay   = 7
    private val longDelay    = 35
    private val defaultDelay = 180

    // ── Main-thread loop ─────────────────────────────────────────────────────
    sealed interface SessionSignal {
        /**
         * PacketSignal carries a packet from onReadPacket to runMainLoop. Wakeup carries nothing;
         * it only ends a pending poll early so the loop re-reads `state`.
         */
        data class PacketSignal(val packet: Packet) : SessionSignal
        object Wakeup : SessionSignal
    }

    /**
     * Unbounded queue, filled by onReadPacket and changeState and drained only by runMainLoop on
     * the session thread. Signals left here when the loop exits are read on the next connected
     * pass.
     */
    private val signals     = LinkedBlockingQueue<SessionSignal>()
    /**
     * Used only while `state` is 0: waitForSignal blocks on it for up to 10 seconds, and
     * changeState offers an item so a state change ends that wait at once.
     */
    private val wakeQueue   = LinkedBlockingQueue<Unit>()
    /**
     * Cached pool used for work that must not block the caller: chat fetches, the late notice,
     * order cancelling and the FCM token send.
     */
    private val executor    = Executors.newCachedThreadPool()

    /**
     * Local mirror of the driver's state on the server, loaded from StateStore in onCreate and
     * saved after changes. In the code, state 6 with subState 6, 7, 8 or 9 marks the order and
     * taximeter stages: startTaxometer sets 6/8, stopTaxometer sets subState 9 and arrivedEvent
     * sets 7.
     */
    class ClientState {
        var state: Int = 0
        var statePhotoOsmotr: Int = 0
        var subState: Int = 0
        var message: String = ""
        var isHasNotCompleteOrder: Boolean = false
        var dynKoef: Double = 0.0
        var gradeDynKoef: Int = 0
        var photoDelayNote: String = ""
        private var orderRecord: OrderRecord = OrderRecord.nullOrderRecord
        fun getOrderRecord(): OrderRecord = orderRecord
        // Every order change goes through here so orderTracker sees each record that becomes
        // current. Assigning the private field directly would bypass the tracker.
        fun setOrderRecord(rec: OrderRecord) {
            orderRecord = rec
            orderTracker.update(rec)
        }
        val orderTracker: OrderHistory = OrderHistory()

        var shiftPeriod: ShiftPeriod? = null

        override fun toString(): String {
            return "ClientState(" +
                    "state=$state, " +
                    "statePhotoOsmotr=$statePhotoOsmotr, " +
                    "subState=$subState, " +
                    "message='$message', " +
                    "isHasNotCompleteOrder=$isHasNotCompleteOrder, " +
                    "dynKoef=$dynKoef, " +
                    "gradeDynKoef=$gradeDynKoef, " +
                    "photoDelayNote='$photoDelayNote', " +
                    "orderRecord=${orderRecord}" +
                    ")"
        }
    }

    /**
     * Read and written from the session thread, from Timer and executor threads and from callers
     * on other threads. No lock guards it.
     */
    val clientState = ClientState()

    // ── Binder ───────────────────────────────────────────────────────────────
    inner class LocalBinder : Binder()
    /**
     * LocalBinder adds no members, so a bound client gets only the IBinder and reaches the service
     * through Session.getInstance.
     */
    private val binder = LocalBinder()

    /**
     * Its items are only cleared, once on every onStartCommand and once when the server moves the
     * client out of state 4 to any state other than 2.
     */
    private val messageQueue = MessageQueue()
    /**
     * Filled from the create-session response when retcode is not 1 and returned by getVehicles
     * and getDrivers. They stay empty until such a response arrives.
     */
    private var vehicles: List<*> = ArrayList<Any>()
    private var drivers:  List<*> = ArrayList<Any>()
    private val logger: Logger = LoggerFactory.getLogger(Session::class.java)

    /**
     * Set by updateLastActivity on every sendPacket and sendAndWait. getUptime therefore reports
     * the time since the last outgoing packet, not since the service started.
     */
    private var lastActivityTime: Long = System.currentTimeMillis()

    /**
     * Refreshed by every received packet, by sendEcho after a successful send and by
     * sendOsmotrPhoto. getTimeSinceEcho measures from it.
     */
    private var lastEchoTime: Long = System.currentTimeMillis()

    /**
     * Runs at construction, before onCreate. A caller of getInstance in between sees a service
     * whose lateinit fields, such as prefs and gpsMeter, are not yet set.
     */
    init {
        instance = this
    }

    private val logSender = LogSender(this)
    /**
     * Lazy so the Handler is only built on first use. runOnMain posts through it to the main
     * looper.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    inner class MessageQueue {
        private val items = ArrayList<Any>()
        fun clear() = items.clear()
        fun getItems(): List<Any> = items
    }

    // ── State ────────────────────────────────────────────────────────────────
    lateinit var prefs: AppPreferences
        private set
    private lateinit var soundPlayer: SoundPlayer
    var prefsListener: AppPreferences.ChangeListener? = null
    private lateinit var mPowerManager: PowerManager
    /**
     * Acquired in onCreate without a timeout and released in onDestroy, so it is held for the
     * whole life of the service.
     */
    private lateinit var mWakeLock: PowerManager.WakeLock
    var authCallback: frmAuth.Callback? = null

    // Set once creating a session has been started for this service
    private var connectionPending: Boolean = false

    /**
     * State of the session thread: 0 idle, 1 disconnected and about to fall back to idle, 2
     * connecting, 3 connected, 4 stopping. Only run, tryConnect and changeState write it.
     */
    var state: Int = 0
        private set
    /**
     * Replaced by initPacketWait on every tryConnect, so each connection gets a fresh waiter bound
     * to the same connection object.
     */
    private lateinit var packetWait: PacketWait

    // Time of the last check-in on a stoyan
    private var lastStoyanTime: Long = 0L
    /**
     * The last full stoyan response, replaced whole on each new one. It is null until the first
     * one arrives, and stoyanFullOrEmpty hides that null from readers.
     */
    private var stoyanFull: PacketStoyanFullResponse? = null
    /**
     * Set to null by onInit when the engine fails to start. Every use goes through ?., so speaking
     * then does nothing.
     */
    private var speech: TextToSpeech? = null
    /**
     * Created once by initPacketWait and reused across every reconnect. connect, reconnect and
     * disconnect only close it, and tryConnect opens it again.
     */
    private var connection: Connection? = null
    private var overlay: OverlayWindow? = null

    /**
     * Pending event that the server has not yet confirmed, kept on disk by EventStore so it
     * survives a restart. login sends it as "event;orderid", or "nop" when there is none.
     */
    private var lastEvent: PacketClientEventRequest? = null

    private lateinit var saveState: StateStore
    private lateinit var saveEvent: EventStore

    /**
     * Cleared at the start of each login and set only on a successful login. It gates
     * reportCoords, trySendAppPacket and sendTripFinished.
     */
    private var loggedIn: Boolean = false

    // True once the stoyan list has arrived and the connecting form may close
    var connectingFormOpen: Boolean = false
        private set

    // The connecting form has been opened
    private var connectingFormShown: Boolean = false

    // Connect attempts made before the connecting form was shown
    private var connectAttempts: Int = 0

    /**
     * Assigned when a PacketPredlagRequest arrives. Reading it before the first offer throws
     * UninitializedPropertyAccessException.
     */
    lateinit var predlag: PacketPredlagRequest
        private set
    private var freeOrder: OrderRecord? = null
    lateinit var reservOrder:  OrderRecord
    lateinit var historyOrder: OrderRecord
    lateinit var gpsMeter: GpsMeter
        private set

    // ── Lifecycle ────────────────────────────────────────────────────────────
    override fun onCreate() {
        super.onCreate()
        // Engine start is asynchronous; onInit later sets the language, or drops the engine on
        // failure.
        val speech = TextToSpeech(this, this)
        // Maps the text chatSignalKey to a sound resource, so when filterAndSpeakChat speaks that
        // key the engine plays the sound instead of reading the text.
        speech.addSpeech(chatSignalKey, "lime.taxi.driver.id87", SpeechDefaults.chatSignal)
        this.speech = speech
        saveState = StateStore(this)
        // Loaded before anything reads clientState, notably restoreTaxometerIfRunning and
        // showConnectingForm below.
        saveState.load(clientState)
        val app = application as TaxiApplication
        prefs = app.prefs
        prefs.setSession(this)
        soundPlayer = app.soundPlayer
        // Tapping the notification opens the launcher activity frmWelcome. FLAG_IMMUTABLE is
        // needed because the intent is never filled in later.
        val activity = PendingIntent.getActivity(this, 0, buildLauncherIntent(), PendingIntent.FLAG_IMMUTABLE)
        // Android O and later require a notification channel, so the platform builder is given the
        // channel id. Older versions use the compat builder without one. 100 is the notification
        // id.
        startForeground(
            100,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Notification.Builder(this, getString(AppStrings.notificationChannelId)).setContentIntent(activity)
                    .setSmallIcon(AppDrawables.notificationIcon)
                    .setWhen(System.currentTimeMillis()).setContentTitle(getString(AppStrings.appName))
                    .setContentText("Приложение запущено")
                    .build()
            else
                NotificationCompat.Builder(this).setContentIntent(activity).setSmallIcon(AppDrawables.notificationIcon)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(getString(AppStrings.appName))
                    .setContentText("Приложение запущено")
                    .build()
        )
        mPowerManager = getSystemService(POWER_SERVICE) as PowerManager
        // SCREEN_BRIGHT with ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired
        // and keeps it bright while the lock is held.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "Brightness")
        mWakeLock.acquire()
        // For versions not starting with "4.1", keeps the low 16 bits of the first signing
        // signature's hashCode: a hash of 0x12345678 stores 0x5678. A "4.1" version, a missing
        // signature array or an unknown package stores 0.
        if (!prefs.getVersion().startsWith("4.1")) {
            try {
                val signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
                val signature = if (signatures != null) signatures[0] else null
                prefs.setSignatureHash((signature?.hashCode() ?: 0) and 0xffff)
            } catch (e: PackageManager.NameNotFoundException) {
                prefs.setSignatureHash(0)
            }
        } else {
            prefs.setSignatureHash(0)
        }
        logger.info("Service created.")
        saveEvent = EventStore(this)
        lastEvent = saveEvent.load()
        // The worker thread must start idle; connect below then moves it to 2 and wakes it out of
        // waitForSignal.
        state = 0
        logger.debug("state = $state")
        gpsMeter = GpsMeter(this)
        // Creates the connection and its waiter before the thread starts, so connect and
        // tryConnect always find a non-null connection.
        initPacketWait()
        // A taximeter saved as running (state 6 with subState 8 or 9) is restored and its screen
        // shown. Otherwise the client is marked -1 with subState 0 and the connecting form opens.
        if (!restoreTaxometerIfRunning()) {
            clientState.state = -1
            clientState.subState = 0
            showConnectingForm()
        }
        // The thread starts before connect() so the state change to 2 wakes a thread that is
        // already waiting.
        Thread(this).start()
        connect()
        // Lifts all StrictMode thread checks for the thread calling onCreate, the main thread, so
        // disk or network calls made on it are not flagged.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())
    }

    /**
     * Every start command drops the queued messages before the default handling.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (messageQueue.getItems().size > 0) {
            messageQueue.clear()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(arg0: Intent): IBinder {
        logger.info("Service binded.")
        return binder
    }

    /**
     * The session stops, and its thread ends, before GPS and the wake lock are released.
     */
    override fun onDestroy() {
        stopSession(true)
        // disconnect inside stopSession has just set state 1. Overwriting it with 4 makes run
        // leave its loops instead of falling back to idle.
        changeState(4)
        gpsMeter.release()
        mWakeLock.release()
        stopForeground(true)
        hideOverlay()
        overlay = null
        logger.info("Service destoyed.")
        speech?.stop()
        speech?.shutdown()
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // On success only the language is set. On failure the engine is dropped so later speak
            // calls do nothing.
            speech?.setLanguage(Locale("rus"))
            return
        }
        speech = null
    }

    /**
     * The inner loop dispatches on a fresh read of `state` each pass. Any Throwable is logged, the
     * session is stopped with a disconnect dialog, and the outer loop starts over. Only state 4
     * returns and ends the thread.
     */
    override fun run() {
        while (true) {
            var current = 0
            try {
                loop@ while (true) {
                    // Kept outside the inner loop so that, after break@loop, the outer check can
                    // see that the value was 4.
                    current = state
                    when (current) {
                        // Idle: waits up to 10 seconds or until changeState, then re-reads the
                        // state.
                        0 -> waitForSignal()
                        1 -> {
                            // State 1, set by disconnect, needs no work and falls back to idle, so
                            // the thread stays quiet until connect or reconnect sets 2.
                            state = 0
                            logger.debug("state = $state")
                        }
                        // tryConnect loops until the state leaves 2, normally to 3 after a
                        // successful socket connect.
                        2 -> tryConnect()
                        3 -> {
                            try {
                                // Returns once the state is no longer 3. A ConnectionException
                                // escaping a handler starts a reconnect, unless disconnect has
                                // already set state 1.
                                runMainLoop()
                            } catch (e: ConnectionException) {
                                if (state != 1) reconnect()
                            }
                            // After a lost connection, waits half the reconnect pause before
                            // trying again. A getReconnectPause of 10000 waits 5000 ms, since
                            // sleepQuietly takes milliseconds.
                            if (state == 2) {
                                logger.debug("pause before retrying connecting")
                                sleepQuietly((prefs.getReconnectPause() / 2).toLong())
                            }
                        }
                        else -> break@loop
                    }
                }
            } catch (e: Throwable) {
                logger.error("!!!Ошибка в основном потоке сессии: ", e)
                e.printStackTrace()
                stopSession(false)
                continue
            }
            if (current == 4) return
        }
    }

    /**
     * Sends the create-session request and branches on retcode. Only retcode 1 stores the session
     * key, promotes the temporary credentials and logs in. Other codes either open the auth form
     * for a vehicle and driver choice or show the welcome form with an error. ConnectionException
     * from sendAndWait propagates to the caller.
     */
    fun createSession(
        pozyvnoi:  Int,
        password:  String,
        vehicleid: Int,
        driverid:  Int,
        pincode:   String
    ) {
        val response = sendAndWait(
            PacketCreateSessionRequest(pozyvnoi, password, vehicleid, driverid, pincode),
            PacketCreateSessionResponse::class.java
        ) as PacketCreateSessionResponse

        when (response.retcode) {
            1 -> {
                prefs.setSessionKey(response.sessionkey)
                logger.debug("createAutoSession success")
                applyTempCredentials()
                // The server's list of tracked app names is checked by TrackedApps and the result
                // goes into the login request.
                login(false, response.trackedApps)
            }
            else -> {
                vehicles = response.vehicles
                drivers  = response.drivers
                // With no vehicles or no drivers there is nothing to pick on the auth form, so the
                // error is shown instead. Retcode 2 also wipes the saved and temporary
                // credentials, so the welcome form is left without them for the next attempt.
                if (vehicles.size == 0 || drivers.size == 0) {
                    val msg = "Ошибка! ${frmAuth.getErrorText(response.retcode) ?: ""}"
                    showWelcomeWithError(msg)
                    if (response.retcode == 2) {
                        prefs.clearCredentials()
                        prefs.setTempCredentials(null)
                    }
                } else {
                    // Vehicle or driver still has to be chosen on the auth form
                    applyTempCredentials()
                    openAuthForm(response.retcode)
                }
            }
        }
    }

    /** Moves temporary credentials into the saved ones and clears them. */
    private fun applyTempCredentials() {
        val tempPrefs = prefs.getTempCredentials()
        // Temporary credentials are promoted only with a non-zero pozivnoy and a non-empty
        // password; otherwise they stay as they are.
        if (tempPrefs != null && tempPrefs.getPozivnoy() != 0 && !TextUtils.isEmpty(tempPrefs.getPassword())) {
            prefs.setPozivnoy(tempPrefs.getPozivnoy())
            prefs.setPassword(tempPrefs.getPassword())
            prefs.setTempCredentials(null)
        }
    }

    private fun openAuthForm(retCode: Int) {
        // Not while the taximeter is running
        if (clientState.subState == 8) return
        val intent = Intent(baseContext, frmAuth::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(frmAuth.getExtraRetCode(), retCode)
        application.startActivity(intent)
    }

    /** Opens frmWelcome showing an error message. */
    private fun showWelcomeWithError(error: String) {
        val pozivnoy: Int
        val password: String
        // Temporary credentials take priority because they are the ones just tried and rejected.
        if (prefs.getTempCredentials() != null) {
            pozivnoy = prefs.getTempCredentials()!!.getPozivnoy()
            password = prefs.getTempCredentials()!!.getPassword()
        } else {
            pozivnoy = prefs.getPozivnoy()
            password = prefs.getPassword()
        }
        val intent = Intent(baseContext, frmWelcome::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("ext_error_message", error)
            .putExtra("ext_pozivnoy", pozivnoy)
            .putExtra("ext_password", password)
        application.startActivity(intent)
    }

    /**
     * Copies every server setting into AppPreferences and into the objects that depend on them:
     * log settings, GPS logging, the server time, tariffs and paid-waiting limits. It then redraws
     * an active order and refreshes the FCM token.
     */
    private fun applyPrefs(prefsCommon: PacketPrefsCommon) {
        logger.debug("Received prefs packet")

        prefs.setIntervalSendGPS(prefsCommon.intervalSendGPS)
        prefs.setMessageTempls((prefsCommon.messageTempls))
        prefs.setDefaultLogo(prefsCommon.defaultLogo)
        prefs.setTaxometerRemoveAfterNSec(prefsCommon.taxometerRemoveAfterNSec)
        prefs.setShowFreeOrderStrict(prefsCommon.showFreeOrder_strict)
        prefs.setLimDistEnableTax(prefsCommon.limDistEnableTax)
        prefs.setAskRating(prefsCommon.askRating)
        prefs.setIncompatiblePrgs(prefsCommon.incompatiblePrgs)
        prefs.setMaxFinishRayonCnt(prefsCommon.maxFinishRayonCnt)
        prefs.setTimeZoneOffset(prefsCommon.timeZoneOffset)
        prefs.setBreakingNewsId(prefsCommon.breakingnewsid)
        prefs.setLimetaxiPath(prefsCommon.limetaxiPath)
        prefs.setFreeOrderListShowDistance(prefsCommon.freeOrderListShowDistance)
        prefs.setPayByCardEnabled(prefsCommon.isPayByCardEnabled)
        prefs.setShowCostInOrderList(prefsCommon.showCostInOrderList)
        prefs.setCallClientDirect(prefsCommon.callClientDirect)
        prefs.setMeetOrder(prefsCommon.isMeetOrder)
        prefs.setMeetOrderForAuto(prefsCommon.isMeetOrderForAuto)
        prefs.setShowDynKoef(prefsCommon.isShowDynKoef)
        prefs.setShowDynKoefDetail(prefsCommon.isShowDynKoefDetail)
        prefs.setPredvarOrderForAuto(prefsCommon.isPredvarOrderForAuto)
        prefs.setShowFeatures(prefsCommon.isShowFeatures)
        prefs.setNotRestartTaxometer(prefsCommon.isNotRestartTaxometer)
        prefs.setShowNearestButton(prefsCommon.isShowNearestButton)
        prefs.setFcmSenderId(prefsCommon.fcmSernderId)

        LogSettings.getInstance().setLevel(prefsCommon.logLevel)
        // Detailed GPS logging is turned on only for log level 2.
        gpsMeter.setDetailedLogging(prefsCommon.logLevel == 2)
        LogSettings.getInstance().setPath(prefsCommon.limetaxiPath)

        // While the taximeter runs (state 6, subState 8), the server time is not applied. Every
        // other state resyncs TimeSync to dateTimeServer.
        if (clientState.state == 6 && clientState.subState == 8) {
            logger.debug("Taxometer started, not modify the time.")
        } else {
            TimeSync.setServerTime(prefsCommon.dateTimeServer)
        }

        prefs.setTariffList(ArrayList(prefsCommon.tariffList))
        prefs.setCurrency(prefsCommon.currency)

        prefs.setDistanceCalcViaRoute(prefsCommon.isDistanceCalcViaRoute)
        prefs.setAvailableDistricts(prefsCommon.availableDistrictsList)
        prefs.setStartTaxWaitType(prefsCommon.startTaxWaitType)
        prefs.setFiscalModeCash(prefsCommon.fiscalModeCash)
        prefs.setFiscalModeCard(prefsCommon.fiscalModeCard)
        prefs.setFiscalModeCardDirect(prefsCommon.fiscalModeCardDirect)
        prefs.setFiscalModeDogovor(prefsCommon.fiscalModeDogovor)
        prefs.setShowClientLate(prefsCommon.isShowClientLate)
        prefs.setNpdDebtInfo(prefsCommon.npdDebtInfo)
        prefs.setShowInputCustomMessage(prefsCommon.isShowInputCustomMessage)

        gpsMeter.getPaidWaitingSettings().setAutoOffDistance(prefsCommon.paidWaitingAutoOffDistM)
        gpsMeter.getPaidWaitingSettings().setAutoOffTime(prefsCommon.paidWaitingAutoOffTimeSec)

        logger.debug("onprefs state=${clientState.state}, substate = ${clientState.subState}")
        // For an active order, state 6, the meter is restored and the state forms shown again, in
        // case the prefs arrived after a reconnect.
        if (clientState.state == 6) {
            gpsMeter.restore()
            logger.debug("CatchError 15 OldState = ${clientState.state},OldSubState = ${clientState.subState}")
            this.closeActivitiesAndShowState(clientState.state, clientState.subState)
        }
        // The FCM token is sent only when the server names a non-empty sender id.
        if (prefsCommon.fcmSernderId.isNotEmpty()) sendFcmToken()
    }

    /**
     * TaskGuard lives exactly as long as this loop and is stopped in finally, even when a
     * ConnectionException ends the loop. The one-second poll makes the loop notice a state change
     * within about a second even without a Wakeup.
     */
    private fun runMainLoop() {
        logger.info("mainloop in")
        updateEchoTime()
        val guard  = TaskGuard(this)
        try {
            while (3 == state) {
                val sig = signals.poll(1, TimeUnit.SECONDS) ?: continue
                when (sig) {
                    is SessionSignal.Wakeup -> continue
                    is SessionSignal.PacketSignal -> {
                        val pack = sig.packet
                        // A reply awaited by a sendAndWait is consumed here and never reaches the
                        // handlers below. This is why requests that wait for a reply run off the
                        // session thread.
                        val consumed = packetWait.deliver(pack)
                        if (consumed) continue
                        when (pack) {
                            is PacketEchoRequest -> { }
                            is PacketEchoResponse -> { }
                            is PacketStoyanFullResponse -> {
                                // The first stoyan list marks the connecting form as closable and
                                // lets it reopen after a later drop.
                                setConnectingFormFlags(closeFormConnecting = true)
                                // Signal when a stoyan got more orders than before
                                if (System.currentTimeMillis() - lastStoyanTime >= 2000L) {
                                    val old = stoyanFull?.stoyanList
                                    if (old != null) {
                                        for (newStoyan in pack.stoyanList) {
                                            if (newStoyan.idxDistrict == prefs.getDistrict().idx) {
                                                val oldStoyan = old.firstOrNull { s -> s.idx == newStoyan.idx }
                                                if (oldStoyan != null && oldStoyan.orderCount < newStoyan.orderCount) {
                                                    soundPlayer.playStoyanOrder(newStoyan.idx, prefs.getNewOrderSoundSetting())
                                                }
                                            }
                                        }
                                    }
                                }
                                stoyanFull = pack
                            }
                            is PacketMessageToClient -> {
                                handleMessageToClient(pack)
                            }
                            is PacketPrefsCommon -> {
                                applyPrefs(pack)
                            }
                            is PacketPredlagRequest -> {
                                // Stored for the offer forms. A reserved order plays a different
                                // sound, the waiting list is saved and the ack is sent before any
                                // form opens. Actions other than the two listed open no form.
                                predlag = pack
                                if (predlag.orderRecord.predvar)
                                    soundPlayer.playReservOrder()
                                else
                                    soundPlayer.playNewOrder()
                                prefs.setWaitingList(predlag.orderRecord.waitingListAsList())
                                sendPredlagAck()
                                when (predlag.action) {
                                    "PREDLAG" -> {
                                        val intent = Intent(baseContext, frmOrderPredlag::class.java)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            .putExtra("freeorder", false)
                                        application.startActivity(intent)
                                        tracker.trackPredlag()
                                    }
                                    "PREDVARPREDLAG" -> {
                                        val intent = Intent(baseContext, frmReservOrderPredlag::class.java)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            .putExtra("freeorder", false)
                                        application.startActivity(intent)
                                        tracker.trackReservPredlag()
                                    }
                                }
                            }
                            is PacketClientStateChangedRequest -> {
                                handleStateChanged(pack)
                            }
                            is PacketOrderInfo -> {
                                handleOrderInfo(pack)
                            }
                            is PacketChangeFlagForAuto -> {
                                handleFlagChange(pack)
                            }
                            is PacketOrderInfoAdd -> {
                                handleOrderInfoAdd(pack)
                            }
                            is PacketUnknown -> {
                                logger.info("Caught packet with unexpected type ${pack.sentPacketType}, skipping")
                            }
                            else -> {
                                logger.info("Caught unexpected packet, skipping. $pack")
                            }
                        }
                    }
                }
            }
        } finally {
            guard.stop()
        }
        logger.info("main loop out")
    }

    private fun handleMessageToClient(pack: PacketMessageToClient) {
        // Types 0 and 2 show a longDelay message and type 3 a defaultDelay one with noDelay false;
        // all three play the message sound. Type 1 plays the error sound as a shortDelay dialog.
        // Any other type is dropped.
        val t = pack.type.toInt()
        when {
            t == 0 -> showTimedMessage(longDelay, pack.caption, pack.message)
            t == 2 -> showTimedMessage(longDelay, pack.caption, pack.message)
            t == 3 -> showTimedMessage(defaultDelay, pack.caption, pack.message, noDelay = false)
            t == 1 -> showErrorDialog(pack.caption, pack.message)
        }
    }

    /**
     * Acknowledges the request before anything else, then decides how far to apply it. The checks
     * below can keep the current state and apply only flags, resend an exit, or adopt the new
     * state, play its sound, redraw the forms and save.
     */
    private fun handleStateChanged(packet: PacketClientStateChangedRequest) {
        sendPacket(PacketClientStateChangedResponse(true, ""))
        logger.debug("OldState = ${clientState.state},OldSubState = ${clientState.subState}")
        logger.debug("NewStatePacket = ${packet.state}")
        // The same state, and for state 1 also the same message, counts as a refresh: only the
        // flags change, with no sound, no redraw and no save.
        if (packet.state == clientState.state
            && (packet.state != 1 || packet.message == clientState.message)) {
            applyStateUpdate(packet)
            return
        }
        if (clientState.state == 4 && packet.state != 4 && packet.state != 2)
            messageQueue.clear()
        // The server shows the order just exited (last exit idx) as active while the client is
        // idle, state 0, so do_Exit is sent again and the packet is otherwise ignored.
        if (packet.state == 6 && clientState.state == 0 && packet.orderRecord.idx == prefs.getLastExitOrderIdx()) {
            logger.info("send again do_exit orderIdx=${packet.orderRecord.idx}")
            sendEvent("do_Exit", packet.orderRecord.idx)
            return
        }
        // While the taximeter runs (6/8), only states 6, 131 and 151 may replace the local state.
        // Anything else just refreshes the flags.
        if (clientState.state == 6 && clientState.subState == 8
            && packet.state != 6 && packet.state != 131 && packet.state != 151) {
            applyStateUpdate(packet)
            return
        }
        with(clientState) {
            // State -1 leaves every field as it is, but the rest of the handler still runs: it
            // saves the waiting list, plays the sound for the current state, redraws and saves.
            if (packet.state != -1) {
                state               = packet.state
                statePhotoOsmotr    = packet.statePhotoOsmotr
                message             = packet.message
                isHasNotCompleteOrder = packet.isHasNotCompleteOrder
                dynKoef             = packet.dynKoef
                gradeDynKoef        = packet.gradeDynKoef
                photoDelayNote      = packet.photoDelayNote
                setOrderRecord(packet.orderRecord)
                shiftPeriod         = packet.shiftPeriod
            }
        }
        logger.debug("Request response. State = ${clientState.state}, SubState = ${clientState.subState}")
        prefs.setWaitingList((packet.orderRecord.waitingListAsList()))
        when (clientState.state) {
            6 -> {
                if (clientState.subState == 0) soundPlayer.playMessage()
            }
            131 -> {
                soundPlayer.playReservOrder()
            }
            11 -> {
                soundPlayer.playError()
                // State 11 also resets the taximeter to none.
                gpsMeter.setState(Taximeter.State.none)
            }
            12 -> {
                soundPlayer.playMessage()
            }
            13 -> {
                soundPlayer.playReservOrder()
            }
        }
        // On an order, state 6 with a non-zero idx, subState 0 becomes 6 and the order's tariff is
        // loaded. Outside state 6 the subState is reset to 0. State 6 with idx 0 keeps its
        // subState.
        if (clientState.state == 6 && clientState.getOrderRecord().idx != 0) {
            if (clientState.subState == 0) clientState.subState = 6
            gpsMeter.setTariff(clientState.getOrderRecord().tariff)
            logger.debug("CatchError 10 OldState = ${clientState.state},OldSubState = ${clientState.subState}")
            closeActivitiesAndShowState(clientState.state, clientState.subState)
        } else {
            if (clientState.state != 6) clientState.subState = 0
            logger.debug("CatchError 11 OldState = ${clientState.state},OldSubState = ${clientState.subState}")
            closeActivitiesAndShowState(clientState.state, clientState.subState)
        }
        // States 131 and 151 are never saved, so a restart, or a later saveState.load in
        // confirmPredvar or exitOrder, returns to the state before them.
        if (packet.state != 131 && packet.state != 151) {
            logger.debug("call savestate in onpacket!")
            saveState.save(clientState)
        }
    }

    private fun handleFlagChange(packet: PacketChangeFlagForAuto) {
        clientState.isHasNotCompleteOrder = packet.isFlagvalue
    }

    private fun handleOrderInfo(packet: PacketOrderInfo) {
        logger.debug("onPacketOrderInfo order=$packet")
        logger.debug("state = ${clientState.state},subState = ${clientState.subState}")
        // Order changes are applied only during an active order, state 6 with a non-zero idx.
        // Otherwise the packet is ignored.
        if (clientState.state == 6 && clientState.getOrderRecord().idx != 0) {
            logger.debug("change order")
            clientState.setOrderRecord(packet.orderRecord)
            gpsMeter.setTariff(clientState.getOrderRecord().tariff)
            saveState.save(clientState)
            logger.debug("CatchError 9 OldState = ${clientState.state},OldSubState = ${clientState.subState}")
            closeActivitiesAndShowState()
            showTimedMessage(longDelay, "Внимание!", "Изменение данных по заказу!", noDelay = true)
        }
    }

    private fun handleOrderInfoAdd(packet: PacketOrderInfoAdd) {
        val currOrder = clientState.getOrderRecord()
        val record = packet.orderRecord
        // Additions for any order other than the current one are logged and dropped.
        if (record.idx != currOrder.idx) {
            logger.info("PacketOrderInfoAdd for orderId=${record.idx} is not relate to current orderId=${currOrder.idx}. Details: currOrder=$currOrder, orderRecord=$record")
            return
        }
        clientState.setOrderRecord(record)
        saveState.save(clientState)
        // Chat is fetched in the background only when the server reports a non-empty last chat
        // message id that differs from ChatHelper's.
        if (ChatHelper.getLastMessageId() != packet.orderRecord.lastOrderChatMessageId &&
            packet.orderRecord.lastOrderChatMessageId != null &&
            packet.orderRecord.lastOrderChatMessageId!!.isNotEmpty())
            fetchChatMessagesAsync()
        // Runs only when paid waiting becomes allowed just now and the meter is off. Start type 2
        // only lets the driver start it. Type 3 starts it automatically in state 6 with subState
        // 0, 6 or 7. Either path returns, so the cancel check below is skipped.
        if (!currOrder.isCanTaxWaitTime && record.isCanTaxWaitTime && gpsMeter.getState() == Taximeter.State.none) {
            val sw = prefs.getStartTaxWaitType()
            if (sw == 2) {
                gpsMeter.setCanStartWait(true)
                closeActivitiesAndShowState()
                return
            }
            if (sw == 3 && clientState.state == 6 &&
                (clientState.subState == 0 || clientState.subState == 7 || clientState.subState == 6)) {
                runTaxometerInAutoMode()
                return
            }
        }
        // Cancel permission newly granted by the server is applied only when the meter is off or
        // idle.
        if (!currOrder.isCanCancelOrder && record.isCanCancelOrder) {
            if (gpsMeter.getState() == Taximeter.State.none || gpsMeter.isIdle()) {
                gpsMeter.allowCancel()
                closeActivitiesAndShowState()
            }
        }
    }

    /**
     * Copies only the flag fields. State, subState, message and the order record stay as they
     * were.
     */
    fun applyStateUpdate(packet: PacketClientStateChangedRequest) {
        clientState.isHasNotCompleteOrder = packet.isHasNotCompleteOrder
        clientState.dynKoef               = packet.dynKoef
        clientState.gradeDynKoef          = packet.gradeDynKoef
        clientState.shiftPeriod           = packet.shiftPeriod
    }

    /**
     * Loads the current order's tariff, idx and logo into the meter, starts it and redraws with
     * the display state -5/0. clientState itself is not changed here.
     */
    private fun runTaxometerInAutoMode() {
        val currOrder = clientState.getOrderRecord()
        gpsMeter.setTariff(currOrder.tariff)
        gpsMeter.setOrderIdx(currOrder.idx)
        gpsMeter.setNameLogo(currOrder.nameLogo)
        gpsMeter.start()
        logger.debug("runTaxometerInAutoMode")
        closeActivitiesAndShowState(-5, 0)
    }

    private fun waitForSignal() {
        wakeQueue.poll(10, TimeUnit.SECONDS)
    }

    /**
     * Waits on a private monitor that nothing notifies, so it always lasts the full pause unless
     * the thread is interrupted. The interrupt is swallowed.
     */
    private fun sleepQuietly(pause: Long) {
        val sync = Any()
        synchronized(sync) {
            try { (sync as java.lang.Object).wait(pause) } catch (e: InterruptedException) { }
        }
    }

    /**
     * Offers to both queues, so the thread returns at once whether it is waiting in waitForSignal
     * or in runMainLoop.
     */
    private fun changeState(st: Int) {
        logger.debug("State changed to $st")
        state = st
        signals.offer(SessionSignal.Wakeup)
        wakeQueue.offer(Unit)
    }

    /**
     * Retries the socket connect while the state stays 2, sleeping the full reconnect pause after
     * each IOException. Success sets 3 and starts the session on another thread, so the loop
     * exits.
     */
    private fun tryConnect() {
        logger.info("tryconnect")
        val startTime = System.currentTimeMillis()
        initPacketWait()
        var attempts = 0
        // Until a stoyan list arrives, the connecting form is marked as not closable.
        setConnectingFormFlags(false)
        while (state == 2) {
            attempts++
            if (System.currentTimeMillis() - startTime > prefs.getConnectTimeout()) {
                connectAttempts = attempts
                showConnectingForm()
            }
            try {
                if (state != 2) break
                connection!!.connect()
                state = 3
                logger.debug("state = $state")
                // The reply to the session request reaches packetWait only through runMainLoop on
                // this thread, so the request itself must be made from another thread.
                startSessionAsync()
            } catch (e: IOException) {
                logger.error("IOException tryconnect...$e")
                sleepQuietly(prefs.getReconnectPause().toLong())
            }
        }
    }

    /** Creates a session or logs in on a background thread. */
    private fun startSessionAsync() {
        object : Thread() {
            override fun run() {
                if (!connectionPending
                    && (clientState.subState != 8 || TextUtils.isEmpty(prefs.getSessionKey()))) {
                    connectionPending = true
                    try {
                        var pozivnoy = prefs.getPozivnoy()
                        var password = prefs.getPassword()
                        val tempPrefs = prefs.getTempCredentials()
                        if (tempPrefs != null) {
                            pozivnoy = tempPrefs.getPozivnoy()
                            password = tempPrefs.getPassword()
                        }
                        createSession(pozivnoy, password, 0, 0, "")
                        return
                    } catch (e: Exception) {
                        e.printStackTrace()
                        disconnect("Ошибка входа", "Ошибка! ", false)
                        return
                    }
                }
                login(false)
            }
        }.start()
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Транспортный уровень
    // ════════════════════════════════════════════════════════════════════════
    /** Handle a packet received from the server (called from the IO thread). */
    override fun onReadPacket(packet: Packet) {
        if (logger.isDebugEnabled) {
            logger.debug("onReadPacket $packet")
        }
        updateEchoTime()
        // Put never blocks, because the queue is unbounded. The packet is handled later on the
        // session thread.
        signals.put(SessionSignal.PacketSignal(packet))
    }

    override fun onConnectionError(errMsg: String, e: Exception) {
        logger.error("Ошибка связи (onConnectionError)", e)
        reconnect()
    }

    /**
     * Every send updates the activity time. An IO failure starts a reconnect and is then rethrown
     * as ConnectionException for the caller's fallback.
     */
    private fun sendPacket(packet: Packet) {
        updateLastActivity()
        try {
            connection!!.send(packet)
        } catch (e: IOException) {
            logger.error("SendPacket error", e)
            reconnect()
            throw ConnectionException()
        }
    }

    /**
     * Timeouts and unexpected errors start a reconnect. A cancel, as from cancelAll in disconnect
     * or reconnect, does not. All three end in ConnectionException, so the method either returns
     * what packetWait gave or throws.
     */
    private fun sendAndWait(sendPacket: Packet, recvPacketType: Class<*>): Packet? {
        updateLastActivity()
        try {
            return packetWait.sendAndWait(sendPacket, recvPacketType)
        } catch (u: PacketTimeoutException) {
            logger.debug("SendPacketAndWait timeout")
            reconnect()
        } catch (b: CancelException) {
            logger.debug("SendPacketAndWait Cancel wait")
        } catch (e: Exception) {
            logger.error("SendPacketAndWait Error on sendpacket", e)
            reconnect()
        }
        throw ConnectionException()
    }

    /**
     * Each send runs on its own Timer thread with no delay, which ends after the send. A
     * PacketClientEventRequest clears the pending event only after the send succeeds. Failures
     * are silent.
     */
    private fun scheduleSend(packet: Packet) {
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                try {
                    sendPacket(packet)
                    if (packet.javaClass == PacketClientEventRequest::class.java) setLastEvent(null)
                } catch (_: ConnectionException) { }
                timer.cancel()
            }
        }, 0L)
    }

    /**
     * Like scheduleSend, but a failed send shows an error dialog to the driver.
     */
    private fun scheduleSendWithError(packet: Packet) {
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                try {
                    sendPacket(packet)
                    if (packet.javaClass == PacketClientEventRequest::class.java) setLastEvent(null)
                } catch (_: ConnectionException) {
                    showErrorDialog("Ошибка", "Произошла ошибка при отправке данных")
                }
                timer.cancel()
            }
        }, 0L)
    }

    /**
     * Sends without touching lastEvent and shows an error dialog on failure. It is used for events
     * that were never stored.
     */
    private fun scheduleSendSimple(packet: Packet) {
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                try {
                    sendPacket(packet)
                } catch (_: ConnectionException) {
                    showErrorDialog("Ошибка", "Произошла ошибка при отправке данных")
                }
                timer.cancel()
            }
        }, 0L)
    }

    fun hideOverlay() { overlay?.hide() }

    /**
     * With the same sender id as last registered, the current token is sent again. A new sender id
     * first deletes the old token, then fetches and sends a fresh one. The registered sender id is
     * saved only after the send succeeds.
     */
    fun sendFcmToken() {
        val senderId = prefs.getFcmSenderId()
        val firebase = TaxiApplication.createPushClient(senderId).get(FirebaseMessaging::class.java)
        if (prefs.getRegisteredFcmSenderId() == senderId) {
            logger.debug("sendFCMTokenAsync equals $senderId")
            registerFcmToken(firebase, senderId)
        } else {
            logger.debug("sendFCMTokenAsync with remove $senderId")
            firebase.deleteToken().addOnCompleteListener { task ->
                registerFcmToken(firebase, senderId)
            }
        }
    }

    private fun registerFcmToken(messaging: FirebaseMessaging, senderId: String) {
        messaging.token.addOnSuccessListener { token ->
            if (token == null) return@addOnSuccessListener
            // Task success listeners run on the main thread by default, so the network send is
            // moved to the executor.
            executor.execute {
                try {
                    sendPacket(PacketFCMTokenRequest(token))
                    prefs.setRegisteredFcmSenderId(senderId)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Acts only in states 2 and 3: shows the -1 forms, cancels pending waits, sets state 1 so the
     * thread idles instead of reconnecting, and closes the socket. In any other state nothing
     * happens, not even the dialog.
     */
    fun disconnect(caption: String, message: String, isQuickExit: Boolean) {
        logger.info("Вызываем disconnect")
        val current = state
        if (current == 3 || current == 2) {
            logger.debug("CatchError 16 OldState = ${clientState.state},OldSubState = ${clientState.subState}")
            closeActivitiesAndShowState(-1, clientState.subState)
            packetWait.cancelAll()
            changeState(1)
            connection?.close()
            if (!isQuickExit) showErrorDialog(caption, message)
        }
    }

    /**
     * Keeps only orders of the current district. Any exception, a ConnectionException or a failed
     * cast, shows a message and returns an empty list.
     */
    fun getNearestFreeOrders(): List<OrderRecord> {
        return try {
            val rec = sendAndWait(
                PacketListFreeNearestOrdersRequest(0),
                PacketListFreeOrdersResponse::class.java
            ) as AbstractPacketListOrders?
            val filtered = ArrayList<OrderRecord>()
            rec?.orders?.forEach { order ->
                if (order.idxDistrict == prefs.getDistrict().idx) filtered.add(order)
            }
            filtered
        } catch (e: Exception) {
            showTimedMessage(10, "Ошибка", "Ошибка при получении списка ближайших заказов")
            Vector()
        }
    }

    /** Stores the event that still has to be delivered to the server. */
    fun setLastEvent(event: PacketClientEventRequest?) {
        // Passing null also clears the stored copy, so a restart will not resend a delivered
        // event.
        lastEvent = event
        saveEvent.save(event)
    }

    fun getLastEvent(): PacketClientEventRequest? = lastEvent

    /**
     * disconnect does nothing outside states 2 and 3, but stopSelf is always called.
     */
    fun stopSession(isQuickExit: Boolean) {
        disconnect("Отключено", "Отключено", isQuickExit)
        stopSelf()
    }

    fun getVehicles(): List<*> {
        return vehicles
    }

    fun getDrivers(): List<*> {
        return drivers
    }

    private fun filterStoyanByDistrict(list: List<StoyanRecord>): ArrayList<StoyanRecord> {
        val result = ArrayList<StoyanRecord>()
        for (stoyan in list) {
            if (stoyan.idxDistrict == prefs.getDistrict().idx) {
                result.add(stoyan)
            }
        }
        return result
    }

    /**
     * Passing true also resets connectingFormShown so the form can open again after a later drop.
     * Passing false only marks it as not closable.
     */
    private fun setConnectingFormFlags(closeFormConnecting: Boolean) {
        if (closeFormConnecting) {
            connectingFormShown = false
        }
        connectingFormOpen = closeFormConnecting
    }

    private fun initPacketWait() {
        if (connection == null) {
            connection = SocketConnection(this, prefs)
        }
        packetWait = PacketWait(connection!!, prefs)
    }

    /**
     * Optionally sleeps first, then fetches the chat of the current order. It stores and posts the
     * list, speaks the new messages and shows a notification unless the chat form is active. It
     * returns false on a null reply or a ConnectionException.
     */
    fun fetchChatMessages(sleepMs: Long = 0L): Boolean {
        return try {
            if (sleepMs > 0) Thread.sleep(sleepMs)
            val rec = sendAndWait(
                PacketListClientChatMessagesRequest(clientState.getOrderRecord().idx),
                PacketListClientChatMessagesResponse::class.java
            ) as PacketListClientChatMessagesResponse? ?: return false
            prefs.setClientChatMessages(rec)
            ChatHelper.getMessagesLiveData().postValue(rec)
            val newMsgs = ChatHelper.extractNewMessages(rec)
            filterAndSpeakChat(newMsgs)
            if (!frmClientChat.isActive()) {
                val toast = ChatHelper.buildNotificationText(newMsgs)
                if (toast != null) showNotification("От клиента", toast, 10)
            }
            true
        } catch (e: ConnectionException) {
            false
        }
    }

    /**
     * Queues, only when enabled and messages exist: the signal sound, a fixed phrase, then 750 ms
     * of silence before each text. Two messages give signal, phrase, silence, text1, silence,
     * text2.
     */
    private fun filterAndSpeakChat(messages: List<ClientChatMessageRecord>?) {
        if (prefs.isSpeakChatMessages()) {
            if (messages != null && messages.isNotEmpty()) {
                speech?.speak(chatSignalKey, TextToSpeech.QUEUE_ADD, null)
                speech?.speak("Сообщение от клиента", TextToSpeech.QUEUE_ADD, null)
                for (m in messages) {
                    speech?.playSilence(750L, TextToSpeech.QUEUE_ADD, null)
                    speech?.speak(m.text, TextToSpeech.QUEUE_ADD, null)
                }
            }
        }
    }

    /**
     * With no current order, idx 0, the cash mode applies. Otherwise the payment status picks the
     * card, direct card, cash or contract mode, mapped NO to NO, OPTIONAL to ASK and MANDATORY to
     * REQ. A card order under OPTIONAL gives ASK.
     */
    fun getReceiptMode(): ReceiptMode {
        val order = clientState.getOrderRecord()
        return if (order.idx == 0) {
            val fm = prefs.getFiscalModeCash()
            when (fm) {
                PacketPrefsCommon.FiscalMode.NO -> ReceiptMode.NO
                PacketPrefsCommon.FiscalMode.OPTIONAL -> ReceiptMode.ASK
                PacketPrefsCommon.FiscalMode.MANDATORY -> ReceiptMode.REQ
            }
        } else {
            val fm = when (order.paymentStatus) {
                OrderRecord.PaymentStatus.PAYED_BY_CARD -> prefs.getFiscalModeCard()
                OrderRecord.PaymentStatus.PAYED_BY_CARD_DIRECT -> prefs.getFiscalModeCardDirect()
                OrderRecord.PaymentStatus.PAYED_BY_CASH,
                OrderRecord.PaymentStatus.PAYMENT_MANUAL_AWAITNG,
                OrderRecord.PaymentStatus.PAYMENT_MANUAL_TIMEOUT_MAY_BE_CASH -> prefs.getFiscalModeCash()
                OrderRecord.PaymentStatus.PAYED_BY_DOGOVOR -> prefs.getFiscalModeDogovor()
                // An unknown or still running payment returns NO only when the cash, card and
                // direct card modes are all NO. The contract mode is not checked, and any other
                // mix gives PROBABLY.
                OrderRecord.PaymentStatus.UNKNOWN,
                OrderRecord.PaymentStatus.PAYMENT_INPROGRESS -> {
                    if (prefs.getFiscalModeCash() == PacketPrefsCommon.FiscalMode.NO &&
                        prefs.getFiscalModeCard() == PacketPrefsCommon.FiscalMode.NO &&
                        prefs.getFiscalModeCardDirect() == PacketPrefsCommon.FiscalMode.NO)
                        return ReceiptMode.NO
                    else
                        return ReceiptMode.PROBABLY
                }
            }
            when (fm) {
                PacketPrefsCommon.FiscalMode.NO -> ReceiptMode.NO
                PacketPrefsCommon.FiscalMode.OPTIONAL -> ReceiptMode.ASK
                PacketPrefsCommon.FiscalMode.MANDATORY -> ReceiptMode.REQ
            }
        }
    }

    enum class ReceiptMode { NO, PROBABLY, ASK, REQ }

    fun setOverlayLogo(bitmap: Bitmap?) {
        // The overlay is created on first use, so setting the logo or cost works before it is
        // shown.
        ensureOverlay()
        overlay?.setLogo(bitmap)
    }

    fun setOverlayCost(cost: String, color: Int) {
        ensureOverlay()
        overlay?.setCost(cost, color)
    }

    fun fetchChatMessagesAsync(sleepMs: Long = 0L) {
        executor.execute { fetchChatMessages(sleepMs) }
    }

    companion object {
        private var instance: Session? = null
        fun getInstance(): Session? = instance
    }

    // ── Utility getters ──────────────────────────────────────────────────────
    fun getFreeOrder():            OrderRecord?          = freeOrder
    fun getPendingMessages():      ArrayList<MessageInfo> = pendingMessages
    fun getMessageQueue():         MessageQueue          = messageQueue
    fun getEventBus():             StateDispatcher       = eventBus

    val tracker: AnalyticsTracker
        get() = TaxiApplication.getInstance().tracker

    /**
     * Before any stoyan list arrives, each call builds a new empty response. Changes made to that
     * placeholder are not kept between calls.
     */
    fun stoyanFullOrEmpty(): PacketStoyanFullResponse {
        return stoyanFull
            ?: PacketStoyanFullResponse(ArrayList(), false, 0, 0, ArrayList(), ArrayList(), 0)
    }

    /**
     * Idx -1 marks the synthetic "nearby" entry, which no server stoyan carries.
     */
    private fun createNearbyStoyan(totalOrders: Int): StoyanRecord {
        return StoyanRecord(-1, "Ближ.", 0, totalOrders, stoyanFullOrEmpty().freeNearestOrderColor, false, 0)
    }

    /**
     * The new list still holds the same StoyanRecord objects as stoyanFull. With more than one
     * district it keeps only the current district, and it appends a "nearby" entry with the total:
     * counts 2, 0 and 5 give 7.
     */
    fun getStoyanListWithTotal(): List<StoyanRecord> {
        var base: ArrayList<StoyanRecord> = ArrayList(stoyanFullOrEmpty().stoyanList)
        if (prefs.getDistricts().size > 1) {
            base = filterStoyanByDistrict(base)
        }
        if (prefs.isShowNearest()) {
            var total = 0
            for (record in base) {
                total += record.orderCount
            }
            base.add(createNearbyStoyan(total))
        }
        return base
    }

    /**
     * Measured from lastActivityTime, so this is the time since the last outgoing packet.
     */
    fun getUptime():               Long    = System.currentTimeMillis() - lastActivityTime

    /**
     * Returns the count of the first entry for the current district, or 0 when there is none.
     */
    fun getPredvarOrderCount(): Int {
        for (p in stoyanFullOrEmpty().predvarCounts) {
            if (p.idxDistrict == prefs.getDistrict().idx) return p.count
        }
        return 0
    }

    /** Opens the connecting form unless the taximeter screens are active. */
    fun showConnectingForm() {
        connectingFormOpen = false
        // Opens only if not already shown, and never in state 6 with subState 6 to 9. The closable
        // flag is reset regardless.
        if (!connectingFormShown && (clientState.state != 6 || clientState.subState != 6 && clientState.subState != 7
                    && clientState.subState != 8 && clientState.subState != 9)) {
            val intent = Intent(baseContext, frmConnecting::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            application.startActivity(intent)
            connectingFormShown = true
        }
    }

    fun getDistanceToStoyan(): Double? {
        for (record in stoyanFullOrEmpty().distances) {
            // Null means the current district has no distance entry.
            if (record.idxDistrict == prefs.getDistrict().idx) return record.distance
        }
        return null
    }

    fun showOverlayIfNeeded() {
        // Below Android M no overlay permission is needed. The overlay is shown only while the
        // meter is not in the none state.
        val overlayAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)
        if (overlayAllowed && gpsMeter.getState() != Taximeter.State.none) {
            ensureOverlay()
            overlay?.show()
        }
    }

    fun showNotification(caption: String, message: String, intervalSec: Int = defaultDelay) {
        // Unlike showTimedMessage, this plays no sound.
        showMessage(intervalSec, caption, message, true)
    }

    fun showTimedMessage(time: Int, caption: String, message: String, noDelay: Boolean = true) {
        soundPlayer.playMessage()
        showMessage(time, caption, message, noDelay)
    }

    private fun showMessage(time: Int, caption: String, message: String, noDelay: Boolean) {
        // Adding to pendingMessages and starting frmMessage both happen on the main thread, so
        // every message is queued there before the form opens.
        runOnMain {
            pendingMessages.add(MessageInfo(time, caption, message, noDelay))
            val intent = Intent(baseContext, frmMessage::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    private fun runOnMain(block: () -> Unit) {
        mainHandler.post { block() }
    }

    private fun ensureOverlay() {
        if (overlay == null) {
            // Tapping the overlay opens the launcher activity.
            overlay = OverlayWindow(this) {
                startActivity(buildLauncherIntent())
            }
        }
    }

    private fun buildLauncherIntent(): Intent {
        return Intent(applicationContext, frmWelcome::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
    }

    fun updateEchoTime() { lastEchoTime = System.currentTimeMillis() }

    fun getTimeSinceEcho(): Long = System.currentTimeMillis() - lastEchoTime

    fun updateLastActivity() { lastActivityTime = System.currentTimeMillis() }

    /**
     * Defaults to the current client state, but callers may pass a display-only pair such as -1 or
     * -5 that is never stored.
     */
    fun closeActivitiesAndShowState(state: Int = clientState.state, subState: Int = clientState.subState) {
        logger.debug("closeAllActivityAndShowTempForm state={}, subState={}", state, subState)
        eventBus.dispatch(ClientStateEvent(state, subState))
        showMainForm()
    }

    fun showMainForm() {
        val intent = Intent(baseContext, frmToMainForm::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        application.startActivity(intent)
    }

    /**
     * Closes any open socket and sets 2, so the session thread runs tryConnect.
     */
    fun connect() {
        connection?.close()
        changeState(2)
        tracker.trackConnect()
    }

    fun reconnect() {
        logger.info("reconnectStart")
        val current = state
        // From states 3 or 4, pending waits are cancelled and the socket closed first. From 0, 1
        // or 2 only the state changes, so a reconnect also revives a session after disconnect.
        if (current != 2 && current != 1 && current != 0) {
            packetWait.cancelAll()
            connection?.close()
        }
        changeState(2)
        tracker.trackReconnect()
    }

    /**
     * The pending event goes with the login: do_Exit for order 512 becomes "do_Exit;512". It is
     * cleared once any reply arrives. On failure during the taximeter (6 with 8 or 9) it
     * reconnects; otherwise it disconnects with the server's message. A ConnectionException
     * returns false without a dialog.
     */
    fun login(openSmena: Boolean, trackedApps: List<String> = emptyList()): Boolean {
        logger.debug("login")
        loggedIn = false
        val request = getLastEvent()
        val eventText = if (request != null) "${request.event};${request.orderid}" else "nop"
        val apps = TrackedApps.check(trackedApps)
        val loginRequest = PacketLoginRequest(prefs.getPozivnoy(), prefs.getVersion(), eventText, prefs.getSessionKey(),
            openSmena, 25, apps)
        try {
            val response = sendAndWait(loginRequest, PacketLoginResponse::class.java) as PacketLoginResponse?
            setLastEvent(null)
            if (response!!.isSuccessful) {
                loggedIn = true
                logger.debug("login success")
                sendVersionInfo(prefs.getVersionName() + "/Android")
                // After login, the chat is fetched 3 s later for an order with chat, while in
                // state 6 or -1 with a non-zero idx.
                if (clientState.getOrderRecord().isChatAvailable && (clientState.state == 6 || clientState.state == -1)
                    && clientState.getOrderRecord().idx != 0) {
                    fetchChatMessagesAsync(3000L)
                }
                return true
            }
            logger.debug("login failed")
            if (clientState.state == 6 && (clientState.subState == 8 || clientState.subState == 9)) {
                reconnect()
            } else {
                disconnect("Ошибка входа", "Ошибка! " + response.message, false)
            }
        } catch (e: ConnectionException) {}
        return false
    }

    fun sendVersionInfo(version: String) {
        // The platform is reported as release and SDK level, for example "Android: 13 (33)".
        val system = "Android: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")"
        val fingerprint = Build.FINGERPRINT
        sendPacket(PacketVersionInfoRequest(version, system, fingerprint, true))
    }

    // Сообщения диспетчеру
    fun sendMessageToServer(pozivnoy: Int, text: String?): Boolean {
        // A null text is sent as an empty string.
        val message = PacketMessageToServer(text ?: "", pozivnoy, true)
        return try {
            sendPacket(message)
            true
        } catch (e: ConnectionException) {
            showErrorDialog("Ошибка", "Произошла ошибка при отправке сообщения")
            false
        }
    }

    /** Sends a chat message to the client and appends it to the shown chat. */
    fun sendChatMessage(text: String): Boolean {
        val packet = PacketClientChatMessageToServer(clientState.getOrderRecord().idx, text)
        return try {
            sendPacket(packet)
            val liveData = ChatHelper.getMessagesLiveData()
            val list = liveData.value
            // The local copy gets an empty id, the synced time and the driver sender type. If no
            // chat list has been posted yet, null is posted.
            val updated = list?.let {
                val m = ArrayList(it.messages)
                m.add(ClientChatMessageRecord("", text, TimeSync.now(), ClientChatMessageRecord.TYPE_SENDER_DRIVER))
                it.copy(messages = m)
            }
            liveData.postValue(updated)
            true
        } catch (e: ConnectionException) {
            false
        }
    }

    fun getMessageHistory(): List<*>? {
        val packet = PacketListHistoryMessageRequest()
        return try {
            val rec = sendAndWait(packet, PacketListHistoryMessageResponse::class.java) as PacketListHistoryMessageResponse?
                ?: throw ConnectionException()
            rec.messages
        } catch (e: ConnectionException) {
            showErrorDialog("Ошибка", "Ошибка при получении истории сообщений")
            null
        }
    }

    fun getCreditInfo(): PacketCreditResponse {
        val packet = PacketCreditRequest()
        return try {
            sendAndWait(packet, PacketCreditResponse::class.java) as PacketCreditResponse?
                ?: throw ConnectionException()
        } catch (e: ConnectionException) {
            // A connection failure comes back as an unsuccessful response with an empty message.
            PacketCreditResponse(false, "")
        }
    }

    fun sendEcho() {
        val packet = PacketEchoRequest()
        try {
            sendPacket(packet)
            // The echo time is refreshed only when the send succeeds. Failures are silent.
            updateEchoTime()
        } catch (_: ConnectionException) {}
    }

    fun restoreTaxometerIfRunning(): Boolean {
        // Applies only to a taximeter saved as running or stopped, state 6 with subState 8 or 9.
        // It then restores the meter and shows its screen.
        if (clientState.state == 6 && (clientState.subState == 8 || clientState.subState == 9)) {
            gpsMeter.restore()
            logger.debug("CatchError 17 OldState = ${clientState.state},OldSubState = ${clientState.subState}")
            closeActivitiesAndShowState(clientState.state, clientState.subState)
            return true
        }
        return false
    }

    // ДАННЫЕ ЗАКАЗОВ
    fun setMeetOrderForAuto(meetOrderForAuto: Boolean) {
        // Flag 0 carries the meet-order setting and flag 1, below, the reserved-order setting.
        sendPacket(PacketChangeFlagForAuto(0, meetOrderForAuto))
        tracker.trackMeetOrderForAuto(meetOrderForAuto)
    }

    fun setPredvarOrderForAuto(value: Boolean) {
        sendPacket(PacketChangeFlagForAuto(1, value))
        tracker.trackPredvarOrderForAuto(value)
    }

    fun getFreeOrders(stoyIdx: Int): PacketListFreeOrdersResponse {
        val packet = PacketListFreeOrdersRequest(stoyIdx)
        return try {
            // On failure, shows a message and returns an empty list.
            sendAndWait(packet, PacketListFreeOrdersResponse::class.java) as PacketListFreeOrdersResponse?
                ?: throw ConnectionException()
        } catch (e: ConnectionException) {
            showTimedMessage(10, "Ошибка", "Ошибка при получении списка свободных заказов")
            PacketListFreeOrdersResponse(ArrayList())
        }
    }

    fun getReservationOrders(): List<OrderRecord> {
        val packet = PacketListReservationOrderRequest()
        return try {
            // Keeps only orders of the current district. Any exception gives a message and an
            // empty list.
            val rec = sendAndWait(packet, PacketListReservationOrderResponse::class.java) as AbstractPacketListOrders?
            val filtered = ArrayList<OrderRecord>()
            rec?.orders?.forEach { order ->
                if (order.idxDistrict == prefs.getDistrict().idx) {
                    filtered.add(order)
                }
            }
            filtered
        } catch (e: Exception) {
            logger.debug("getReservationOrders() error:${e.message}")
            showTimedMessage(10, "Ошибка", "Ошибка при получении списка предварительных заказов")
            emptyList()
        }
    }

    /** Tells the server that the driver is late for the current order. */
    fun sendLateNotice() {
        // Runs on the executor. A null or unsuccessful reply and a lost connection show the same
        // error dialog.
        executor.execute {
            val packet = PacketLateRequest(clientState.getOrderRecord().idx)
            try {
                val rec = sendAndWait(packet, PacketLateResponse::class.java) as AbstractPacketSimpleResponse?
                if (rec == null || !rec.isSuccessful) {
                    showErrorDialog("Ошибка", "Произошла ошибка при отправке сообщения")
                }
            } catch (e: ConnectionException) {
                showErrorDialog("Ошибка", "Произошла ошибка при отправке сообщения")
            }
        }
    }

    fun confirmReservOrderEarly(order: OrderRecord): PacketEarlyConfirmReservOrderResponse {
        val packet = PacketEarlyConfirmReservOrderRequest(order.idx)
        return try {
            sendAndWait(packet, PacketEarlyConfirmReservOrderResponse::class.java) as PacketEarlyConfirmReservOrderResponse?
                ?: throw ConnectionException()
        } catch (e: ConnectionException) {
            // A connection failure comes back as an unsuccessful response with a lost-connection
            // message.
            PacketEarlyConfirmReservOrderResponse(false, "Потеря связи")
        }
    }

    fun setFreeOrder(freeOrder: OrderRecord?) {
        this.freeOrder = freeOrder
        // Null clears the field but leaves the saved waiting list unchanged.
        if (freeOrder != null) prefs.setWaitingList(freeOrder.waitingListAsList())
    }

    fun logAppEvent(logEvent: PacketAppLogEventRequest) { logSender.send(logEvent) }

    fun getOrderHistory(): List<OrderRecord> {
        val packet = PacketListHistoryOrderRequest()
        return try {
            val rec = sendAndWait(packet, PacketListHistoryOrderResponse::class.java) as AbstractPacketListOrders? ?: throw ConnectionException()
            rec.orders
        } catch (e: ConnectionException) {
            showErrorDialog("Ошибка", "Ошибка при получении истории заказов")
            ArrayList()
        }
    }

    fun getConnectAttempts(): Int = connectAttempts

    /**
     * Lists the crews as "12, 15, ", each entry cast to Number and followed by a separator,
     * including the last. It shows them for 30 and reports a lost connection as an error dialog.
     */
    fun requestEkipList(idx: Int, stoyanName: String) {
        val packet = PacketEkipListOnStoyanRequest(idx)
        try {
            val rec = sendAndWait(packet, PacketEkipListOnStoyanResponse::class.java) as PacketEkipListOnStoyanResponse?
                ?: throw ConnectionException()
            val size = rec.ekips.size
            var ekips = ""

            for (i in 0 until size) {
                ekips += "${(rec.ekips[i] as Number).toInt()}, "
            }

            showTimedMessage(30, "Список экипажей на стоянке $stoyanName", ekips)
            tracker.trackEkipList()
        } catch (e: ConnectionException) {
            showErrorDialog("Ошибка", "Потеря связи")
        }

    }

    fun trySendAppPacket(packet: PacketAppLogEventRequest): Boolean {
        try {
            // Sends only after a successful login. Any exception is logged and reported as false.
            if (loggedIn) {
                sendPacket(packet)
                return true
            }
        } catch (e: Exception) {
            logger.warn("Error send app packet=$packet", e)
        }
        return false
    }

    fun showErrorDialog(caption: String, message: String) {
        // Plays the error sound and shows the message for shortDelay.
        soundPlayer.playError()
        showMessage(shortDelay, caption, message, true)
    }

    /**
     * Runs on the executor. A failed cancel shows an error and leaves the meter alone. On success
     * an active meter is paused then stopped, a paused one stopped and an off one left, all before
     * finishTrip. Any other meter state throws before finishTrip runs.
     */
    fun cancelOrderAsync() {
        executor.execute {
            try {
                val rec = sendAndWait(PacketCancelOrderRequest(clientState.getOrderRecord().idx), PacketCancelOrderResponse::class.java) as AbstractPacketSimpleResponse?
                if (rec == null || !rec.isSuccessful) {
                    showErrorDialog("Ошибка", "Произошла ошибка при снятии заказа")
                    return@execute
                }
                tracker.trackOrderCancel()
            } catch (e: ConnectionException) {
                showErrorDialog("Ошибка", "Произошла ошибка при снятии заказа")
                return@execute
            }
            when (gpsMeter.getState()) {
                Taximeter.State.active -> {
                    gpsMeter.pause(); gpsMeter.stop()
                }
                Taximeter.State.pause -> gpsMeter.stop()
                Taximeter.State.none -> {}
                else -> error("unknown gpsMeter state")
            }
            finishTrip()
        }
    }

    /**
     * Clears the tariff and track, resets to 0/0, saves and redraws. The order record is kept, so
     * the idx saved as the last exit and sent with do_Exit is the order just finished.
     * handleStateChanged uses that idx to resend the exit.
     */
    fun finishTrip() {
        gpsMeter.setTariff(null)
        gpsMeter.getTrack().clear()
        logger.debug("CatchError 12 OldState = ${clientState.state},OldSubState = ${clientState.subState}")
        clientState.state = 0
        clientState.subState = 0
        saveState.save(clientState)
        closeActivitiesAndShowState(0, clientState.subState)
        prefs.setLastExitOrderIdx(clientState.getOrderRecord().idx)
        sendEventWithOrder("do_Exit", clientState.getOrderRecord().idx)
        ChatHelper.clear()
    }

    /**
     * Stores the event as pending and sends it silently. It is cleared only after a successful
     * send, otherwise the next login carries it.
     */
    fun sendEvent(event: String, eventorderid: Int) {
        logger.debug("sendEvent: $event,eventorderid=$eventorderid")
        val request = PacketClientEventRequest(event, eventorderid)
        setLastEvent(request)
        scheduleSend(request)
    }

    /**
     * Same as sendEvent, but a failed send shows an error dialog.
     */
    fun sendEventWithOrder(event: String, orderid: Int) {
        logger.debug("sendEvent: $event,orderid=$orderid")
        val request = PacketClientEventRequest(event, orderid)
        setLastEvent(request)
        scheduleSendWithError(request)
    }

    /**
     * The event is never stored as pending, so a lost send is not repeated at login.
     */
    fun sendEventNoSave(event: String, eventorderid: Int) {
        logger.debug("sendEvent: $event,eventorderid=$eventorderid")
        scheduleSendSimple(PacketClientEventRequest(event, eventorderid))
    }

    fun getAddInfoCredit(): PacketClientStateAddInfoCreditResponse? {
        fun err() = PacketClientStateAddInfoCreditResponse(false, "")
        val packet = PacketClientStateAddInfoCreditRequest()
        return try {
            // A null reply returns null. A connection failure returns an unsuccessful response
            // instead.
            sendAndWait(packet, PacketClientStateAddInfoCreditResponse::class.java) as PacketClientStateAddInfoCreditResponse?
        } catch (e: ConnectionException) { err() }
    }

    fun getAddPhotoInfo(): PacketClientStateAddInfoPhotoOsmotrResponse? {
        fun err() = PacketClientStateAddInfoPhotoOsmotrResponse(ArrayList(), false, "")
        val packet = PacketClientStateAddInfoPhotoOsmotrRequest()
        return try {
            sendAndWait(packet, PacketClientStateAddInfoPhotoOsmotrResponse::class.java) as PacketClientStateAddInfoPhotoOsmotrResponse?
        } catch (e: ConnectionException) { err() }
    }

    fun sendPredlagAck() {
        val packet = PacketPredlagRequestAcc()
        // The ack is fire and forget; failures are swallowed.
        try { sendPacket(packet) } catch (_: ConnectionException) {}
    }

    fun respondPredlag(order: OrderRecord, accepted: Boolean, waitTime: Int): PacketPredlagResponseAcc? {
        return try {
            // waitTime is narrowed to a Byte, so values above 127 wrap: 200 becomes -56.
            sendAndWait(PacketPredlagResponse(order.idx, waitTime.toByte(), accepted), PacketPredlagResponseAcc::class.java) as PacketPredlagResponseAcc?
        } catch (e: ConnectionException) {
            PacketPredlagResponseAcc(false, "Ошибка связи при взятии заказа")
        }
    }

    fun takeReservOrder(order: OrderRecord): PacketTakeReservOrderResponse {
        val packet = PacketTakeReservOrderRequest(order.idx, 0.toByte())
        return try {
            sendAndWait(packet, PacketTakeReservOrderResponse::class.java) as PacketTakeReservOrderResponse?
                ?: throw ConnectionException()
        } catch (e: ConnectionException) {
            PacketTakeReservOrderResponse(false, "Потеря связи")
        }
    }

    fun takeFreeOrder(order: OrderRecord, waitTime: Byte): PacketTakeFreeOrderResponse {
        return try {
            // The cast is non-null. A successful take is also reported to the tracker.
            val rec = sendAndWait(PacketTakeFreeOrderRequest(order.idx, waitTime), PacketTakeFreeOrderResponse::class.java) as PacketTakeFreeOrderResponse
            if (rec.isSuccessful) {
                tracker.trackFreeOrderTaken()
            }
            rec
        } catch (e: ConnectionException) {
            PacketTakeFreeOrderResponse(false, "Ошибка связи при взятии заказа")
        }
    }

    fun cancelReservOrder(order: OrderRecord): PacketReservOrderCanselResponse? {
        val packet = PacketReservOrderCanselRequest(order.idx, 0.toByte())
        return try {
            sendAndWait(packet, PacketReservOrderCanselResponse::class.java) as PacketReservOrderCanselResponse?
        } catch (e: ConnectionException) {
            PacketReservOrderCanselResponse(false, "Потеря связи")
        }
    }

    fun finishOsmotr(len: Int): Boolean {
        val packet = PacketFinishOsmotrRequest(len)
        return try {
            // A null reply counts as a connection failure and gives false.
            val rec = sendAndWait(packet, PacketFinishOsmotrResponse::class.java) as AbstractPacketSimpleResponse?
                ?: throw ConnectionException()
            rec.isSuccessful
        } catch (e: ConnectionException) {
            false
        }
    }

    fun firstOsmotr(lenList: List<*>): Boolean {
        val packet = PacketFirstOsmotrRequest(lenList)
        try {
            // A null reply or a connection failure gives false.
            val rec = sendAndWait(packet, PacketFirstOsmotrResponse::class.java) as AbstractPacketSimpleResponse?
            if (rec != null) {
                return rec.isSuccessful
            }
        } catch (e: ConnectionException) {}
        return false
    }

    fun sendOsmotrPhoto(buf: ByteArray, numPacket: Int, numPhoto: Int) {
        // Base64.DEFAULT wraps the output with line breaks. Sending also refreshes the echo time.
        // Failures are silent.
        val encoded = Base64.encodeToString(buf, Base64.DEFAULT)
        val packet = PacketRegularOsmotrWithNumPhotoRequest(numPhoto, numPacket, encoded)
        updateEchoTime()
        try { sendPacket(packet) } catch (_: ConnectionException) {}
    }

    fun reportCoords(
        pointTypeGps: PacketReportEkipCoordsRequest.PacketReportEkipCoordsRequestData.ReportEkipCoordGPSPointRecord?,
        pointTypeNetwork: PacketReportEkipCoordsRequest.PacketReportEkipCoordsRequestData.ReportEkipCoordGPSPointRecord?
    ) {
        // Coordinates go to the server only after login, but the last point, GPS preferred over
        // network, is saved every time.
        if (loggedIn) {
            val packet = PacketReportEkipCoordsRequest(
                PacketReportEkipCoordsRequest.PacketReportEkipCoordsRequestData(pointTypeGps, pointTypeNetwork)
            )
            try { sendPacket(packet) } catch (_: ConnectionException) {}
        }
        prefs.saveLastPoint(pointTypeGps ?: pointTypeNetwork)
    }

    /**
     * Records the time to mute the new-order sound for 2 s, reading the current stoyan id before
     * the request. On success it adjusts the shared records locally: the target's count goes from
     * 3 to 4 and becomes the position, and the previous stoyan's count drops by one.
     */
    fun checkInStoyan(stoyIdx: Int) {
        lastStoyanTime = System.currentTimeMillis()
        val packet = PacketEkipCheckOnStoyanRequest(stoyIdx, true)
        try {
            val currentStoyanId = stoyanFullOrEmpty().currentStoyanId
            val rec = sendAndWait(packet, PacketEkipCheckOnStoyanResponse::class.java) as AbstractPacketSimpleResponse?
                ?: throw ConnectionException()
            if (rec.isSuccessful) {
                tracker.trackStoyanCheckIn()
                for (record in getStoyanListWithTotal()) {
                    if (record.idx == stoyIdx) {
                        record.ekipCount = record.ekipCount + 1
                        stoyanFullOrEmpty().checkedOnStoyan = true
                        stoyanFullOrEmpty().currentStoyanPosition = record.ekipCount
                        stoyanFullOrEmpty().currentStoyanId = stoyIdx
                    }
                    if (record.idx == currentStoyanId) {
                        record.ekipCount = record.ekipCount - 1
                    }
                }
            }
        } catch (e: ConnectionException) {
            showErrorDialog("Ошибка", "Потеря связи")
        }
    }

    /**
     * On success, the current stoyan's count drops by one and the check-in fields are reset to
     * unchecked, position 0 and id 0.
     */
    fun checkOutStoyan() {
        val packet = PacketEkipCheckOnStoyanRequest(0, false)
        try {
            val rec = sendAndWait(packet, PacketEkipCheckOnStoyanResponse::class.java) as AbstractPacketSimpleResponse?
                ?: throw ConnectionException()
            if (rec.isSuccessful) {
                tracker.trackStoyanCheckOut()
                for (record in getStoyanListWithTotal()) {
                    if (record.idx == stoyanFullOrEmpty().currentStoyanId) {
                        record.ekipCount = record.ekipCount - 1
                        stoyanFullOrEmpty().checkedOnStoyan = false
                        stoyanFullOrEmpty().currentStoyanPosition = 0
                        stoyanFullOrEmpty().currentStoyanId = 0
                    }
                }
            }
        } catch (e: ConnectionException) {
            showErrorDialog("Ошибка", "Потеря связи")
        }
    }

    fun finishStoyan(stoyIdx: Int) {
        val packet = PacketEkipCheckOnStoyanFinishRequest(stoyIdx, true)
        try {
            val rec = sendAndWait(packet, PacketEkipCheckOnStoyanResponse::class.java) as AbstractPacketSimpleResponse?
                ?: throw ConnectionException()
            // An unsuccessful reply shows the server's own message. A lost connection shows a
            // generic one.
            if (!rec.isSuccessful) {
                showErrorDialog("Ошибка", rec.message)
                return
            }
            tracker.trackStoyanFinish()
        } catch (e: ConnectionException) {
            showErrorDialog("Ошибка", "Потеря связи")
        }
    }

    fun finishStoyanNoConfirm(stoyIdx: Int) {
        val packet = PacketEkipCheckOnStoyanFinishRequest(stoyIdx, false)
        try {
            // The reply is not checked; only a lost connection is reported.
            sendAndWait(packet, PacketEkipCheckOnStoyanResponse::class.java) as PacketEkipCheckOnStoyanResponse?
        } catch (e: ConnectionException) {
            showErrorDialog("Ошибка", "Потеря связи")
        }
    }

    fun sendRating(orderID: Int, rating: Int) {
        scheduleSend(PacketRatingRequest(orderID, 0, rating))
    }

    fun sendTerminalState(p: Byte) {
        scheduleSend(PacketTerminalStateChanged(p))
    }

    fun isPaymentInProgress(): Boolean {
        return clientState.getOrderRecord().idx != 0 &&
                clientState.getOrderRecord().paymentStatus == OrderRecord.PaymentStatus.PAYMENT_INPROGRESS
    }

    /**
     * In state 13 the cancel is stored as pending and shows an error on failure. Otherwise it is
     * sent once without storing it.
     */
    fun cancelPredvar() {
        val idx = clientState.getOrderRecord().idx
        if (clientState.state == 13) {
            sendEventWithOrder("do_PredvarCancel", idx)
        } else {
            sendEventNoSave("do_PredvarCancelTax", idx)
        }
        tracker.trackPredvarCancel()
    }

    fun requestFiscalCheck(forcedRecreate: Boolean): PacketFiscalCheckResponse? {
        // A ConnectionException is not caught here and reaches the caller.
        return sendAndWait(PacketFiscalCheckRequest(prefs.getFiscalCheckParams(), forcedRecreate),
            PacketFiscalCheckResponse::class.java) as PacketFiscalCheckResponse?
    }

    fun confirmPredvar() {
        val idx = clientState.getOrderRecord().idx
        // Outside state 13, the saved state is reloaded first. This drops the unsaved 131 or 151,
        // the view is restored, and the success event is sent unsaved.
        if (clientState.state == 13) {
            sendEventWithOrder("do_PredvarSuccess", idx)
        } else {
            saveState.load(clientState)
            logger.debug("savedStatus=${clientState.state}, savedSubStatus=${clientState.subState}")
            logger.debug("CatchError 14 OldState = ${clientState.state},OldSubState = ${clientState.subState}")
            closeActivitiesAndShowState(clientState.state, clientState.subState)
            sendEventNoSave("do_PredvarSuccessTax", idx)
        }
        tracker.trackPredvarSuccess()
    }

    fun exitOrder() {
        // Reloads the saved state, dropping unsaved states such as 131 or 151, redraws, records
        // the order as last exited and sends do_Exit as a pending event.
        saveState.load(clientState)
        logger.debug("savedStatus=${clientState.state}, savedSubStatus=${clientState.subState}")
        logger.debug("CatchError 13 OldState = ${clientState.state},OldSubState = ${clientState.subState}")
        closeActivitiesAndShowState(clientState.state, clientState.subState)
        prefs.setLastExitOrderIdx(clientState.getOrderRecord().idx)
        sendEvent("do_Exit", clientState.getOrderRecord().idx)
    }

    /**
     * The state is saved before the event is sent, so a restart finds 6/8 and
     * restoreTaxometerIfRunning resumes the meter.
     */
    fun startTaxometer(isTaxStartWait: Boolean) {
        clientState.state = 6
        clientState.subState = 8
        saveState.save(clientState)
        sendEvent(if (isTaxStartWait) "event_TaxStartWait" else "event_TaxStart", clientState.getOrderRecord().idx)
    }

    fun stopTaxometer() {
        // Saved as 9 before the event, so restoreTaxometerIfRunning still finds the stopped meter
        // after a restart.
        clientState.subState = 9
        saveState.save(clientState)
        sendEvent("event_TaxStop", clientState.getOrderRecord().idx)
    }

    /**
     * A ConnectionException is not caught here and reaches the caller.
     */
    fun takeDelayPhotoOsmotr(isDelay: Boolean): PacketTakeDelayPhotoosmotrResponse? {
        return sendAndWait(PacketTakeDelayPhotoosmotrRequest(isDelay),
            PacketTakeDelayPhotoosmotrResponse::class.java) as PacketTakeDelayPhotoosmotrResponse?
    }

    /**
     * Returns false without sending when not logged in. Durations are divided by 60000 and sent as
     * strings, so 90000 becomes "1.5". Success needs a successful reply with a non-empty message.
     */
    fun sendTripFinished(tripInfo: TripInfo): Boolean {
        try {
            if (!loggedIn) {
                return false
            }
            val idle = (tripInfo.idlePeriod.toDouble() / 60000).toString()
            val timeTrip = (tripInfo.timeTrip.toDouble() / 60000).toString()
            val tariffIdx = tripInfo.tariffIdx
            val tariffName = tripInfo.tariffName
            val startTime = tripInfo.startTime
            val endTime = tripInfo.endTime
            val freeStand = (tripInfo.freeStand.toDouble() / 60000).toString()
            val costFix = tripInfo.cost_fix.toString()
            val costTax = tripInfo.cost_tax.toString()
            val timeMove = (tripInfo.timeMove.toDouble() / 60000).toString()
            val waitPeriod = (tripInfo.waitPeriod.toDouble() / 60000).toString()
            val summ = tripInfo.summgpstariffgrid.toString()
            val uuid = tripInfo.uuid
            val routePartDataList = tripInfo.routePartDataList
            val orderId = tripInfo.orderId
            val cost = tripInfo.cost.toString()
            val distance = tripInfo.distance.toString()
            val allDistance = tripInfo.allDistance.toString()
            val tripMList = tripInfo.tripMList
            val rec = sendAndWait(
                PacketTripFinishedInfoRequest(orderId, cost, distance, allDistance, idle, timeTrip, tariffIdx, tariffName,
                    startTime, endTime, freeStand, tripMList, costFix, costTax, timeMove, waitPeriod, summ, uuid,
                    routePartDataList),
                PacketTripFinishedInfoResponse::class.java
            ) as AbstractPacketSimpleResponse? ?: throw ConnectionException()
            if (rec.isSuccessful && rec.message.length > 0) {
                return true
            }
        } catch (e: ConnectionException) {}
        return false
    }

    fun arrivedEvent() {
        // subState 7 is saved before the event is sent, so the arrival stage survives a restart.
        clientState.subState = 7
        saveState.save(clientState)
        sendEvent("event_Arrived", clientState.getOrderRecord().idx)
    }
}
