/*
 * Holds all settings of a node as one immutable value, defaulting to type vless, port 443, tls
 * security and tcp transport, with every other text field empty and insecure off.
 */
package cc.selnobex.kone.node

/**
 * Port, alterId, up and down are kept as strings, so nothing here checks their range or format.
 * Because this is a data class, copy changes one field and keeps the rest.
 */
data class NodeDraft(
    val type: String = "vless",
    val name: String = "",
    val server: String = "",
    val port: String = "443",
    val uuid: String = "",
    val password: String = "",
    val username: String = "",
    val method: String = "",
    val cipher: String = "",
    val vmessEncryption: String = "",
    val flow: String = "",
    val alterId: String = "",
    val security: String = "tls",
    val sni: String = "",
    val insecure: Boolean = false,
    val fingerprint: String = "",
    val alpn: String = "",
    val publicKey: String = "",
    val shortId: String = "",
    val transport: String = "tcp",
    val host: String = "",
    val path: String = "",
    val serviceName: String = "",
    val plugin: String = "",
    val pluginOptions: String = "",
    val hops: String = "",
    val obfsPassword: String = "",
    val up: String = "",
    val down: String = "",
    val congestion: String = "",
    val udpRelay: String = "",
)
