/*
 * Outcomes of one sync round; failure variants borrow the text of ConsoleFailure entries, and
 * Failed uses ConfigInvalid's message.
 */
package cc.selnobex.kone.app

import cc.selnobex.kone.console.ConsoleFailure

/**
 * 一轮同步的结果，[message] 为失败时给人看的提示，成功时为 null。
 */
enum class Sync(val message: String?) {
    Unchanged(null),
    Updated(null),
    Waiting(ConsoleFailure.Waiting.message),
    Refused(ConsoleFailure.Refused.message),
    Revoked(ConsoleFailure.Revoked.message),
    Offline(ConsoleFailure.Offline.message),
    Failed(ConsoleFailure.ConfigInvalid.message),
}
