package cc.selnobex.kone.app

import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.Check
import cc.selnobex.kone.shared.Outcome
import java.net.NetworkInterface

/** What else on this machine can stand in the traffic's way: other VPN adapters, another system proxy. */
object Conflicts {

    /** One network adapter: its name, its description, whether it is up, and its addresses. */
    data class Adapter(val name: String, val description: String, val up: Boolean, val addresses: List<String>)

    /** Words other VPNs and proxy tools put in their adapters' names. */
    private val VPN_WORDS = listOf(
        "vpn", "tap-windows", "tap0901", "wireguard", "openvpn", "tailscale", "zerotier", "anyconnect",
        "fortinet", "globalprotect", "wintun", "clash", "v2ray", "nordlynx",
    )

    /** Tunnel devices named by number, such as tun0 or utun3. */
    private val TUNNEL = Regex("(u?tun|ppp)\\d+")

    /** This machine's adapters; empty when they cannot be read. */
    fun adapters(): List<Adapter> = runCatching {
        NetworkInterface.getNetworkInterfaces().toList().map { adapter ->
            Adapter(
                adapter.name,
                adapter.displayName ?: adapter.name,
                runCatching { adapter.isUp }.getOrDefault(false),
                adapter.inetAddresses.toList().map { it.hostAddress.substringBefore('%') },
            )
        }
    }.getOrDefault(emptyList())

    /** The names of the other VPN adapters that are up; KOne's own adapter does not count. */
    fun vpns(adapters: List<Adapter>): List<String> = adapters
        .filter { it.up && !ours(it) }
        .filter { adapter ->
            val text = (adapter.name + " " + adapter.description).lowercase()
            VPN_WORDS.any { it in text } || TUNNEL.matches(adapter.name)
        }
        .map { it.description.ifBlank { it.name } }
        .distinct()

    /** Checks for other VPNs and for a system proxy that is not KOne's own ([proxied] is ours). */
    fun check(adapters: List<Adapter>, proxy: SystemProxy.Setting?, proxied: Int?): List<Check> {
        val others = vpns(adapters)
        val vpn = if (others.isEmpty()) Check(tr("Other VPNs"), Outcome.Pass, tr("None"))
        else Check(tr("Other VPNs"), Outcome.Warn, others.joinToString())
        // Bit 2 of the flags is a named proxy; without it the server is not in use.
        val server = proxy?.server?.takeIf { proxy.flags and 2 != 0 }
        val system = when {
            proxy == null -> Check(tr("System proxy"), Outcome.Warn, tr("Could not check"))
            server == null && proxy.pac.isNullOrBlank() -> Check(tr("System proxy"), Outcome.Pass, tr("None"))
            proxied != null && server == "127.0.0.1:$proxied" -> Check(tr("System proxy"), Outcome.Pass, tr("KOne"))
            else -> Check(tr("System proxy"), Outcome.Warn, server ?: proxy.pac.orEmpty())
        }
        return listOf(vpn, system)
    }

    /** KOne's own adapter, named "KOne" with the tunnel's address. */
    private fun ours(adapter: Adapter): Boolean =
        adapter.name == "KOne" || adapter.description == "KOne" || "172.19.0.1" in adapter.addresses
}
