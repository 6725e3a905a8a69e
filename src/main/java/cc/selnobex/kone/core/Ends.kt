package cc.selnobex.kone.core

/**
 * Session end labels and the end test.
 */
object Ends {
    /**
     * The error to report into UI state, phrased for people. Null means the
     * end leaves the session neutral.
     */
    fun message(end: String): String? = when {
        end.isBlank() || end == "stopped" -> null
        end == "config_invalid" -> "The received configuration is invalid"
        end == "busy" -> "Another session is already connecting"
        end == "untrusted" || end == "no service" -> "KOne service is not running"
        end.startsWith("exited") -> "Connection ended"
        else -> "Connection failed"
    }

    /** Whether the session end counts as passing. */
    fun passing(end: String): Boolean = when (end) {
        "stopped", "config_invalid", "busy", "untrusted" -> false
        else -> true
    }
}
