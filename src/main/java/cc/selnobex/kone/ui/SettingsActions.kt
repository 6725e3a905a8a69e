package cc.selnobex.kone.ui

import cc.selnobex.kone.i18n.Language

/** The settings rows' events; each defaults to a no-op. */
class SettingsActions(
    val onLanguage: (Language) -> Unit = {},
    val onActivate: () -> Unit = {},
    val onAppearance: (Appearance) -> Unit = {},
    val onBackdrop: (Backdrop) -> Unit = {},
    val onSound: (Boolean) -> Unit = {},
    val onAutostart: (Boolean) -> Unit = {},
    val onHotkey: (Boolean) -> Unit = {},
    val onCheck: () -> Unit = {},
    val onUpdate: () -> Unit = {},
)
