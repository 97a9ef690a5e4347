/*
 * Filters a list of package names down to those installed. It keeps the input order and treats
 * PackageManager.NameNotFoundException as not installed.
 */
package apps

import android.content.pm.PackageManager
import rhen.taxiandroid.ngui.TaxiApplication

object TrackedApps {
    /** Those of the named packages that are installed. */
    fun check(names: List<String>): List<String> {
        val pm = TaxiApplication.getInstance().packageManager
        return names.filter {
            try { pm.getPackageInfo(it, 0); true } catch (e: PackageManager.NameNotFoundException) { false }
        }
    }
}
