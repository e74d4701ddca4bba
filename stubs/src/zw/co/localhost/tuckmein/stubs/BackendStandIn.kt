/*
 * A stand-in for the parent's backend, for local runs and tests only (it is not the real backend):
 * a small in-memory HTTP server on 127.0.0.1 that answers every TuckMeInApi call from what the
 * parent side has set, plus operator calls, in process or over HTTP, through which a person or a
 * test acts as the parent. `main` starts it on 8787, the port R.string.backend_url points at.
 *
 * Device calls (the device id comes in the X-Device-Id header):
 *   POST /api/pair -> PairResponse: issues a 6-digit code (kept until paired); GET /api/pair/status
 *   GET  /api/pull -> PullResponse: the fields the operator set (activeChat, unless set, is the
 *        latest open chat), queued commands delivered once
 *   POST /api/enroll -> EnrollResponse, 404 for a code not added by the operator
 *   GET  /api/chat/{id}?since= -> ChatPollResponse; POST /api/chat/{id}/messages -> ChatMessageDto
 *        (409 once closed); POST /api/chat/{id}/close (404 unknown, 409 closed, 403 mandatory)
 *   POST /api/fcm, /api/tamper, /api/time-requests, /api/quiz/attempts, /api/installed-apps,
 *        /api/chat/viewed, /api/cartoons/{id}/events: recorded, read back with uploads(kind)
 *   GET  /media/{name}: bytes given to addMedia
 * Operator over HTTP (query parameters; the body is the JSON, text or bytes), e.g.
 *   curl -X POST 'http://127.0.0.1:8787/operator/pair?code=123456'
 *   POST /operator/pair?code=  /operator/pull?field= (empty body clears)  /operator/command?kind=
 *        /operator/enroll-code?code=&cohort=&school=  /operator/chat/open?session=&mandatory=
 *        /operator/chat/post?session=  /operator/chat/media?session=&viewOnce=
 *        /operator/chat/close?session=  /operator/media?name=  /operator/fail?prefix=&status=
 *        /operator/reset;  GET /operator/uploads?kind=
 */
package zw.co.localhost.tuckmein.stubs

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.random.Random

/** Starts the stand-in on 8787 and keeps running. */
fun main() {
    BackendStandIn.start()
    println("Backend stand-in listening on http://127.0.0.1:8787/")
    Thread.currentThread().join()
}

object BackendStandIn {
    const val DEVICE_HEADER = "X-Device-Id"

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json")
    private class Chat(val id: Long, var mandatory: Boolean, var status: String = "open", var closedBy: String? = null)
    private class Msg(
        val id: Long, val sessionId: Long, val sender: String, val body: String, val media: String?,
        val viewOnce: Boolean, val atMs: Long = System.currentTimeMillis(),
        var mediaState: String = if (media == null) "none" else "available", var viewedAtMs: Long? = null,
    )

