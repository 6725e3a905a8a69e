package cc.selnobex.kone.app

import cc.selnobex.kone.core.CoreApi
import cc.selnobex.kone.core.CoreConnection
import cc.selnobex.kone.core.LocalCore
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * The Tools page's live connections against the installed core (the stand-in), started as a connection
 * by proxy starts it, with real traffic through its mixed inbound. Off Windows a connection ends at the
 * system proxy step, so the core's API is handed to the model as the connection would hand it on.
 */
class ConnectionsPageTest {
    private val loopback = InetAddress.getLoopbackAddress()

    private fun withCore(body: suspend AppModel.(mixed: Int, restart: suspend () -> Unit) -> Unit) = withFreshModel {
        val core = LocalCore(Places.core!!) {}
        val api = CoreApi(freePort(), token())
        val mixed = freePort()
        val source = Json.parseToJsonElement(
            """{"outbounds":[{"type":"trojan","tag":"Osaka","server":"127.0.0.1","server_port":9,"password":"pw"}]}""",
        ).jsonObject
        val restart: suspend () -> Unit = { clash = withContext(Dispatchers.IO) { startCore(core, source, api, mixed) } }
        try {
            restart()
            watchConnections(true)
            body(mixed, restart)
        } finally {
            core.stop()
        }
    }

    /** A tunnel to [target] through the mixed inbound on [mixed], once the core has answered the CONNECT. */
    private suspend fun tunnel(mixed: Int, target: String): Socket = withContext(Dispatchers.IO) {
        Socket(loopback, mixed).apply {
            soTimeout = 10_000
            getOutputStream().write("CONNECT $target HTTP/1.1\r\nHost: $target\r\n\r\n".toByteArray())
            var head = ""
            while (!head.endsWith("\r\n\r\n")) head += getInputStream().read().toChar()
        }
    }

    private suspend fun Socket.echo(text: String): String = withContext(Dispatchers.IO) {
        getOutputStream().write(text.toByteArray())
        String(getInputStream().readNBytes(text.length))
    }

    private fun AppModel.listed(target: String): List<CoreConnection> =
        tools.carried?.connections.orEmpty().filter { it.target == target }

    @Test
    fun `the live connections show their traffic and why, and one of them is closed`() = withCore { mixed, _ ->
        ServerSocket(0, 50, loopback).use { server ->
            thread(isDaemon = true) {
                while (true) {
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) { client.use { runCatching { it.getInputStream().copyTo(it.getOutputStream()) } } }
                }
            }
            val target = "127.0.0.1:${server.localPort}"
            val short = tunnel(mixed, target)
            val long = tunnel(mixed, target)
            assertEquals("ping", short.echo("ping"))
            assertEquals("pingpong", long.echo("pingpong"))
            waitFor { listed(target).map { it.up to it.down }.toSet() == setOf(4L to 4L, 8L to 8L) }
            assertTrue(listed(target).all { it.via == "direct" && it.why == "Local network" })

            closeConnection(listed(target).single { it.up == 4L }.id)
            waitFor { listed(target).size == 1 }
            assertEquals(-1, withContext(Dispatchers.IO) { short.getInputStream().read() })
            assertEquals("pong", long.echo("pong"))
            short.close()
            long.close()
        }
    }

    @Test
    fun `a site sent direct or through the node goes that way once the core restarts`() = withCore { mixed, restart ->
        val site = "kone-site.example"
        for (direct in listOf(true, false)) {
            sendSite(site, direct)
            assertEquals(direct, site in preferences.direct)
            assertEquals(!direct, site in preferences.proxied)
            assertEquals(if (direct) "$site now goes direct" else "$site now goes through the node", dashboard.hint)
            restart()
            waitFor { listed("$site:80").isEmpty() }
            // The name does not resolve, so the core answers 502 yet lists the connection until it is hung up.
            tunnel(mixed, "$site:80").use {
                waitFor { listed("$site:80").isNotEmpty() }
                val shown = listed("$site:80").single()
                assertEquals(if (direct) "direct" else "Osaka", shown.via)
                assertEquals(if (direct) "Your direct sites" else "Your proxied sites", shown.why)
            }
        }
    }
}
