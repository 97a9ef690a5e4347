/*
 * Application subclass that does setup only in the main process: it builds the preferences, sound
 * player and analytics tracker, registers notification channels and calls Startup.start().
 * Secondary processes are recognised by a colon in the process name and skip all of this, so their
 * lateinit fields stay unset. Process-wide ON_START and ON_STOP events hide or show the session
 * overlay. The companion keeps the single instance, finds the process name on every API level and
 * lazily creates one named FirebaseApp for push. At startup, exit records kept by the system are
 * condensed and reported to the tracker.
 */
package rhen.taxiandroid.ngui

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import app.notification.AnalyticsTracker
import app.notification.AppPreferences
import app.notification.NotificationChannels
import app.notification.SoundPlayer
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import org.slf4j.LoggerFactory
import res.AppStrings
import rhen.taxiandroid.comm.Session
import startup.Startup

class TaxiApplication : Application(), LifecycleObserver {
    /**
     * Assigned only in onCreate of the main process, like tracker and soundPlayer. Reading any of
     * them in another process throws UninitializedPropertyAccessException.
     */
    lateinit var prefs: AppPreferences
        private set

    lateinit var tracker: AnalyticsTracker
        private set

    lateinit var soundPlayer: SoundPlayer
        private set

    private fun logHistoricalExitReasons() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val exitReasons: List<ApplicationExitInfo>? =
                    am.getHistoricalProcessExitReasons("lime.taxi.driver.id87", 0, 30)
                exitReasons?.let {
                    try {
                        var exitReasonsFormat = ""
                        // Only the two newest records are condensed, and the full list goes to the
                        // debug log below.
                        val takeReasons = it.take(2)
                        for (reason in takeReasons) {
                            val regex = Regex("reason=(\\d+) \\((.*?)\\)")
                            val regexSubReason = Regex("subreason=(\\d+) \\((.*?)\\)")
                            val reasonRes = regex.find(reason.toString())
                            val subReasonRes = regexSubReason.find(reason.toString())
                            // Each record's toString is searched for "reason=N (TEXT)" and
                            // "subreason=N (TEXT)". Splitting the whole match on "=" keeps "N
                            // (TEXT)", so one entry reads "N (TEXT) / M (TEXT) ; ". A missing
                            // match adds the text null.
                            exitReasonsFormat += reasonRes?.groupValues?.firstOrNull()?.split("=")?.lastOrNull()
                                .toString() + " / " + subReasonRes?.groupValues?.firstOrNull()?.split("=")
                                ?.lastOrNull() + " ; "
                        }
                        // The inner catch stops a parse or report failure from skipping the debug
                        // log line below.
                        tracker.reportExitReasons(exitReasonsFormat)
                    } catch (e: Exception) {
                        LoggerFactory.getLogger(TaxiApplication::class.java).debug("error parse reason for AppMetrica $e")
                    }
                    LoggerFactory.getLogger(TaxiApplication::class.java).debug(exitReasons.toString())
                }
            }
        } catch (e: Exception) {
            LoggerFactory.getLogger(TaxiApplication::class.java).debug("error logHistoricalProcessExitReasons $e")
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installed before onCreate, so that classes in secondary dex files can be loaded on
        // devices without native multidex.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        val processName = currentProcessName()
        // Processes declared as ":name" are named "package:name". An empty name from a failed
        // lookup has no colon and is treated as the main process.
        if (processName.contains(":")) {
            //Второстепенные процессы приложения, ничего не создаем
        } else {
            //дальше код для основного процесса приложения
            AnalyticsTracker.initialize(this)
            prefs = AppPreferences(this)
            // prefs must exist first, because the sound player is built from its sound settings.
            soundPlayer = SoundPlayer(prefs.soundSettings)
            Startup.start()
            LoggerFactory.getLogger(TaxiApplication::class.java).debug("Application started")
            NotificationChannels.createChannels(this)
            tracker = AnalyticsTracker(this)
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
            // Must stay after tracker is assigned, because the exit-reason report uses it.
            logHistoricalExitReasons()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        // Runs when the process as a whole goes to the background. A null session means nothing is
        // shown.
        Session.getInstance()?.showOverlayIfNeeded()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        Session.getInstance()?.hideOverlay()
    }

    companion object {
        /**
         * Set in init during construction, so getInstance works in every process, even where
         * onCreate skipped setup.
         */
        private lateinit var instance: TaxiApplication

        fun getInstance(): TaxiApplication {
            return instance
        }

        fun currentProcessName(): String {
            // From API 28 the public method is used. Older versions call hidden ActivityThread
            // methods by reflection, and any failure gives an empty string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName()

            return try {
                val activityThread = Class.forName("android.app.ActivityThread")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    val getProcessName = activityThread.getDeclaredMethod("currentProcessName")
                    return getProcessName.invoke(null) as String
                } else {
                    // Before API 18 only the package name is available. It has no colon, so it
                    // counts as the main process.
                    val getProcessName = activityThread.getDeclaredMethod("currentPackageName")
                    return getProcessName.invoke(null) as String
                }
            } catch (ignored: Exception) {
                return ""
            }
        }

        private var pushClient: FirebaseApp? = null

        fun createPushClient(senderId: String): FirebaseApp {
            // Locking on the companion means concurrent first calls build a single FirebaseApp.
            // Later calls return it and ignore their senderId.
            synchronized(this) {
                if (pushClient == null) {
                    val app = getInstance()
                    val options = FirebaseOptions.Builder()
                        .setApplicationId(app.getString(AppStrings.push_application_id))
                        .setGcmSenderId(senderId)
                        .setApiKey(app.getString(AppStrings.push_api_key))
                        .setProjectId(app.getString(AppStrings.push_project_id))
                        .build()
                    // Initialised under its own name, so it is kept apart from any default
                    // FirebaseApp.
                    pushClient = FirebaseApp.initializeApp(
                        app, options, "lime.taxi.driver.id87"
                    )
                }
                return requireNotNull(pushClient)
            }
        }
    }

    init {
        instance = this
    }
}
