// The analytics service can't be had and the code names no library: each event goes to the app's log (slf4j logger).
package app.notification

import org.slf4j.LoggerFactory
import android.content.Context

/**
 * The context parameter is accepted but not kept; every tracking call ends up as one info line on
 * the shared companion logger.
 */
class AnalyticsTracker(context: Context) {
    companion object {
        private val logger = LoggerFactory.getLogger(AnalyticsTracker::class.java)
        /**
         * Logs the package name at info level; it needs no instance, so it can run before any
         * tracker exists.
         */
        fun initialize(context: Context) = logger.info("analytics: initialize ${context.packageName}")
    }

    /**
     * The " = value" suffix is added only when value is non-null. For example, trackConnect() logs
     * "analytics: connect", and trackMeetOrderForAuto(true) logs "analytics: meet_order_for_auto =
     * true".
     */
    private fun event(name: String, value: Any? = null) = logger.info("analytics: $name" + (value?.let { " = $it" } ?: ""))

    /**
     * The reasons string is logged as given, with no parsing or trimming.
     */
    fun reportExitReasons(reasons: String) = event("exit_reasons", reasons)
    fun trackPredlag() = event("predlag")
    fun trackReservPredlag() = event("reserv_predlag")
    fun trackConnect() = event("connect")
    fun trackReconnect() = event("reconnect")
    fun trackMeetOrderForAuto(on: Boolean) = event("meet_order_for_auto", on)
    fun trackPredvarOrderForAuto(on: Boolean) = event("predvar_order_for_auto", on)
    fun trackEkipList() = event("ekip_list")
    fun trackOrderCancel() = event("order_cancel")
    fun trackFreeOrderTaken() = event("free_order_taken")
    fun trackStoyanCheckIn() = event("stoyan_check_in")
    fun trackStoyanCheckOut() = event("stoyan_check_out")
    fun trackStoyanFinish() = event("stoyan_finish")
    fun trackPredvarCancel() = event("predvar_cancel")
    fun trackPredvarSuccess() = event("predvar_success")
}
