/*
 * Starts a service link with the model's chosen node, the current preferences and the countries of
 * the running source nodes. Apart from the thrown-exception case, connect's result is passed back
 * unchanged.
 */
package cc.selnobex.kone.app

import cc.selnobex.kone.core.KoneConfig
import cc.selnobex.kone.core.ServiceLink
import cc.selnobex.kone.core.SourceNode
import kotlinx.serialization.json.JsonObject

/** Hands the link to the keeper and connects it with the current
 * preferences; yields "failed" if the connect call throws. */
internal class RefusedConnect(
    private val model: AppModel,
    private val link: ServiceLink,
    private val source: JsonObject,
    private val running: List<SourceNode>,
) {
    fun run(): String? {
        // The running entry is set before connecting, so it stays in place even when connect then
        // throws.
        model.keeper.setRunning(model.keeper.deliver(link))
        // runCatching catches any Throwable from connect, so the caller sees only the string and
        // no cause.
        return runCatching {
            // The start tag comes from startTag on the selected node, and the country list comes
            // from the running nodes.
            link.connect(
                source,
                model.startTag(model.selectedNode),
                model.preferences.mode,
                model.preferences.bypass,
                model.preferences.direct,
                model.preferences.proxied,
                model.preferences.rules,
                model.preferences.blockAds,
                model.preferences.remoteDns,
                model.preferences.directDns,
                model.preferences.ipv6,
                model.preferences.hosts,
                model.preferences.unmatchedDirect,
                model.preferences.nameServers,
                model.preferences.region,
                model.preferences.fakeIp,
                KoneConfig.countries(running),
            )
        }.getOrElse { "failed" }
    }
}
