/*
 * Keeps the taximeter trip state, the order fields and the GPS track. Each setter and state change
 * calls save, which rewrites all of them to the "gpsmeter" preferences, and restore reads them
 * back. Location updates from the GPS and network providers arrive every second on the main
 * looper. GPS points are added to the track only while the state is active. A daemon timer ticks
 * every second and sends the latest known points through session.reportCoords once the tick count
 * reaches the configured interval. release stops the timer and both listeners.
 */
package gps

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import org.slf4j.LoggerFactory
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.protocol.PacketReportEkipCoordsRequest
import taximeter.Taximeter
import java.util.Collections
import java.util.Timer
import java.util.TimerTask

typealias GpsPoint = PacketReportEkipCoordsRequest.PacketReportEkipCoordsRequestData.ReportEkipCoordGPSPointRecord

/**
 * Trip state and track of the current order, saved to the "gpsmeter" preferences on every change,
 * and the periodic coordinate report to the session.
 */
class GpsMeter(private val session: Session) {
    /**
     * Holds distances in meters and times in seconds, as given by the setter parameter names.
     */
    class PaidWaitingSettings {
        private var autoOffDistance = 0
        private var autoOffTime = 0
        fun setAutoOffDistance(meters: Int) { autoOffDistance = meters }
        fun setAutoOffTime(seconds: Int) { autoOffTime = seconds }
    }

    private val logger = LoggerFactory.getLogger(GpsMeter::class.java)
    private val store = session.getSharedPreferences("gpsmeter", Context.MODE_PRIVATE)
    private val locationManager = session.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val paidWaiting = PaidWaitingSettings()
    /**
     * Location callbacks and other threads touch this list. Iteration in save and restore is
     * wrapped in synchronized(track), as Collections.synchronizedList requires.
     */
    private val track: MutableList<GpsPoint> = Collections.synchronizedList(ArrayList())
    /**
     * Volatile because getState and isIdle read it without taking the object's lock.
     */
    @Volatile private var state = Taximeter.State.none
    private var tariff: Int? = null
    private var orderIdx = 0
    private var nameLogo = ""
    private var canStartWait = false
    private var canCancel = false
    private var detailedLogging = false
    /**
     * Written on the main looper and read on the timer thread, hence volatile.
     */
    @Volatile private var lastGps: GpsPoint? = null
    @Volatile private var lastNetwork: GpsPoint? = null
    /**
     * Touched only by the timer thread in report.
     */
    private var ticks = 0
    private val gpsListener = listener(true)
    private val networkListener = listener(false)
    /**
     * A daemon thread, so the timer does not keep the process alive.
     */
    private val timer = Timer("gps-report", true)

    init {
        // Missing permission or a missing provider is logged, not thrown, so the object is still
        // built and reports only what does arrive.
        requestUpdates(LocationManager.GPS_PROVIDER, gpsListener)
        requestUpdates(LocationManager.NETWORK_PROVIDER, networkListener)
        // Ticks every second; the interval is read each time since the server prefs come later.
        timer.schedule(object : TimerTask() {
            override fun run() = report()
        }, 1000L, 1000L)
    }

    fun getState(): Taximeter.State = state
    @Synchronized fun setState(s: Taximeter.State) { state = s; save() }
    fun isIdle(): Boolean = state == Taximeter.State.pause
    /**
     * Returns the live list, not a copy; a caller that iterates it should hold its lock.
     */
    fun getTrack(): MutableList<GpsPoint> = track
    fun getPaidWaitingSettings(): PaidWaitingSettings = paidWaiting
    fun setDetailedLogging(on: Boolean) { detailedLogging = on }

    /** Null means no order: its permissions go too. */
    @Synchronized fun setTariff(t: Int?) {
        tariff = t
        if (t == null) { canStartWait = false; canCancel = false }
        save()
    }
    @Synchronized fun setOrderIdx(idx: Int) { orderIdx = idx; save() }
    @Synchronized fun setNameLogo(logo: String) { nameLogo = logo; save() }
    @Synchronized fun setCanStartWait(can: Boolean) { canStartWait = can; save() }
    @Synchronized fun allowCancel() { canCancel = true; save() }

    /** From none a new trip begins with an empty track; from pause the trip goes on. */
    @Synchronized fun start() {
        // Only a start from none clears the track. Going from pause back to active keeps the
        // earlier points.
        if (state == Taximeter.State.none) track.clear()
        state = Taximeter.State.active
        logger.debug("start order=$orderIdx tariff=$tariff")
        save()
    }

