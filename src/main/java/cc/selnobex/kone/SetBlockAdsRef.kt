/*
 * Binds one AppModel so invoke forwards its Boolean flag to setBlockAds.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit

internal class SetBlockAdsRef(private val receiver: AppModel) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) = (receiver as AppModel).setBlockAds(p1)
}
