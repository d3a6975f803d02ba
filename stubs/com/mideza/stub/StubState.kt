// Stand-in (replacement) for the Mideza app's backend server, which can't be had here.
// Its in-memory state, seeded from a catalogue file (stubs/catalogue.json), and every answer the
// endpoints give, computed from that state. Callers hold the lock: StubServer runs each request's
// computation inside synchronized(state).
package com.mideza.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant

/** An error answer: the status and a {"detail": …} body. */
class HttpError(val status: Int, val detail: String) : RuntimeException(detail)

// ── The catalogue file ──

class Track(
    @SerializedName("song_id") val id: String,
    val title: String,
    val artist: String,
    val album: String?,
    val language: String,
    val genre: String,
    val era: String,
    val duration: Int,
    val source: String?,
    @SerializedName("is_local") val isLocal: Boolean,
    /** "mode/state" pairs. */
    val tags: List<String>,
    /** LRC candidates; rematch cycles through them. */
    val lyrics: List<String>,
)

class SeedUser(val id: Int, val username: String, val password: String, @SerializedName("display_name") val displayName: String, @SerializedName("is_admin") val isAdmin: Boolean)

class FatigueChoice(val state: String, val label: String)

class ModeState(val state: String, val name: String, @SerializedName("fatigue_minutes") val fatigueMinutes: Int?, @SerializedName("fatigue_options") val fatigueOptions: List<FatigueChoice>)

class Mode(val mode: String, val name: String, val icon: String, val states: List<ModeState>)

class SurveyChoice(val id: String, val label: String, val emoji: String)

class Question(val id: String, val title: String, val type: String, val options: List<SurveyChoice>)

class FixedSection(val id: String, val title: String, val rule: String?, val genres: List<String>?, val mode: String?)

class ReleaseNotes(val title: String, val highlights: JsonArray)

class VersionSeed(
    val latest: String,
    @SerializedName("min_supported") val minSupported: String,
    @SerializedName("release_date") val releaseDate: String,
    @SerializedName("default_lang") val defaultLang: String,
    val notes: Map<String, ReleaseNotes>,
)

class Catalogue(
    @SerializedName("sample_rate") val sampleRate: Int,
    val users: List<SeedUser>,
    val version: VersionSeed,
    val modes: List<Mode>,
    val survey: List<Question>,
    @SerializedName("fixed_sections") val fixedSections: List<FixedSection>,
    val songs: List<Track>,
)

// ── Per-user state ──

class Like(val songId: String, var at: Long, val mode: String?, val state: String?)

class PlayEvent(val songId: String, val at: Long, val completion: Double?, val manualSkip: Boolean, val mode: String?, val state: String?, val deviceId: String?)

/** One entry of a device's playlist_context: its id, and what the device said about it in case the id is not in the catalogue. */
class QueueEntry(val songId: String, val title: String?, val artist: String?, val thumbnailUrl: String?)

class DeviceState(
    val deviceId: String, val deviceName: String?, val songId: String, val title: String?, val artist: String?,
    val position: Double, val playing: Boolean, val queue: List<QueueEntry>, val mode: String?, val state: String?, val updatedAt: Long,
)

class RecognitionItem(val id: Int, val songId: String, val at: Long)

class UserContext(val id: Int, val name: String)

class Share(val code: String, val songId: String, val userId: Int, val expiresAt: Long)

class LyricState(var index: Int = 0, var edited: String? = null, var editor: String? = null)

val PREFERENCE_KEYS = listOf("preferred_genres", "preferred_languages", "preferred_eras", "disliked_artists", "disliked_genres", "disliked_languages")

class User(val id: Int, val username: String, val displayName: String, val isAdmin: Boolean) {
    var salt = ""
    var passwordHash = ""

    /** Oldest first. */
    val likes = ArrayList<Like>()

    /** Disliked song id → when. */
    val blacklist = LinkedHashMap<String, Long>()
    val plays = ArrayList<PlayEvent>()
    val preferences: Map<String, MutableList<String>> = PREFERENCE_KEYS.associateWith { mutableListOf() }

    /** "type:key" of preference prompts the user dismissed. */
    val dismissedPrompts = HashSet<String>()

    /** "none", "submitted" or "skipped". */
    var survey = "none"

    /** Oldest first. */
    val recognitions = ArrayList<RecognitionItem>()

    /** "mode/state" → song ids set aside for that context. */
    val quarantine = HashMap<String, MutableSet<String>>()
    val devices = LinkedHashMap<String, DeviceState>()
    // The user's own contexts; the app shows its built-in default (id 0, "一般") in front of them.
    val contexts = mutableListOf<UserContext>()
    var nextContextId = 1

