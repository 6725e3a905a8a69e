package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

/**
 * Exposes AppModel.signIn as a no-argument callback for UI code.
 */
internal class SignInAction(private val model: AppModel) : () -> Unit {
    override fun invoke() { model.signIn() }
}
