package cc.selnobex.kone.i18n

import cc.selnobex.kone.shared.Countries

/**
 * Translates an English message; `{n}` placeholders are replaced by the n-th argument. The
 * language is read from Compose state.
 */
fun tr(message: String, vararg arguments: Any): String = Strings.text(message, arguments.toList())

/** Chinese name of a country given by English name or code, else the translated label. */
fun countryTitle(label: String): String {
    // Outside Chinese the label is returned unchanged, even when it is a code.
    if (!Strings.chinese) return label
    val country = Countries.all.firstOrNull { it.en == label || it.code == label }
    // tr returns the label itself when it has no translation.
    return country?.zh ?: tr(label)
}
