package cc.selnobex.kone.app

/** Traffic aggregation keys. */
enum class TrafficBy(val key: String) {
  /**
   * These keys are written into stored rows. Renaming one drops its history on load.
   */
  Node("node"),
  App("app"),
}
