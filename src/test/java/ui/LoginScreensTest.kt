/*
 * Exercises the login path and the screens around it: the welcome form's input check and service
 * start, the vehicle and driver choice on frmAuth, the connecting screen closing, and the queue of
 * dispatcher messages. Tests press buttons on built activities. They then check either the packets
 * the server received or what the screen shows once the main looper has advanced.
 */
package ui

import android.os.Looper
import android.widget.RadioButton
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.*
import rhen.taxiandroid.protocol.PacketCreateSessionRequest
import rhen.taxiandroid.protocol.PacketLoginRequest
import java.time.Duration

class LoginScreensTest : ScreenTest() {
    @Test
    fun loginFromWelcomeReachesStandIn() {
        val w = open(frmWelcome::class.java)
        w.binding.nameInput.setText("abc")
        w.binding.emailInput.setText("1111")
        w.binding.firstButton.performClick()
        // A non-numeric callsign stops at the form: the error shows in label4 and no service is
        // started.
        assertEquals("Позывной должен быть числом", w.binding.label4.text.toString())
        assertNull(shadowOf(app).nextStartedService)
        w.binding.nameInput.setText("101")
        w.binding.firstButton.performClick()
        // With a numeric callsign the click starts the Session service, and the create-session
        // request is then expected to carry the typed 101 and 1111.
        assertEquals(Session::class.java.name, shadowOf(app).nextStartedService.component?.className)
        startSession(null)
        received(PacketCreateSessionRequest::class.java) { it.pozivnoy == 101 && it.password == "1111" }
    }

    @Test
    fun authChoosesVehicleAndDriver() {
        // Callsign 202 and password 2222 are put in prefs before the session starts, and the
        // request checked below carries 202.
        app.prefs.setPozivnoy(202)
        app.prefs.setPassword("2222")
        startSession(null)
        val a = open(frmAuth::class.java, started(frmAuth::class.java))
        assertEquals("Выберите автомобиль и водителя", a.binding.label5.text.toString())
        // Radio buttons are found by tag: tag 2 and tag 5 must become vehicleId 2 and driverId 5
        // in the request, with the typed pin as pincode.
        a.binding.getRoot().findViewWithTag<RadioButton>(2).performClick()
        a.binding.getRoot().findViewWithTag<RadioButton>(5).performClick()
        a.binding.nameInput.setText("4321")
        a.binding.firstButton.performClick()
        received(PacketCreateSessionRequest::class.java) { it.pozivnoy == 202 && it.vehicleId == 2 && it.driverId == 5 && it.pincode == "4321" }
        // A login request must follow the session request, after which the session reports its
        // connecting form open.
        received(PacketLoginRequest::class.java)
        await { session.connectingFormOpen }
    }

    @Test
    fun connectingClosesWhenStoyansArrive() {
        startSession()
        session.showConnectingForm()
        val c = open(frmConnecting::class.java, started(frmConnecting::class.java))
        assertFalse(c.isFinishing)
        server.command("stoyans")
        // Each poll advances the main looper by 500 ms, so the screen can finish only once delayed
        // work on the looper has run.
        await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); c.isFinishing }
    }

    @Test
    fun messagesShownInTurn() {
        startSession()
        server.command("message 0 Внимание Первое")
        server.command("message 3 Важно Второе сообщение")
        // Two messages queue up, and the screen shows them one at a time, caption in label1 and
        // text in label2.
        await { session.getPendingMessages().size == 2 }
        val m = open(frmMessage::class.java, started(frmMessage::class.java))
        with(m.binding) {
            assertEquals("Внимание: Первое", "${label1.text}: ${label2.text}")
            firstButton.performClick()
            assertEquals("Важно: Второе сообщение", "${label1.text}: ${label2.text}")
            // Tapping the root does not close the second message. Only 180 seconds of looper time
            // do, and the pending queue is empty afterwards.
            getRoot().performClick()
            assertFalse(m.isFinishing)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180))
        }
        assertTrue(m.isFinishing)
        assertTrue(session.getPendingMessages().isEmpty())
    }
}
