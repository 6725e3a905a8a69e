/*
 * Delegates to SystemProxy.point with the given port and returns its Boolean result.
 */
package cc.selnobex.kone.app

internal fun pointProxy(port: Int): Boolean = SystemProxy.point(port)
