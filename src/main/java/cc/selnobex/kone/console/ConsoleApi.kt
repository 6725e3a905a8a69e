/*
 * Wraps a console's client JSON API over java.net.http. claim trades an invite code for a device
 * ID and a credential, which config, ack and diagnostics then send as a Bearer token. Each public
 * method builds its body and hands it to call, which sends it on the one shared HttpClient, reads
 * at most MAX_BODY bytes through readLimited, and returns the JSON object on status 200. Other
 * outcomes are thrown as ConsoleException: transport errors become Offline, and non-200 codes go
 * through a per-method map, where an unmapped code becomes Server.
 */
package cc.selnobex.kone.console

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ProxySelector
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 控制台客户端 JSON API：邀请码领取 `/api/client/claim` 与 `/api/client/{config,ack,diagnostics}`。
 * 请求走系统默认代理（无则直连），不跟随重定向。
 */
@Suppress("SpellCheckingInspection")
class ConsoleApi(
    private val endpoint: ConsoleEndpoint,
    private val timeoutMillis: Int = 15_000,
    /**
     * 连接所用的 TLS 上下文；null = 用 JDK 默认。
     */
    private val tls: SSLContext? = null,
) {
    /** 响应体上限（字节），超出按坏配置处理。 */
    private companion object {
        /**
         * 2 * 1024 * 1024 = 2,097,152 bytes. readLimited checks this only after each chunk, so up
         * to 8192 bytes more can be buffered before it throws.
         */
        const val MAX_BODY = 2 * 1024 * 1024
    }

    private val client: HttpClient = run {
        val builder = HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(timeoutMillis.toLong()))
            .followRedirects(HttpClient.Redirect.NEVER)
            .proxy(ProxySelector.getDefault() ?: HttpClient.Builder.NO_PROXY)
        // Only a non-null tls replaces the builder's SSL context; otherwise the client keeps the
        // JDK default.
        tls?.let(builder::sslContext)
        builder.build()
    }

    /** 领取邀请码 → 设备 ID 与客户端凭据。401 邀请码无效，409 设备数量已达上限。 */
    fun claim(inviteCode: String, deviceName: String): Claim {
        val body = buildJsonObject {
            put("inviteCode", inviteCode)
            put("deviceName", deviceName.take(60)) // 设备名只取前 60 个字符
        }
        val json = call("POST", "/api/client/claim", body, credential = null) { when (it) {
            401 -> ConsoleFailure.InviteInvalid
            409 -> ConsoleFailure.DeviceLimit
            else -> null
        } }
        // Missing or non-string fields become empty strings and fail the blank check below. format
        // must be the JSON number 1, because long ignores string primitives.
        val deviceId = json.string("deviceId").orEmpty()
        val credential = json.string("credential").orEmpty()
        if (deviceId.isBlank() || credential.isBlank() || json.long("format") != 1L) {
            throw ConsoleException(ConsoleFailure.Server)
        }
        return Claim(deviceId, credential)
    }

    /**
     * `GET /api/client/config`（Bearer=credential）→ 401 吊销 / 403 拒绝 / 409 等待首次下发。
     */
    fun config(credential: String): Delivery {
        val json = call("GET", "/api/client/config", body = null, credential) { when (it) {
            401 -> ConsoleFailure.Revoked
            403 -> ConsoleFailure.Refused
            409 -> ConsoleFailure.Waiting
            else -> null
        } }
        if (json.long("format") != 1L || json.string("configKind") != "sing-box-source") {
            throw ConsoleException(ConsoleFailure.ConfigInvalid)
        }
        val revision = json.string("revision").orEmpty()
        val config = json["config"] as? JsonObject
        if (revision.isBlank() || config == null) throw ConsoleException(ConsoleFailure.ConfigInvalid)
        // Falls back to revision when configRevision is absent or blank, so it is never blank
        // after this line.
        val configRevision = json.string("configRevision").orEmpty().ifBlank { revision }
        // 名字去掉首尾空白后截取前 60 个字符。
        val configName = json.string("configName").orEmpty().trim().take(60)
        val groupName = json.string("groupName").orEmpty().trim().take(60)
        val policy = Policy.from(json["policy"] as? JsonObject)
        return Delivery(revision, configRevision, configName, groupName, config, policy)
    }

    /**
     * `POST /api/client/ack`。409（Stale）静默忽略，其余失败照常抛出。
     */
    fun ack(credential: String, revision: String, status: String, code: String = "ok") {
        // If status is not one of the three listed values, or code is not in Report.ACK_CODES,
        // require throws IllegalArgumentException before any request is sent.
        require(status in setOf("received", "applied", "failed") && code in Report.ACK_CODES)
        val body = buildJsonObject {
            put("revision", revision)
            put("status", status)
            put("code", code)
        }
        try {
            call("POST", "/api/client/ack", body, credential) { when (it) {
                401 -> ConsoleFailure.Revoked
                409 -> ConsoleFailure.Stale
                else -> null
            } }
        } catch (e: ConsoleException) {
            if (e.failure != ConsoleFailure.Stale) throw e // Stale 吞掉
        }
    }

    /** `POST /api/client/diagnostics`：只发白名单内的事件，最多 10 个。 */
    fun diagnostics(
        credential: String,
        appVersion: String,
        network: String,
        events: List<String>,
        downloadBytes: Long = 0,
        uploadBytes: Long = 0,
    ) {
        // Unknown events are dropped before the cap. For example, 15 events with 12 whitelisted
        // send the first 10 whitelisted ones, in their original order.
        val clean = events.filter { it in Report.EVENTS }.take(10) // 只发白名单内、≤10
        val body = buildJsonObject {
            // Keeps only letters, digits and the characters . _ + -, then takes the first 32. For
            // example, "1.2 (beta)" becomes "1.2beta", and a version with nothing left is sent as
            // unknown.
            put("appVersion", appVersion.filter { it.isLetterOrDigit() || it in "._+-" }.take(32).ifBlank { "unknown" })
            put("network", if (network in Report.NETWORKS) network else "unknown")
            put("events", JsonArray(clean.map { JsonPrimitive(it) }))
            // Negative counters are sent as 0.
            put("downloadBytes", downloadBytes.coerceAtLeast(0))
            put("uploadBytes", uploadBytes.coerceAtLeast(0))
        }
        call("POST", "/api/client/diagnostics", body, credential) { when (it) {
            401 -> ConsoleFailure.Revoked
            else -> null
        } }
    }

    /** 共用调用：200 返回 JSON；否则按 [map] 映射失败（未映射→Server）抛出。响应体超限→ConfigInvalid。 */
    private fun call(
        method: String,
        path: String,
        body: JsonObject?,
        credential: String?,
        map: (Int) -> ConsoleFailure?,
    ): JsonObject {
        // When the request builder rejects the URI, for example for an unsupported scheme, it
        // throws IllegalArgumentException, which is reported as Offline.
        val request = try {
            HttpRequest.newBuilder(URI(endpoint.url(path)))
                .timeout(Duration.ofMillis(timeoutMillis.toLong()))
                .header("Accept", "application/json")
                .apply { credential?.let { header("Authorization", "Bearer $it") } }
                .apply {
                    // A request with no body still needs an explicit publisher for method(). Only
                    // requests with a body carry Content-Type.
                    if (body == null) method(method, HttpRequest.BodyPublishers.noBody())
                    else header("Content-Type", "application/json")
                        .method(method, HttpRequest.BodyPublishers.ofString(body.toString()))
                }
                .build()
        } catch (_: IllegalArgumentException) {
            throw ConsoleException(ConsoleFailure.Offline) // 地址无效按离线处理
        }
        val response = try {
            client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        } catch (_: IOException) {
            throw ConsoleException(ConsoleFailure.Offline)
        } catch (_: InterruptedException) {
            // Sets the interrupt flag again, which was cleared when the exception was thrown, so
            // callers further up can still see the interruption.
            Thread.currentThread().interrupt()
            throw ConsoleException(ConsoleFailure.Offline)
        }
        val text = try {
            // use closes the response stream even when readLimited throws on an oversized body.
            response.body().use { readLimited(it) }
        } catch (_: IOException) {
            throw ConsoleException(ConsoleFailure.Offline)
        }
        val code = response.statusCode()
        // A body that fails to parse, or that is not an object, yields null instead of throwing.
        // This lets error statuses with non-JSON bodies still reach the mapping below.
        val json = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
        // A 200 response whose body is not a JSON object counts as Server.
        if (code == 200) return json ?: throw ConsoleException(ConsoleFailure.Server)
        val said = json.string("error")?.takeIf { it.isNotBlank() }
        val failure = map(code) ?: ConsoleFailure.Server
        // Server 类失败附带状态码与服务端错误原文。
        val detail = if (failure == ConsoleFailure.Server) "$code ${said.orEmpty()}".trim() else said
        throw ConsoleException(failure, detail)
    }

    private fun readLimited(input: InputStream): String {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            out.write(buffer, 0, n)
            if (out.size() > MAX_BODY) throw ConsoleException(ConsoleFailure.ConfigInvalid)
        }
        // Decodes the bytes as UTF-8, replacing malformed sequences instead of throwing.
        return out.toByteArray().decodeToString()
    }
}
