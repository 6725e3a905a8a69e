package cc.selnobex.kone

import androidx.compose.ui.awt.ComposeWindow

import cc.selnobex.kone.app.AppModel
import cc.selnobex.kone.node.QrReader

import java.awt.FileDialog
import java.awt.Frame
import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.ImageIO
import javax.swing.ImageIcon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// ── Pictures ──────────────────────────────────────────────────────────

/**
 * Import from the clipboard: its text if there is any, otherwise a QR code in a copied picture.
 */
fun importClipboard(model: AppModel) {
    // Text first; otherwise look for a copied picture
    val text = clipboardText()
    if (!text.isNullOrEmpty()) return model.importText(text)

    // A clipboard that is busy or holds no picture gives null here, and then an empty text is
    // imported.
    val image = runCatching { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.imageFlavor) as? Image }.getOrNull()
        ?: return model.importText("")
    model.importQr("in the copied picture") { listOfNotNull(buffered(image)) }
}

/** Import the QR code on the screen. The window hides first so it can't hide the code it's reading. */
fun importScreen(model: AppModel, window: ComposeWindow) {
    model.importQr("on the screen") {
        // Only a window that was showing is minimized and later restored, so a hidden or minimized
        // window is left as it was.
        val wasVisible = withContext(Dispatchers.Main) { window.isVisible && !window.isMinimized }
        if (wasVisible) {
            withContext(Dispatchers.Main) { window.isMinimized = true }
            // Wait for the window to leave the screen before capturing
            delay(450)
        }
        // The finally block brings the window back even when the capture throws.
        try {
            QrReader.screens()
        } finally {
            if (wasVisible) withContext(Dispatchers.Main) {
                window.isMinimized = false
                window.toFront()
            }
        }
    }
}

/** Import a picture as a QR code, or any other file as text. */
fun importFile(model: AppModel, owner: Frame) {
    val file = pickFile(owner) ?: return
    if (file.extension.lowercase() in PICTURES) {
        return model.importQr("in the picture") { listOfNotNull(readPicture(file)) }
    }
    // Text files over 2 MiB are skipped
    if (file.length() > 2 * 1024 * 1024) return
    // A file that can't be read is skipped without a message.
    runCatching { file.readText() }.getOrNull()?.let(model::importText)
}

fun pickFile(owner: Frame): File? =
    FileDialog(owner, "KOne", FileDialog.LOAD).apply { isVisible = true }
        .let { dialog -> dialog.directory?.let { File(it, dialog.file ?: return null) } }
        ?.takeIf(File::isFile)

private val PICTURES = setOf("png", "jpg", "jpeg", "bmp", "gif")

/**
 * Decode an image file with an explicit reader so that oversized files and pictures are refused:
 * the file size is checked first, then the dimensions from the header, before the picture is decoded.
 */
private fun readPicture(file: File): BufferedImage? = runCatching {
    if (file.length() > 25 * 1024 * 1024) return null
    ImageIO.createImageInputStream(file).use { stream ->
        val reader = ImageIO.getImageReaders(stream).asSequence().firstOrNull() ?: return null
        try {
            // Read only the first frame
            reader.input = stream
            // Width times height is taken as Long so large headers can't overflow Int. For
            // example, 10000 × 10000 = 100,000,000 pixels is refused before any decoding.
            if (reader.getWidth(0).toLong() * reader.getHeight(0) > 50_000_000) return null
            reader.read(0)
        } finally {
            reader.dispose()
        }
    }
}.getOrNull()

private fun buffered(image: Image): BufferedImage? {
    if (image is BufferedImage) return image
    // Wrapping the image in ImageIcon waits until it has loaded, so its width and height are known
    // instead of -1.
    val loaded = ImageIcon(image).image
    val width = loaded.getWidth(null)
    val height = loaded.getHeight(null)
    if (width <= 0 || height <= 0) return null
    val out = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    with(out.createGraphics()) {
        drawImage(loaded, 0, 0, null)
        dispose()
    }
    return out
}
