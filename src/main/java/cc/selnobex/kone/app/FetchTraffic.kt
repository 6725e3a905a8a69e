/*
 * Passes the API's connections result through unchanged, including null.
 */
package cc.selnobex.kone.app

import cc.selnobex.kone.core.Carried
import cc.selnobex.kone.core.ClashApi

internal fun fetchTraffic(api: ClashApi): Carried? = api.connections()
