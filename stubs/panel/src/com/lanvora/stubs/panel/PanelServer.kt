// Stand-in for an IPTV panel (Xtream Codes / Stalker portal) used by tests and the start command.
// One JDK HttpServer on 127.0.0.1: player_api.php, portal.php / load.php, stream paths, placeholder images.
package com.lanvora.stubs.panel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonElement

object PanelServer {
    /** The running server, so other stand-ins can add path prefixes with createContext (see [context]). */
    @Volatile var server: HttpServer? = null
        private set
    private var pool: ExecutorService? = null
    private val files = ConcurrentHashMap<String, ByteArray>()

    /** Base URL of the running server, e.g. http://127.0.0.1:8080 (no trailing slash). */
    val baseUrl: String get() = "http://127.0.0.1:${(server ?: error("PanelServer not started")).address.port}"

    /** Starts on 127.0.0.1 ([port] 0 picks a free one), mounting [extra] handlers on their path prefixes. */
    @Synchronized
    fun start(port: Int = 0, extra: Map<String, HttpHandler> = emptyMap()): String {
        stop()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/") { route(it) }
        extra.forEach { (path, h) -> s.createContext(path, h) }
        pool = Executors.newCachedThreadPool { r -> Thread(r, "panel-stub").apply { isDaemon = true } }
        s.executor = pool
        s.start()
        server = s
        return baseUrl
    }

    /** Adds another stand-in (TMDB, speed test, update host...) under [path] on the running server. */
    fun context(path: String, handler: HttpHandler) {
        (server ?: error("PanelServer not started")).createContext(path, handler)
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    @JvmStatic
    fun main(args: Array<String>) {
        println(start(args.firstOrNull()?.toIntOrNull() ?: 8080))
        Thread.currentThread().join()
    }

    private fun dec(s: String) = runCatching { URLDecoder.decode(s, Charsets.UTF_8) }.getOrDefault(s)

    private fun route(ex: HttpExchange) {
        try {
            val raw = ex.requestURI.rawPath
            val seg = raw.trim('/').split('/').map { dec(it.replace("+", "%2B")) }
            val h = ex.requestHeaders
            val base = "http://" + (h.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}")
            when {
                raw == "/player_api.php" -> json(ex, XtreamApi.handle(params(ex), base, ex.localAddress.port))
                raw.endsWith("/portal.php") || raw.endsWith("/load.php") ->
                    json(ex, StalkerPortal.handle(params(ex), h.getFirst("Cookie"), h.getFirst("Authorization"), base))
                seg.size == 4 && seg[0] in setOf("live", "movie", "series") -> stream(ex, seg, raw.trim('/').split('/'))
                seg.size == 5 && seg[0] == "hls" -> segment(ex, seg)
                seg.size == 2 && seg[0] == "images" -> media(ex, res("poster.png"), "image/png")
                else -> text(ex, 404, "not found")
            }
        } catch (e: Exception) {
            runCatching { text(ex, 500, e.toString()) }
        } finally {
            ex.close()
        }
    }

    /** Query parameters plus, for POST, url-encoded form fields. */
    private fun params(ex: HttpExchange): Map<String, String> {
        val body = if (ex.requestMethod == "POST") ex.requestBody.readBytes().decodeToString() else ""
        return listOfNotNull(ex.requestURI.rawQuery, body).flatMap { it.split('&') }.filter { it.isNotEmpty() }
            .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
    }

    /** /live|movie|series/{user}/{pass}/{id}[.ext]; live .m3u8 answers a one-segment HLS playlist. */
    private fun stream(ex: HttpExchange, seg: List<String>, rawSeg: List<String>) {
        val (kind, user, pass, file) = seg
        val acc = Panel.account(user, pass) ?: return text(ex, 401, "invalid credentials")
        if (Panel.expired(acc)) return text(ex, 403, "account expired")
        val id = file.substringBefore('.')
        val ext = file.substringAfter('.', "").lowercase()
        val known = when (kind) {
            "live" -> Panel.channel(id)
            "movie" -> Panel.movie(id)
            else -> Panel.episode(id)
        }
        if (known == null) return text(ex, 404, "no such stream")
        when {
            // Each live .m3u8 request gets the same one-segment playlist ending in EXT-X-ENDLIST,
            // so a player sees a finished stream rather than a live one, unlike a real live HLS
            // playlist, which under the HLS standard has no end tag and keeps adding segments.
            kind == "live" && ext == "m3u8" -> media(ex, ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:3\n" +
                "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\n/hls/${rawSeg[1]}/${rawSeg[2]}/$id/0.ts\n#EXT-X-ENDLIST\n")
                .toByteArray(), "application/vnd.apple.mpegurl")
            // Every live request, and any request ending in .ts, is answered with the same bundled
            // sample.ts, and every other movie or episode request with the same sample.mp4,
            // whatever the id, unlike a real panel, which streams the requested channel or title.
            kind == "live" || ext == "ts" -> media(ex, res("sample.ts"), "video/mp2t")
            else -> media(ex, res("sample.mp4"), "video/mp4")
        }
    }

    /** /hls/{user}/{pass}/{channelId}/{n}.ts: the segment of the live HLS playlist. */
    private fun segment(ex: HttpExchange, seg: List<String>) {
        val acc = Panel.account(seg[1], seg[2]) ?: return text(ex, 401, "invalid credentials")
        if (Panel.expired(acc)) return text(ex, 403, "account expired")
        if (Panel.channel(seg[3]) == null) return text(ex, 404, "no such stream")
        media(ex, res("sample.ts"), "video/mp2t")
    }

    private fun res(name: String) = files.getOrPut(name) {
        PanelServer::class.java.getResourceAsStream("/stubs/panel/$name")?.use { it.readBytes() } ?: error("missing $name")
    }

    private fun json(ex: HttpExchange, r: Pair<Int, JsonElement>) =
        send(ex, r.first, r.second.toString().toByteArray(), "application/json; charset=utf-8")

    private fun text(ex: HttpExchange, code: Int, msg: String) = send(ex, code, msg.toByteArray(), "text/plain; charset=utf-8")

    /** Sends [bytes], honouring "Range: bytes=a-", "bytes=a-b" and "bytes=-n" with 206 / 416. */
    private fun media(ex: HttpExchange, bytes: ByteArray, type: String) {
        ex.responseHeaders["Accept-Ranges"] = "bytes"
        val m = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it.trim()) }
            ?: return send(ex, 200, bytes, type)
        val (a, b) = m.destructured
        val size = bytes.size
        val start = if (a.isEmpty()) (size - (b.toIntOrNull() ?: 0)).coerceAtLeast(0) else a.toLong().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        val end = if (a.isEmpty() || b.isEmpty()) size - 1 else minOf(b.toLong(), size - 1L).toInt()
        if (start >= size || start > end) {
            ex.responseHeaders["Content-Range"] = "bytes */$size"
            return send(ex, 416, ByteArray(0), type)
        }
        ex.responseHeaders["Content-Range"] = "bytes $start-$end/$size"
        send(ex, 206, bytes.copyOfRange(start, end + 1), type)
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders["Content-Type"] = type
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders["Content-Length"] = body.size.toString()
            ex.sendResponseHeaders(code, -1)
        } else {
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.write(body)
        }
    }
}
