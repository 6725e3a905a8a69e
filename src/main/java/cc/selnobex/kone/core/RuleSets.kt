package cc.selnobex.kone.core

import java.io.File
import java.security.MessageDigest

/**
 * Built-in routing rule sets, copied from the resources into a directory and verified by
 * their SHA-256 digests.
 */
object RuleSets {
    private val expected = mapOf(
        "geosite-cn.srs" to "2f4af0be08f2ff494a8fcdef992dc92a2267600ce26c9bba17421d1ce9a6715c",
        "geoip-cn.srs" to "ebee603fdf402314b44b9f653cdcf6d9cc9c41e84e2b3515e3123c5c920a93bc",
        "geosite-category-ads-all.srs" to "84e2ed79617a492cb1adaf28bf0c59a1a42af854ab935605ba84e0deba386c88",
    )

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Returns the absolute path of `directory` with `/` separators after all files verify. */
    fun ensure(directory: File): String {
        directory.mkdirs()
        for ((name, digest) in expected) {
            val existing = File(directory, name)
            // A file already present with the right digest is left untouched.
            if (existing.isFile && sha256(existing.readBytes()) == digest) continue
            val data = RuleSets::class.java.getResourceAsStream("/rules/$name")?.use { it.readBytes() }
                ?: error("missing $name")
            // The bundled copy is verified too, so a corrupt resource is never written.
            check(sha256(data) == digest) { "Built-in routing rules failed verification" }
            // Write to a temporary file first, then rename it over the target.
            val partial = File(directory, "$name.tmp")
            partial.writeBytes(data)
            // renameTo can fail when the target exists. In that case the target is deleted and the
            // rename is tried once more.
            check(partial.renameTo(existing) || (existing.delete() && partial.renameTo(existing))) {
                "Unable to save built-in routing rules"
            }
        }
        // Forward slashes keep the path the same on every platform.
        return directory.absolutePath.replace('\\', '/')
    }
}
