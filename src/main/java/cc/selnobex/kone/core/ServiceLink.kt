package cc.selnobex.kone.core

import cc.selnobex.kone.shared.Host
import cc.selnobex.kone.shared.NameServer
import cc.selnobex.kone.shared.Rule
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** One client connection to the service over its named pipe: each request is one JSON line,
 * answered by one JSON line. */
class ServiceLink private constructor(
    private val pipe: WinNT.HANDLE,
) : AutoCloseable {
    /**
     * Bytes read past the end of one reply stay here for the next readLine, so a read that returns
     * more than one line loses nothing.
     */
    private val pending = ByteArrayOutputStream()

    /** The service's version when one is reachable, else null. */
    fun hello(): String? =
        runCatching { request(buildJsonObject { put("op", "hello") }) }
            .getOrNull()?.takeIf { it.getOk() }?.get("version")?.text()

    /** Hand the core its inputs and ask it to run. Null on success, the reason otherwise. */
    fun connect(
        source: JsonObject,
        selected: String?,
        mode: String = "Rule",
        bypass: List<String> = emptyList(),
        direct: List<String> = emptyList(),
        proxied: List<String> = emptyList(),
        routes: List<Rule> = emptyList(),
        blockAds: Boolean = false,
        remoteDns: String = "",
        directDns: String = "",
        ipv6: Boolean = false,
        hosts: List<Host> = emptyList(),
        unmatchedDirect: Boolean = false,
        nameServers: List<NameServer> = emptyList(),
        region: String = "china",
        fakeIp: Boolean = false,
        countries: Map<String, List<String>> = emptyMap(),
    ): String? {
        val reply = request(buildJsonObject {
            put("op", "connect"); put("source", source)
            // A null selection is left out of the message, not sent as JSON null.
            selected?.let { put("selected", it) }; put("mode", mode)
            putJsonArray("bypass") { bypass.forEach { add(it) } }
            putJsonArray("direct") { direct.forEach { add(it) } }
            putJsonArray("proxied") { proxied.forEach { add(it) } }
            putJsonArray("routes") { routes.forEach { add(it.toJson()) } }
            put("blockAds", blockAds); put("remoteDns", remoteDns)
            put("directDns", directDns); put("ipv6", ipv6)
            putJsonArray("hosts") { hosts.forEach { add(it.toJson()) } }
            putJsonArray("nameServers") { nameServers.forEach { add(it.toJson()) } }
            put("region", region); put("unmatchedDirect", unmatchedDirect); put("fakeIp", fakeIp)
            putJsonObject("countries") { countries.forEach { (code, tags) ->
                putJsonArray(code) { tags.forEach { add(it) } } } }
        })
        if (reply.getOk()) return null
        // "failed" stands in when the service gives no error text.
        return reply.get("error")?.text() ?: "failed"
    }

    /** Where the core stands, how to reach its API, the logs past `since`, and the cursor to
     * ask from next. Throws when the service reports an error or the pipe fails. */
    fun status(since: Long): ServiceStatus {
        val reply = request(buildJsonObject {
            put("op", "status")
            put("since", since)
        })
        if (!reply.getOk()) {
            throw IOException(reply.get("error")?.text() ?: "status")
        }
        // The API is reported only when both a numeric port and a secret text are present.
        val api = (reply["port"] as? JsonPrimitive)?.intOrNull?.let { port ->
            reply.get("secret")?.text()?.let { CoreApi(port, it) }
        }
        return ServiceStatus(
            state = reply.get("state")?.text() ?: "stopped",
            end = reply.get("end")?.text() ?: "",
            api = api,
            logs = (reply["logs"] as? JsonArray)?.mapNotNull { it.text() } ?: emptyList(),
            next = (reply["next"] as? JsonPrimitive)?.longOrNull ?: since,
        )
    }

    /** The digests the service holds, keyed by name, or null when it cannot be asked. */
    fun ruleSets(): Map<String, String>? = runCatching {
        val reply = request(buildJsonObject { put("op", "ruleSets") })
        // This returns null from ruleSets itself, not just from the lambda.
        if (!reply.getOk()) return null
        (reply["sets"] as? JsonObject)?.mapNotNull { (k, v) -> v.text()?.let { k to it } }?.toMap()
    }.getOrNull()

    /** Hand the service one rule set along with its digest. */
    fun putRuleSet(name: String, bytes: ByteArray, sha256: String): Boolean = runCatching {
        request(buildJsonObject {
            put("op", "putRuleSet")
            put("name", name)
            put("data", Base64.getEncoder().encodeToString(bytes))
            put("sha256", sha256)
        }).getOk()
    }.getOrElse { false }

    fun disconnect() {
        runCatching { request(buildJsonObject { put("op", "disconnect") }) }
    }

    /**
     * A request is one write then one read; synchronizing keeps two threads from interleaving and
     * taking each other's replies.
     */
    @Synchronized
    private fun request(message: JsonObject): JsonObject {
        // The service splits on newlines; compact JSON escapes newlines inside strings, so the
        // message stays one line.
        val bytes = (message.toString() + "\n").encodeToByteArray()
        val written = IntByReference()
        // A short write counts as failure, since the service would see half a line.
        val wrote =
            Kernel32.INSTANCE.WriteFile(pipe, bytes, bytes.size, written, null) &&
                written.value == bytes.size
        if (!wrote) throw IOException("pipe closed")
        // Malformed JSON throws from the parser; a reply that parses but is not an object becomes
        // "bad reply".
        return Json.parseToJsonElement(readLine()) as? JsonObject
            ?: throw IOException("bad reply")
    }

    private fun readLine(): String {
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val red = pending.toByteArray()
            // Only the first newline ends this reply; anything after it goes back into pending.
            val end = red.indexOf('\n'.code.toByte())
            if (end >= 0) {
                pending.reset()
                pending.write(red, end + 1, red.size - end - 1)
                // The newline itself is left out of the returned text.
                return red.decodeToString(0, end)
            }
            // A reply is one line; refuse one that grows past this cap.
            if (red.size > 16 * 1024 * 1024) throw IOException("reply too long")
            val read = IntByReference()
            val ok = Kernel32.INSTANCE.ReadFile(pipe, buffer, buffer.size, read, null)
            // A successful read of zero bytes means the server closed its end, so it is treated
            // like a failure.
            if (!ok || read.value == 0) throw IOException("pipe closed")
            pending.write(buffer, 0, read.value)
        }
    }

    override fun close() {
        Kernel32.INSTANCE.CloseHandle(pipe)
    }

    private fun JsonObject.getOk() =
        (get("ok") as? JsonPrimitive)?.booleanOrNull == true

    private fun JsonElement.text() = (this as? JsonPrimitive)?.contentOrNull

    companion object {
        const val PIPE = """\\.\pipe\KOne"""

        /**
         * Connect to the service's pipe, or nothing. Up to five tries, waiting on the pipe
         * while it is busy.
         *
         * [expected], when given, is the binary the pipe's server must be running: any other
         * server is refused. With null any server of the pipe is accepted.
         */
        fun open(expected: File?): ServiceLink? {
            val kernel = Kernel32.INSTANCE
            repeat(5) {
                val pipe = kernel.CreateFile(
                    PIPE,
                    WinNT.GENERIC_READ or WinNT.GENERIC_WRITE, 0, null,
                    WinNT.OPEN_EXISTING, 0, null,
                )
                if (pipe != null && pipe != WinBase.INVALID_HANDLE_VALUE) {
                    // A pipe served by the wrong binary is refused at once, not retried.
                    if (expected != null && !servedBy(pipe, expected)) {
                        kernel.CloseHandle(pipe)
                        return null
                    }
                    return ServiceLink(pipe)
                }
                if (kernel.GetLastError() != 231) return null // ERROR_PIPE_BUSY: wait, anything else will not clear
                // The wait's result is ignored; the next try finds out. Five tries can wait up to
                // 2 s each, about 10 s in all, and the last wait is never followed by a try.
                kernel.WaitNamedPipe(PIPE, 2000)
            }
            return null
        }

        /** Is the process on the other end of `pipe` running [expected]? Same canonical path,
         * compared case-insensitively the way Windows paths are. A failed system call answers
         * no. */
        private fun servedBy(pipe: WinNT.HANDLE, expected: File): Boolean {
            val kernel = Kernel32.INSTANCE
            val ref = WinDef.ULONGByReference()
            if (!kernel.GetNamedPipeServerProcessId(pipe, ref)) return false
            // QUERY_LIMITED_INFORMATION is all the path read needs.
            val proc = kernel.OpenProcess(WinNT.PROCESS_QUERY_LIMITED_INFORMATION, false, ref.value.toInt())
                ?: return false
            return try {
                val buf = CharArray(32768)
                // On entry this holds the buffer size; on success the call overwrites it with the
                // path length, which bounds the string below.
                val size = IntByReference(buf.size)
                if (!kernel.QueryFullProcessImageName(proc, 0, buf, size)) return false
                File(String(buf, 0, size.value)).canonicalPath
                    .equals(expected.canonicalPath, ignoreCase = true)
            } finally {
                kernel.CloseHandle(proc)
            }
        }
    }
}
