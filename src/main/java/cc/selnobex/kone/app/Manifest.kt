package cc.selnobex.kone.app

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.io.File
import java.net.URI
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * KOne's update manifest: a JSON document signed with Ed25519 and verified before it is trusted.
 */
object Manifest {
    /** The manifest body. Its bytes are what gets signed. */
    fun write(version: String, url: String, msi: File): ByteArray = buildJsonObject {
        put("app", "KOne")
        put("version", version)
        put("msi", url)
        put("size", msi.length())
        put("sha256", sha256(msi))
    }.toString().toByteArray(Charsets.UTF_8)

    /** Sign [body] with the Ed25519 [key]; the signature is returned as Base64. */
    fun sign(body: ByteArray, key: PrivateKey): String =
        Base64.getEncoder().encodeToString(
            Signature.getInstance("Ed25519")
                .apply { initSign(key); update(body) }
                .sign()
        )

    /**
     * Verify [signature] over [body] with [key], then parse it. Returns null on *any* failure:
     * unsigned, wrong key, tampered bytes, not JSON, wrong app, version that is not a version,
     * or an MSI location that is not plainly a https URL. Nothing downstream runs on anything else.
     */
    fun read(body: ByteArray, signature: String, key: PublicKey): Release? {
        // The signature is checked before anything is parsed. Bad Base64, a key that isn't
        // Ed25519, or any other throw counts as not genuine.
        val genuine = runCatching {
            Signature.getInstance("Ed25519").apply { initVerify(key); update(body) }
                .verify(Base64.getDecoder().decode(signature.trim()))
        }.getOrDefault(false)
        if (!genuine) return null

        // An array or scalar body parses fine but is not an object, so it is refused.
        val json = runCatching { Json.parseToJsonElement(body.decodeToString()) }
            .getOrNull() as? JsonObject ?: return null
        if (json.text("app") != "KOne") return null

        val version = json.text("version") ?: return null
        // Three dot-separated numbers, such as "1.2.345"; "v1.2.3" or "1.2" fail.
        if (!"""\d{1,3}\.\d{1,3}\.\d{1,5}""".toRegex().matches(version)) return null

        val msi = json.text("msi")?.let { runCatching { URI(it) }.getOrNull() } ?: return null
        // A URI with no host, such as "https:setup.msi", is refused.
        if (msi.scheme != "https" || msi.host == null) return null

        val size = (json["size"] as? JsonPrimitive)?.longOrNull ?: return null
        // Allowed sizes run from 1 byte to 1 GiB (1,073,741,824 bytes); zero or a negative size
        // fails.
        if (size !in 1..1024 * 1024 * 1024L) return null

        // The digest is lowercased first, so an uppercase hex digest still passes.
        val sha256 = json.text("sha256")?.lowercase() ?: return null
        if (!"[0-9a-f]{64}".toRegex().matches(sha256)) return null

        return Release(version, msi, size, sha256)
    }

    /**
     * Expects X.509 SubjectPublicKeyInfo bytes with surrounding whitespace trimmed. A bad encoding
     * throws rather than returning null.
     */
    fun publicKey(base64: String): PublicKey =
        KeyFactory.getInstance("Ed25519")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(base64.trim())))

    /**
     * Expects PKCS#8 bytes with surrounding whitespace trimmed. A bad encoding throws rather than
     * returning null.
     */
    fun privateKey(base64: String): PrivateKey =
        KeyFactory.getInstance("Ed25519")
            .generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64.trim())))

    // Null unless [key] holds a primitive value.
    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull
}
