package logs

/** Log level (0 errors+warnings, 1 +info, 2 +debug) and log folder, read by the a5 logger. */
class LogSettings {
    @Volatile var lvl = 2
        private set
    @Volatile var dir: String? = null
        private set

    fun setLevel(level: Int) { lvl = level }
    fun setPath(path: String) { dir = path.ifEmpty { null } }

    companion object {
        private val instance = LogSettings()
        fun getInstance(): LogSettings = instance
    }
}
