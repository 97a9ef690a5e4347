package support

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.LiveData
import dispatch.DispatchServer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import rhen.taxiandroid.comm.ChatHelper
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.protocol.PacketVersionInfoRequest

/** A dispatch stand-in on a free loopback port and the app's settings pointing at it; login() starts a real Session. */
@RunWith(RobolectricTestRunner::class)
abstract class SessionTest {
    lateinit var server: DispatchServer
    val app get() = RuntimeEnvironment.getApplication() as TaxiApplication
    private var controller: ServiceController<Session>? = null
    val session: Session get() = controller!!.get()

    @Before
    fun startServer() {
        deliverDroppedChatPost()
        server = DispatchServer().start()
        app.getSharedPreferences("settings", 0).edit().putString("host", "localhost").putInt("port", server.port)
            .putInt("reply_timeout", 2000).putInt("reconnect_pause", 200).commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @After
    fun stopAll() {
        controller?.destroy()
        server.stop()
    }

    /**
     * A chat value that a session thread posted as the last test ended was dropped with that test's main looper
     * queue, and LiveData posts nothing more while a value is pending: deliver it now.
     */
    private fun deliverDroppedChatPost() {
        val live = ChatHelper.getMessagesLiveData()
        fun field(name: String) = LiveData::class.java.getDeclaredField(name).apply { isAccessible = true }
        if (field("mPendingData").get(live) !== field("NOT_SET").get(null)) (field("mPostValueRunnable").get(live) as Runnable).run()
    }

    /** Creates the Session service as the system would; with a callsign, waits until it is logged in. */
    fun startSession(callsign: Int? = 101, password: String = "1111"): Session {
        if (callsign != null) {
            app.prefs.setPozivnoy(callsign)
            app.prefs.setPassword(password)
        }
        controller = Robolectric.buildService(Session::class.java).create()
        if (callsign != null) await { server.received.any { it is PacketVersionInfoRequest } && session.connectingFormOpen }
        return session
    }

    /** Runs the main looper until the condition holds (the session thread posts to it). */
    fun await(timeoutMs: Long = 5000, cond: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        fail("condition not met in $timeoutMs ms")
    }

    /** Waits for the app to start an activity of that class; the other started ones are skipped. */
    fun started(cls: Class<out Activity>, timeoutMs: Long = 5000): Intent {
        var found: Intent? = null
        await(timeoutMs) {
            while (found == null) {
                val i = shadowOf(app).nextStartedActivity ?: break
                if (i.component?.className == cls.name) found = i
            }
            found != null
        }
        return found!!
    }

    /** Waits for the stand-in to receive a packet of that class matching pred. */
    fun <T> received(cls: Class<T>, timeoutMs: Long = 5000, pred: (T) -> Boolean = { true }): T =
        server.waitFor(cls, timeoutMs, pred) ?: throw AssertionError("${cls.simpleName} not received")
}
