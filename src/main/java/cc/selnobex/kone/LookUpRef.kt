/*
 * Exposes AppModel.lookUp as a String-to-Boolean function and returns its result unchanged.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class LookUpRef(private val receiver: AppModel) : (String) -> Boolean {
    override operator fun invoke(p1: String) = receiver.lookUp(p1)
}
