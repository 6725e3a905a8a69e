/*
 * Persists a single Binding as JSON in the given folder, passing the credential and the source
 * object through the vault and Base64 on save and reversing that on load. load returns null when
 * the file is missing or unparsable, or when the credential or server cannot be recovered, while
 * an unreadable source only drops that one field. save writes binding.json.next and renames it
 * over binding.json, and clear deletes the file.
 */
package cc.selnobex.kone.app

import cc.selnobex.kone.console.string
import cc.selnobex.kone.i18n.tr
import java.io.File
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Keeps the binding in `binding.json`, with the credential and the source sealed by the vault.
 *
 * A save writes a fresh file and moves it over the old one. A file whose credential the vault can no
 * longer open reads as no binding at all.
 */
class BindingStore(private val folder: File, private val vault: Vault) {

    /**
     * A getter, so the path is rebuilt from folder on every access.
     */
    private val file get() = File(folder, "binding.json")

    fun load(): Binding? {
        val json = runCatching { Json.parseToJsonElement(file.readText()) }
            .getOrNull() as? JsonObject ?: return null
        // A credential that fails Base64 decoding or that the vault cannot open discards the whole
        // binding, not just this field.
        val credential = string(json, "credential")?.let(::open) ?: return null
        val server = string(json, "server") ?: return null
        // A missing deviceId, deviceName or configName becomes an empty string, while the other
        // optional fields stay null.
        return Binding(
            server = server,
            deviceId = string(json, "deviceId").orEmpty(),
            deviceName = string(json, "deviceName").orEmpty(),
            credential = credential,
            revision = string(json, "revision"),
            configRevision = string(json, "configRevision"),
            configName = string(json, "configName").orEmpty(),
            source = string(json, "source")?.let(::open)
                ?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() as? JsonObject },
            selected = string(json, "selected"),
            expiresAt = string(json, "expiresAt"),
        )
    }

    fun save(binding: Binding) {
        // The format number is written here, but load does not read or check it.
        val json = buildJsonObject {
            put("format", 1)
            put("server", binding.server)
            put("deviceId", binding.deviceId)
            put("deviceName", binding.deviceName)
            put("credential", seal(binding.credential))
            binding.revision?.let { put("revision", it) }
            binding.configRevision?.let { put("configRevision", it) }
            put("configName", binding.configName)
            // The source object is turned into JSON text before sealing, which is why load parses
            // it again after opening.
            binding.source?.let { put("source", seal(it.toString())) }
            binding.selected?.let { put("selected", it) }
            binding.expiresAt?.let { put("expiresAt", it) }
        }
        folder.mkdirs()
        val next = File(folder, "binding.json.next")
        next.writeText(json.toString())
        // If the first rename fails, the existing file is deleted and the rename is tried once
        // more, and a second failure throws with binding.json.next still on disk.
        if (!next.renameTo(file)) {
            file.delete()
            if (!next.renameTo(file)) error(tr("Unable to save"))
        }
    }

    private fun string(json: JsonObject, key: String): String? = json.string(key)

    fun clear() {
        file.delete()
    }

    private fun seal(plain: String): String =
        Base64.getEncoder().encodeToString(vault.seal(plain.toByteArray()))

    /**
     * Returns null both for text that is not valid Base64 and for bytes the vault cannot open, and
     * the result is decoded as UTF-8 to match the toByteArray call in seal.
     */
    private fun open(sealed: String): String? {
        val bytes = runCatching { Base64.getDecoder().decode(sealed) }.getOrNull() ?: return null
        return vault.open(bytes)?.decodeToString()
    }
}