    fun liked(songId: String) = likes.any { it.songId == songId }
}

class StubState(catalogueFile: File = File("stubs/catalogue.json")) {
    val catalogue: Catalogue = catalogueFile.let {
        require(it.isFile) { "no catalogue at ${it.absolutePath}: run from the project root or pass the catalogue's path" }
        Gson().fromJson(it.readText(), Catalogue::class.java)
    }
    val sampleRate = catalogue.sampleRate
    val songs: Map<String, Track> = catalogue.songs.associateBy { it.id }
    val users = catalogue.users.map { seed -> User(seed.id, seed.username, seed.displayName, seed.isAdmin).also { setPassword(it, seed.password) } }

    /** Token → user. */
    val tokens = HashMap<String, User>()
    val shares = HashMap<String, Share>()
    val lyricStates = HashMap<String, LyricState>()
    private var nextHistoryId = 1

    /** The server root every absolute URL starts with; StubServer sets it once bound. */
    var rootUrl = "http://127.0.0.1:8000/"

    /** Version config, settable by tests. */
    var latestVersion = catalogue.version.latest
    var minSupportedVersion = catalogue.version.minSupported

    // Media, generated from the catalogue at start; the fingerprints on the first recognition.
    private val audio: Map<String, Pcm> = catalogue.songs.associate { it.id to StubMedia.songPcm(it.id, it.duration, sampleRate) }
    val wavs: Map<String, ByteArray> = audio.mapValues { StubMedia.wav(it.value) }
    val covers: Map<String, ByteArray> = catalogue.songs.associate { it.id to StubMedia.coverPng(it.id) }
    val apk: ByteArray = StubMedia.placeholderApk(latestVersion)
    private val fingerprints: Map<String, IntArray> by lazy { audio.mapValues { StubMedia.songFeatures(it.value) } }

    private val random = SecureRandom()

    init {
        require(songs.isNotEmpty() && users.isNotEmpty()) { "catalogue $catalogueFile has no songs or no users" }
    }

    // ── Media access for tests and the microphone stand-in ──

    /** The WAV file (44-byte header, mono 16-bit at sampleRate) of a song's generated audio, or null. */
    fun songWav(songId: String): ByteArray? = wavs[songId]

    /** The same audio as raw 16-bit little-endian PCM, or null. */
    fun songPcm(songId: String): ByteArray? = wavs[songId]?.copyOfRange(44, wavs.getValue(songId).size)

    // ── Helpers ──

    fun song(id: String?): Track = songs[id] ?: throw HttpError(404, "找不到歌曲")

    fun thumbnailUrl(songId: String) = "${rootUrl}api/v1/thumbnail/$songId"

    fun songJson(s: Track): Map<String, Any?> = linkedMapOf(
        "song_id" to s.id, "title" to s.title, "artist" to s.artist, "album" to s.album,
        "thumbnail_url" to thumbnailUrl(s.id), "duration" to s.duration, "is_local" to s.isLocal, "source" to s.source,
    )

    private fun results(query: String, list: List<Track>) = mapOf("query" to query, "results" to list.map(::songJson))

    private fun now() = System.currentTimeMillis()

    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()

    /** Lower case, letters and digits only: "Midnight  Drive!" → "midnightdrive". */
    private fun norm(s: String) = s.lowercase().filter { it.isLetterOrDigit() }

    /** The artists a credit names: "A feat. B & C" → [a, b, c]. */
    fun artistParts(artist: String) =
        artist.split(Regex("""\s*(?:\bfeat\.|\bft\.|&|,|/)\s*""", RegexOption.IGNORE_CASE)).map { norm(it) }.filter { it.isNotEmpty() }

    private fun sameArtist(a: Track, b: Track) = artistParts(a.artist).any { it in artistParts(b.artist) }

    private fun hasTag(s: Track, mode: String?, state: String?) = s.tags.any { tag ->
        val (m, st) = tag.split("/")
        m == mode && (state == null || st == state)
    }

    private fun setPassword(user: User, password: String) {
        user.salt = ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        user.passwordHash = hash(user.salt, password)
    }

