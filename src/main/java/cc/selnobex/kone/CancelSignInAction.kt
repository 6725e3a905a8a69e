/*
 * Exposes AppModel.cancelSignIn as a no-argument callback for UI code.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class CancelSignInAction(private val model: AppModel) : () -> Unit {
    override fun invoke() { model.cancelSignIn() }
}
