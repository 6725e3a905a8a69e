package cc.selnobex.kone.console

/** A known failure raised with an optional detail alongside. */
class ConsoleException(val failure: ConsoleFailure, val detail: String? = null) : Exception(detail ?: failure.message) {
    /** What to show to the user: the detail when it is non-blank and short, else the generic line. */
    val shown: String get() = detail?.takeIf { it.isNotBlank() && it.length <= 60 } ?: failure.message
}
