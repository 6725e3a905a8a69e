package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The Boolean argument is unboxed to the primitive Z that setBlockAds declares.
 */
internal class SetBlockAdsRef(model: AppModel) :
    FunctionReferenceImpl(1, model, AppModel::class.java, "setBlockAds", "setBlockAds(Z)V", 0), Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) = (receiver as AppModel).setBlockAds(p1)
}
