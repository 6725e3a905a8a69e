package cc.selnobex.kone.app

/** Hands a captured network change to the model. */
internal class NetworkChangeAction(
    private val model: AppModel,
    private val change: NetworkChanges.Change,
) {
    /** Passes the captured change to [AppModel.networkChanged]. */
    fun run() = model.networkChanged(change)
}
