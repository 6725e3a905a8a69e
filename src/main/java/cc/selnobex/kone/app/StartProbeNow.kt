package cc.selnobex.kone.app

import cc.selnobex.kone.core.Probe

/** Starts the probe with [config]; returns whether it started. */
fun startProbeNow(probe: Probe, config: String): Boolean =
    probe.start(config)
