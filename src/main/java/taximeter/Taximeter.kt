/*
 * Names the three states a meter can be in: none, active, pause.
 */
package taximeter

object Taximeter {
    enum class State { none, active, pause }
}
