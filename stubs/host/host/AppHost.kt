// A host stand-in, not a test: Robolectric plays the device. It creates the application, starts what a device
// would, types the callsign and password on frmWelcome and taps Login, then for the given seconds starts each
// service and activity the app asks for and prints each screen (name and visible texts) as it opens
// and again whenever the texts on top change. Run: see README.md.
package host

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import rhen.taxiandroid.comm.Session
import rhen.taxiandroid.ngui.frmWelcome
import java.time.Duration
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class AppHost {
    private class Screen(val c: ActivityController<out Activity>, val caller: Activity?, val requestCode: Int) {
        var resumed = true
    }

    private val screens = ArrayList<Screen>()
    private var lastShown = ""

    @Test
    fun run() {
        val seconds = System.getProperty("host.seconds", "60").toLong()
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("host", "localhost").putInt("port", System.getProperty("host.port", "9090").toInt()).commit()
        val welcome = open(Intent(app, frmWelcome::class.java), -1) as frmWelcome
        welcome.binding.nameInput.setText(System.getProperty("host.callsign", "101"))
        welcome.binding.emailInput.setText(System.getProperty("host.password", "1111"))
        welcome.binding.firstButton.performClick()
        // Activities started from anywhere, with their request codes (one list shared by all shadows).
        val started = shadowOf(welcome)
        var service: ServiceController<Session>? = null
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            while (shadowOf(app).nextStoppedService != null) { service?.destroy(); service = null }
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                service = Robolectric.buildService(Session::class.java, intent).create().startCommand(0, 1)
            }
            closeFinished()
            while (true) {
                val next = started.nextStartedActivityForResult ?: break
                open(next.intent, next.requestCode)
            }
            closeFinished()
            screens.lastOrNull()?.let { show(it.c.get()) }
            Thread.sleep(100)
        }
        service?.destroy()
    }

    private fun open(intent: Intent, requestCode: Int): Activity {
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            val i = screens.indexOfFirst { it.c.get().javaClass.name == intent.component?.className }
            if (i >= 0) screens.drop(i).forEach { it.c.get().finish() }
            closeFinished()
        }
        val top = screens.lastOrNull()
        if (top != null && top.resumed) top.c.pause().stop().also { top.resumed = false }
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val c = Robolectric.buildActivity(cls, intent).setup()
        screens += Screen(c, top?.c?.get(), requestCode)
        show(c.get())
        return c.get()
    }

    /** Destroys finished screens (handing results to their callers) and resumes the one left on top. */
    private fun closeFinished() {
        for (s in screens.filter { it.c.get().isFinishing }.asReversed()) {
            screens.remove(s)
            if (s.resumed) s.c.pause().stop()
            val done = shadowOf(s.c.get())
            if (s.requestCode >= 0) s.caller?.let { shadowOf(it).callOnActivityResult(s.requestCode, done.resultCode, done.resultIntent) }
            s.c.destroy()
            println("-- ${s.c.get().javaClass.simpleName} closed")
        }
        screens.lastOrNull()?.takeIf { !it.resumed }?.let { it.c.restart().resume(); it.resumed = true }
    }

    /** Prints the screen's name and visible texts when they differ from the last printed. */
    private fun show(a: Activity) {
        val s = "== ${a.javaClass.simpleName}: " + texts(a.findViewById(android.R.id.content)).joinToString(" | ")
        if (!a.isFinishing && s != lastShown) println(s)
        lastShown = s
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotEmpty() && v.transformationMethod !is PasswordTransformationMethod -> listOf(v.text.toString())
        else -> emptyList()
    }
}

/** Args (or system properties host.*): callsign password seconds [port]. */
fun main(args: Array<String>) {
    listOf("callsign", "password", "seconds", "port").forEachIndexed { i, k -> args.getOrNull(i)?.let { System.setProperty("host.$k", it) } }
    val result = JUnitCore.runClasses(AppHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
