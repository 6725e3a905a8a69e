/*
 * Wraps the loopback controller of the mihomo core in blocking HTTP calls that turn its JSON
 * replies into plain Kotlin values. Every request is built by request() with the current port and
 * secret and sent through one shared client. The names provider maps app tags to core node names
 * in both directions. Most methods run inside runCatching, so transport errors, non-object bodies
 * and failed casts become null or false instead of exceptions. traffic() is the only streaming
 * call and blocks its caller until stopped.
 */
package cc.selnobex.kone.core

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * mihomo 的 REST + 流式 API（external-controller）。
 * 请求失败或回复畸形时各方法以"没拿到"返回（null/false）。
 * 所有请求显式直连、绕开系统代理——本控制器只走回环。
 */
class ClashApi(
    private val api: CoreApi,
    private val names: () -> RunningNames = { RunningNames.SAME },
) {

    // One client serves every call; the 2 s connect timeout applies to connecting only, while each
    // request sets its own response timeout.
    private val client: HttpClient = HttpClient.newBuilder()
        .proxy(HttpClient.Builder.NO_PROXY)
        .connectTimeout(Duration.ofSeconds(2))
        .build()

    /** 指向本机控制器的请求，带上 Bearer 密钥。 */
    private fun request(path: String, timeout: Duration = Duration.ofSeconds(3)): HttpRequest.Builder {
        // Port and secret are read from api on every request, so a changed controller address
        // takes effect on the next call.
        return HttpRequest.newBuilder(URI("http://127.0.0.1:${api.port}$path"))
            .header("Authorization", "Bearer ${api.secret}")
            .timeout(timeout)
    }

    /** GET /version 答 200 即控制器在线。 */
    fun answers(): Boolean = runCatching {
        val req = request("/version").GET().build()
        // Refused connections and timeouts throw, and getOrDefault turns them into false.
        client.send(req, HttpResponse.BodyHandlers.discarding()).statusCode() == 200
    }.getOrDefault(false)

    /**
     * 测 [tag] 这一出口的延迟 —— 先把界面上的标识译成 core 里的节点名，再打
     * /proxies/{name}/delay。译不出名、请求失败或延迟不为正皆报 null（"不知道"）。
     */
    fun delay(tag: String, timeoutMillis: Int = 5000, url: String = "https://www.gstatic.com/generate_204", names: RunningNames = this@ClashApi.names()): Int? = runCatching {
        // runCatching is inline, so this return leaves delay() itself with null. The names default
        // is evaluated once per call.
        val name = names.core(tag) ?: return null
        // 节点名是路径段、url 是查询值，两者都要编码。
        val req = request(
            "/proxies/${encode(name)}/delay?timeout=$timeoutMillis&url=${encode(url)}",
            Duration.ofMillis(timeoutMillis.toLong() + 2000),
        ).GET().build()
        // The HTTP timeout is the probe timeout plus 2000 ms, e.g. 5000 → 7000 ms, so the
        // controller can still reply after the probe itself times out.
        val resp = client.send(req, HttpResponse.BodyHandlers.ofString())
        // A body that is not a JSON object throws on the cast and ends as null, and a delay of 0
        // or less is also reported as null.
        if (resp.statusCode() != 200) return null
        ((Json.parseToJsonElement(resp.body()) as JsonObject)["delay"] as? JsonPrimitive)?.longOrNull?.toInt()?.takeIf { it > 0 }
    }.getOrNull()

    /**
     * 切 tag 为当前出口 —— 同上先译名，再 PUT /proxies/proxy。成功返回 true。
     * 名译不出 / 请求失败 / 控制器拒绝一律返回 false。
     */
    fun select(tag: String): Boolean = runCatching {
        val name = names().core(tag) ?: return false
        // Produces a body such as {"name":"nodeA"}.
        val body = Json.encodeToString(JsonObject.serializer(), JsonObject(mapOf("name" to JsonPrimitive(name))))
        val sent = request("/proxies/proxy")
            .PUT(HttpRequest.BodyPublishers.ofString(body))
            .build()
            .let { client.send(it, HttpResponse.BodyHandlers.discarding()).statusCode() }
        // Any 2xx counts, so a 204 with an empty body is success.
        sent in 200..299
    }.getOrDefault(false)

    /** 当前出口：问控制器 GET /proxies/{group} 的 now，再把节点名译回界面标识。 */
    fun now(group: String): String? = runCatching {
        val req = request("/proxies/${encode(group)}").GET().build()
        val resp = client.send(req, HttpResponse.BodyHandlers.ofString())
        if (resp.statusCode() != 200) return null
        val name = ((Json.parseToJsonElement(resp.body()) as JsonObject)["now"] as? JsonPrimitive)?.contentOrNull
        // A missing "now" or a name the provider cannot map back gives null.
        name?.let { names().app(it) }
    }.getOrNull()

    /**
     * PATCH /configs 切 mihomo 的 mode。
     * 成功返回 true（请求失败 / 控制器拒绝返回 false）。
     */
    fun mode(mode: String): Boolean = runCatching {
        val body = JsonObject(mapOf("mode" to JsonPrimitive(mode))).toString()
        val sent = request("/configs")
            .method("PATCH", HttpRequest.BodyPublishers.ofString(body)).build()
            .let { client.send(it, HttpResponse.BodyHandlers.discarding()).statusCode() }
        sent in 200..299
    }.getOrDefault(false)

    /**
     * GET /connections：连接行 + 流量总计。
     * 每条连接形如 {id, metadata:{host,destinationPort,...}, chains:[出口,…]}——无 host 时用 destinationIP，两者皆无或无 id 的剔除；
     * 按 start 字符串新者在前。控制器不可达或回复畸形一律 null。
     */
    fun connections(): Carried? = runCatching {
        val req = request("/connections").GET().build()
        val resp = client.send(req, HttpResponse.BodyHandlers.ofString())
        if (resp.statusCode() != 200) return null
        val root = Json.parseToJsonElement(resp.body()) as JsonObject
        // chains 首项是 core 里的出口名，译回界面标识。
        val running = names()
        // A missing connections array yields an empty list, and totals are still returned.
        val conns = (root["connections"] as? JsonArray).orEmpty()
            .mapNotNull { el ->
                val c = el as? JsonObject ?: return@mapNotNull null
                // Missing metadata is treated as empty, so the entry has no host and is dropped
                // below.
                val meta = c["metadata"] as? JsonObject ?: JsonObject(emptyMap())
                val host = meta.word("host")
                    ?: meta.word("destinationIP")
                    ?: return@mapNotNull null
                val port = meta.word("destinationPort")
                // With no chains the value is "", and via falls back to the raw core name when
                // app() cannot map it.
                val chain = ((c["chains"] as? JsonArray)?.firstOrNull() as? JsonPrimitive)?.contentOrNull.orEmpty()
                // program keeps only the last path segment under either separator, e.g.
                // "C:\bin\app.exe" → "app.exe".
                val conn = CoreConnection(
                    id = c.word("id") ?: return@mapNotNull null,
                    program = meta.word("processPath")?.let { it.substringAfterLast('\\').substringAfterLast('/') },
                    target = if (port != null) "$host:$port" else host,
                    via = running.app(chain) ?: chain,
                    down = c.number("download"),
                    up = c.number("upload"),
                    rule = c.word("rule"),
                    why = c.word("rule"),
                )
                // Start times are compared as strings, so the order is lexicographic and entries
                // with no start ("") sort last.
                conn to (c.word("start").orEmpty())
            }
            .sortedByDescending { it.second }
            .map { it.first }
        // Missing totals become 0 through number().
        Carried(root.number("downloadTotal"), root.number("uploadTotal"), conns)
    }.getOrNull()

    /**
     * 经 core 的 DNS 解析（GET /dns/query?name=&type=）。返回 Status 与 A/AAAA/CNAME 记录，
     * 只留与 [type] 同类或 CNAME 的记录。控制器不可达或回复畸形一律 null。
     */
    fun dnsQuery(name: String, type: String): DnsReply? = runCatching {
        // type is inserted as-is, unlike name; the 12 s timeout allows for slow upstream
        // resolution.
        val req = request("/dns/query?name=${encode(name)}&type=$type", Duration.ofSeconds(12)).GET().build()
        val resp = client.send(req, HttpResponse.BodyHandlers.ofString())
        if (resp.statusCode() != 200) return null
        val root = Json.parseToJsonElement(resp.body()) as JsonObject
        // Without a numeric Status the whole reply counts as malformed.
        val rc = (root["Status"] as? JsonPrimitive)?.longOrNull?.toInt() ?: return null
        val answers = (root["Answer"] as? JsonArray).orEmpty().mapNotNull { a ->
            val o = a as? JsonObject ?: return@mapNotNull null
            // Trailing dots are stripped, e.g. "example.com." → "example.com".
            val data = (o["data"] as? JsonPrimitive)?.contentOrNull?.trim()?.trimEnd('.') ?: return@mapNotNull null
            when ((o["type"] as? JsonPrimitive)?.longOrNull?.toInt()) {
                // Only DNS record types 1, 28 and 5 are mapped, and every other type is dropped.
                1 -> "A $data"; 28 -> "AAAA $data"; 5 -> "CNAME $data"; else -> null
            }
        }.filter { it.startsWith("$type ") || it.startsWith("CNAME ") }
        DnsReply(rc, answers)
    }.getOrNull()

    /**
     * 终止连接：给 id → DELETE /connections/{id}（段编码）；null → 整批 DELETE /connections。
     */
    fun close(id: String?): Boolean = runCatching {
        // A null id closes every connection at once.
        val path = if (id == null) "/connections" else "/connections/${encode(id)}"
        val sent = request(path).DELETE().build().let { client.send(it, HttpResponse.BodyHandlers.discarding()).statusCode() }
        sent in 200..299
    }.getOrDefault(false)

    /**
     * 订阅 /traffic：mihomo 每秒一行 {"up","down"}，逐行报给 [onRate]。
     * [keepGoing] 为 false 或流结束即停；解析不了的行跳过。
     */
    fun traffic(keepGoing: () -> Boolean, onRate: (down: Long, up: Long) -> Unit) {
        runCatching {
            // A one-day timeout keeps this long-lived stream from being cut off early.
            val req = request("/traffic", Duration.ofDays(1)).GET().build()
            val resp = client.send(req, HttpResponse.BodyHandlers.ofLines())
            // Leaves traffic() directly; a non-200 reply ends the subscription silently.
            if (resp.statusCode() != 200) return
            // use closes the line stream when the loop exits, which ends the request.
            resp.body().use { lines ->
                val iterator = lines.iterator()
                // keepGoing is checked only between lines, so a stop takes effect once the next
                // line arrives or the stream ends.
                while (keepGoing() && iterator.hasNext()) {
                    val o = runCatching { Json.parseToJsonElement(iterator.next()) as JsonObject }.getOrNull() ?: continue
                    // A missing or non-numeric field is reported as 0.
                    onRate((o["down"] as? JsonPrimitive)?.longOrNull ?: 0L, (o["up"] as? JsonPrimitive)?.longOrNull ?: 0L)
                }
            }
        }
    }

    /** 编码控制器 URL 里的特殊字符；空格得是 %20 而非 +。 */
    private fun encode(s: String): String = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")

    private fun JsonObject.number(key: String): Long = (this[key] as? JsonPrimitive)?.longOrNull ?: 0L

    // Blank strings count as absent, so an empty host falls back to destinationIP.
    private fun JsonObject.word(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
}
