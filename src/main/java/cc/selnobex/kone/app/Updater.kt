/*
 * Checks a signed update manifest, downloads the offered MSI with size and SHA-256 checks, and
 * starts its installation. check() fetches the manifest and its ".sig" sibling and passes both,
 * with the public key, to Manifest.read. It returns the Release only when newer() ranks it above
 * the installed version. download() then reuses a matching file or streams a fresh copy through a
 * ".part" file. install() hands the finished file to msiexec through PowerShell.
 */
package cc.selnobex.kone.app

import cc.selnobex.kone.i18n.tr
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.security.PublicKey
import java.time.Duration
import java.util.Base64
import java.util.HexFormat
import javax.net.ssl.SSLContext

class Updater(
    private val manifest: URI,
    private val key: PublicKey,
    private val current: String,
    private val folder: File,
    tls: SSLContext? = null,
) {
    /**
     * Redirects are followed, so fetch and download check the scheme of the final response URI.
     */
    private val http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .also { if (tls != null) it.sslContext(tls) }
        .build()

    init {
        require(manifest.scheme == "https") { "updates come over HTTPS only" }
    }

    fun check(): Release? {
        val body = fetch(manifest, MANIFEST_LIMIT)
        val signature = fetch(
            manifest.resolve(manifest.path.substringAfterLast('/') + ".sig"), 1024,
        )
        // A null from Manifest.read is reported as an invalid signature.
        val verified = Manifest.read(body, signature.decodeToString(), key)
            ?: throw UpdateException(tr("Invalid signature"))
        return verified.takeIf { newer(it.version, current) }
    }

    fun download(release: Release, progress: (Float) -> Unit = {}): File {
        folder.mkdirs()
        // Every other file in the folder is removed before the package for this version is kept,
        // including leftover ".part" files and older packages.
        folder.listFiles()?.forEach { if (it.name != "KOne-${release.version}.msi") it.delete() }
        val target = File(folder, "KOne-${release.version}.msi")
        // An earlier download is reused only when both its length and its hash match the release.
        if (target.isFile && target.length() == release.size &&
            sha256(target) == release.sha256) return target

        val partial = File(folder, target.name + ".part")
        val response = http.send(
            HttpRequest.newBuilder(release.msi).timeout(Duration.ofMinutes(10)).GET().build(),
            HttpResponse.BodyHandlers.ofInputStream(),
        )
        // A status other than 200, or a redirect to a non-HTTPS address, closes the body before
        // throwing.
        if (response.statusCode() != 200 || response.uri().scheme != "https") {
            response.body().close()
            throw UpdateException(tr("Download failed"))
        }
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        try {
            response.body().use { input ->
                partial.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Reading stops as soon as the stream passes the declared size.
                        if (total > release.size) throw UpdateException(tr("Invalid update package"))
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        // For example, 32768 of 131072 bytes reports 0.25.
                        progress(total.toFloat() / release.size)
                    }
                }
            }
            // A short body or a digest mismatch also rejects the package. HexFormat gives
            // lowercase hex, so release.sha256 must be lowercase to match.
            if (total != release.size || HexFormat.of().formatHex(digest.digest()) != release.sha256)
                throw UpdateException(tr("Invalid update package"))
        } catch (failure: IOException) {
            partial.delete()
            throw failure
        }
        // The old target is removed first because renameTo can fail when the destination exists.
        target.delete()
        if (!partial.renameTo(target)) throw UpdateException(tr("Download failed"))
        return target
    }

    private fun fetch(uri: URI, limit: Int): ByteArray {
        val response = runCatching {
            http.send(
                HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30)).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream(),
            )
        }.getOrElse { throw UpdateException(tr("Unable to connect")) }
        response.body().use { input ->
            if (response.statusCode() != 200 || response.uri().scheme != "https")
                throw UpdateException(tr("Unable to connect"))
            // One byte past the limit is read: with a 16384 limit, getting 16385 bytes means the
            // body is too long.
            val bytes = input.readNBytes(limit + 1)
            if (bytes.size > limit) throw UpdateException(tr("Invalid signature"))
            return bytes
        }
    }

    companion object {
        private const val MANIFEST_LIMIT = 16 * 1024

        /**
         * Returns null when the address or key is missing, the key fails to parse, or the
         * constructor throws, for example for a non-HTTPS address.
         */
        fun configured(): Updater? {
            val address = Places.updates ?: return null
            val publicKey = Places.updateKey ?: return null
            val trusted = runCatching { Manifest.publicKey(publicKey) }.getOrNull() ?: return null
            return runCatching {
                Updater(URI(address), trusted, Places.version, File(Places.data, "updates"))
            }.getOrNull()
        }

        // A non-numeric part in the offered version means it is never treated as newer;
        // in the installed version such a part counts as 0.
        fun newer(version: String, than: String): Boolean {
            // Comparing "1.10" with "1.9.3" gives [1,10] against [1,9,3], and index 1 finds 10 >
            // 9, so the result is true. "1.2" against "1.2.0" pads with 0 and returns false.
            val left = version.split('.').map { it.toIntOrNull() ?: return false }
            val right = than.split('.').map { it.toIntOrNull() ?: 0 }
            for (index in 0 until maxOf(left.size, right.size)) {
                val a = left.getOrElse(index) { 0 }
                val b = right.getOrElse(index) { 0 }
                if (a != b) return a > b
            }
            return false
        }

        fun install(msi: File, launcher: File) {
            // Doubling single quotes keeps a path like C:\O'Neil as one PowerShell literal.
            fun quoted(path: String) = "'" + path.replace("'", "''") + "'"
            val script = """
                ${'$'}msi = ${quoted(msi.path)}
                Start-Process -FilePath msiexec.exe -ArgumentList @('/i', ('"' + ${'$'}msi + '"'), '/passive', '/norestart') -Wait
                Start-Process -FilePath ${quoted(launcher.path)}
            """.trimIndent()
            // -EncodedCommand expects Base64 of UTF-16LE text.
            val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
            ProcessBuilder(
                "powershell.exe", "-NoProfile", "-NonInteractive",
                "-WindowStyle", "Hidden", "-EncodedCommand", encoded,
            ).start()
        }
    }
}
