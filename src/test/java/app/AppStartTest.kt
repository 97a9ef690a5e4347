/*
 * Robolectric tests of TaxiApplication startup and of a session that runs across restarts and
 * background moves. startApp builds a second TaxiApplication in a chosen process name and runs its
 * onCreate, so the main and ":remote" cases can be compared. Other tests drive the process
 * lifecycle by hand to check the cost overlay. They also check that the push token is renewed,
 * that client state and a pending event outlive a destroyed session, and how settings read back.
 */
package app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.messaging.FirebaseMessaging
import logs.LogSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import res.AppStrings
import rhen.taxiandroid.ngui.TaxiApplication
import rhen.taxiandroid.ngui.frmWelcome
import rhen.taxiandroid.protocol.PacketClientEventRequest
import rhen.taxiandroid.protocol.PacketFCMTokenRequest
import support.SessionTest

class AppStartTest : SessionTest() {
    /**
     * Channel ids are read from string resources each time, so they always match what the app
     * registers.
     */
    private val channels get() = listOf(AppStrings.main_channel_id, AppStrings.silent_channel_id).map { app.getString(it) }
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    /** A second TaxiApplication started as the system would in a process of that name; channels deleted first. */
    private fun startApp(process: String) = TaxiApplication().also {
        // Deleting both channels first means the checks after startApp see only what this onCreate
        // created, not channels left by the shared test application.
        channels.forEach { nm.deleteNotificationChannel(it) }
        ShadowApplication.setProcessName(process)
        // attachBaseContext is protected, so it is called by reflection, giving the new instance
        // the test application's base context.
        ReflectionHelpers.callInstanceMethod<Any>(it, "attachBaseContext", ClassParameter.from(Context::class.java, app.baseContext))
        it.onCreate()
        // The process name is set back so that later code in the same test runs as the main
        // process again.
        ShadowApplication.setProcessName(app.packageName)
    }

    @Test
    fun mainProcessSetsUpAndReportsTwoLastExitReasons() {
        // Set before startup, because the assertion below reads the tracker's logged output.
        LogSettings.getInstance().setLevel(2)
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        // Three exit records are added in the order crash, signaled, low memory.
        for (r in listOf(ApplicationExitInfo.REASON_CRASH, ApplicationExitInfo.REASON_SIGNALED, ApplicationExitInfo.REASON_LOW_MEMORY))
            am.addApplicationExitInfo(app.packageName, 0, r, 0)
        val a = startApp(app.packageName)
        listOf(a.prefs, a.soundPlayer, a.tracker).forEach(::assertNotNull)
        channels.forEach { assertNotNull(nm.getNotificationChannel(it)) }
        // Only the last two added are expected, newest first: LOW_MEMORY (3), then SIGNALED (2).
        // CRASH, added first, is left out.
        assertEquals("analytics: exit_reasons = 3 (LOW_MEMORY) / 0 (UNKNOWN) ; 2 (SIGNALED) / 0 (UNKNOWN) ; ",
            ShadowLog.getLogsForTag("AnalyticsTracker").last { "exit_reasons" in it.msg }.msg)
    }

    @Test
    fun secondaryProcessSetsUpNothing() {
        val a = startApp(app.packageName + ":remote")
        // prefs is lateinit, so reading it throws. That shows onCreate in a ":remote" process
        // never assigned it.
        assertThrows(UninitializedPropertyAccessException::class.java) { a.prefs }
        channels.forEach { assertNull(nm.getNotificationChannel(it)) }
    }

    @Test
    fun overlayShownInBackgroundOnlyWhileMeterRuns() {
        // Without overlay permission no overlay could be shown, and the empty checks below would
        // prove nothing.
        ShadowSettings.setCanDrawOverlays(true)
        val s = startSession()
        // The cast lets the test push ON_START and ON_STOP itself instead of waiting for real
        // activity changes.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Lists the views added through the session's WindowManager, which is where the overlay
        // appears.
        fun views() = Shadow.extract<ShadowWindowManagerImpl>(s.getSystemService(WindowManager::class.java)).views
        fun moveTo(event: Lifecycle.Event) = lifecycle.handleLifecycleEvent(event)
        moveTo(Lifecycle.Event.ON_START)
        s.setOverlayCost("350 руб.", Color.GREEN)
        // Going to the background with a cost set but no running meter must add no overlay.
        moveTo(Lifecycle.Event.ON_STOP)
        assertTrue(views().isEmpty())
        moveTo(Lifecycle.Event.ON_START)
        s.gpsMeter.start()
        moveTo(Lifecycle.Event.ON_STOP)
        // Exactly one overlay once the meter runs and the process is in the background.
        val overlay = views().single() as ViewGroup
        val cost = (0 until overlay.childCount).map { overlay.getChildAt(it) }.filterIsInstance<TextView>().single()
        assertEquals("350 руб." to Color.GREEN, cost.text.toString() to cost.currentTextColor)
        // Clears queued activity starts, so started() below finds the one caused by the click.
        shadowOf(app).clearNextStartedActivities()
        overlay.performClick()
        started(frmWelcome::class.java)
        moveTo(Lifecycle.Event.ON_START)
        // Returning to the foreground removes the overlay.
        assertTrue(views().isEmpty())
    }

    @Test
    fun pushTokenSentAfterLoginAndRenewedForChangedSenderId() {
        // The token is read before the session starts, so it can be compared with the one sent
        // after login.
        val push = TaxiApplication.createPushClient("734521098765").get(FirebaseMessaging::class.java)
        val old = push.token.result
        // A registered sender id different from the one the server supplies forces a new token.
        app.prefs.setRegisteredFcmSenderId("111")
        startSession()
        assertNotEquals(old, received(PacketFCMTokenRequest::class.java).token)
        // Afterwards the registered id is the server's sender id, so the next start does not renew
        // again.
        await { app.prefs.getRegisteredFcmSenderId() == "734521098765" }
    }

    @Test
    fun clientStateAndPendingEventSurviveNewSession() {
        startSession()
        // Puts the driver in state 6 on order 501 with message "Еду".
        server.command("state 6 501 Еду")
        server.command("message 0 Диспетчер Ок") // handled after the state change is saved
        // Waiting for the pending message proves the earlier state push was handled and saved.
        await { session.getPendingMessages().isNotEmpty() }
        session.setLastEvent(PacketClientEventRequest("do_Exit", 501))
        server.stop()
        session.onDestroy()
        // Passing null stores no credentials and waits for no login, so the asserted values can
        // only come from what the first session saved.
        val s = startSession(null)
        assertEquals(501 to "Еду", s.clientState.getOrderRecord().idx to s.clientState.message)
        assertEquals("do_Exit" to 501, s.getLastEvent()!!.event to s.getLastEvent()!!.orderid)
    }

    @Test
    fun settingsReadBackUnderOtherNames() {
        startSession()
        server.command("offer 501")
        // waitTimes is filled once the offer push is handled, so the asserts after it read
        // settings already applied.
        await { app.prefs.waitTimes == listOf(5, 10, 15) }
        assertTrue(app.prefs.isShowNearest())
        assertEquals(listOf(1, 2), app.prefs.getDistricts().map { it.idx })
        assertEquals(1, app.prefs.getDistrict().idx)
    }
}
