package cc.selnobex.kone.app

import java.awt.GraphicsEnvironment

/** Where the window was left: its corner, its size, and whether it was maximized. */
data class WindowPlace(val x: Int, val y: Int, val width: Int, val height: Int, val maximized: Boolean = false) {
    /** Whether the place is big enough and its title area lies on one of the screens now attached. */
    fun onScreen(): Boolean {
        if (width < 400 || height < 300) return false
        return runCatching {
            GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
                .any { it.defaultConfiguration.bounds.contains(x + 120, y + 18) }
        }.getOrDefault(false)
    }
}
