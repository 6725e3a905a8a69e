package cc.selnobex.kone.app

import cc.selnobex.kone.console.ClaimLink

/** Runs an account claim and captures the outcome. */
internal class ClaimAttempt(
    private val model: AppModel,
    private val link: ClaimLink,
) {
    /** Claims through the link, wrapping any failure in the [Result]. */
    fun run(): Result<Sync> = runCatching { model.account.claim(link) }
}
