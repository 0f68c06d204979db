// Stand-in for the three services the speed test calls, mounted on the panel stand-in's server:
// ip-api.com /json, api.fast.com /netflix/speedtest, speed.cloudflare.com /__down and /__up.
// The `lanvora.hosts` setting points those host names at the server (see [hosts]).
package com.lanvora.stubs.speedtest

import com.lanvora.stubs.panel.PanelServer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

object SpeedtestStubs {
    private const val CHUNK = 64 * 1024
    /** One pause per 64 KiB chunk: about 100 Mbit/s per connection, so the dial stays in range. */
    private const val CHUNK_PAUSE_MS = 5L

    /** Path prefix → handler, for `PanelServer.start(extra = ...)`. */
    val handlers: Map<String, HttpHandler> = mapOf(
        "/json" to HttpHandler { answer(it, ::geo) },
        "/netflix/speedtest" to HttpHandler { answer(it, ::fast) },
        "/__down" to HttpHandler { answer(it, ::down) },
        "/__up" to HttpHandler { answer(it, ::up) },
    )

    /** The `lanvora.hosts` value that sends the three real hosts to [base]. */
    fun hosts(base: String) =
        listOf("ip-api.com", "api.fast.com", "speed.cloudflare.com").joinToString(",") { "$it=$base" }

    private val geoData: JsonObject by lazy {
        val stream = SpeedtestStubs::class.java.getResourceAsStream("/stubs/speedtest/geo.json")
            ?: error("geo.json missing from the class path")
        Json.parseToJsonElement(stream.use { it.readBytes().decodeToString() }).jsonObject
    }

    /** The location from geo.json and, as "query", the caller's address as this server sees it. */
    private fun geo(ex: HttpExchange) {
        val body = JsonObject(geoData + ("query" to JsonPrimitive(ex.remoteAddress.address.hostAddress)))
        send(ex, 200, body.toString(), "application/json")
    }

    /** The stand-in knows no valid token, so every token is refused as the real service refuses a wrong one. */
    private fun fast(ex: HttpExchange) =
        send(ex, 403, """{"errors":[{"code":"InvalidToken","message":"invalid token"}]}""", "application/json")

    /** `__down?bytes=N`: N bytes (HEAD: the headers only). */
    private fun down(ex: HttpExchange) {
        val n = Regex("(?:^|&)bytes=(\\d+)").find(ex.requestURI.rawQuery.orEmpty())?.groupValues?.get(1)?.toLong() ?: 0L
        ex.responseHeaders["Content-Type"] = "application/octet-stream"
        if (ex.requestMethod == "HEAD" || n == 0L) {
            ex.responseHeaders["Content-Length"] = n.toString()
            return ex.sendResponseHeaders(200, -1)
        }
        ex.sendResponseHeaders(200, n)
        val chunk = ByteArray(CHUNK)
        var sent = 0L
        ex.responseBody.use { out ->
            while (sent < n) {
                val len = minOf(CHUNK.toLong(), n - sent).toInt()
                out.write(chunk, 0, len)
                sent += len
                Thread.sleep(CHUNK_PAUSE_MS)
            }
        }
    }

    /** `__up`: reads the body and says how many bytes came through. */
    private fun up(ex: HttpExchange) {
        val buf = ByteArray(CHUNK)
        var got = 0L
        ex.requestBody.use { inp ->
            while (true) {
                val r = inp.read(buf)
                if (r < 0) break
                val before = got / CHUNK
                got += r
                if (got / CHUNK > before) Thread.sleep(CHUNK_PAUSE_MS)
            }
        }
        send(ex, 200, """{"bytes":$got}""", "application/json")
    }

    /** Runs [h]; a client that hangs up halfway (the test's time is up) just ends the exchange. */
    private fun answer(ex: HttpExchange, h: (HttpExchange) -> Unit) {
        try {
            h(ex)
        } catch (_: IOException) {
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: String, type: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders["Content-Type"] = type
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** Starts the panel stand-in with these services and prints the `lanvora.hosts` value to use. */
    @JvmStatic
    fun main(args: Array<String>) {
        val base = PanelServer.start(args.firstOrNull()?.toIntOrNull() ?: 8080, handlers)
        println(base)
        println("-Dlanvora.hosts=${hosts(base)}")
        Thread.currentThread().join()
    }
}
