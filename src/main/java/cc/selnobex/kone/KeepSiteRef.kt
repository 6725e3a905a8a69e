/*
 * Exposes AppModel.keepSite as a function that takes one Boolean and passes it on unchanged.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class KeepSiteRef(private val receiver: AppModel) : (Boolean) -> Unit {
    override operator fun invoke(p1: Boolean) = receiver.keepSite(p1)
}
