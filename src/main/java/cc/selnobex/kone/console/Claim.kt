package cc.selnobex.kone.console

/**
 * Pairs a device id with its credential and checks neither value.
 */
internal class Claim(val deviceId: String, val credential: String)
