package cc.selnobex.kone.app

import cc.selnobex.kone.core.ServiceLink
import cc.selnobex.kone.core.ServiceStatus
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

// One status read from the service, or null if the read fails.
internal fun CoroutineScope.connectStatus(link: ServiceLink, since: Ref.LongRef): ServiceStatus? =
  runCatching { link.status(since.element) }.getOrNull()
