package cc.selnobex.kone.shared

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Properties

/**
 * The rule-set lists. The data sits in `<folder>/<name>.srs`, its hash in the
 * [index] beside it.
 *
 * A download is checked against the format's magic and read by sing-box
 * before it replaces the file in use. The replacement is a rename under the
 * lock, so [digest] and [bytes] see either the old file or the new one.
 */
class CategoryLists(
    private val folder: File,
    private val fetch: (url: String, etag: String?) -> ListDownload,
    private val parses: (srs: File) -> Boolean,
) {
    private val index = File(folder, "lists.properties")
    /**
     * The index is read once, here; a missing or unreadable index leaves every list unknown and
     * due.
     */
    private val values = Properties().apply {
        runCatching { index.inputStream().use(::load) }
    }

    /** The SHA-256 of the file on disk, or null when it is missing, too large or changed under us. */
    @Synchronized
    fun digest(name: String): String? {
        val sha = values.getProperty("$name.sha") ?: return null
        val file = file(name)
        // The size check comes before the read, so no more than 4 MiB is ever loaded into memory
        // to hash.
        if (!file.isFile || file.length() > MOST_BYTES) return null
        // Hashing what is on disk catches a file that was changed after its hash was recorded.
        return sha.takeIf { sha256(file.readBytes()) == it }
    }

    /** The list's bytes, or null when there is nothing trustworthy to serve. */
    @Synchronized
    fun bytes(name: String): ByteArray? = if (digest(name) != null) file(name).readBytes() else null

    @Synchronized
    fun status(name: String): ListStatus = ListStatus(
        kept = digest(name) != null,
        checked = values.getProperty("$name.checked")?.toLongOrNull(),
        error = values.getProperty("$name.error"),
    )

    /**
     * A list is due when it was never checked, fails its hash, or was last checked a day ago; a
     * failure within the last hour holds all of these off.
     */
    @Synchronized
    fun due(name: String, now: Long): Boolean {
        // A failure counts for an hour before we ask again, so a bad list is not
        // fetched on every open.
        values.getProperty("$name.failed")?.toLongOrNull()?.let {
            if (now - it < RETRY) return false
        }
        val checkedAt = values.getProperty("$name.checked")?.toLongOrNull() ?: return true
        return digest(name) == null || now - checkedAt >= DAY
    }

    /**
     * Fetch, check and store one list. Only set names are accepted. The fetch
     * runs without the lock held.
     */
    fun update(name: String, now: Long): Boolean {
        if (!Rules.isSetName(name)) return false
        val etag = synchronized(this) {
            // The etag is only sent while the file still matches its hash, so a "same" answer
            // never keeps a damaged file.
            values.getProperty("$name.etag")?.takeIf { digest(name) != null }
        }

        // Any exception becomes a failure, but only an IOException's message is recorded; the
        // `return` leaves update.
        val downloaded = runCatching { fetch(Categories.url(name), etag) }
            .getOrElse { return fail(name, now, (it as? IOException)?.message ?: "Download failed") }

        // Nothing changed on disk, so only the check time moves and the call reports false.
        if (downloaded is ListDownload.Same) {
            synchronized(this) {
                values["$name.checked"] = now.toString()
                values.remove("$name.error")
                values.remove("$name.failed")
                save()
            }
            return false
        }

        val got = downloaded as ListDownload.Got
        if (!looksLikeAList(got.bytes)) return fail(name, now, "Not a rule set")

        synchronized(this) {
            folder.mkdirs()
            // The candidate is written beside the target so the rename stays within one folder.
            val candidate = File(folder, "$name.srs.new")
            candidate.writeBytes(got.bytes)

            // A rejected candidate is removed and the old file stays in use.
            if (!parses(candidate)) {
                candidate.delete()
                return fail(name, now, "sing-box cannot read this list")
            }

            val target = file(name)
            if (!candidate.renameTo(target)) {
                // Where a rename cannot replace the target, drop the old file first.
                if (!target.delete() || !candidate.renameTo(target)) {
                    candidate.delete()
                    return fail(name, now, "Could not save the list")
                }
            }

            // The hash is recorded only after the rename, so digest never vouches for a file that
            // is not in place.
            values["$name.sha"] = sha256(got.bytes)
            values["$name.checked"] = now.toString()
            // With no etag from the server the old one is dropped, so it is not sent with the next
            // request.
            got.etag?.let { values["$name.etag"] = it } ?: values.remove("$name.etag")
            values.remove("$name.error")
            values.remove("$name.failed")
            save()
        }
        return true
    }

    /** Drop the state and files of the names that are not in [names]. */
    @Synchronized
    fun keepOnly(names: Set<String>) {
        // The name is the key up to its last dot: "a.b.sha" gives "a.b".
        val gone = values.stringPropertyNames().map { it.substringBeforeLast('.') }.toSet() - names
        if (gone.isEmpty()) return
        for (name in gone) {
            for (key in listOf("sha", "checked", "etag", "error", "failed")) values.remove("$name.$key")
            if (Rules.isSetName(name)) file(name).delete()
        }
        save()
    }

    private fun file(name: String) = File(folder, "$name.srs")

    /**
     * Called from inside update's lock too; the monitor is reentrant.
     */
    private fun fail(name: String, now: Long, why: String): Boolean {
        synchronized(this) {
            values["$name.error"] = why
            values["$name.failed"] = now.toString()
            save()
        }
        return false
    }

    /**
     * A failed write is ignored; the values in memory still hold the change and go out with the
     * next save.
     */
    private fun save() {
        runCatching {
            folder.mkdirs()
            index.outputStream().use { values.store(it, null) }
        }
    }

    companion object {
        /**
         * DAY is 86,400,000 ms, RETRY 3,600,000 ms, and MOST_BYTES is 4,194,304 bytes.
         */
        const val DAY = 24 * 60 * 60_000L
        const val RETRY = 60 * 60_000L
        const val MOST_BYTES = 4 shl 20

        /**
         * Always 64 lowercase hex characters.
         */
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /**
         * `SRS` followed by a version byte from 1 to 5, within the size limit.
         */
        fun looksLikeAList(bytes: ByteArray): Boolean =
            bytes.size in 5..MOST_BYTES &&
                bytes[0] == 'S'.code.toByte() &&
                bytes[1] == 'R'.code.toByte() &&
                bytes[2] == 'S'.code.toByte() &&
                bytes[3] in 1..5
    }
}
