/*
 * Pure rules that turn visibility, node count and elapsed milliseconds into probe intervals and
 * due checks.
 */
package cc.selnobex.kone.app

/**
 * 探测节奏的判据，不碰时钟的纯函数。
 */
object Sweeps {
    const val PROBE_REST = 120_000L

    /**
     * Exactly 30 nodes still counts as few.
     */
    private const val FEW = 30

    /** 探测间隔：看得见且节点不多时一分钟，看不见且节点多时半小时，其余十分钟。 */
    fun every(inSight: Boolean, nodes: Int): Long =
        if (inSight && nodes <= FEW) 60_000L
        else if (!inSight && nodes > FEW) 1_800_000L
        else 600_000L

    /** 距上次探测已过可见时的 [every] 间隔即算过期。 */
    fun stale(age: Long, nodes: Int): Boolean = age >= every(inSight = true, nodes = nodes)

    /** 至少失败一次且已过一分钟。 */
    fun afterFailure(failing: Int, age: Long): Boolean = failing >= 1 && age >= 60_000L
}
