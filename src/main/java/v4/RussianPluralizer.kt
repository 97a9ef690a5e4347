package v4

enum class MinuteWordForm { IMENITEL, VINITEL }

/** Picks a word form for a count by Russian plural rules; VINITEL uses the accusative singular. */
class RussianPluralizer(
    private val one: String,
    private val few: String,
    private val many: String,
    private val accusative: String,
) {
    fun forCount(n: Long, form: MinuteWordForm): String {
        val d = Math.abs(n % 10)
        val h = Math.abs(n % 100)
        return when {
            d == 1L && h != 11L -> if (form == MinuteWordForm.VINITEL) accusative else one
            d in 2..4 && h !in 12..14 -> few
            else -> many
        }
    }
}
