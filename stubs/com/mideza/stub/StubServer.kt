// Stand-in (replacement) for the Mideza app's backend server, which can't be had here.
// HTTP transport and routing on the JDK's built-in server, bound to 127.0.0.1; every answer comes
// from StubState. Start it with main() (port from args[0] or STUB_PORT, default 8000; catalogue
// from args[1] or STUB_CATALOGUE, default stubs/catalogue.json), or in-process with StubServer(0).start().
package com.mideza.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** One reply: status, content type, body and extra headers. */
private class Reply(val status: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap())

/** One request, as the route handlers see it. */
private class Call(val exchange: HttpExchange, val params: Map<String, String>, val query: Map<String, String>, private val authUser: User?) {
    val body: ByteArray by lazy { exchange.requestBody.readBytes() }

    /** The logged-in user; only routes that require a login read it. */
    val user: User get() = authUser ?: throw HttpError(401, "未登入或登入已過期")

    fun q(name: String): String? = query[name]?.takeIf { it.isNotEmpty() }

    fun int(name: String, default: Int): Int = q(name)?.let { it.toIntOrNull() ?: throw HttpError(422, "$name 必須是整數") } ?: default

    fun bool(name: String): Boolean = q(name).equals("true", ignoreCase = true) || q(name) == "1"

    fun jsonBody(): JsonObject = try {
        JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject
    } catch (e: Exception) {
        throw HttpError(422, "請求內容必須是 JSON 物件")
    }
}

private enum class Auth { NONE, BEARER, QUERY_TOKEN }

private class Route(val method: String, val path: String, val auth: Auth, val handle: (Call) -> Reply) {
    private val segments = path.trim('/').split("/")

    /** The path parameters when `parts` fits this route's path, else null. */
    fun match(parts: List<String>): Map<String, String>? {
        if (parts.size != segments.size) return null
        val params = HashMap<String, String>()
        for ((pattern, part) in segments.zip(parts)) {
            if (pattern.startsWith("{")) params[pattern.trim('{', '}')] = part else if (pattern != part) return null
        }
        return params
    }
}

class StubServer(port: Int = 0, catalogue: File = File("stubs/catalogue.json")) {
    val state = StubState(catalogue)
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private var executor: ExecutorService? = null
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    /** The bound port, e.g. a free one when constructed with port 0. */
    val port: Int = server.address.port
    val rootUrl = "http://127.0.0.1:${this.port}/"

    /** Print one line per request (main turns it on). */
    var log = false

