package cc.selnobex.kone.ui

import cc.selnobex.kone.i18n.Language

/** Everything the settings screen renders. */
data class SettingsState(
    val appearance: Appearance,
    val backdrop: Backdrop = Backdrop.Ink,
    val sound: Boolean = false,
    val autostart: Boolean?,
    val hotkey: Boolean? = null,
    val hotkeyTaken: Boolean = false,
    val version: String,
    val update: UpdateState,
    val language: Language = Language.System,
)
