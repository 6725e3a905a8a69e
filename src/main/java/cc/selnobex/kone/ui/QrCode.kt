package cc.selnobex.kone.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** Builds the QR module grid for [text] (one boolean per cell), or null if encoding failed. */
fun qrModules(text: String): List<BooleanArray>? = runCatching {
    val hints = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.MARGIN to 4,
        EncodeHintType.CHARACTER_SET to "UTF-8",
    )
    // A 0 by 0 size asks ZXing for its minimum, so each matrix cell is one module, quiet zone
    // included.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
    List(matrix.height) { y -> BooleanArray(matrix.width) { x -> matrix.get(x, y) } }
}.getOrNull()

/**
 * Renders [text] as a QR code (dark modules on white, with quiet zone).
 * Encodes with ZXing, then draws the grid on a Canvas.
 */
@Composable
fun QrCode(text: String, size: Dp = 220.dp) {
    // Nothing is drawn when encoding fails.
    val modules = remember(text) { qrModules(text) } ?: return
    Canvas(modifier = Modifier.size(size)) {
        // The grid is square, so one cell size serves both axes; 290 px over 29 rows gives 10 px
        // cells.
        val cell = this.size.width / modules.size
        drawRect(Color.White)
        // Dark squares are drawn half a pixel larger so fractional edges leave no hairline gaps.
        modules.forEachIndexed { y, row ->
            row.forEachIndexed { x, dark ->
                if (dark) drawRect(Color(0xFF1B1F1D), Offset(x * cell, y * cell), Size(cell + 0.5f, cell + 0.5f))
            }
        }
    }
}