    init {
        state.rootUrl = rootUrl
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start(): StubServer {
        executor = Executors.newFixedThreadPool(8) { runnable -> Thread(runnable, "stub-server").apply { isDaemon = true } }
        server.executor = executor
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor?.shutdownNow()
    }

    /** The WAV bytes of a song's generated audio (what stream/{id} serves), or null for an unknown id. */
    fun songWav(songId: String): ByteArray? = state.songWav(songId)

    // ── Replies ──

    private fun json(value: Any?, status: Int = 200) = Reply(status, "application/json; charset=utf-8", gson.toJson(value).toByteArray())

    private fun text(value: String) = Reply(200, "text/plain; charset=utf-8", value.toByteArray())

    // ── Routes (paths under /api/v1/ unless they start with "/") ──

    private val routes: List<Route> = listOf(
        Route("GET", "/health", Auth.NONE) { json(mapOf("status" to "ok", "service" to "mideza-stub", "songs" to state.songs.size)) },
        Route("GET", "/mideza/mideza-last.apk", Auth.NONE) { Reply(200, "application/vnd.android.package-archive", state.apk) },
        api("GET", "location/info", Auth.NONE) { c -> json(locationInfo(c)) },
        api("GET", "thumbnail/{id}", Auth.NONE) { c -> Reply(200, "image/png", state.covers[c.params["id"]] ?: throw HttpError(404, "找不到封面")) },
        api("GET", "stream/{id}", Auth.QUERY_TOKEN) { c -> stream(c) },

        api("POST", "auth/login", Auth.NONE) { c -> c.jsonBody().let { json(state.login(it.str("username"), it.str("password"))) } },
        api("POST", "auth/logout", Auth.NONE) { c -> json(state.logout(c.q("token") ?: bearer(c.exchange))) },
        api("POST", "user/password") { c -> c.jsonBody().let { json(state.changePassword(c.user, it.str("old_password"), it.str("new_password"))) } },

        api("GET", "homepage") { c -> json(state.homepage(c.user, c.q("mode"), c.q("state"))) },
        api("GET", "recommend") { c ->
            json(state.recommend(c.user, c.q("song_id"), c.q("mode"), c.q("state"), c.int("consecutive_skips", 0), c.int("limit", 25), c.q("exclude_ids")))
        },
        api("GET", "recommend/artist") { c ->
            json(state.artistRadio(c.user, c.q("artist") ?: throw HttpError(422, "缺少 artist"), c.q("seed_song_id"), c.q("exclude_ids"), c.int("limit", 25)))
        },
        api("GET", "recommend/radio/world-discovery") { c -> json(state.worldRadio(c.user, c.int("limit", 20))) },
        api("GET", "search") { c -> json(state.search(c.user, c.query["q"])) },
        api("GET", "search/extended") { c -> json(state.searchExtended(c.user, c.query["q"])) },

        api("GET", "songs/liked") { c -> json(state.likedSongs(c.user)) },
        api("GET", "songs/is_liked") { c -> json(state.isLiked(c.user, c.q("song_id"))) },
        api("POST", "songs/like") { c -> json(state.like(c.user, c.q("song_id"), c.q("mode"), c.q("state"), c.bool("force"), c.q("replace_song_id"))) },
        api("POST", "songs/unlike") { c -> json(state.unlike(c.user, c.q("song_id"))) },
        api("POST", "songs/dislike") { c -> json(state.dislike(c.user, c.q("song_id"))) },
        api("GET", "songs/{id}/lyrics") { c -> text(state.lyrics(c.params.getValue("id"))) },
        api("POST", "songs/{id}/lyrics/edit") { c -> json(state.editLyrics(c.user, c.params.getValue("id"), c.jsonBody().str("lyrics"))) },
        api("POST", "songs/{id}/lyrics/rematch") { c -> text(state.rematchLyrics(c.params.getValue("id"))) },
        api("GET", "songs/{id}") { c -> json(state.songInfo(c.params.getValue("id"))) },

        api("POST", "recognize") { c -> json(state.recognize(c.user, c.body)) },
        api("GET", "recognize/history") { c -> json(state.recognitionHistory(c.user)) },
        api("DELETE", "recognize/history/{id}") { c ->
            json(state.deleteRecognition(c.user, c.params.getValue("id").toIntOrNull() ?: throw HttpError(404, "找不到這筆辨識紀錄")))
        },

        api("POST", "share/create") { c -> json(state.createShare(c.user, c.q("song_id"))) },
        api("GET", "share/{code}") { c -> json(state.shareInfo(c.params.getValue("code"))) },

        api("POST", "playback/report") { c ->
            val completion = c.q("completion_rate")?.let { it.toDoubleOrNull() ?: throw HttpError(422, "completion_rate 必須是數字") }
            json(state.reportPlayback(c.user, c.q("song_id"), completion, c.bool("is_manual_skip"), c.q("mode"), c.q("state")))
        },
        api("GET", "playback/history") { c -> json(state.playbackHistory(c.user)) },
        api("POST", "playback/state") { c -> json(state.savePlaybackState(c.user, c.jsonBody())) },
        api("GET", "playback/state") { c -> json(state.otherDeviceState(c.user, c.q("device_id"))) },

        api("GET", "context/modes") { json(state.contextModes()) },
        api("GET", "coldstart/status") { c -> json(state.coldStartStatus(c.user)) },
        api("GET", "coldstart/survey") { json(state.survey()) },
        api("POST", "coldstart/survey") { c -> json(state.submitSurvey(c.user, c.jsonBody())) },
        api("POST", "coldstart/skip") { c -> json(state.skipSurvey(c.user)) },
        api("GET", "user/preferences") { c -> json(state.preferences(c.user)) },
        api("POST", "user/preferences") { c -> json(state.savePreferences(c.user, c.jsonBody())) },
        api("POST", "user/preferences/add") { c -> json(state.preferenceAction(c.user, c.jsonBody(), dismiss = false)) },
        api("POST", "user/preferences/dismiss") { c -> json(state.preferenceAction(c.user, c.jsonBody(), dismiss = true)) },
        api("POST", "quarantine/record") { c -> json(state.recordQuarantine(c.user, c.jsonBody())) },
        api("POST", "quarantine/resolve") { c -> json(state.resolveQuarantine(c.user, c.jsonBody())) },

        api("GET", "contexts") { c -> json(state.contexts(c.user)) },
        api("POST", "contexts") { c -> json(state.createContext(c.user, c.jsonBody().str("name"))) },
        api("DELETE", "contexts/{id}") { c ->
            json(state.deleteContext(c.user, c.params.getValue("id").toIntOrNull() ?: throw HttpError(404, "找不到這個情境")))
        },

        api("GET", "version/check") { c -> json(state.versionCheck(c.q("app_version"))) },
        api("GET", "version/info") { c -> json(state.versionInfo(c.q("lang") ?: c.exchange.requestHeaders.getFirst("Accept-Language"))) },
    )

    private fun api(method: String, path: String, auth: Auth = Auth.BEARER, handle: (Call) -> Reply) = Route(method, "/api/v1/$path", auth, handle)

    // ── Transport ──

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            dispatch(exchange)
        } catch (e: HttpError) {
            json(mapOf("detail" to e.detail), e.status)
        } catch (e: Exception) {
            e.printStackTrace()
            json(mapOf("detail" to "伺服器錯誤：${e.message}"), 500)
        }
        if (log) println("${exchange.requestMethod} ${exchange.requestURI} → ${reply.status}")
        try {
            reply.headers.forEach { (k, v) -> exchange.responseHeaders.set(k, v) }
            exchange.responseHeaders.set("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
        } catch (e: IOException) {
            // the client went away (a player often drops a stream it no longer needs)
        } finally {
            exchange.close()
        }
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val parts = exchange.requestURI.rawPath.trim('/').split("/").map { URLDecoder.decode(it, Charsets.UTF_8) }
        val matching = routes.mapNotNull { route -> route.match(parts)?.let { route to it } }
        if (matching.isEmpty()) throw HttpError(404, "Not Found")
        val (route, params) = matching.firstOrNull { it.first.method == exchange.requestMethod } ?: throw HttpError(405, "Method Not Allowed")
        val query = parseQuery(exchange.requestURI.rawQuery)
        synchronized(state) {
            val user = when (route.auth) {
                Auth.NONE -> null
                Auth.BEARER -> state.userForToken(bearer(exchange)) ?: throw HttpError(401, "未登入或登入已過期")
                Auth.QUERY_TOKEN -> state.userForToken(query["token"]) ?: throw HttpError(401, "未登入或登入已過期")
            }
            return route.handle(Call(exchange, params, query, user))
        }
    }

