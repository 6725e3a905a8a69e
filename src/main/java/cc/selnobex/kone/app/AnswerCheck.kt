package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi

/** Checks whether a node answers a delay probe. */
internal class AnswerCheck(
    private val running: ClashApi,
    private val node: String,
) {
    /** True if either of two delay probes gets an answer. */
    fun run(): Boolean = running.delay(node) != null || running.delay(node) != null
}
