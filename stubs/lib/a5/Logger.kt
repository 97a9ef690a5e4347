// Stand-in for an obfuscated slf4j-style logging library: c_2 = LoggerFactory (i = getLogger(Class)),
// b_2 = Logger. Writes through android.util.Log, filtered by logs.LogSettings' level, and appends
// to a daily file in LogSettings' folder when one is set.
package a5

import android.util.Log
import logs.LogSettings
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object c_2 {
    @JvmStatic
    fun i(c: Class<*>): b_2 = b_2(c.simpleName)
}

class b_2(private val tag: String) {
    fun d(msg: String) = log(Log.DEBUG, msg, null)
    fun j(msg: String) = log(Log.INFO, msg, null)
    fun c(msg: String, t: Throwable) = log(Log.ERROR, msg, t)
    fun i(msg: String, t: Throwable) = log(Log.WARN, msg, t)
    fun error(msg: String) = log(Log.ERROR, msg, null)
    fun a(format: String, x: Any?, y: Any?) {
        if (b()) d(format.replaceFirst("{}", x.toString()).replaceFirst("{}", y.toString()))
    }
    fun b(): Boolean = LogSettings.getInstance().lvl >= 2

    private fun log(prio: Int, msg: String, t: Throwable?) {
        val s = LogSettings.getInstance()
        if (s.lvl < when (prio) { Log.DEBUG -> 2; Log.INFO -> 1; else -> 0 }) return
        val text = if (t == null) msg else msg + "\n" + Log.getStackTraceString(t)
        Log.println(prio, tag, text)
        val dir = s.dir ?: return
        try {
            val now = Date()
            synchronized(s) {
                File(dir).mkdirs()
                File(dir, "log_" + SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".txt").appendText(
                    SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + "VDIWE"[prio - 2] + "/$tag: $text\n")
            }
        } catch (_: Exception) {
        }
    }
}
