/*
 * Exposes AppModel.sendSite as a function of a String and a Boolean, passed on in that order.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class SendSiteRef(private val receiver: AppModel) : (String, Boolean) -> Unit {
    override operator fun invoke(p1: String, p2: Boolean) = receiver.sendSite(p1, p2)
}
