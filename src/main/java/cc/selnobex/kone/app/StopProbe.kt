package cc.selnobex.kone.app

/** Stops the probe, if one is present. */
fun AppModel.stopProbe() {
    // A null probe makes this a no-op instead of throwing.
    probe?.stop()
}