    @Synchronized fun pause() {
        // Only active changes to pause; from none the state stays none, but it is still saved.
        if (state == Taximeter.State.active) state = Taximeter.State.pause
        save()
    }

    @Synchronized fun stop() {
        // The track is not cleared here; it stays stored until the next start from none.
        state = Taximeter.State.none
        canStartWait = false
        canCancel = false
        logger.debug("stop order=$orderIdx points=${track.size}")
        save()
    }

    @Synchronized fun restore() {
        // A stored name that is not a constant of Taximeter.State makes valueOf throw.
        state = Taximeter.State.valueOf(store.getString("state", null) ?: Taximeter.State.none.name)
        orderIdx = store.getInt("order_idx", 0)
        // A missing key means no tariff, matching save, which removes the key for null.
        tariff = if (store.contains("tariff")) store.getInt("tariff", 0) else null
        nameLogo = store.getString("logo", "") ?: ""
        canStartWait = store.getBoolean("can_start_wait", false)
        canCancel = store.getBoolean("can_cancel", false)
        synchronized(track) {
            track.clear()
            // The format is ';'-separated points of "lat,lon,time,speed,accuracy". An empty string
            // splits to [""], which the filter drops, giving an empty track. A malformed entry
            // throws from the index access or the number parsing.
            store.getString("track", "")!!.split(';').filter { it.isNotEmpty() }.forEach {
                val f = it.split(',')
                track.add(GpsPoint(f[0].toDouble(), f[1].toDouble(), f[2].toLong(), f[3].toFloat(), f[4].toFloat()))
            }
        }
        logger.debug("restore state=$state order=$orderIdx tariff=$tariff points=${track.size}")
    }

    fun release() {
        timer.cancel()
        locationManager.removeUpdates(gpsListener)
        locationManager.removeUpdates(networkListener)
    }

    private fun save() {
        // The text is built under the list's lock. Each save writes the whole track, so each GPS
        // point added while active rewrites every point stored so far.
        val text = synchronized(track) {
            track.joinToString(";") { "${it.lat},${it.lon},${it.time},${it.speed},${it.accuracy}" }
        }
        val e = store.edit()
        // A null tariff removes the key, so restore can tell "no tariff" from 0.
        tariff.let { if (it == null) e.remove("tariff") else e.putInt("tariff", it) }
        e.putString("state", state.name)
            .putInt("order_idx", orderIdx)
            .putString("logo", nameLogo)
            .putBoolean("can_start_wait", canStartWait)
            .putBoolean("can_cancel", canCancel)
            .putString("track", text)
            .apply()
    }

    private fun report() {
        // The interval is read on each tick, so a changed server value applies at once. With 30,
        // the report goes out on the 30th tick.
        if (++ticks < session.prefs.getIntervalSendGPS()) return
        val gps = lastGps
        val network = lastNetwork
        // With no point yet, ticks is not reset, so the first fix is reported at the next tick.
        if (gps == null && network == null) return
        ticks = 0
        try {
            // The exception is caught because an uncaught exception in a TimerTask cancels the
            // whole java.util.Timer.
            session.reportCoords(gps, network)
        } catch (e: Exception) {
            logger.error("reportCoords failed", e)
        }
    }

    /**
     * Shares the object's lock with the setters, so the state check and the track append see a
     * consistent state.
     */
    @Synchronized private fun onLocation(gps: Boolean, loc: Location) {
        val p = GpsPoint(loc.latitude, loc.longitude, loc.time, loc.speed, loc.accuracy)
        if (gps) lastGps = p else lastNetwork = p
        if (detailedLogging) logger.debug("${if (gps) "gps" else "network"} point $p")
        // Network points only feed the periodic report and never go into the track.
        if (gps && state == Taximeter.State.active) {
            track.add(p)
            save()
        }
    }

    private fun requestUpdates(provider: String, l: LocationListener) {
        try {
            // Updates arrive at most every 1000 ms with no minimum distance, delivered on the main
            // looper.
            locationManager.requestLocationUpdates(provider, 1000L, 0f, l, Looper.getMainLooper())
        } catch (e: SecurityException) {
            logger.error("No permission for $provider location", e)
        } catch (e: IllegalArgumentException) {
            logger.error("No $provider location provider", e)
        }
    }

    private fun listener(gps: Boolean) = object : LocationListener {
        override fun onLocationChanged(location: Location) = onLocation(gps, location)
        // Some Android versions still call this deprecated method, so it must be overridden, here
        // as a no-op.
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }
}
