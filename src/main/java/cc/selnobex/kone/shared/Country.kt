package cc.selnobex.kone.shared

data class Country(
    val code: String,
    val zh: String,
    val en: String,
    val words: List<String>,
) {
    val flag: String get() = flagEmoji(code)
    val label: String get() = en

    /** Built on first use from the names, the flag and the extra words. */
    private val matchers: List<Regex> by lazy {
        (listOf(zh, en, flag) + words).distinct().map(::aliasRegex)
    }

    /**
     * True when any name, the flag or an extra word occurs in the name.
     */
    fun matches(name: String): Boolean = matchers.any { it.containsMatchIn(name) }
}
