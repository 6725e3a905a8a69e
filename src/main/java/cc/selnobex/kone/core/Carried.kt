/*
 * Pairs the down and up totals with their list of connections.
 */
package cc.selnobex.kone.core

data class Carried(val down: Long, val up: Long, val connections: List<CoreConnection>)
