/*
 * Typed getters and setters over one private SharedPreferences file named "settings". Every setter
 * goes through put, which picks the editor call from the value's runtime type and writes with
 * apply. Getters read the store on each call with a fixed default, so nothing is cached and a
 * removed key falls back to that default. Lists and other objects are stored as Base64 text
 * through Blob and read back with Blob.decode. Enums are stored by name and rebuilt with valueOf.
 */
package app.notification

import android.content.Context
import core.Blob
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.NamedRecord
import rhen.taxiandroid.protocol.PacketListClientChatMessagesResponse
import rhen.taxiandroid.protocol.PacketPrefsCommon.FiscalMode
import rhen.taxiandroid.protocol.PacketReportEkipCoordsRequest.PacketReportEkipCoordsRequestData.ReportEkipCoordGPSPointRecord

/** The app's settings, kept in SharedPreferences "settings". */
class AppPreferences(private val context: Context) {
    /**
     * All getters and put share this single instance, so a value written with apply is visible to
     * the next getter in the same process.
     */
    private val sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private var session: Session? = null

    interface ChangeListener

    /**
     * Holds the pair stored under the temp_ keys, separate from the main pozivnoy and password
     * keys.
     */
    class TempCredentials(private val pozivnoy: Int, private val password: String) {
        fun getPozivnoy(): Int = pozivnoy
        fun getPassword(): String = password
    }

    /** Sounds on/off ("sounds_on", default on), read at each play. */
    inner class SoundSettings {
        /**
         * The key is read on every call, so switching sounds off takes effect at the next play
         * without rebuilding SoundPlayer.
         */
        fun isOn(): Boolean = sp.getBoolean("sounds_on", true)
    }

    /**
     * A null value removes the key, so the matching getter returns its default again. The branch
     * order matters: an Enum is stored by its name, which mode() later reads with valueOf.
     * Anything else goes through Java serialization, so a value that is not Serializable makes
     * ObjectOutputStream throw. A List is first copied into a java.util.ArrayList, so the stored
     * blob always decodes to an ArrayList.
     */
    private fun put(k: String, v: Any?) {
        val e = sp.edit()
        when (v) {
            null -> e.remove(k)
            is Int -> e.putInt(k, v)
            is Boolean -> e.putBoolean(k, v)
            is String -> e.putString(k, v)
            is Enum<*> -> e.putString(k, v.name)
            else -> e.putString(k, Blob.encode(if (v is List<*>) ArrayList(v) else v))
        }
        // apply writes to disk asynchronously and reports no failure.
        e.apply()
    }
    private fun int(k: String, def: Int) = sp.getInt(k, def)
    /**
     * getString can only return null here when the stored value is absent and the default is null;
     * the elvis keeps the result non-null.
     */
    private fun str(k: String, def: String = "") = sp.getString(k, def) ?: def
    /**
     * With no stored value, the result is FiscalMode.NO. A stored name that is not a constant of
     * the enum makes valueOf throw IllegalArgumentException.
     */
    private fun mode(k: String) = FiscalMode.valueOf(str(k, FiscalMode.NO.name))

    /**
     * A single SoundSettings instance; its isOn reads this object's preferences.
     */
    val soundSettings = SoundSettings()
    val useSystemButtons: Boolean get() = sp.getBoolean("use_system_buttons", false)
    /**
     * Parses the comma list that setWaitingList writes. Blank or non-numeric items are dropped.
     * For example, "5, 10,x" gives [5, 10], and an absent key gives "", which gives an empty list.
     */
    val waitTimes: List<Int> get() = str("waiting_list").split(',').mapNotNull { it.trim().toIntOrNull() }

    fun setSession(s: Session) { session = s }
    /**
     * versionName can be null in PackageInfo, so null becomes "".
     */
    fun getVersion(): String = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    fun getVersionName(): String = getVersion()
    fun setSignatureHash(v: Int) = put("signature_hash", v)

