package cc.selnobex.kone.ui

import cc.selnobex.kone.core.Speed
import cc.selnobex.kone.i18n.tr

/// One node as shown in the node list.
data class Node(
    val id: String,
    val name: String,
    val country: String?,
    val category: String,
    val delay: Int?,
    val tested: Boolean = true,
    val imported: Boolean = false,
    val protocol: String? = null,
    val loss: Double? = null,
    val speed: Speed? = null,
    val history: List<Int?> = emptyList(),
) {
    /// Rest until the node has been tested, otherwise taken from the delay.
    val weather: NodeWeather
        get() = if (tested) NodeWeather.of(delay) else NodeWeather.Rest

    /// The name as it is shown. The automatic node ("auto" or "auto@…", named "Automatic"
    /// or "Automatic · …") gets its English prefix translated; every other name stands as it is.
    val caption: String
        get() = when {
            (id == "auto" || id.startsWith("auto@")) &&
                (name == "Automatic" || name.startsWith("Automatic · ")) ->
                tr("Automatic") + name.removePrefix("Automatic")
            else -> name
        }
}
