/*
 * Asks SystemProxy whether it points at the given port and returns that answer.
 */
package cc.selnobex.kone.app

internal fun proxyPointsAt(port: Int): Boolean = SystemProxy.pointsAt(port)
