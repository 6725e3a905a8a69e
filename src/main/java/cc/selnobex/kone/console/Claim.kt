/*
 * Pairs a device ID with its credential as two read-only strings.
 */
package cc.selnobex.kone.console

class Claim(val deviceId: String, val credential: String)