    private val moshi = Moshi.Builder().build()
    private val mapAdapter = moshi.adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
    )
    private val uploadPaths = mapOf(
        "/api/fcm" to "fcm_token", "/api/tamper" to "tamper", "/api/time-requests" to "time_request",
        "/api/quiz/attempts" to "quiz_attempt", "/api/installed-apps" to "installed_apps",
        "/api/chat/viewed" to "chat_viewed",
    )

    private val serverLock = Any()
    private var server: HttpServer? = null
    private var port = 8787

    // State, guarded by this object's monitor.
    private val codes = mutableMapOf<String, String>()  // deviceId -> pairing code
    private val pairedCodes = mutableSetOf<String>()
    private val pull = mutableMapOf<String, String>()   // PullResponse field -> JSON
    private val commands = mutableListOf<String>()
    private val enrollCodes = mutableMapOf<String, Pair<String, String>>()  // code -> cohort, school
    private val chats = linkedMapOf<Long, Chat>()
    private val messages = mutableListOf<Msg>()
    private val media = mutableMapOf<String, ByteArray>()
    private val uploads = mutableMapOf<String, MutableList<String>>()
    private val failures = mutableMapOf<String, Int>()
    private var nextId = 1L

    /** Idempotent: a running server is kept. */
    fun start(port: Int = 8787) {
        synchronized(serverLock) {
            if (server != null) return
            this.port = port
            server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                createContext("/") { handle(it) }
                start()
            }
        }
    }

    /** Kept apart from the state's lock: stopping waits for a request in flight to finish. */
    fun stop() {
        synchronized(serverLock) {
            server?.stop(0)
            server = null
        }
    }

    @Synchronized fun reset() {
        codes.clear(); pairedCodes.clear(); pull.clear(); commands.clear(); enrollCodes.clear()
        chats.clear(); messages.clear(); media.clear(); uploads.clear(); failures.clear()
        nextId = 1L
    }

    /** The parent enters the code a device shows. */
    @Synchronized fun pair(code: String) { pairedCodes += code }

    /** Sets a PullResponse field to a JSON value; null clears it. */
    @Synchronized fun setPullField(name: String, json: String?) {
        if (json == null) pull -= name else pull[name] = json
    }

    /** Queues a command, delivered once; [payload] is a JSON object of strings. */
    @Synchronized fun queueCommand(kind: String, payload: String?) {
        commands += """{"id":${nextId++},"kind":${q(kind)},"payload":${payload ?: "{}"}}"""
    }

    @Synchronized fun addEnrollCode(code: String, cohort: String, school: String = "Stand-in School") {
        enrollCodes[code] = cohort to school
    }

    @Synchronized fun openChat(sessionId: Long, mandatory: Boolean = false) {
        chats.remove(sessionId)
        chats[sessionId] = Chat(sessionId, mandatory)
    }

    @Synchronized fun postChat(sessionId: Long, body: String): Long =
        add(Msg(nextId++, sessionId, "parent", body, null, false)).id

    /** [mediaJson] is a ChatMediaDto object. */
    @Synchronized fun postChatMedia(sessionId: Long, mediaJson: String, viewOnce: Boolean = false): Long =
        add(Msg(nextId++, sessionId, "parent", "", mediaJson, viewOnce)).id

    @Synchronized fun closeChat(sessionId: Long) {
        chats[sessionId]?.apply { status = "closed"; closedBy = "parent" }
    }

    /** Returns the url the bytes are served at. */
    @Synchronized fun addMedia(name: String, bytes: ByteArray): String {
        media[name] = bytes
        return "http://127.0.0.1:$port/media/$name"
    }

    /** JSON bodies the device sent under [kind], in order. */
    @Synchronized fun uploads(kind: String): List<String> = uploads[kind].orEmpty().toList()

    /** Every request whose path starts with [pathPrefix] answers [status]; null removes it. */
    @Synchronized fun failWith(pathPrefix: String, status: Int?) {
        if (status == null) failures -= pathPrefix else failures[pathPrefix] = status
    }

    private fun add(m: Msg): Msg = m.also { messages += it }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(this) { route(ex) }
        } catch (e: Exception) {
            error(400, e.toString())
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val bytes = ex.requestBody.readBytes()
        val text = String(bytes)
        val device = ex.requestHeaders.getFirst(DEVICE_HEADER).orEmpty()
        val parts = path.trim('/').split('/')
        if (parts[0] == "operator") return operator(parts.drop(1).joinToString("/"), query, bytes)
        failures.entries.firstOrNull { path.startsWith(it.key) }?.let { return error(it.value, "failWith") }
        uploadPaths[path]?.let { kind ->
            record(kind, text)
            if (kind == "chat_viewed") viewed(text)
            return json("{}")
        }
        return when {
            parts[0] == "media" -> media[parts.getOrNull(1)]?.let { Reply(200, it, "application/octet-stream") }
                ?: error(404, "no such media")
            path == "/api/pair" -> pairResponse(device, codes.getOrPut(device) { newCode() })
            path == "/api/pair/status" -> pairResponse(device, codes[device])
            path == "/api/pull" -> json(pullJson())
            path == "/api/enroll" -> enroll(device, text)
            parts.size == 4 && parts[1] == "cartoons" && parts[3] == "events" -> {
                record("cartoon_event", withKey("offerId", parts[2].toLong(), text))
                json("{}")
            }
            parts.size in 3..4 && parts[1] == "chat" -> chat(parts[2].toLong(), parts.getOrNull(3), query["since"], text)
            else -> error(404, "unknown path $path")
        }
    }

    private fun pairResponse(device: String, code: String?) =
        json("""{"deviceId":${q(device)},"pairingCode":${q(code)},"paired":${code != null && code in pairedCodes}}""")

    private fun newCode(): String =
        generateSequence { "%06d".format(Random.nextInt(1_000_000)) }.first { it !in codes.values }

    private fun pullJson(): String {
        val fields = LinkedHashMap(pull)
        fields.putIfAbsent("budgets", "[]")
        if ("activeChat" !in fields) {
            chats.values.lastOrNull { it.status == "open" }?.let {
                fields["activeChat"] = """{"sessionId":${it.id},"mandatory":${it.mandatory}}"""
            }
        }
        fields["pendingCommands"] = commands.joinToString(",", "[", "]")
        commands.clear()
        return fields.entries.joinToString(",", "{", "}") { "${q(it.key)}:${it.value}" }
    }

    private fun enroll(device: String, text: String): Reply {
        record("enroll", text)
        val code = (mapAdapter.fromJson(text)?.get("code") as? String).orEmpty().trim()
        val (cohort, school) = enrollCodes[code] ?: return error(404, "unknown enrolment code")
        return json("""{"deviceId":${q(device)},"cohort":${q(cohort)},"school":${q(school)}}""")
    }

    private fun chat(id: Long, action: String?, since: String?, text: String): Reply {
        val chat = chats[id]
        return when (action) {
            null -> {
                val after = since?.toLong() ?: 0L
                val lines = messages.filter { it.sessionId == id && it.id > after }
                json("""{"session":${chat?.let(::sessionJson)},"messages":${lines.joinToString(",", "[", "]", transform = ::messageJson)}}""")
            }
            "messages" -> {
                record("chat_send", withKey("sessionId", id, text))
                when {
                    chat == null -> error(404, "no such chat")
                    chat.status == "closed" -> error(409, "chat closed")
                    else -> json(messageJson(add(Msg(nextId++, id, "child", mapAdapter.fromJson(text)!!["body"] as String, null, false))))
                }
            }
            "close" -> when {
                chat == null -> error(404, "no such chat")
                chat.status == "closed" -> error(409, "chat closed")
                chat.mandatory -> error(403, "mandatory chat")
                else -> {
                    chat.status = "closed"; chat.closedBy = "child"
                    json("{}")
                }
            }
            else -> error(404, "unknown chat call")
        }
    }

    /** A view-once message whose receipt arrives is spent. */
    private fun viewed(text: String) {
        val receipts = mapAdapter.fromJson(text)?.get("receipts") as? List<*> ?: return
        receipts.filterIsInstance<Map<*, *>>().forEach { r ->
            val msg = messages.firstOrNull { it.id == (r["messageId"] as? Number)?.toLong() } ?: return@forEach
            msg.viewedAtMs = System.currentTimeMillis()
            if (msg.viewOnce) msg.mediaState = "destroyed"
        }
    }

    private fun sessionJson(c: Chat) =
        """{"id":${c.id},"mandatory":${c.mandatory},"status":${q(c.status)},"closedBy":${q(c.closedBy)}}"""

    private fun messageJson(m: Msg) =
        """{"id":${m.id},"sender":${q(m.sender)},"body":${q(m.body)},"createdAtMs":${m.atMs},""" +
            """"media":${m.media},"viewOnce":${m.viewOnce},"mediaState":${q(m.mediaState)},""" +
            """"viewedAt":${q(m.viewedAtMs?.let { java.time.Instant.ofEpochMilli(it).toString() })}}"""

    private fun operator(op: String, query: Map<String, String>, body: ByteArray): Reply {
        val text = String(body).ifBlank { null }
        fun arg(name: String) = query[name] ?: throw IllegalArgumentException("missing $name")
        when (op) {
            "pair" -> pair(arg("code"))
            "pull" -> setPullField(arg("field"), text)
            "command" -> queueCommand(arg("kind"), text)
            "enroll-code" -> addEnrollCode(arg("code"), arg("cohort"), query["school"] ?: "Stand-in School")
            "chat/open" -> openChat(arg("session").toLong(), query["mandatory"] == "true")
            "chat/post" -> return json("""{"id":${postChat(arg("session").toLong(), text.orEmpty())}}""")
            "chat/media" -> return json("""{"id":${postChatMedia(arg("session").toLong(), text!!, query["viewOnce"] == "true")}}""")
            "chat/close" -> closeChat(arg("session").toLong())
            "media" -> return json("""{"url":${q(addMedia(arg("name"), body))}}""")
            "uploads" -> return json(uploads(arg("kind")).joinToString(",", "[", "]"))
            "fail" -> failWith(arg("prefix"), query["status"]?.toInt())
            "reset" -> reset()
            else -> return error(404, "unknown operator call $op")
        }
        return json("{}")
    }

    private fun record(kind: String, body: String) {
        uploads.getOrPut(kind) { mutableListOf() } += body
    }

    /** The body with [key] added first, for calls that carry an id in their path. */
    private fun withKey(key: String, value: Long, body: String): String {
        val rest = body.trim().removePrefix("{").trim()
        return if (rest == "}" || rest.isEmpty()) """{"$key":$value}""" else """{"$key":$value,$rest"""
    }

    private fun q(s: String?): String = if (s == null) "null" else moshi.adapter(String::class.java).toJson(s)
    private fun json(s: String, status: Int = 200) = Reply(status, s.toByteArray())
    private fun error(status: Int, message: String) = json("""{"error":${q(message)}}""", status)
}
