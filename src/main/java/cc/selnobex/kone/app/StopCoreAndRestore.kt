package cc.selnobex.kone.app

import cc.selnobex.kone.core.LocalCore

// Stops the core and puts the system proxy back.
private fun stopCoreAndRestore(core: LocalCore) {
  // The core stops first; the system proxy is restored only afterwards.
  core.stop()
  SystemProxy.restore()
}
