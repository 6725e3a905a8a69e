/*
 * Exposes AppModel.showUsage as a function of a nullable Int, and a null passes through as it is.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class ShowUsageRef(private val receiver: AppModel) : (Int?) -> Unit {
    override operator fun invoke(p1: Int?) = receiver.showUsage(p1)
}
