package cc.selnobex.kone.core

/** A service status element. */
data class ServiceStatus(
    val state: String,
    val end: String,
    val api: CoreApi?,
    val logs: List<String>,
    val next: Long,
)
