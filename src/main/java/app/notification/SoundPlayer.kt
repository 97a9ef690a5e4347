/*
 * Plays short ToneGenerator tones on the notification stream. Every play first checks the sound
 * setting. A single generator is created on the first play and reused, under the object's lock.
 * playStoyanOrder adds a filter by stoyan index in front of the same play path.
 */
package app.notification

import android.media.AudioManager
import android.media.ToneGenerator

/** Short distinct tones; nothing plays while sounds are off. */
class SoundPlayer(private val settings: AppPreferences.SoundSettings) {
    private var tones: ToneGenerator? = null

    @Synchronized
    private fun play(tone: Int, ms: Int) {
        // When sounds are off, the tone is skipped and no generator is created.
        if (!settings.isOn()) return
        try {
            // If the constructor throws a RuntimeException, tones stays null and the next play
            // tries again; any such failure is ignored, so a play call never throws.
            val g = tones ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).also { tones = it }
            g.startTone(tone, ms)
        } catch (_: RuntimeException) {
        }
    }

    fun playNewOrder() = play(ToneGenerator.TONE_PROP_BEEP, 300)
    fun playReservOrder() = play(ToneGenerator.TONE_PROP_BEEP2, 400)
    fun playMessage() = play(ToneGenerator.TONE_PROP_ACK, 300)
    fun playError() = play(ToneGenerator.TONE_PROP_NACK, 400)

    /** setting: -1 no stoyan, 0 every stoyan, n > 0 only stoyan n (AppPreferences.getNewOrderSoundSetting). */
    fun playStoyanOrder(stoyanIdx: Int, setting: Int) {
        // Examples: with setting 3, stoyanIdx 3 plays and stoyanIdx 2 does not. With setting 0,
        // every index plays. With setting -1, nothing plays.
        if (setting == 0 || (setting > 0 && setting == stoyanIdx)) play(ToneGenerator.TONE_PROP_PROMPT, 300)
    }
}
