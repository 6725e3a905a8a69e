package cc.selnobex.kone.node

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.InvertedLuminanceSource
import com.google.zxing.LuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.google.zxing.qrcode.QRCodeReader
import java.awt.Color
import java.awt.GraphicsEnvironment
import java.awt.RenderingHints
import java.awt.Robot
import java.awt.image.BufferedImage

/** Reads QR codes: stills or screen captures in, payloads out. */
object QrReader {
    /** Every QR payload found in the image; empty when none. */
    fun read(picture: BufferedImage): List<String> {
        // Up to 8 attempts, cheapest first: full size before the half copy, normal before
        // inverted, hybrid before global histogram. The first attempt that yields any payload ends
        // the search.
        for (image in sizes(opaque(picture))) {
            val plain = luminance(image)
            // The inverted source lets light-on-dark codes decode.
            for (source in listOf(plain, InvertedLuminanceSource(plain))) {
                for (bitmap in
                    listOf(BinaryBitmap(HybridBinarizer(source)), BinaryBitmap(GlobalHistogramBinarizer(source)))
                ) {
                    decode(bitmap).also { if (it.isNotEmpty()) return it }
                }
            }
        }
        return emptyList()
    }

    /** Largest side read at full size only; bigger pictures also get a halved copy. */
    private const val LARGEST = 4096

    private val HINTS =
        mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
            DecodeHintType.TRY_HARDER to true,
            DecodeHintType.CHARACTER_SET to "UTF-8",
        )

    /** Every QR code in the bitmap; when the multi-reader finds none, the single reader gets one try. */
    private fun decode(bitmap: BinaryBitmap): List<String> {
        // Both readers signal "nothing found" by throwing, so runCatching turns that into an empty
        // list rather than an error.
        val many =
            runCatching { QRCodeMultiReader().decodeMultiple(bitmap, HINTS).toList() }.getOrDefault(emptyList())
        val results =
            many.ifEmpty { listOfNotNull(runCatching { QRCodeReader().decode(bitmap, HINTS) }.getOrNull()) }
        // Payloads are trimmed, blank ones dropped, and repeats of the same code reported twice
        // collapse to one.
        return results.mapNotNull { it.text?.trim()?.ifEmpty { null } }.distinct()
    }

    private fun luminance(image: BufferedImage): LuminanceSource {
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        return RGBLuminanceSource(image.width, image.height, pixels)
    }

    /** ZXing binarizes on luminance, where alpha does not exist: transparency is flattened onto white. */
    private fun opaque(picture: BufferedImage): BufferedImage {
        // Opaque pictures are returned as they are, with no copy made.
        if (!picture.colorModel.hasAlpha()) return picture
        val image = BufferedImage(picture.width, picture.height, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color.WHITE
        graphics.fillRect(0, 0, image.width, image.height)
        graphics.drawImage(picture, 0, 0, null)
        graphics.dispose()
        return image
    }

    /** The picture itself, followed by a bilinear half-size copy when its larger side exceeds [LARGEST]. */
    private fun sizes(picture: BufferedImage): List<BufferedImage> {
        // A side of exactly 4096 still counts as small enough and gets no half copy.
        if (maxOf(picture.width, picture.height) <= LARGEST) return listOf(picture)
        // Integer halving rounds down, e.g. 5001×3000 becomes 2500×1500.
        val half = BufferedImage(picture.width / 2, picture.height / 2, BufferedImage.TYPE_INT_RGB)
        half.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            drawImage(picture, 0, 0, half.width, half.height, null)
            dispose()
        }
        return listOf(picture, half)
    }

    /** One full-resolution capture of each screen; empty when capturing fails. */
    fun screens(): List<BufferedImage> =
        runCatching {
            val robot = Robot()
            // Of the resolution variants, the one with the most pixels is kept, so HiDPI screens
            // are read at device resolution. The product is a Long so it cannot overflow Int. A
            // screen with no BufferedImage variant is skipped.
            GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.mapNotNull { device ->
                robot.createMultiResolutionScreenCapture(device.defaultConfiguration.bounds)
                    .resolutionVariants.filterIsInstance<BufferedImage>()
                    .maxByOrNull { it.width.toLong() * it.height }
            }
        }.getOrDefault(emptyList())
}
