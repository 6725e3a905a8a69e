/*
 * Holds network settings as one immutable value: both DNS strings start empty, region starts at
 * "global", and failover is the only flag defaulting to true.
 */
package cc.selnobex.kone.ui

import cc.selnobex.kone.shared.Host
import cc.selnobex.kone.shared.NameServer

data class NetworkState(
    val remoteDns: String = "",
    val directDns: String = "",
    val ipv6: Boolean = false,
    val failover: Boolean = true,
    val hosts: List<Host> = emptyList(),
    val nameServers: List<NameServer> = emptyList(),
    val region: String = "global",
    val fakeIp: Boolean = false,
)
