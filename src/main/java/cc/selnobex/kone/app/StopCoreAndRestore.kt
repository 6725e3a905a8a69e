package cc.selnobex.kone.app

import cc.selnobex.kone.core.LocalCore

// Stops the core and puts the system proxy back.
internal fun stopCoreAndRestore(core: LocalCore) {
  // The core stops first; the system proxy is restored only afterwards.
  core.stop()
  SystemProxy.restore()
}
