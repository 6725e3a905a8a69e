package cc.selnobex.kone.core

/** The display-tag ↔ internal-core-name mapping. */
class RunningNames(private val toCore: Map<String, String?>) {
    /**
     * If two tags share a core name, the later entry wins here, so app() maps that core name to
     * one tag only.
     */
    private val toApp = toCore.entries.associate { (app, core) -> core to app }

    /** A display tag → its core name; the tag itself if unmapped. */
    fun core(tag: String): String? = if (tag in toCore) toCore[tag] else tag

    /** A core name → its display tag; the name itself if it is not a mapped tag. */
    fun app(name: String): String? = toApp[name] ?: name.takeIf { it !in toCore }

    /**
     * An empty mapping makes core() and app() return their argument unchanged.
     */
    val same: Boolean get() = toCore.isEmpty()

    override fun equals(other: Any?): Boolean = other is RunningNames && other.toCore == toCore

    override fun hashCode(): Int = toCore.hashCode()

    override fun toString(): String = "RunningNames($toCore)"

    companion object {
        val SAME = RunningNames(emptyMap())
    }
}
