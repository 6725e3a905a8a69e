/*
 * Computes a file's SHA-256 as lowercase hex by streaming it in 64 KiB chunks, the format download
 * compares against release.sha256.
 */
@file:JvmName("UpdaterKt")

package cc.selnobex.kone.app

import java.io.File
import java.security.MessageDigest
import java.util.HexFormat

internal fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use {
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = it.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return HexFormat.of().formatHex(digest.digest())
}
