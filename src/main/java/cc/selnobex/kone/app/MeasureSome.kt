/*
 * Runs testOne for each tag concurrently and suspends until every call has finished.
 */
package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Measure the given tags in parallel. */
internal suspend fun AppModel.measureSome(tags: List<String>, api: ClashApi) = coroutineScope {
    // Any failing call cancels the other calls still running in this scope.
    tags.map { tag -> async { testOne(api, tag) } }.awaitAll()
}