    /**
     * These defaults apply until the server or the user stores values. SocketConnection passes the
     * connect timeout to Socket.connect, PacketWait uses the reply timeout, and TaskGuard compares
     * the echo and link values against currentTimeMillis, so those four are in milliseconds (for
     * example, 10000 is 10 s).
     */
    fun getHost(): String = str("host", "localhost")
    fun getPort(): Int = int("port", 9090)
    fun getConnectTimeout(): Int = int("connect_timeout", 10000)
    fun getReplyTimeout(): Int = int("reply_timeout", 15000)
    fun getEchoInterval(): Int = int("echo_interval", 30000)
    fun getLinkTimeout(): Int = int("link_timeout", 90000)
    fun getReconnectPause(): Int = int("reconnect_pause", 5000)

    fun getPozivnoy(): Int = int("pozivnoy", 0)
    fun setPozivnoy(v: Int) = put("pozivnoy", v)
    fun getPassword(): String = str("password")
    fun setPassword(v: String) = put("password", v)
    fun getSessionKey(): String = str("session_key")
    fun setSessionKey(v: String) = put("session_key", v)
    /**
     * Each key is removed through put(null), so afterwards getPozivnoy returns 0 and the two
     * strings return "".
     */
    fun clearCredentials() = listOf("pozivnoy", "password", "session_key").forEach { put(it, null) }
    /**
     * Presence is judged by temp_pozivnoy alone. If only that key exists, the password comes back
     * as "".
     */
    fun getTempCredentials(): TempCredentials? =
        if (sp.contains("temp_pozivnoy")) TempCredentials(int("temp_pozivnoy", 0), str("temp_password")) else null
    /**
     * Passing null removes both keys, so getTempCredentials returns null again.
     */
    fun setTempCredentials(c: TempCredentials?) {
        put("temp_pozivnoy", c?.getPozivnoy())
        put("temp_password", c?.getPassword())
    }

