package cc.selnobex.kone.ui

import cc.selnobex.kone.shared.Host
import cc.selnobex.kone.shared.NameServer

/** Callbacks for the network settings screen. */
class NetworkActions(
    val onRemoteDns: (String) -> Boolean = { true },
    val onDirectDns: (String) -> Boolean = { true },
    val onIpv6: (Boolean) -> Unit = {},
    val onFakeIp: (Boolean) -> Unit = {},
    val onFailover: (Boolean) -> Unit = {},
    val onAddHost: (String) -> Boolean = { true },
    val onRemoveHost: (Host) -> Unit = {},
    val onAddNameServer: (String) -> Boolean = { true },
    val onRemoveNameServer: (NameServer) -> Unit = {},
    val onRegion: (String) -> Unit = {},
    val onExport: () -> Unit = {},
    val onImport: () -> Unit = {},
)
