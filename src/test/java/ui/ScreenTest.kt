package ui

import android.app.Activity
import android.content.Intent
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import support.SessionTest

/** SessionTest that opens screens as the system would and closes them after the test (they hold static state). */
abstract class ScreenTest : SessionTest() {
    private val screens = ArrayList<ActivityController<out Activity>>()

    fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().also { screens += it }.get()

    @After
    fun closeScreens() = screens.forEach { it.pause().stop().destroy() }
}
