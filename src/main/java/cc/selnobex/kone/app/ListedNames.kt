package cc.selnobex.kone.app

// The names the keeper has ready.
fun AppModel.listedNames(): Set<String> = keeper.ready()