    /**
     * GpsMeter counts one-second timer ticks against this value, so the default 30 means a
     * coordinate report about every 30 s.
     */
    fun getIntervalSendGPS(): Int = int("interval_send_gps", 30)
    fun setIntervalSendGPS(v: Int) = put("interval_send_gps", v)
    fun setMessageTempls(v: List<String>) = put("message_templs", v)
    fun setDefaultLogo(v: String) = put("default_logo", v)
    fun setTaxometerRemoveAfterNSec(v: Int) = put("taxometer_remove_after_nsec", v)
    fun setShowFreeOrderStrict(v: Boolean) = put("show_free_order_strict", v)
    fun setLimDistEnableTax(v: Int) = put("lim_dist_enable_tax", v)
    fun setAskRating(v: Boolean) = put("ask_rating", v)
    fun setIncompatiblePrgs(v: List<String>) = put("incompatible_prgs", v)
    fun setMaxFinishRayonCnt(v: Int) = put("max_finish_rayon_cnt", v)
    fun setTimeZoneOffset(v: Int) = put("time_zone_offset", v)
    fun setBreakingNewsId(v: Int) = put("breaking_news_id", v)
    fun setLimetaxiPath(v: String) = put("limetaxi_path", v)
    fun setFreeOrderListShowDistance(v: Boolean) = put("free_order_list_show_distance", v)
    fun setPayByCardEnabled(v: Boolean) = put("pay_by_card_enabled", v)
    fun setShowCostInOrderList(v: Boolean) = put("show_cost_in_order_list", v)
    fun setCallClientDirect(v: Boolean) = put("call_client_direct", v)
    fun setMeetOrder(v: Boolean) = put("meet_order", v)
    fun setMeetOrderForAuto(v: Boolean) = put("meet_order_for_auto", v)
    fun setShowDynKoef(v: Boolean) = put("show_dyn_koef", v)
    fun setShowDynKoefDetail(v: Boolean) = put("show_dyn_koef_detail", v)
    fun setPredvarOrderForAuto(v: Boolean) = put("predvar_order_for_auto", v)
    fun setShowFeatures(v: Boolean) = put("show_features", v)
    fun setNotRestartTaxometer(v: Boolean) = put("not_restart_taxometer", v)
    fun setShowNearestButton(v: Boolean) = put("show_nearest_button", v)
    /**
     * Reads the same key that setShowNearestButton writes, defaulting to false.
     */
    fun isShowNearest(): Boolean = sp.getBoolean("show_nearest_button", false)
    fun getFcmSenderId(): String = str("fcm_sender_id")
    fun setFcmSenderId(v: String) = put("fcm_sender_id", v)
    /**
     * Returns null while nothing has been registered, unlike getFcmSenderId, which returns "".
     */
    fun getRegisteredFcmSenderId(): String? = sp.getString("registered_fcm_sender_id", null)
    fun setRegisteredFcmSenderId(v: String) = put("registered_fcm_sender_id", v)
    fun setTariffList(v: List<String>) = put("tariff_list", v)
    fun setCurrency(v: String) = put("currency", v)
    fun setDistanceCalcViaRoute(v: Boolean) = put("distance_calc_via_route", v)
    fun setAvailableDistricts(v: List<NamedRecord>) = put("districts", v)
    /**
     * An absent or unreadable blob decodes to null and gives an empty list. Elements that are not
     * NamedRecord are dropped.
     */
    fun getDistricts(): List<NamedRecord> =
        (Blob.decode(sp.getString("districts", null)) as? List<*>)?.filterIsInstance<NamedRecord>() ?: emptyList()
    /**
     * With no districts stored, the result is a placeholder NamedRecord(0, "").
     */
    fun getDistrict(): NamedRecord = getDistricts().firstOrNull() ?: NamedRecord(0, "")
    fun getStartTaxWaitType(): Int = int("start_tax_wait_type", 0)
    fun setStartTaxWaitType(v: Int) = put("start_tax_wait_type", v)
    /**
     * Each of the four fiscal modes uses its own key, and all default to FiscalMode.NO.
     */
    fun getFiscalModeCash(): FiscalMode = mode("fiscal_mode_cash")
    fun setFiscalModeCash(v: FiscalMode) = put("fiscal_mode_cash", v)
    fun getFiscalModeCard(): FiscalMode = mode("fiscal_mode_card")
    fun setFiscalModeCard(v: FiscalMode) = put("fiscal_mode_card", v)
    fun getFiscalModeCardDirect(): FiscalMode = mode("fiscal_mode_card_direct")
    fun setFiscalModeCardDirect(v: FiscalMode) = put("fiscal_mode_card_direct", v)
    fun getFiscalModeDogovor(): FiscalMode = mode("fiscal_mode_dogovor")
    fun setFiscalModeDogovor(v: FiscalMode) = put("fiscal_mode_dogovor", v)
    fun getFiscalCheckParams(): String = str("fiscal_check_params")
    fun setShowClientLate(v: Boolean) = put("show_client_late", v)
    fun setNpdDebtInfo(v: String) = put("npd_debt_info", v)
    fun setShowInputCustomMessage(v: Boolean) = put("show_input_custom_message", v)

    /** -1 = no stoyan, 0 = every stoyan (default), n > 0 = only stoyan n. */
    fun getNewOrderSoundSetting(): Int = int("new_order_sound", 0)
    /**
     * Stored as text such as "5,10", which waitTimes splits back into numbers.
     */
    fun setWaitingList(v: List<Int>) = put("waiting_list", v.joinToString(","))
    /** The order of the last do_Exit sent for the current order; -1 before any. */
    fun getLastExitOrderIdx(): Int = int("last_exit_order_idx", -1)
    fun setLastExitOrderIdx(v: Int) = put("last_exit_order_idx", v)
    /**
     * The whole response object is stored as a serialized Base64 blob under one key.
     */
    fun setClientChatMessages(v: PacketListClientChatMessagesResponse) = put("client_chat_messages", v)
    /**
     * Defaults to true, so chat messages are spoken until the key is set to false.
     */
    fun isSpeakChatMessages(): Boolean = sp.getBoolean("speak_chat_messages", true)
    /** Kept as "lat,lon,time"; null keeps the last known point. */
    fun saveLastPoint(p: ReportEkipCoordGPSPointRecord?) { if (p != null) put("last_point", "${p.lat},${p.lon},${p.time}") }
}
