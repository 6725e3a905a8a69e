package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi

/** The network changed: close the connections through the API. */
internal suspend fun networkChanged(api: ClashApi) { api.close(null) }
