package cc.selnobex.kone.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cc.selnobex.kone.core.Dns
import cc.selnobex.kone.shared.Host
import cc.selnobex.kone.shared.Hosts
import cc.selnobex.kone.shared.NameServer
import cc.selnobex.kone.shared.NameServers
import cc.selnobex.kone.shared.Region
import cc.selnobex.kone.ui.NetworkState

// Manages network page state and applies resolver-affecting settings.
class NetworkSettings(
    private val preferences: Preferences,
    private val restart: () -> Unit,
) {
    var page by mutableStateOf(now())
        private set

    // Refreshes page state from the current preferences.
    fun show() {
        page = now()
    }

    private fun now(): NetworkState = NetworkState(
        preferences.remoteDns, preferences.directDns, preferences.ipv6,
        preferences.failover, preferences.hosts, preferences.nameServers,
        preferences.region, preferences.fakeIp,
    )

    private fun changed() {
        show()
        restart()
    }

    /**
     * Failover only refreshes the page and never triggers a restart.
     */
    fun setFailover(on: Boolean) {
        preferences.failover = on
        show()
    }

    // Returns false when user text cannot become a valid remote resolver.
    fun setRemoteDns(choice: String): Boolean {
        val clean = Dns.remoteChoice(choice)
        // Blank input clears the resolver; an empty result from non-blank text means rejection.
        if (clean.isEmpty() && choice.isNotBlank()) return false
        // An unchanged value succeeds without a restart.
        if (clean == preferences.remoteDns) return true
        preferences.remoteDns = clean
        changed()
        return true
    }

    // Returns false when user text cannot become a valid direct resolver.
    fun setDirectDns(choice: String): Boolean {
        val clean = Dns.directChoice(choice)
        if (clean.isEmpty() && choice.isNotBlank()) return false
        if (clean == preferences.directDns) return true
        preferences.directDns = clean
        changed()
        return true
    }

    // Adds the new host entries parsed from the line; returns false if any were rejected.
    fun addHost(line: String): Boolean {
        val hosts = Hosts.read(line).hosts
        if (hosts.isEmpty()) return false
        val before = preferences.hosts
        // Entries already stored are ignored, so repeating a line succeeds without a restart.
        val added = hosts.filter { it !in before }
        if (added.isEmpty()) return true
        val kept = Hosts.flatten(Hosts.clean(before + added))
        // If cleaning keeps no more entries than were stored, nothing new survived and nothing is
        // saved.
        if (kept.size == before.size) return false
        // Only surviving new entries are stored, so the result can be false even after some were
        // saved.
        preferences.hosts = before + added.filter { it in kept }
        changed()
        return added.all { it in kept }
    }

    fun removeHost(host: Host) {
        val before = preferences.hosts
        if (host !in before) return
        preferences.hosts = before - host
        changed()
    }

    // Validates a resolver entry before adding it to the list.
    fun addNameServer(line: String): Boolean {
        val server = NameServers.parse(line) ?: return false
        val before = preferences.nameServers
        if (server in before) return true
        // A server that cleaning removes counts as rejected, and the list stays unchanged.
        if (NameServers.flatten(NameServers.clean(before + server)).size == before.size) {
            return false
        }
        preferences.nameServers = before + server
        changed()
        return true
    }

    fun removeNameServer(entry: NameServer) {
        val before = preferences.nameServers
        if (entry !in before) return
        preferences.nameServers = before - entry
        changed()
    }

    // Clears a region-specific direct resolver when the region changes.
    fun setRegion(region: String) {
        // The stored region is compared against the cleaned input, so input that cleans to it
        // changes nothing.
        if (Region.clean(region) == preferences.region) return
        preferences.region = region
        // Only resolvers from the region list are cleared; custom ones stay.
        if (preferences.directDns in Region.DIRECT) preferences.directDns = ""
        changed()
    }

    fun setIpv6(on: Boolean) {
        preferences.ipv6 = on
        changed()
    }

    fun setFakeIp(on: Boolean) {
        preferences.fakeIp = on
        changed()
    }
}
