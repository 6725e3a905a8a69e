package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

/**
 * Bound to this model; each invocation calls its power.
 */
private fun powerAction(model: AppModel): () -> Unit = model::power
