package cc.selnobex.kone.ui

/**
 * State of a key entry: the typed [key], whether a submission is [busy],
 * and the last [error], if any.
 */
data class KeyState(
    val key: String = "",
    val busy: Boolean = false,
    val error: String? = null,
) {
    /**
     * Surrounding spaces don't count toward the 8 characters; never ready while busy.
     */
    val ready get() = key.trim().length >= 8 && !busy
}
