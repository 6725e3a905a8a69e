/*
 * Wraps AppModel.typeKey as a plain String callback for key presses.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class KeyTyper(
    private val model: AppModel,
) : (String) -> Unit {
    override fun invoke(key: String) = model.typeKey(key)
}
