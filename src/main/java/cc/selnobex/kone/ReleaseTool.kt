package cc.selnobex.kone

import cc.selnobex.kone.app.Manifest
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.util.Base64
import kotlin.system.exitProcess

/**
 * Maintainer-side tooling, run by hand while cutting a release.
 *
 *   keys     <folder>  creates an Ed25519 update signing key pair
 *   manifest <msi> <url> <version> <out>   signs an existing MSI into a release
 *
 * The private key is base64, read from KONE_UPDATE_SIGNING_KEY.
 */
fun main(args: Array<String>) {
    when (args.firstOrNull()) {
        "keys" -> keys(File(args.getOrNull(1) ?: usage()))

        "manifest" -> {
            val rest = args.drop(1)
            // Past this check rest holds exactly four items, because usage() never returns.
            if (rest.size != 4) usage()
            val (msi, url, version, out) = rest
            val secret = System.getenv("KONE_UPDATE_SIGNING_KEY")
                ?.takeIf { it.isNotBlank() }
                ?: usage()
            release(File(msi), url, version, File(out), Manifest.privateKey(secret))
        }

        else -> usage()
    }
}

/** Writes a signed update manifest for an already-built MSI. */
fun release(
    msi: File,
    url: String,
    version: String,
    folder: File,
    key: PrivateKey,
) {
    require(url.startsWith("https://")) { "the MSI must be served over HTTPS" }
    folder.mkdirs()

    val manifest = Manifest.write(version, url, msi)
    File(folder, "latest.json").writeBytes(manifest)
    // The signature is made over the same bytes written to latest.json, so they match byte for
    // byte.
    File(folder, "latest.json.sig").writeText(Manifest.sign(manifest, key))
}

private fun keys(folder: File) {
    folder.mkdirs()
    val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    val secret = File(folder, "update-key.private")
    // This runs before anything is written, so an existing private key is never overwritten,
    // though a fresh pair has already been generated.
    check(!secret.exists()) { "$secret is already there; an update key is made once" }
    secret.writeText(Base64.getEncoder().encodeToString(pair.private.encoded))

    // Owner-readable only, where the file system supports it.
    runCatching { Files.setPosixFilePermissions(secret.toPath(), PosixFilePermissions.fromString("rw-------")) }

    File(folder, "update-key.public").writeText(Base64.getEncoder().encodeToString(pair.public.encoded))
    println("Wrote ${secret.path} (secret) and update-key.public")
}

/**
 * Exit code 2 marks wrong arguments or a missing signing key.
 */
private fun usage(): Nothing {
    System.err.println("usage: manifest <msi> <url> <version> <folder> | keys <folder>")
    exitProcess(2)
}
