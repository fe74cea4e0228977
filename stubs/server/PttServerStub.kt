// Stand-in for the PTT server, for tests and the start example; not the real server. Serves the
// calls of data/ApiClient.kt and the signalling WebSocket from in-memory state seeded by seed.json.
package stubs.server

import com.example.pttradio.data.*
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.*
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.*
import okio.Buffer

/** Signalling message types (field "type"). */
object Signals {
    const val GROUP_JOIN = "group.join"
    const val GROUP_LEAVE = "group.leave"
    const val PRIVATE_JOIN = "private.join"
    const val PRIVATE_LEAVE = "private.leave"
    const val FLOOR_REQUEST = "floor.request"
    const val FLOOR_RELEASE = "floor.release"
    const val FLOOR_GRANTED = "floor.granted"
    const val FLOOR_DENIED = "floor.denied"
    const val SPEAKER_STARTED = "speaker.started"
    const val SPEAKER_STOPPED = "speaker.stopped"
    const val OFFLINE_NEW = "offline.new"
    const val OFFLINE_RECEIPT = "offline.receipt"
}

/**
 * Main and local server on loopback ports (0 = any free port), sharing one state guarded by [lock].
 * stopMain closes the main port only, so a client can be seen failing over to the local server.
 */
class PttServerStub(
    seed: File = File("stubs/server/seed.json"),
    mainPort: Int = 0,
    localPort: Int = 0,
    private val accessTokenSeconds: Int = 900,
    private val liveKitUrl: String = "ws://127.0.0.1:7880",
) {
    private class User(val id: String, val username: String, val password: String, val displayName: String)
    private class Group(val id: String, val name: String, val priority: Int, val floorTimeoutSeconds: Int)
    private class Member(val canListen: Boolean, val canTransmit: Boolean)
    private class Device(var userId: String, var info: DeviceInfo)
    private class Token(val userId: String, val deviceId: String, val expiresAt: Long, val issuer: String)
    private class Channel(val id: String, val a: String, val b: String)
    private class Offline(
        val id: String, val senderId: String, val groupId: String, val recordedAt: String,
        val durationMs: Int, val audio: ByteArray, val status: MutableMap<String, String>,
    ) {
        val delivered get() = status.values.count { it != "PENDING" }
        val played get() = status.values.count { it == "PLAYED" }
    }
    private class Fail(val code: Int) : Exception()

    private val lock = Any()
    private val users: List<User>
    private val groups: List<Group>
    private val members = HashMap<Pair<String, String>, Member>() // (userId, groupId)
    private val devices = HashMap<String, Device>()
    private val access = HashMap<String, Token>()
    private val refresh = HashMap<String, Token>()
    private val channels = ArrayList<Channel>()
    private val offline = LinkedHashMap<String, Offline>()
    private val conns = ArrayList<Conn>()
    private val floors = HashMap<Pair<String, String>, Conn>() // ("groupId"|"privateChannelId", id)
    private var mainPort = mainPort
    private var localPort = localPort
    private lateinit var main: MockWebServer
    private val local = MockWebServer()
    private val loopback = InetAddress.getByName("127.0.0.1")

    val mainUrl: String get() = "http://127.0.0.1:$mainPort"
    val localUrl: String get() = "http://127.0.0.1:$localPort"

    init {
        val root = Json.parseToJsonElement(seed.readText()).jsonObject
        fun JsonElement.s(k: String) = jsonObject.getValue(k).jsonPrimitive.content
        fun JsonElement.i(k: String) = jsonObject.getValue(k).jsonPrimitive.int
        fun JsonElement.b(k: String) = jsonObject.getValue(k).jsonPrimitive.boolean
        users = root.getValue("users").jsonArray.map { User(it.s("id"), it.s("username"), it.s("password"), it.s("displayName")) }
        groups = root.getValue("groups").jsonArray.map { Group(it.s("id"), it.s("name"), it.i("priority"), it.i("floorTimeoutSeconds")) }
        root.getValue("memberships").jsonArray.forEach { m ->
            members[users.first { it.username == m.s("username") }.id to m.s("groupId")] = Member(m.b("canListen"), m.b("canTransmit"))
        }
    }

    fun start() {
        startMain()
        local.dispatcher = Handler("local")
        local.start(loopback, localPort)
        localPort = local.port
    }

    fun startMain() {
        // A fixed port is bound with SO_REUSEADDR, so startMain can bind it again after stopMain.
        if (mainPort == 0) mainPort = ServerSocket(0, 1, loopback).use { it.localPort }
        main = MockWebServer().apply { dispatcher = Handler("main"); start(loopback, mainPort) }
    }

    fun stopMain() = main.shutdown()

    fun shutdown() {
        main.shutdown()
        local.shutdown()
    }

    private fun endpoint(name: String): EndpointInfo {
        val port = if (name == "main") mainPort else localPort
        return EndpointInfo(name, "http://127.0.0.1:$port", "ws://127.0.0.1:$port/v1/signalling")
    }

    private fun fail(code: Int): Nothing = throw Fail(code)
    private fun now() = Instant.now().toString()
    private fun user(id: String) = users.first { it.id == id }
    private fun channelOf(a: String, b: String) = channels.find { setOf(it.a, it.b) == setOf(a, b) }
    private fun shared(a: String, b: String) = groups.map { it.id }.filter { members[a to it] != null && members[b to it] != null }
    private fun live(deviceId: String) = devices[deviceId]?.info?.revokedAt == null
    private inline fun <reified T> ok(value: T) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(Json.encodeToString(value))
    private inline fun <reified T> RecordedRequest.read(): T = Json.decodeFromString(body.readUtf8())

    private fun issue(userId: String, deviceId: String, issuer: String): TokenResponse {
        val token = TokenResponse("at-${UUID.randomUUID()}", "rt-${UUID.randomUUID()}", accessTokenSeconds)
        access[token.accessToken] = Token(userId, deviceId, System.currentTimeMillis() + accessTokenSeconds * 1000L, issuer)
        refresh[token.refreshToken] = Token(userId, deviceId, Long.MAX_VALUE, issuer)
        return token
    }

    /** An unsigned LiveKit-style grant; nothing checks it, since no LiveKit server runs here. */
    private fun mediaToken(room: String, u: User, canPublish: Boolean) = MediaTokenResponse(
        liveKitUrl,
        "lk." + Base64.getUrlEncoder().withoutPadding().encodeToString(
            """{"room":"$room","identity":"${u.id}","canPublish":$canPublish}""".toByteArray(),
        ),
    )

    private fun send(to: List<Conn>, type: String, vararg fields: Pair<String, Any?>) {
        val text = buildJsonObject {
            put("type", type)
            fields.forEach { (k, v) -> if (v is Number) put(k, v) else if (v != null) put(k, v.toString()) }
        }.toString()
        to.forEach { it.ws.send(text) }
    }

    private inner class Handler(val server: String) : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) {
            try {
                route(server, request)
            } catch (e: Fail) {
                MockResponse().setResponseCode(e.code)
            } catch (e: IllegalArgumentException) {
                MockResponse().setResponseCode(400)
            }
        }
    }

    private fun route(server: String, r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val p = url.pathSegments
        val id = p.getOrNull(2) ?: ""
        val key = r.method + " " + p.mapIndexed { i, s ->
            if (i == 2 && p[1] in setOf("devices", "offline-transmissions") && s !in setOf("inbox", "outbox")) "{id}" else s
        }.joinToString("/", "/")
        when (key) {
            "GET /health/ready" -> return MockResponse().setBody("ready")
            "POST /v1/auth/login" -> {
                val q = r.read<LoginRequest>()
                val u = users.find { it.username == q.username && it.password == q.password } ?: fail(401)
                val registered = devices[q.deviceId]?.info?.registeredAt ?: now()
                devices[q.deviceId] = Device(u.id, DeviceInfo(q.deviceId, q.friendlyName, q.androidVersion, q.appVersion, now(), null, registered))
                return ok(issue(u.id, q.deviceId, server))
            }
            "POST /v1/auth/refresh" -> {
                val q = r.read<RefreshTokenRequest>()
                val t = refresh[q.refreshToken]?.takeIf { it.deviceId == q.deviceId && live(it.deviceId) } ?: fail(401)
                refresh.remove(q.refreshToken)
                return ok(issue(t.userId, t.deviceId, server))
            }
            "POST /v1/auth/local-resume" -> {
                if (server != "local") fail(404)
                val old = r.read<LocalResumeRequest>().expiredAccessToken
                val t = access[old]?.takeIf { it.issuer == "main" && live(it.deviceId) } ?: fail(401)
                val n = issue(t.userId, t.deviceId, server)
                return ok(LocalResumeResponse(n.accessToken, n.refreshToken, n.expiresInSeconds))
            }
        }
        val t = r.getHeader("Authorization")?.removePrefix("Bearer ")?.let { access[it] }
            ?.takeIf { it.expiresAt > System.currentTimeMillis() && live(it.deviceId) } ?: fail(401)
        devices.getValue(t.deviceId).apply { info = info.copy(lastSeen = now()) }
        val u = user(t.userId)
        return when (key) {
            "GET /v1/signalling" -> MockResponse().withWebSocketUpgrade(Conn(u, t.deviceId))
            "GET /v1/bootstrap" -> ok(
                BootstrapResponse(
                    BootstrapUser(u.id, u.username, u.displayName),
                    groups.mapNotNull { g ->
                        members[u.id to g.id]?.let { BootstrapGroup(g.id, g.name, g.priority, g.floorTimeoutSeconds, it.canListen, it.canTransmit) }
                    },
                    endpoint(server),
                    listOf(endpoint(if (server == "main") "local" else "main")),
                ),
            )
            "POST /v1/media/token" -> {
                val groupId = r.read<MediaTokenRequest>().groupId
                ok(mediaToken("group-$groupId", u, (members[u.id to groupId] ?: fail(403)).canTransmit))
            }
            "POST /v1/private/media-token" -> {
                val channelId = r.read<PrivateMediaTokenRequest>().privateChannelId
                val c = channels.find { it.id == channelId } ?: fail(404)
                if (u.id != c.a && u.id != c.b) fail(403)
                ok(mediaToken("private-" + c.id, u, true))
            }
            "GET /v1/devices" -> ok(devices.values.filter { it.userId == u.id }.map { it.info })
            "POST /v1/devices/{id}/revoke" -> {
                val d = devices[id] ?: fail(404)
                if (d.userId != u.id) fail(403)
                d.info = d.info.copy(revokedAt = now())
                access.values.removeIf { it.deviceId == id }
                refresh.values.removeIf { it.deviceId == id }
                conns.filter { it.deviceId == id }.forEach { it.ws.close(1008, "Device revoked") }
                MockResponse().setResponseCode(204)
            }
            "GET /v1/private/contacts" -> ok(
                users.filter { it.id != u.id && shared(u.id, it.id).isNotEmpty() }.map { o ->
                    val s = shared(u.id, o.id)
                    PrivateContact(o.id, o.username, o.displayName, s, s.any { members[u.id to it]!!.canTransmit }, channelOf(u.id, o.id)?.id)
                },
            )
            "POST /v1/private/channels" -> {
                val userId = r.read<PrivateChannelRequest>().userId
                val o = users.find { it.id == userId } ?: fail(404)
                if (o.id == u.id) fail(400)
                if (shared(u.id, o.id).isEmpty()) fail(403)
                val c = channelOf(u.id, o.id) ?: Channel("pc-${UUID.randomUUID()}", u.id, o.id).also { channels += it }
                ok(PrivateChannelResponse(c.id, c.a, c.b, 60))
            }
            "POST /v1/offline-transmissions/{id}" -> {
                val groupId = url.queryParameter("groupId") ?: fail(400)
                if (members[u.id to groupId]?.canTransmit != true) fail(403)
                if (offline[id] != null) return ok(OfflineUploadResponse(id, "stored", true))
                val audio = r.body.readByteArray()
                val sha = MessageDigest.getInstance("SHA-256").digest(audio).joinToString("") { "%02x".format(it) }
                if (!sha.equals(url.queryParameter("checksumSha256"), ignoreCase = true)) fail(400)
                val recipients = members.filter { (k, m) -> k.second == groupId && m.canListen && k.first != u.id }.keys.map { it.first }
                offline[id] = Offline(
                    id, u.id, groupId, url.queryParameter("recordedAt") ?: now(),
                    url.queryParameter("durationMs")?.toInt() ?: 0, audio, recipients.associateWith { "PENDING" }.toMutableMap(),
                )
                send(conns.filter { it.user.id in recipients }, Signals.OFFLINE_NEW, "id" to id, "groupId" to groupId)
                ok(OfflineUploadResponse(id, "stored", false))
            }
            "GET /v1/offline-transmissions/inbox" -> ok(
                offline.values.filter { it.status[u.id].let { s -> s != null && s != "PLAYED" } }
                    .map { OfflineInboxItem(it.id, it.groupId, user(it.senderId).username, it.recordedAt, it.durationMs) },
            )
            "GET /v1/offline-transmissions/outbox" -> ok(
                offline.values.filter { it.senderId == u.id }
                    .map { OfflineOutboxItem(it.id, it.groupId, it.recordedAt, it.delivered, it.played, it.status.size) },
            )
            "GET /v1/offline-transmissions/{id}/audio" -> {
                val o = offline[id] ?: fail(404)
                if (u.id !in o.status) fail(403)
                MockResponse().setHeader("Content-Type", "audio/mp4").setBody(Buffer().write(o.audio))
            }
            "POST /v1/offline-transmissions/{id}/receipt" -> {
                val status = r.read<OfflineReceiptRequest>().status
                if (status != "DELIVERED" && status != "PLAYED") fail(400)
                val o = offline[id] ?: fail(404)
                val current = o.status[u.id] ?: fail(403)
                if (current != "PLAYED") o.status[u.id] = status
                val res = OfflineReceiptResponse(id, o.status.getValue(u.id), o.delivered, o.played, o.status.size)
                send(
                    conns.filter { it.user.id == o.senderId }, Signals.OFFLINE_RECEIPT, "id" to id, "status" to res.status,
                    "deliveredCount" to res.deliveredCount, "playedCount" to res.playedCount, "recipientCount" to res.recipientCount,
                )
                ok(res)
            }
            else -> fail(404)
        }
    }

    /** One signalling socket of a signed-in device; what it joined and the floors it holds. */
    private inner class Conn(val user: User, val deviceId: String) : WebSocketListener() {
        lateinit var ws: WebSocket
        val joined = HashSet<Pair<String, String>>()

        private fun allowed(k: Pair<String, String>, talk: Boolean) = if (k.first == "groupId") {
            members[user.id to k.second]?.let { if (talk) it.canTransmit else it.canListen } == true
        } else {
            channels.any { it.id == k.second && (it.a == user.id || it.b == user.id) }
        }

        private fun others(k: Pair<String, String>) = conns.filter { it !== this && k in it.joined }

        private fun release(k: Pair<String, String>) {
            if (floors[k] !== this) return
            floors.remove(k)
            send(others(k), Signals.SPEAKER_STOPPED, k, "userId" to user.id, "speaker" to user.displayName)
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) { ws = webSocket; conns += this }
        }

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(lock) {
            val m = Json.parseToJsonElement(text).jsonObject
            val k = m["groupId"]?.let { "groupId" to it.jsonPrimitive.content }
                ?: m["privateChannelId"]?.let { "privateChannelId" to it.jsonPrimitive.content } ?: return
            when (m["type"]?.jsonPrimitive?.content) {
                Signals.GROUP_JOIN, Signals.PRIVATE_JOIN -> if (allowed(k, false)) joined += k
                Signals.GROUP_LEAVE, Signals.PRIVATE_LEAVE -> { release(k); joined -= k }
                Signals.FLOOR_RELEASE -> release(k)
                Signals.FLOOR_REQUEST -> {
                    val holder = floors[k]
                    if (!allowed(k, true) || (holder != null && holder !== this)) {
                        send(listOf(this), Signals.FLOOR_DENIED, k, "speaker" to holder?.user?.displayName)
                    } else {
                        floors[k] = this
                        send(listOf(this), Signals.FLOOR_GRANTED, k)
                        if (holder == null) send(others(k), Signals.SPEAKER_STARTED, k, "userId" to user.id, "speaker" to user.displayName)
                    }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            closed()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed()

        private fun closed(): Unit = synchronized(lock) {
            floors.filterValues { it === this }.keys.forEach(::release)
            conns -= this
        }
    }
}

/** Starts the stand-in: ports from args (main, local) or -Dptt.mainPort / -Dptt.localPort (8080 / 8081). */
fun main(args: Array<String>) {
    val stub = PttServerStub(
        seed = File(System.getProperty("ptt.seed", "stubs/server/seed.json")),
        mainPort = args.getOrNull(0)?.toInt() ?: Integer.getInteger("ptt.mainPort", 8080),
        localPort = args.getOrNull(1)?.toInt() ?: Integer.getInteger("ptt.localPort", 8081),
    )
    stub.start()
    println("PTT server stand-in: main ${stub.mainUrl}, local ${stub.localUrl}")
    Thread.currentThread().join()
}
