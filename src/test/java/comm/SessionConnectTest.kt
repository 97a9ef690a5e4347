/*
 * Tests of how a Session connects, creates a session on the dispatch server and logs in, and of
 * each create-session return code. Each test logs in through the SessionTest helper and reads
 * packets the test dispatch server received. One test restarts that server with an extra driver
 * record, then points the settings at its new port. Others cover an event that rides in the login,
 * settings read back after login, a reply timeout that forces a reconnect, and an unknown packet
 * type.
 */
package comm

import app.notification.AppPreferences.TempCredentials
import core.EventStore
import dispatch.DispatchServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import rhen.taxiandroid.ngui.frmAuth
import rhen.taxiandroid.ngui.frmConnecting
import rhen.taxiandroid.ngui.frmWelcome
import rhen.taxiandroid.protocol.PacketClientEventRequest
import rhen.taxiandroid.protocol.PacketCreateSessionRequest
import rhen.taxiandroid.protocol.PacketFCMTokenRequest
import rhen.taxiandroid.protocol.PacketLoginRequest
import rhen.taxiandroid.protocol.PacketVersionInfoRequest
import support.SessionTest
import java.io.File

class SessionConnectTest : SessionTest() {
    @Test
    fun connectsCreatesSessionWithTempCredentialsAndLogsIn() {
        // Temporary credentials differ from the 999/"x" stored by startSession, so the create
        // request shows which pair was used.
        app.prefs.setTempCredentials(TempCredentials(101, "1111"))
        startSession(999, "x")
        started(frmConnecting::class.java)
        val create = received(PacketCreateSessionRequest::class.java)
        assertEquals(101 to "1111", create.pozivnoy to create.password)
        assertTrue(app.prefs.getSessionKey().isNotEmpty())
        // After a successful create, the temporary pair becomes the stored callsign and password,
        // and the temporary slot is cleared.
        assertEquals(101 to "1111", app.prefs.getPozivnoy() to app.prefs.getPassword())
        assertNull(app.prefs.getTempCredentials())
        val login = received(PacketLoginRequest::class.java)
        // A login with no pending event sends "nop" together with the new session key.
        assertEquals(listOf(101, "nop", app.prefs.getSessionKey()), listOf(login.pozivnoy, login.event, login.sessionKey))
    }

    @Test
    fun createSessionOtherRetcodes() {
        val data = File.createTempFile("dispatch", ".txt")
        data.deleteOnExit()
        // Appends a record for driver 303, whose create-session answer differs from the default
        // data's.
        data.writeText(File("stubs/dispatch/dispatch.txt").readText() + "\ndriver|303|3333|1:A,2:B|\n")
        server.stop()
        server = DispatchServer(data.path).start()
        // startServer saved the first server's port, so the setting must be rewritten for the new
        // one.
        app.getSharedPreferences("settings", 0).edit().putInt("port", server.port).commit()
        startSession()
        session.createSession(202, "2222", 0, 0, "")
        // Callsign 202 opens frmAuth carrying return code 3.
        assertEquals(3, started(frmAuth::class.java).getIntExtra(frmAuth.getExtraRetCode(), 0))
        assertEquals(2, session.getVehicles().size)
        session.createSession(303, "3333", 0, 0, "")
        assertEquals("Ошибка! Выберите автомобиль и водителя", started(frmWelcome::class.java).getStringExtra("ext_error_message"))
        // The failed 303 attempt leaves the logged-in callsign 101 unchanged.
        assertEquals(101, app.prefs.getPozivnoy())
        app.prefs.setTempCredentials(TempCredentials(101, "bad"))
        session.createSession(101, "bad", 0, 0, "")
        val w = started(frmWelcome::class.java)
        assertEquals("Ошибка! Неверный позывной или пароль", w.getStringExtra("ext_error_message"))
        assertEquals("bad", w.getStringExtra("ext_password"))
        // A wrong password clears callsign, password and session key, not only the temporary pair.
        assertEquals(listOf(0, "", ""), listOf(app.prefs.getPozivnoy(), app.prefs.getPassword(), app.prefs.getSessionKey()))
        assertNull(app.prefs.getTempCredentials())
    }

    @Test
    fun pendingEventRidesAlongInLoginAndIsCleared() {
        EventStore(app).save(PacketClientEventRequest("do_Exit", 512))
        startSession()
        // The stored event and its order id travel in the login as one "event;orderid" string.
        assertEquals("do_Exit;512", received(PacketLoginRequest::class.java).event)
        assertNull(session.getLastEvent())
        // Both the session's copy and the stored copy are cleared once sent.
        assertNull(EventStore(app).load())
    }

    @Test
    fun prefsAppliedAndReadBack() {
        startSession()
        assertEquals(listOf(1, 2), app.prefs.getDistricts().map { it.idx })
        assertTrue(app.prefs.isShowNearest())
        val list = session.getStoyanListWithTotal()
        // A total entry with idx -1 is added after the real stoyans; its orderCount here is 2.
        assertEquals(listOf(1, 2, -1), list.map { it.idx })
        assertEquals(2, list.last().orderCount)
        assertEquals(2.5, session.getDistanceToStoyan())
        assertEquals("734521098765", app.prefs.getFcmSenderId())
        received(PacketFCMTokenRequest::class.java)
    }

    @Test
    fun replyTimeoutReconnectsAndLogsInAgain() {
        startSession()
        // Clearing received packets makes the login checked below one caused by the reconnect.
        server.received.clear()
        // The stand-in answers under its own lock: holding it keeps the reply back past reply_timeout.
        synchronized(server) { assertFalse(session.getCreditInfo().isSuccessful) }
        received(PacketLoginRequest::class.java)
        received(PacketVersionInfoRequest::class.java)
        // connectingFormOpen is awaited, as in startSession, before a request is made again.
        await { session.connectingFormOpen }
        assertTrue(session.getCreditInfo().isSuccessful)
    }

    @Test
    fun unknownPacketTypeIsSkipped() {
        startSession()
        server.received.clear()
        server.command("raw 9999")
        // A successful request after the unknown packet shows the connection kept working.
        assertTrue(session.getCreditInfo().isSuccessful)
        // No new login means the unknown type did not cause a reconnect.
        assertFalse(server.received.any { it is PacketLoginRequest })
    }
}
