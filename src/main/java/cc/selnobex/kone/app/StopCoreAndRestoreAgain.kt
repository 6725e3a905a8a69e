package cc.selnobex.kone.app

import cc.selnobex.kone.core.LocalCore

/**
 * Same two steps in the same order as stopCoreAndRestore.
 */
private fun stopCoreAndRestoreAgain(core: LocalCore) {
  core.stop()
  // With the core down, the system proxy is put back.
  SystemProxy.restore()
}
