package cc.selnobex.kone.app

// The lines of this piece that did not go into AppModel.kt: they belong to a variant
// of the class whose collaborators do not exist as written (see the report).

class AppModel {
    val health = Health()
    private val steer = Steer()
    private var nodes: List<SourceNode> = emptyList()
    val delays = HashMap<String, Int>()
    var clash: ClashApi? = null
}
