package startup

import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import rhen.taxiandroid.ngui.TaxiApplication

object Startup {
    /**
     * ProcessLifecycleOwner reports ON_START/ON_STOP once androidx.startup's InitializationProvider has run
     * (on a device before Application.onCreate). Where it has not run, it is run here; it refuses lazy init.
     */
    fun start() {
        val app = TaxiApplication.getInstance()
        if (!AppInitializer.getInstance(app).isEagerlyInitialized(ProcessLifecycleInitializer::class.java)) {
            InitializationProvider().attachInfo(app, null)
        }
    }
}
