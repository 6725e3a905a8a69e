package cc.selnobex.kone.ui

// Everything the dashboard can show.
data class DashboardState(
    val categories: List<String>,
    val nodes: List<Node>,
    val tab: String,
    val selected: String?,
    val connection: Connection = Connection.Idle,
    val exit: String? = null,
    val home: Boolean = false,
    val downKbps: Double = 0.0,
    val upKbps: Double = 0.0,
    val seconds: Long = 0,
    val notice: String? = null,
    val hint: String? = null,
    val canImport: Boolean = false,
    val expiry: String? = null,
    val proxied: Boolean = false,
    val standIn: String? = null,
    val trail: List<Pair<Long, Long>> = emptyList(),
    val signIn: SignInState? = null,
    val pausedUntil: String? = null,
) {
    // The node whose id matches `selected`, if any.
    val current get() = nodes.firstOrNull { it.id == selected }
}
