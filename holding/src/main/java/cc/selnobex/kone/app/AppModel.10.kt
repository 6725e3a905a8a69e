package cc.selnobex.kone.app

// The lines of this piece that did not go into AppModel.kt: they belong to a variant
// of the class whose collaborators do not exist as written (see the report).

class AppModel {
    val preferences = Preferences()
    val delays = HashMap<String, Int?>()
    val health = Health()
    /** The node used in place of the chosen one while the chosen one isn't answering. */
    private val continuity = NodeContinuity()
    private var onNotice: (String) -> Unit = { _ -> }
    private var nodes: List<SourceNode> = emptyList()
    var clash: ClashApi? = null
}
