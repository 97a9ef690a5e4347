/*
 * Checks that every generated view binding inflates, and that creating notification channels
 * leaves only the main and silent channels. Three-argument inflate calls use a null parent without
 * attaching, because those layouts need that form. The channel test first creates two old
 * channels, so the final set shows they were removed.
 */
package app.layout

import android.app.NotificationChannel
import android.app.NotificationManager
import android.view.LayoutInflater
import app.layout.binding.*
import app.notification.NotificationChannels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import res.AppStrings

@RunWith(RobolectricTestRunner::class)
class BindingsAndChannelsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun everyBindingInflates() {
        val li = LayoutInflater.from(app)
        val roots = listOf(
            ButtonRowBinding.inflate(li), ControlPanelBinding.inflate(li), DetailBinding.inflate(li),
            DetailRowBinding.inflate(li, null, false), DoubleEntryBinding.inflate(li, null, false),
            EditorRowBinding.inflate(li, null, false), FormBinding.inflate(li), GridPageBinding.inflate(li),
            GridPanelBinding.inflate(li), HeaderBinding.inflate(li, null, false), ImageRowBinding.inflate(li, null, false),
            ImageStripBinding.inflate(li, null, false), NoteRowBinding.inflate(li, null, false),
            SearchRowBinding.inflate(li, null, false), TitleRowBinding.inflate(li, null, false),
            WebPageBinding.inflate(li), WebPageBinding2.inflate(li),
        ).map { it.root }
        // Seventeen distinct roots means each binding built its own view tree, with none shared or
        // missing.
        assertEquals(17, roots.toSet().size)
        val panel = ControlPanelBinding.inflate(li)
        // These three fields are nullable in the binding, so their presence is asserted for this
        // inflation.
        assertTrue(panel.layout2 != null && panel.layout3 != null && panel.layout4 != null)
    }

    @Test
    fun channelsAreTheMainAndSilentOnes() {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        // The old channels are created before createChannels so the final id set can show they are
        // gone.
        for (old in listOf("limetaxi_drver_notification_channel_id87", "limetaxi_driver_notification_wo_show_badge_channel_id87"))
            nm.createNotificationChannel(NotificationChannel(old, old, NotificationManager.IMPORTANCE_LOW))
        NotificationChannels.createChannels(app)
        val ids = nm.notificationChannels.map { it.id }.toSet()
        // Exact set equality: any channel left over from before fails the test.
        assertEquals(setOf(app.getString(AppStrings.main_channel_id), app.getString(AppStrings.silent_channel_id)), ids)
        // The notificationChannelId resource must name one of the two current channels.
        assertTrue(app.getString(AppStrings.notificationChannelId) in ids)
    }
}
