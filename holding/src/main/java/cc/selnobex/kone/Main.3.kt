package cc.selnobex.kone

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import cc.selnobex.kone.app.WindowPlace
import java.awt.FileDialog
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.Window
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.io.File
import java.io.FilenameFilter

internal val MINIMUM = DpSize(1040.dp, 660.dp)

// Start at 1280x800, shrunk to fit 92% of the usable screen area, but never below MINIMUM.
private fun firstSize(): DpSize {
    val bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    val ratio = minOf(
        1f,
        bounds.width * 0.92f / 1280f,
        bounds.height * 0.92f / 800f,
    )
    // The screen bounds are in pixels and are used here as dp. On a 1280x720 usable area, ratio =
    // min(1, 0.92, 0.828) = 0.828, which gives about 1060x662.
    val width = (1280f * ratio).coerceAtLeast(MINIMUM.width.value)
    val height = (800f * ratio).coerceAtLeast(MINIMUM.height.value)
    return DpSize(width.dp, height.dp)
}

// Invisible edge and corner strips that let an undecorated floating window be resized.
@Composable
private fun BoxScope.ResizeHandles(state: WindowState, window: Window) {
    if (state.placement != WindowPlacement.Floating) return
    Box(Modifier.align(Alignment.CenterStart).width(6.dp).fillMaxHeight().resizes(window, -1, 0, 10))
    Box(Modifier.align(Alignment.CenterEnd).width(6.dp).fillMaxHeight().resizes(window, 1, 0, 11))
    Box(Modifier.align(Alignment.TopCenter).height(6.dp).fillMaxWidth().resizes(window, 0, -1, 8))
    Box(Modifier.align(Alignment.BottomCenter).height(6.dp).fillMaxWidth().resizes(window, 0, 1, 9))
    // Corners come after the edges so they sit on top where they overlap and take the drag.
    Box(Modifier.align(Alignment.TopStart).size(14.dp).resizes(window, -1, -1, 6))
    Box(Modifier.align(Alignment.TopEnd).size(14.dp).resizes(window, 1, -1, 7))
    Box(Modifier.align(Alignment.BottomStart).size(14.dp).resizes(window, -1, 1, 4))
    Box(Modifier.align(Alignment.BottomEnd).size(14.dp).resizes(window, 1, 1, 5))
}

private fun pickProgram(owner: Frame): String? {
    val dialog = FileDialog(owner, "KOne", FileDialog.LOAD)
    dialog.file = "*.exe"
    dialog.filenameFilter = FilenameFilter { _, name -> name.endsWith(".exe", true) }
    dialog.isVisible = true
    val name = dialog.file ?: return null
    // The dialog's filter is not applied on every platform, and a typed name can bypass it, so the
    // extension is checked again. Only the file name is returned, not its folder.
    return if (name.endsWith(".exe", true)) name else null
}

private fun saveText(owner: Frame, name: String, text: String): Boolean {
    val dialog = FileDialog(owner, "KOne", FileDialog.SAVE)
    dialog.file = name
    dialog.isVisible = true
    // A null folder or name means the user cancelled. A write error returns false.
    val folder = dialog.directory ?: return false
    val file = dialog.file ?: return false
    return runCatching { File(folder, file).writeText(text) }.isSuccess
}

private const val TEXT_LIMIT = 2 * 1024 * 1024

private fun pickText(owner: Frame): String? {
    val file = pickFile(owner) ?: return null
    // The size check runs before reading so a huge file is never loaded. A missing file reports
    // length 0.
    if (file.length() > TEXT_LIMIT) return null
    return runCatching { file.readText() }.getOrNull()
}

// A saved window place counts only if it is big enough and its title area lies on some screen.
private fun onScreen(place: WindowPlace): Boolean {
    if (place.width < 400 || place.height < 300) return false
    // The point 120,18 from the window's corner lies within its title area.
    return GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
        .any { it.defaultConfiguration.bounds.contains(place.x + 120, place.y + 18) }
}

private fun resource(name: String): ByteArray =
    object {}.javaClass.getResourceAsStream("/$name")?.use { it.readBytes() } ?: error("missing $name")

internal fun copyText(text: String) {
    // If the clipboard is unavailable or busy, the copy is dropped without notice.
    runCatching {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }
}

/**
 * Non-text clipboard content gives null. Text may still trim to empty.
 */
fun clipboardText(): String? = runCatching {
    Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
}.getOrNull()?.trim()
