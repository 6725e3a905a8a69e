/*
 * Wraps the model's account test as a (JsonObject) -> Boolean predicate, with each call forwarded
 * to AppModel.accepts.
 */
package cc.selnobex.kone.app

import kotlinx.serialization.json.JsonObject

/** Function form of [AppModel.accepts]. */
internal class AccountFilter(private val model: AppModel) : (JsonObject) -> Boolean {
    override fun invoke(json: JsonObject): Boolean = model.accepts(json)
}
