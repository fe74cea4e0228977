package com.example.pttradio

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.pttradio.ptt.ConnectionState
import com.example.pttradio.ptt.PttController
import com.example.pttradio.ptt.RadioState
import com.example.pttradio.service.PttForegroundService
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.keystore.registerStandInKeyStore
import stubs.server.PttServerStub

/**
 * The host's part of each test, as the start example does it: the server stand-in, the keystore
 * stand-in, MainActivity launched as Android launches it and the radio service started when the
 * app asks Android to.
 */
@RunWith(RobolectricTestRunner::class)
abstract class RadioHost {
    @get:Rule val compose = createEmptyComposeRule()
    val server = PttServerStub()
    val app: Application = ApplicationProvider.getApplicationContext()
    val graph get() = (app as PttApplication).graph
    val state: RadioState get() = PttController.state.value
    var service: ServiceController<PttForegroundService>? = null

    @Before fun startHost() {
        // Lifecycle keeps the first test's Application in a static; each test has a new one.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
        server.start()
        registerStandInKeyStore()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().build())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // Every played file lasts one second.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    @After fun stopHost() {
        service?.destroy()
        server.shutdown()
        PttController.update { RadioState() }
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun signIn(user: String, password: String = "$user-pass", serverUrl: String = server.mainUrl) {
        compose.onNodeWithTag("server").performTextReplacement(serverUrl)
        compose.onNodeWithTag("username").performTextReplacement(user)
        compose.onNodeWithTag("password").performTextReplacement(password)
        compose.onNodeWithTag("sign-in").performClick()
    }

    /** Clicks a control of the radio screen, scrolling to it first. */
    fun tap(tag: String) = compose.onNodeWithTag(tag).performScrollTo().performClick()

    /** Signs in as alice through the screen and waits for the radio to come online. */
    fun startRadio(): ActivityScenario<MainActivity> = launch().also {
        signIn("alice")
        waitUntil("online") { state.connection == ConnectionState.ONLINE }
    }

    /** Runs the main looper (and its clock) until the condition holds; starts services the app asks for. */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what; state: $state")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.waitForIdle()
            shadowOf(app).nextStartedService?.let {
                service = Robolectric.buildService(PttForegroundService::class.java, it).create().startCommand(0, 1)
            }
            Thread.sleep(10)
        }
    }

    /** Lets queued uploads run, as a connected network would. */
    fun runUploads() {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("offline-ptt-upload").get()
            .filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
    }

    /** Another user, through plain HTTP and the signalling socket. */
    inner class Peer(user: String, deviceId: String = "peer-$user") {
        private val http = OkHttpClient()
        private var bearer: String? = null
        val token: String = call("/v1/auth/login", """{"username":"$user","password":"$user-pass","deviceId":"$deviceId","friendlyName":"Peer","androidVersion":"15","appVersion":"0.14.0"}""")
            .let { Json.parseToJsonElement(it).jsonObject.getValue("accessToken").jsonPrimitive.content }.also { bearer = it }
        val messages = CopyOnWriteArrayList<JsonObject>()
        val socket: WebSocket = http.newWebSocket(
            Request.Builder().url(server.mainUrl.replace("http", "ws") + "/v1/signalling").header("Authorization", "Bearer $token").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { messages += Json.parseToJsonElement(text).jsonObject }
            },
        )

        fun send(type: String, key: String, id: String) = socket.send("""{"type":"$type","$key":"$id"}""")

        fun received(type: String) = messages.any { it["type"]?.jsonPrimitive?.content == type }

        /** GET, or POST when a body is given; returns the body, throws on an error code. */
        fun call(path: String, body: String? = null): String {
            val request = Request.Builder().url(server.mainUrl + path)
            bearer?.let { request.header("Authorization", "Bearer $it") }
            body?.let { request.post(it.toRequestBody("application/json".toMediaType())) }
            http.newCall(request.build()).execute().use {
                check(it.isSuccessful) { "$path: ${it.code}" }
                return it.body!!.string()
            }
        }
    }
}
