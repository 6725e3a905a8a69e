package cc.selnobex.kone.shared

fun flagEmoji(code: String): String {
    val c = code.uppercase()
    if (c.length != 2 || c.any { it !in 'A'..'Z' }) return ""
    // Each letter is offset into the regional indicator block at 0x1F1E6, so "jp" gives two
    // indicators that render as a flag.
    return c.map { String(Character.toChars(0x1F1E6 + it.code - 'A'.code)) }.joinToString("")
}

fun aliasRegex(word: String): Regex {
    val escaped = Regex.escape(word)
    if (!word.all { it.code < 0x80 }) return Regex(escaped)
    // Words of up to three capitals match case-sensitively, so "US" does not match "us".
    val bare = word.length <= 3 && word.all { it in 'A'..'Z' }
    val options = if (bare) emptySet() else setOf(RegexOption.IGNORE_CASE)
    return Regex("(?<![A-Za-z])$escaped(?![A-Za-z])", options)
}
