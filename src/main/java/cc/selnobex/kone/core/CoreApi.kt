/*
 * Bundles a port number with a secret string for the core API.
 */
package cc.selnobex.kone.core

data class CoreApi(val port: Int, val secret: String)
