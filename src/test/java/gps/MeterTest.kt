/*
 * Tests the GPS meter together with a Session: starting on a waiting order, stopping on cancel,
 * restoring after a restart, and when points are sent. onOrderWithMeter sets the start type, puts
 * the driver on order 501 and allows waiting with tariff 1, then waits for the meter to run.
 * simulateGps feeds a location to the session's LocationManager. The last two tests check sending
 * against login state, one after restarting the server with a one-second GPS interval.
 */
package gps

import android.location.Location
import android.location.LocationManager
import core.StateStore
import dispatch.DispatchServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.frmConnecting
import rhen.taxiandroid.ngui.frmToMainForm
import rhen.taxiandroid.protocol.PacketClientEventRequest
import rhen.taxiandroid.protocol.PacketReportEkipCoordsRequest
import support.SessionTest
import taximeter.Taximeter
import java.io.File

class MeterTest : SessionTest() {
    /** Logged in, on order 501 (tariff 0), whose waiting becomes allowed with tariff 1: start type 3 starts the meter. */
    private fun onOrderWithMeter(): Session {
        val s = startSession()
        // Set before the order pushes, so the canwait push finds the start type already in place.
        app.prefs.setStartTaxWaitType(3)
        server.command("state 6 501")
        server.command("orderinfoadd 501 canwait=1 tariff=1")
        await { s.gpsMeter.getState() == Taximeter.State.active }
        return s
    }

    private fun simulateGps(lat: Double, lon: Double) = shadowOf(session.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() })

    @Test
    fun waitingAllowedStartsMeterWithOrdersTariff() {
        onOrderWithMeter()
        val store = app.getSharedPreferences("gpsmeter", 0)
        // The meter's own preferences store records the order's tariff 1 and order 501.
        assertEquals(1 to 501, store.getInt("tariff", -1) to store.getInt("order_idx", 0))
    }

    @Test
    fun cancelOrderStopsMeterAndFinishesTrip() {
        val s = onOrderWithMeter()
        s.cancelOrderAsync()
        received(PacketClientEventRequest::class.java) { it.event == "do_Exit" && it.orderid == 501 }
        assertEquals(Taximeter.State.none, s.gpsMeter.getState())
        // The stored state is 0, so a restart finds no trip to resume.
        assertEquals(0, Session.ClientState().also { StateStore(app).load(it) }.state)
    }

    @Test
    fun restartWithRunningMeterRestoresItInsteadOfConnectingForm() {
        // Once the taximeter is started, the meter counts as running when the session is
        // destroyed.
        onOrderWithMeter().startTaxometer(false)
        server.stop()
        session.onDestroy()
        shadowOf(app).clearNextStartedActivities()
        val s = startSession(null)
        assertEquals(Taximeter.State.active, s.gpsMeter.getState())
        // Drains every queued activity start, so both the presence and the absence checks see them
        // all.
        val opened = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }.toList()
        assertTrue(frmToMainForm::class.java.name in opened && frmConnecting::class.java.name !in opened)
    }

    @Test
    fun locationsReachDispatchAtServersIntervalWhileLoggedIn() {
        val data = File.createTempFile("dispatch", ".txt").apply { deleteOnExit() }
        // The interval is changed from 30 to 1, so a point is sent within the await timeout.
        data.writeText(File("stubs/dispatch/dispatch.txt").readText().replace("|gps=30|", "|gps=1|"))
        server.stop()
        server = DispatchServer(data.path).start()
        // startServer saved the old server's port, so the setting is rewritten for the new one.
        app.getSharedPreferences("settings", 0).edit().putInt("port", server.port).commit()
        startSession()
        simulateGps(55.75, 37.62)
        await { server.received.any { it is PacketReportEkipCoordsRequest && it.data.gps?.lat == 55.75 } }
    }

    @Test
    fun lastPointSavedButNotSentWhenNotLoggedIn() {
        // The one-second interval is set here, because this test keeps the default server data.
        app.prefs.setIntervalSendGPS(1)
        startSession(null) // no credentials: never logged in
        simulateGps(55.75, 37.62)
        // The point is saved as text starting with "lat,lon,".
        await { app.getSharedPreferences("settings", 0).getString("last_point", "")!!.startsWith("55.75,37.62,") }
        // With no login, no coordinate report reaches the server.
        assertTrue(server.received.none { it is PacketReportEkipCoordsRequest })
    }
}
