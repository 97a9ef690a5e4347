/*
 * A single shared instance drives logback's root logger. setLevel maps the app's numeric level to
 * a logback Level. setPath removes any previous file appender and, for a non-empty folder, builds
 * a daily rolling file appender with its own pattern. The root logger applies both settings to
 * every logger that inherits from it.
 */
package logs

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy
import org.slf4j.LoggerFactory

/**
 * Log level (0 errors+warnings, 1 +info, 2 +debug) and log folder, applied to logback's root logger:
 * the level filters every logger, and with a folder each line also goes to that day's file in it.
 */
class LogSettings {
    private val root = LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME) as Logger
    private var file: RollingFileAppender<ILoggingEvent>? = null

    fun setLevel(level: Int) {
        // Examples: 5 gives DEBUG, 0 gives WARN (warnings and errors), and any negative value
        // gives OFF.
        root.level = when {
            level >= 2 -> Level.DEBUG
            level == 1 -> Level.INFO
            level == 0 -> Level.WARN
            else -> Level.OFF
        }
    }

    fun setPath(path: String) {
        // The old appender is detached and stopped first, so lines are not written to two files.
        file?.let { root.detachAppender(it); it.stop() }
        file = null
        // An empty path leaves logging without a file appender.
        if (path.isEmpty()) return
        val context = root.loggerContext
        val appender = RollingFileAppender<ILoggingEvent>()
        appender.context = context
        val policy = TimeBasedRollingPolicy<ILoggingEvent>()
        policy.context = context
        // The %d{yyyyMMdd} part names one file per day and also drives when the policy rolls over.
        policy.fileNamePattern = "$path/log_%d{yyyyMMdd}.txt"
        // The policy needs its parent appender before start, and the appender needs a started
        // policy and encoder before its own start.
        policy.setParent(appender)
        policy.start()
        val encoder = PatternLayoutEncoder()
        encoder.context = context
        // Each line shows the time with milliseconds, the first letter of the level, the short
        // logger name, and the message.
        encoder.pattern = "%d{HH:mm:ss.SSS} %.-1level/%logger{0}: %msg%n"
        encoder.start()
        appender.rollingPolicy = policy
        appender.encoder = encoder
        appender.start()
        root.addAppender(appender)
        file = appender
    }

    companion object {
        private val instance = LogSettings()
        fun getInstance(): LogSettings = instance
    }
}
