/*
 * Lists the known console failure kinds. Each message passes its English line through tr on every
 * read, not once at construction.
 */
package cc.selnobex.kone.console

import cc.selnobex.kone.i18n.tr

enum class ConsoleFailure(private val englishMessage: String) {
    Offline("Unable to reach the service"),
    Server("Service temporarily unavailable"),
    InviteInvalid("Invitation code is invalid or expired"),
    DeviceLimit("Device limit reached for this account"),
    Revoked("Service revoked"),
    Refused("Service suspended"),
    Waiting("No route has been assigned"),
    ConfigInvalid("The received configuration is invalid"),
    Stale("Configuration updated"),

    ;

    val message: String get() = tr(englishMessage)
}