    private fun bearer(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate { pair ->
        URLDecoder.decode(pair.substringBefore("="), Charsets.UTF_8) to URLDecoder.decode(pair.substringAfter("=", ""), Charsets.UTF_8)
    }

    /** Where the request comes from; the region is the one the client's Accept-Language names, else TW. */
    private fun locationInfo(c: Call): Map<String, Any?> {
        val tag = c.exchange.requestHeaders.getFirst("Accept-Language").orEmpty().split(",").first().substringBefore(";").trim()
        val region = tag.split('-', '_').getOrNull(1)?.uppercase()?.takeIf { it.length == 2 } ?: "TW"
        return linkedMapOf("status" to "ok", "ip" to c.exchange.remoteAddress.address.hostAddress, "country_code" to region, "language" to tag.ifEmpty { "zh-TW" })
    }

    /** The song's WAV, whole or the byte range asked for (206 with Content-Range; 416 when out of range). */
    private fun stream(c: Call): Reply {
        val wav = state.songWav(c.params.getValue("id")) ?: throw HttpError(404, "找不到歌曲")
        val headers = mapOf("Accept-Ranges" to "bytes")
        val range = c.exchange.requestHeaders.getFirst("Range")?.trim()
        val m = range?.let { Regex("""bytes=(\d*)-(\d*)""").matchEntire(it) }
        if (m == null || (m.groupValues[1].isEmpty() && m.groupValues[2].isEmpty())) return Reply(200, "audio/wav", wav, headers)
        val size = wav.size.toLong()
        val (first, last) = m.groupValues.let { g ->
            if (g[1].isEmpty()) maxOf(0L, size - (g[2].toLongOrNull() ?: 0L)) to size - 1
            else (g[1].toLongOrNull() ?: size) to minOf(size - 1, g[2].toLongOrNull() ?: (size - 1))
        }
        if (first >= size || first > last) return Reply(416, "audio/wav", ByteArray(0), headers + ("Content-Range" to "bytes */$size"))
        return Reply(206, "audio/wav", wav.copyOfRange(first.toInt(), last.toInt() + 1), headers + ("Content-Range" to "bytes $first-$last/$size"))
    }
}

private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

/** Starts the stand-in server on 127.0.0.1 and blocks. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: System.getenv("STUB_PORT")?.toIntOrNull() ?: 8000
    val catalogue = File(args.getOrNull(1) ?: System.getenv("STUB_CATALOGUE") ?: "stubs/catalogue.json")
    val server = StubServer(port, catalogue).apply { log = true }.start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Mideza stand-in server at ${server.rootUrl} (API ${server.rootUrl}api/v1/), catalogue ${catalogue.path}")
    server.state.catalogue.users.forEach { println("Log in as ${it.username} / ${it.password}") }
    Thread.currentThread().join()
}
