package core

/** The server's clock: offset to the local clock, set from the server's prefs. */
object TimeSync {
    @Volatile private var offset = 0L

    fun setServerTime(serverMs: Long) {
        if (serverMs > 0) offset = serverMs - System.currentTimeMillis()
    }

    fun now(): Long = System.currentTimeMillis() + offset
}
