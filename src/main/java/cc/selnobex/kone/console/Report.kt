/*
 * Fixed string vocabularies for connection reports: three status values, plus the accepted ack
 * codes, event names and network types.
 */
package cc.selnobex.kone.console

/** Allowed values of the connection-report contract. */
object Report {
    const val RECEIVED = "received"
    const val APPLIED = "applied"
    const val FAILED = "failed"
    val ACK_CODES = setOf("ok", "config_invalid", "start_failed", "network_unavailable", "rollback", "unknown")
    val EVENTS = setOf(
        "connection_ok", "connection_failed", "dns_failed", "config_invalid",
        "network_changed", "app_started", "tunnel_stopped", "retrying",
    )
    val NETWORKS = setOf("wifi", "cellular", "ethernet", "offline", "unknown")
}
