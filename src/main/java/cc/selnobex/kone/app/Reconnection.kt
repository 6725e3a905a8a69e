package cc.selnobex.kone.app

import cc.selnobex.kone.core.Ends

// 断连后该不该让引擎自己重连。
object Reconnection {
    // 重连等待阶梯（毫秒），1 分钟封顶。
    private val waits = longArrayOf(1_000, 3_000, 10_000, 30_000, 60_000)

    /**
     * 引擎以 `end` 结束后的重连决策。
     *
     * @param held 用户此刻是否还持有节点。
     * @param attempts 已发生的重连次数。
     * @return 等待毫秒；null = 不重连。
     */
    fun after(end: String, held: Boolean, attempts: Int): Long? {
        if (!held || !Ends.passing(end)) return null
        // Attempts index the ladder: attempts 2 waits 10,000 ms; 5 or more stops reconnecting.
        return if (attempts < waits.size) waits[attempts] else null
    }
}
