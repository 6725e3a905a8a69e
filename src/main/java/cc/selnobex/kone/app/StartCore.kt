/*
 * Starts the local core with the given config string and returns its Boolean result.
 */
package cc.selnobex.kone.app

import cc.selnobex.kone.core.LocalCore

internal fun startCore(core: LocalCore, config: String): Boolean = core.start(config)