    private fun hash(salt: String, password: String) =
        MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray()).joinToString("") { "%02x".format(it) }

    private fun code(length: Int): String {
        val alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        return String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })
    }

    /** Not disliked and not matching the user's disliked artists, genres or languages. */
    private fun allowed(u: User, s: Track): Boolean {
        val p = u.preferences
        return s.id !in u.blacklist &&
            p.getValue("disliked_artists").map(::norm).none { it in artistParts(s.artist) } &&
            s.genre !in p.getValue("disliked_genres") && s.language !in p.getValue("disliked_languages")
    }

    private fun quarantined(u: User, mode: String?, state: String?): Set<String> =
        if (mode != null && state != null) u.quarantine["$mode/$state"].orEmpty() else emptySet()

    /** +1 for each preferred language, genre or era; −1 for each manual skip before 30 %. */
    private fun preferenceScore(u: User, s: Track): Double {
        val p = u.preferences
        var score = 0.0
        if (s.language in p.getValue("preferred_languages")) score += 1
        if (s.genre in p.getValue("preferred_genres")) score += 1
        if (s.era in p.getValue("preferred_eras")) score += 1
        score -= u.plays.count { it.songId == s.id && it.manualSkip && (it.completion ?: 1.0) < 0.3 }
        return score
    }

    /** Same artist +3, genre +2, language +2, era +1. */
    private fun similarity(a: Track, b: Track): Int =
        (if (sameArtist(a, b)) 3 else 0) + (if (a.genre == b.genre) 2 else 0) + (if (a.language == b.language) 2 else 0) + (if (a.era == b.era) 1 else 0)

    private fun byPreference(u: User, list: Collection<Track>) =
        list.sortedWith(compareByDescending<Track> { preferenceScore(u, it) }.thenBy { it.id })

    private fun splitIds(ids: String?) = ids.orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    // ── Auth ──

    fun userForToken(token: String?): User? = token?.let { tokens[it] }

    fun login(username: String?, password: String?): Map<String, Any?> {
        val user = users.firstOrNull { it.username == username?.trim() }
        if (user == null || password == null || hash(user.salt, password) != user.passwordHash) {
            return mapOf("status" to "error", "message" to "帳號或密碼錯誤")
        }
        val token = code(40)
        tokens[token] = user
        return linkedMapOf(
            "status" to "ok", "user_id" to user.id, "username" to user.username, "display_name" to user.displayName,
            "token" to token, "message" to "登入成功",
        )
    }

    fun logout(token: String?): Map<String, Any?> {
        tokens.remove(token)
        return mapOf("status" to "ok")
    }

    fun changePassword(u: User, old: String?, new: String?): Map<String, Any?> {
        if (old == null || hash(u.salt, old) != u.passwordHash) throw HttpError(400, "舊密碼錯誤")
        if (new.isNullOrBlank() || new.length < 6) throw HttpError(400, "新密碼至少需要 6 個字元")
        setPassword(u, new)
        return mapOf("status" to "ok", "message" to "密碼已更新")
    }

    // ── Recommendation, radios and search ──

    fun recommend(u: User, seedId: String?, mode: String?, state: String?, consecutiveSkips: Int, limit: Int, excludeIds: String?): Map<String, Any?> =
        results(seedId.orEmpty(), recommendSongs(u, seedId?.let { songs[it] }, mode, state, consecutiveSkips, limit, splitIds(excludeIds)))

    private fun recommendSongs(u: User, seed: Track?, mode: String?, state: String?, consecutiveSkips: Int, limit: Int, exclude: Set<String>): List<Track> {
        val setAside = quarantined(u, mode, state)
        val pool = songs.values.filter { it != seed && it.id !in exclude && it.id !in setAside && allowed(u, it) }
        val candidates = if (mode != null && state != null) pool.filter { hasTag(it, mode, state) }.ifEmpty { pool } else pool
        val divisor = if (consecutiveSkips >= 2) consecutiveSkips.toDouble() else 1.0
        fun score(s: Track) = (seed?.let { similarity(it, s) } ?: 0) / divisor + preferenceScore(u, s)
        return candidates.sortedWith(compareByDescending<Track> { score(it) }.thenBy { it.id }).take(limit.coerceAtLeast(0))
    }

    fun artistRadio(u: User, artist: String, seedId: String?, excludeIds: String?, limit: Int): Map<String, Any?> {
        val wanted = norm(artist)
        val seed = seedId?.let { songs[it] }
        val exclude = splitIds(excludeIds)
        val pool = songs.values.filter { it.id !in exclude && allowed(u, it) }
        val byArtist = byPreference(u, pool.filter { wanted.isNotEmpty() && wanted in artistParts(it.artist) })
        val padding = if (seed == null) emptyList() else pool
            .filter { it !in byArtist && (it.genre == seed.genre || it.language == seed.language) }
            .sortedWith(compareByDescending<Track> { similarity(seed, it) }.thenBy { it.id })
        return results(artist, (byArtist + padding).take(limit.coerceAtLeast(0)))
    }

    /** Round-robin over the catalogue's languages, the ones the user does not prefer first. */
    private fun worldSongs(u: User, limit: Int): List<Track> {
        val p = u.preferences
        val byLanguage = byPreference(u, songs.values.filter { allowed(u, it) }).groupBy { it.language }
        val languages = byLanguage.keys.sortedBy { it in p.getValue("preferred_languages") }.map { byLanguage.getValue(it).toMutableList() }
        val picked = ArrayList<Track>()
        while (picked.size < limit && languages.any { it.isNotEmpty() }) {
            for (queue in languages) if (queue.isNotEmpty() && picked.size < limit) picked += queue.removeAt(0)
        }
        return picked
    }

    fun worldRadio(u: User, limit: Int): Map<String, Any?> {
        val list = worldSongs(u, limit)
        return linkedMapOf("status" to "ok", "message" to "探索 ${list.map { it.language }.distinct().size} 種語言", "count" to list.size, "songs" to list.map(::songJson))
    }

    fun search(u: User, q: String?): Map<String, Any?> {
        val query = q.orEmpty().trim().lowercase()
        val found = if (query.isEmpty()) emptyList() else songs.values.filter { s ->
            allowed(u, s) && listOfNotNull(s.title, s.artist, s.album).any { query in it.lowercase() }
        }
        return results(q.orEmpty(), found)
    }

    /** Any token may match title, artist, album, genre or language, ignoring case, spaces and punctuation; a matched artist brings all their songs. */
    fun searchExtended(u: User, q: String?): Map<String, Any?> {
        val tokens = q.orEmpty().split(Regex("\\s+")).map(::norm).filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return results(q.orEmpty(), emptyList())
        val direct = songs.values.filter { s ->
            val fields = listOfNotNull(s.title, s.artist, s.album, s.genre, s.language).map(::norm)
            tokens.any { t -> fields.any { t in it } }
        }
        val artists = direct.flatMap { artistParts(it.artist) }.filter { part -> tokens.any { it in part } }.toSet()
        val sameArtists = songs.values.filter { s -> artistParts(s.artist).any { it in artists } }
        return results(q.orEmpty(), (direct + sameArtists).distinct().filter { allowed(u, it) })
    }

    // ── Songs, likes, dislikes ──

    fun songInfo(id: String): Map<String, Any?> = songJson(song(id))

    fun likedSongs(u: User): Map<String, Any?> = results("", u.likes.reversed().mapNotNull { songs[it.songId] })

    fun isLiked(u: User, id: String?): Map<String, Any?> = mapOf("is_liked" to (id != null && u.liked(id)))

    fun like(u: User, id: String?, mode: String?, state: String?, force: Boolean, replaceId: String?): Map<String, Any?> {
        val s = song(id)
        if (!force && !u.liked(s.id)) {
            val duplicates = u.likes.mapNotNull { songs[it.songId] }
                .filter { it.id != s.id && it.id != replaceId && norm(it.title) == norm(s.title) }
            if (duplicates.isNotEmpty()) {
                return linkedMapOf(
                    "status" to "duplicate_warning",
                    "target_song" to songJson(s),
                    "duplicates" to duplicates.map { d ->
                        val exact = norm(d.artist) == norm(s.artist)
                        songJson(d) + mapOf("match_type" to if (exact) "same_artist_exact" else "different_artist", "similarity" to if (exact) 1.0 else 0.7)
                    },
                )
            }
        }
        val reply = linkedMapOf<String, Any?>("status" to "liked")
        if (!replaceId.isNullOrBlank()) {
            u.likes.removeAll { it.songId == replaceId }
            reply["replaced_song_id"] = replaceId
        }
        if (!u.liked(s.id)) u.likes += Like(s.id, now(), mode, state)
        u.blacklist.remove(s.id)
        reply["preference_prompt"] = preferencePrompt(u, s, mode)
        return reply
    }

    /** Offer to add the liked song's language or genre when it makes up ≥ 3 likes and ≥ 20 % of them, unless preferred or dismissed. */
    private fun preferencePrompt(u: User, s: Track, mode: String?): Map<String, Any?>? {
        val liked = u.likes.mapNotNull { songs[it.songId] }
        for ((type, key) in listOf("language" to s.language, "genre" to s.genre)) {
            val preferred = u.preferences.getValue(if (type == "language") "preferred_languages" else "preferred_genres")
            if (key in preferred || "$type:$key" in u.dismissedPrompts) continue
            val count = liked.count { (if (type == "language") it.language else it.genre) == key }
            val ratio = count.toDouble() / liked.size
            if (count >= 3 && ratio >= 0.2) {
                val label = catalogue.survey.firstOrNull { it.id == type }?.options?.firstOrNull { it.id == key }?.label ?: key
                return linkedMapOf("type" to type, "key" to key, "display_name" to label, "count" to count, "ratio" to ratio, "source_mode" to mode)
            }
        }
        return null
    }

    fun unlike(u: User, id: String?): Map<String, Any?> {
        u.likes.removeAll { it.songId == id }
        return mapOf("status" to "ok")
    }

    fun dislike(u: User, id: String?): Map<String, Any?> {
        val s = song(id)
        u.blacklist[s.id] = now()
        u.likes.removeAll { it.songId == s.id }
        return mapOf("status" to "blacklisted", "message" to "已加入黑名單，不會再推薦《${s.title}》")
    }

    // ── Lyrics ──

    fun lyrics(id: String): String {
        val s = song(id)
        val ls = lyricStates.getOrPut(s.id) { LyricState() }
        return ls.edited ?: s.lyrics.getOrNull(ls.index).orEmpty()
    }

    fun editLyrics(u: User, id: String, text: String?): Map<String, Any?> {
        val s = song(id)
        if (text == null || !Regex("""\[\d{1,3}:\d{2}(?:[.:]\d{1,3})?]""").containsMatchIn(text)) {
            return mapOf("status" to "error", "message" to "歌詞格式錯誤：至少需要一行 [mm:ss.xx] 時間標記")
        }
        val ls = lyricStates.getOrPut(s.id) { LyricState() }
        ls.edited = text
        ls.editor = u.displayName.ifBlank { u.username }
        return linkedMapOf("status" to "ok", "message" to "歌詞已儲存", "editor" to ls.editor, "lyrics" to text)
    }

    /** The next LRC candidate, cyclically; an edit is dropped. */
    fun rematchLyrics(id: String): String {
        val s = song(id)
        if (s.lyrics.isEmpty()) return ""
        val ls = lyricStates.getOrPut(s.id) { LyricState() }
        ls.index = (ls.index + 1) % s.lyrics.size
        ls.edited = null
        ls.editor = null
        return s.lyrics[ls.index]
    }

    // ── Recognition ──

    /** The catalogue song the clip best matches, with its score, or null under MATCH_THRESHOLD. */
    fun identify(clip: ByteArray): Pair<Track, Double>? {
        var best: Pair<Track, Double>? = null
        for (pcm in StubMedia.readClip(clip, sampleRate)) {
            val features = StubMedia.clipFeatures(pcm)
            for (s in catalogue.songs) {
                val score = StubMedia.matchScore(features, fingerprints.getValue(s.id))
                if (score > (best?.second ?: 0.0)) best = s to score
            }
        }
        return best?.takeIf { it.second >= StubMedia.MATCH_THRESHOLD }
    }

    fun recognize(u: User, clip: ByteArray): Map<String, Any?> {
        if (clip.isEmpty()) throw HttpError(400, "音訊為空")
        val s = identify(clip)?.first ?: return linkedMapOf("status" to "ok", "matched" to false, "message" to "找不到相符的歌曲")
        val item = RecognitionItem(nextHistoryId++, s.id, now())
        u.recognitions += item
        return linkedMapOf(
            "status" to "ok", "matched" to true, "provider" to PROVIDER,
            "recognized" to linkedMapOf("title" to s.title, "artist" to s.artist, "album" to s.album, "cover_url" to thumbnailUrl(s.id)),
            "song" to songJson(s),
            "candidates" to catalogue.songs.filter { it.id != s.id && norm(it.title) == norm(s.title) }.map(::songJson),
            "history_id" to item.id, "message" to "辨識成功",
        )
    }

    fun recognitionHistory(u: User): Map<String, Any?> = mapOf("items" to u.recognitions.reversed().map { item ->
        val s = song(item.songId)
        linkedMapOf(
            "history_id" to item.id, "title" to s.title, "artist" to s.artist, "album" to s.album, "cover_url" to thumbnailUrl(s.id),
            "provider" to PROVIDER, "recognized_at" to iso(item.at), "song" to songJson(s),
        )
    })

    fun deleteRecognition(u: User, historyId: Int): Map<String, Any?> {
        if (!u.recognitions.removeAll { it.id == historyId }) throw HttpError(404, "找不到這筆辨識紀錄")
        return mapOf("status" to "ok")
    }

    // ── Sharing ──

    fun createShare(u: User, id: String?): Map<String, Any?> {
        val s = song(id)
        var code = code(8)
        while (code in shares) code = code(8)
        val share = Share(code, s.id, u.id, now() + 7 * 24 * 3600 * 1000L)
        shares[code] = share
        return linkedMapOf(
            "status" to "ok", "share_id" to code, "share_url" to "${rootUrl}s/$code", "expires_at" to iso(share.expiresAt),
            "song_title" to s.title, "song_artist" to s.artist,
        )
    }

    fun shareInfo(code: String): Map<String, Any?> {
        val share = shares[code]?.takeIf { it.expiresAt > now() } ?: throw HttpError(404, "分享連結不存在或已過期")
        val s = song(share.songId)
        return linkedMapOf(
            "status" to "ok", "share_id" to code, "song_id" to s.id, "title" to s.title, "artist" to s.artist, "album" to s.album,
            "thumbnail_url" to thumbnailUrl(s.id), "duration" to s.duration.toDouble(),
        )
    }

    // ── Playback ──

    fun reportPlayback(u: User, id: String?, completion: Double?, manualSkip: Boolean, mode: String?, state: String?): Map<String, Any?> {
        val s = song(id)
        u.plays += PlayEvent(s.id, now(), completion, manualSkip, mode, state, null)
        return mapOf("status" to "ok")
    }

    fun playbackHistory(u: User): Map<String, Any?> =
        results("", u.plays.reversed().map { it.songId }.distinct().mapNotNull { songs[it] }.take(50))

    fun savePlaybackState(u: User, body: JsonObject): Map<String, Any?> {
        val deviceId = body.str("device_id") ?: throw HttpError(422, "缺少 device_id")
        val songId = body.str("song_id").orEmpty()
        val queue = body.getAsJsonArray("playlist_context")?.mapNotNull { e ->
            when {
                e.isJsonPrimitive -> QueueEntry(e.asString, null, null, null)
                e.isJsonObject -> e.asJsonObject.let { o -> o.str("song_id")?.let { QueueEntry(it, o.str("title"), o.str("artist"), o.str("thumbnail_url")) } }
                else -> null
            }
        }.orEmpty()
        val previous = u.devices[deviceId]
        val state = DeviceState(
            deviceId, body.str("device_name"), songId, body.str("song_title"), body.str("song_artist"),
            body.get("position_seconds")?.takeIf { it.isJsonPrimitive }?.asDouble ?: 0.0,
            body.get("is_playing")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
            queue, body.str("mode"), body.str("state"), now(),
        )
        u.devices.remove(deviceId)
        u.devices[deviceId] = state // newest last
        if (songId.isNotEmpty() && songId != previous?.songId && songId in songs) {
            u.plays += PlayEvent(songId, state.updatedAt, null, false, state.mode, state.state, deviceId)
        }
        return mapOf("status" to "ok")
    }

    /** The newest state of this user's other devices (u.devices is kept oldest first). */
    fun otherDeviceState(u: User, deviceId: String?): Map<String, Any?> {
        val d = u.devices.values.lastOrNull { it.deviceId != deviceId } ?: throw HttpError(404, "沒有其他裝置的播放狀態")
        val s = songs[d.songId]
        return linkedMapOf(
            "song_id" to d.songId, "position_seconds" to d.position, "is_playing" to d.playing, "device_id" to d.deviceId,
            "playlist_context" to d.queue.map { it.songId },
            "playlist_songs" to d.queue.map { e ->
                songs[e.songId]?.let(::songJson) ?: linkedMapOf(
                    "song_id" to e.songId, "title" to (e.title ?: ""), "artist" to (e.artist ?: ""),
                    "thumbnail_url" to e.thumbnailUrl, "duration" to 0, "is_local" to false,
                )
            },
            "song_title" to (d.title ?: s?.title), "song_artist" to (d.artist ?: s?.artist), "device_name" to d.deviceName,
            "updated_at" to iso(d.updatedAt), "updated_timestamp" to d.updatedAt,
            "thumbnail_url" to s?.let { thumbnailUrl(it.id) }, "duration" to (s?.duration ?: 0), "mode" to d.mode, "state" to d.state,
        )
    }

    // ── Context modes, cold start, preferences, quarantine, contexts ──

    fun contextModes(): Map<String, Any?> = mapOf("modes" to catalogue.modes)

    fun coldStartStatus(u: User): Map<String, Any?> = mapOf("needs_survey" to (u.survey == "none"))

    fun survey(): Map<String, Any?> = mapOf("questions" to catalogue.survey)

    fun submitSurvey(u: User, body: JsonObject): Map<String, Any?> {
        val languages = body.strings("language")
        val genres = body.strings("genre")
        val era = body.str("era")
        if (languages.isEmpty() || genres.isEmpty() || era.isNullOrBlank()) throw HttpError(422, "請回答每一題：language、genre 與 era")
        u.preferences.getValue("preferred_languages").apply { clear(); addAll(languages) }
        u.preferences.getValue("preferred_genres").apply { clear(); addAll(genres) }
        u.preferences.getValue("preferred_eras").apply { clear(); add(era) }
        u.survey = "submitted"
        return mapOf("status" to "ok")
    }

    fun skipSurvey(u: User): Map<String, Any?> {
        if (u.survey == "none") u.survey = "skipped"
        return mapOf("status" to "ok")
    }

    fun preferences(u: User): Map<String, Any?> = u.preferences

    fun savePreferences(u: User, body: JsonObject): Map<String, Any?> {
        for (key in PREFERENCE_KEYS) u.preferences.getValue(key).apply { clear(); addAll(body.strings(key).distinct()) }
        return mapOf("status" to "ok")
    }

    /** POST user/preferences/add (dismiss = false) and /dismiss (dismiss = true). */
    fun preferenceAction(u: User, body: JsonObject, dismiss: Boolean): Map<String, Any?> {
        val type = body.str("type")
        val key = body.str("key")
        if (type !in listOf("language", "genre") || key.isNullOrBlank()) throw HttpError(400, "type 必須是 language 或 genre，且需要 key")
        if (dismiss) {
            u.dismissedPrompts += "$type:$key"
        } else {
            val list = u.preferences.getValue(if (type == "language") "preferred_languages" else "preferred_genres")
            if (key !in list) list += key
        }
        return mapOf("status" to "ok")
    }

    fun recordQuarantine(u: User, body: JsonObject): Map<String, Any?> {
        val mode = body.str("mode")
        val state = body.str("state")
        if (mode.isNullOrBlank() || state.isNullOrBlank()) throw HttpError(422, "缺少 mode 或 state")
        u.quarantine.getOrPut("$mode/$state") { LinkedHashSet() } += body.strings("song_ids")
        return mapOf("status" to "ok")
    }

    fun resolveQuarantine(u: User, body: JsonObject): Map<String, Any?> {
        val key = "${body.str("mode")}/${body.str("state")}"
        when (body.str("action")) {
            "new_queue" -> Unit // the set-aside songs stay out of that context
            "dismiss" -> u.quarantine.remove(key)
            "switch_mode" -> {
                val newMode = body.str("new_mode")
                val newState = body.str("new_state")
                if (newMode.isNullOrBlank() || newState.isNullOrBlank()) throw HttpError(400, "switch_mode 需要 new_mode 與 new_state")
                u.quarantine.remove(key)?.let { u.quarantine.getOrPut("$newMode/$newState") { LinkedHashSet() } += it }
            }
            else -> throw HttpError(400, "未知的 action")
        }
        return mapOf("status" to "ok")
    }

    fun contexts(u: User): Map<String, Any?> = mapOf("contexts" to u.contexts.map { mapOf("id" to it.id, "name" to it.name) })

    fun createContext(u: User, name: String?): Map<String, Any?> {
        if (name.isNullOrBlank()) throw HttpError(400, "情境名稱不可為空")
        val context = UserContext(u.nextContextId++, name.trim())
        u.contexts += context
        return mapOf("id" to context.id, "name" to context.name)
    }

    fun deleteContext(u: User, id: Int): Map<String, Any?> {
        if (id == 0) throw HttpError(400, "預設情境「一般」不能刪除")
        if (!u.contexts.removeAll { it.id == id }) throw HttpError(404, "找不到這個情境")
        return mapOf("status" to "ok")
    }

    // ── Versions ──

    /** Numeric, part by part: "1.10.0" > "1.9.2"; non-digits after a part's leading digits are ignored. */
    fun compareVersions(a: String, b: String): Int {
        fun parts(v: String) = v.trim().removePrefix("v").split(".").map { p -> p.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        val x = parts(a)
        val y = parts(b)
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    fun versionCheck(appVersion: String?): Map<String, Any?> {
        if (appVersion.isNullOrBlank()) throw HttpError(422, "缺少 app_version")
        val (status, message) = when {
            compareVersions(appVersion, minSupportedVersion) < 0 -> "force_update" to "此版本已不再支援，請更新到 $latestVersion"
            compareVersions(appVersion, latestVersion) < 0 -> "update_available" to "有新版本 $latestVersion 可以更新"
            else -> "latest" to "已是最新版本"
        }
        return linkedMapOf(
            "status" to status, "message" to message, "latest_version" to latestVersion, "force" to (status == "force_update"),
            "download_url" to "${rootUrl}mideza/mideza-last.apk",
        )
    }

    /** Release notes in `lang` (full tag, then language prefix, then the default), echoing the language used. */
    fun versionInfo(lang: String?): Map<String, Any?> {
        val notes = catalogue.version.notes
        val wanted = lang.orEmpty().replace('_', '-').split(",").first().substringBefore(";").trim()
        val used = notes.keys.firstOrNull { it.equals(wanted, ignoreCase = true) }
            ?: notes.keys.firstOrNull { it.substringBefore("-").equals(wanted.substringBefore("-"), ignoreCase = true) }
            ?: catalogue.version.defaultLang
        val release = notes.getValue(used)
        return linkedMapOf(
            "latest_version" to latestVersion, "lang" to used,
            "current_release" to linkedMapOf("version" to latestVersion, "release_date" to catalogue.version.releaseDate, "title" to release.title, "highlights" to release.highlights),
        )
    }

    // ── Homepage ──

    fun homepage(u: User, mode: String?, state: String?): Map<String, Any?> {
        fun section(id: String, title: String, list: List<Track>, type: String) = linkedMapOf("id" to id, "title" to title, "songs" to list.map(::songJson), "type" to type)
        val likedSongs = u.likes.reversed().mapNotNull { songs[it.songId] }.filter { allowed(u, it) }
        val personal = ArrayList<Map<String, Any?>>()
        when {
            mode == "world_radio" -> {
                personal += section("discoveries", "世界探索", worldSongs(u, 20), "world_radio")
                val worldLikes = u.likes.reversed().filter { it.mode == "world_radio" }.mapNotNull { songs[it.songId] }
                personal += section("world_recent_favorites", "世界電台的最愛", worldLikes, "world_radio")
            }
            mode != null -> {
                val m = catalogue.modes.firstOrNull { it.mode == mode }
                val stateName = m?.states?.firstOrNull { it.state == state }?.name
                val setAside = quarantined(u, mode, state)
                val fresh = songs.values.filter { it.id !in setAside && allowed(u, it) }
                val tagged = fresh.filter { hasTag(it, mode, state) }.ifEmpty { fresh }
                val title = listOfNotNull(m?.name ?: mode, stateName).joinToString(" · ")
                personal += section("context_${mode}_${state ?: "all"}", title, byPreference(u, tagged), "context")
                if (likedSongs.isNotEmpty()) personal += section("recent_favorites", "最近喜歡", likedSongs.take(10), "personal")
            }
            else -> {
                val latestLike = likedSongs.firstOrNull()
                val discovery = recommendSongs(u, latestLike, null, null, 0, 10, u.likes.map { it.songId }.toSet())
                personal += section("general_discovery", "為你探索", discovery, "personal")
                if (likedSongs.isNotEmpty()) personal += section("recent_favorites", "最近喜歡", likedSongs.take(10), "personal")
                val forgotten = likedSongs.filter { s -> lastHeard(u, s.id) < now() - FORGOTTEN_DAYS * 24 * 3600 * 1000L }
                if (forgotten.isNotEmpty()) personal += section("forgotten", "好久沒聽", forgotten, "personal")
            }
        }
        return linkedMapOf(
            "personal_playlists" to personal,
            "fixed_playlists" to catalogue.fixedSections.map { section(it.id, it.title, fixedSongs(u, it), "fixed") },
            "has_survey_record" to (u.survey != "none"),
            "liked_song_ids" to u.likes.reversed().map { it.songId },
        )
    }

    /** The latest play of the song by this user, else when it was liked. */
    private fun lastHeard(u: User, songId: String) =
        u.plays.filter { it.songId == songId }.maxOfOrNull { it.at } ?: u.likes.firstOrNull { it.songId == songId }?.at ?: 0L

    private fun fixedSongs(u: User, f: FixedSection): List<Track> {
        val pool = songs.values.filter { allowed(u, it) }
        if (f.rule == "hot") {
            fun heat(s: Track) = users.sumOf { other -> (if (other.liked(s.id)) 2 else 0) + other.plays.count { it.songId == s.id } }
            return pool.sortedWith(compareByDescending<Track> { heat(it) }.thenBy { it.id }).take(10)
        }
        return byPreference(u, pool.filter { s -> (f.genres?.contains(s.genre) ?: false) || (f.mode != null && hasTag(s, f.mode, null)) })
    }

    companion object {
        const val PROVIDER = "mideza-stub"
        const val FORGOTTEN_DAYS = 14
    }
}

private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

private fun JsonObject.strings(key: String): List<String> =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { e -> e.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() } }.orEmpty()
