/*
 * Keeps the radio running as a foreground microphone service. onCreate registers the service with
 * PttController as its PTT input and control target, then starts a connect and a loop that calls
 * renew every 30 seconds. connect picks the main server or a reachable saved endpoint, bootstraps
 * groups and contacts, opens the signalling socket and joins a media room for each monitored
 * group; any failure goes to scheduleReconnect, whose delayed job calls connect again. Messages
 * from the socket reach handleEvent, and each state change ends in refreshRadioState, which
 * publishes a full snapshot through PttController.update. Each path that drops the socket bumps
 * generation first.
 */
package com.example.pttradio.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.session.MediaSession
import android.os.IBinder
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.example.pttradio.AppGraph
import com.example.pttradio.PttApplication
import com.example.pttradio.data.GroupEntity
import com.example.pttradio.data.OfflineInboxItem
import com.example.pttradio.data.PrivateContact
import com.example.pttradio.offline.OfflineRecorder
import com.example.pttradio.ptt.AudioRouteState
import com.example.pttradio.ptt.AudioTreatment
import com.example.pttradio.ptt.ConnectionState
import com.example.pttradio.ptt.PrivateContactState
import com.example.pttradio.ptt.PttAudioSession
import com.example.pttradio.ptt.PttController
import com.example.pttradio.ptt.PttPrebuffer
import com.example.pttradio.ptt.RadioControls
import com.example.pttradio.ptt.RadioGroupState
import com.example.pttradio.ptt.ServicePttInput
import com.example.pttradio.ptt.TransmitState
import com.example.pttradio.ptt.canRenewRadioSession
import com.example.pttradio.ptt.shouldRenewMediaRooms
import com.example.pttradio.replay.ReceivedReplayStore
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.RemoteAudioTrack
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import livekit.org.webrtc.AudioTrackSink
import okhttp3.Request
import okhttp3.WebSocket

/**
 * The radio's foreground service: keeps the signalling socket and the media rooms connected and is
 * the PTT input and RadioControls behind PttController. State changes run on the main thread
 * (scope); SignallingListener callbacks arrive on OkHttp's threads.
 */
class PttForegroundService : Service(), RadioControls {
    /**
     * Lazy because application is not yet attached when property initializers run; it is first
     * read in onCreate.
     */
    internal val graph: AppGraph by lazy { (application as PttApplication).graph }
    /**
     * Main-thread scope; the SupervisorJob keeps one failed child, such as a connect, from
     * cancelling the others, such as the renewal loop. onDestroy cancels it.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Bumped for every new socket and every reconnect; listeners of older generations are ignored. */
    @Volatile internal var generation = 0
    /**
     * Exponent of the reconnect back-off; scheduleReconnect reads it and then increments it.
     */
    @Volatile internal var retry = 0
    /**
     * ONLINE when connect used the main server, LOCAL when it fell back to a saved endpoint.
     */
    @Volatile internal var liveConnectionState = ConnectionState.ONLINE
    internal var socket: WebSocket? = null
    /**
     * Guards connect and reconnectSoon against overlapping connects; cleared in connect's finally
     * block.
     */
    private var connecting = false
    /**
     * Set after the first bootstrap, so later connects report RECONNECTING and keep the user's
     * monitored set.
     */
    private var bootstrapped = false
    /**
     * The one pending delayed or immediate connect; each new one cancels the last.
     */
    private var reconnectJob: Job? = null

    internal var groups: Map<String, GroupEntity> = emptyMap()
    /**
     * Copy-on-write, so the set can be iterated while ids are added or removed.
     */
    internal val monitoredIds = CopyOnWriteArraySet<String>()
    internal var userName = ""

    /** Connected media rooms by group id, and private rooms by private channel id. */
    internal val rooms = ConcurrentHashMap<String, Room>()
    internal val privateRooms = ConcurrentHashMap<String, Room>()
    /** The joining / event-collecting job of each group room. */
    internal val roomJobs = HashMap<String, Job>()
    /**
     * Time of the latest successful group room join; 0 after renew leaves all rooms.
     */
    internal var roomsConnectedAt = 0L

    internal var transmit = TransmitState.IDLE
    internal var transmitGroupId: String? = null
    /** Group or private channel id of the current floor request. */
    internal var transmitTargetId: String? = null
    internal var currentTransmissionPrivate = false
    /**
     * While held, renew does not renew media rooms.
     */
    internal var fingerDown = false
    internal var floorTimeoutJob: Job? = null
    internal val prebuffer = PttPrebuffer()
    internal var prebufferTrack: LocalAudioTrack? = null
    /**
     * Non-null while an offline recording runs; counts as busy for room renewal and audio
     * activation.
     */
    internal var recorder: OfflineRecorder? = null

    internal var contacts: List<PrivateContact> = emptyList()
    internal var privateTarget: PrivateContact? = null
    /**
     * Shown for the selected contact in place of that contact's own channel id.
     */
    internal var privateChannelId: String? = null
    internal var privateFloorTimeoutSeconds = 60
    /**
     * True once the private channel is usable; only the selected contact's row shows it.
     */
    internal var privateReady = false
    internal var privateJob: Job? = null

    /** Speaker name by group id or privateReplayKey; lastSpeakerKey is the one shown. */
    internal val activeSpeakers = ConcurrentHashMap<String, String>()
    internal var lastSpeakerKey: String? = null
    /**
     * Per-group treatment, recomputed by applyAudioPriority from the active speakers.
     */
    internal var treatments: Map<String, AudioTreatment> = emptyMap()
    /**
     * Link quality by room key; radioQuality reports the worst one.
     */
    internal val connectionQualities = ConcurrentHashMap<String, ConnectionQuality>()
    /**
     * Each remote track's room key and recording sink, so applyAudioPriority can set its volume
     * and detachReplaySink can remove the sink.
     */
    internal val replaySinks = HashMap<RemoteAudioTrack, Pair<String, AudioTrackSink>>()
    internal lateinit var replayStore: ReceivedReplayStore
    internal var replayPlaying = false

    /**
     * True while one offline message plays; playNextOfflineMessage starts nothing else until it
     * clears.
     */
    internal var offlinePlaybackBusy = false
    /**
     * Insertion order is play order, and an id is queued at most once.
     */
    internal val queuedOfflineIds = LinkedHashSet<String>()
    /**
     * recoverOfflineState stores each item here before queueing its id, and playNextOfflineMessage
     * reads it with getValue.
     */
    private val inbox = HashMap<String, OfflineInboxItem>()
    internal var lastOfflineReceiptStatus: String? = null

    internal lateinit var radioAudioSession: PttAudioSession
    internal var availableAudioDevices: List<AudioDevice> = emptyList()
    /**
     * Restored from storage in onCreate and compared with each device's route id.
     */
    internal var selectedAudioRouteId: String? = null
    /**
     * Kept as a field so the same instance can be unregistered; device changes are applied on the
     * main scope.
     */
    private val deviceListener: (List<AudioDevice>, AudioDevice?) -> Unit = { devices, selected ->
        scope.launch { applyAudioDeviceChange(devices, selected) }
    }
    private val input = ServicePttInput({ onBeginPtt() }, { onEndPtt() })
    /**
     * Exists only while headset PTT is enabled.
     */
    internal var mediaSession: MediaSession? = null

    /** Headset button (hook / play-pause) down and up become PTT press and release. */
    internal val headsetCallback = object : MediaSession.Callback() {
        override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
            @Suppress("DEPRECATION")
            val event = mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return false
            // Other keys return false, so they reach other handlers.
            if (event.keyCode != KeyEvent.KEYCODE_HEADSETHOOK && event.keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) return false
            when (event.action) {
                // Auto-repeated downs while the button is held are skipped, so one hold is one
                // press.
                KeyEvent.ACTION_DOWN -> if (event.repeatCount == 0) PttController.pressed()
                KeyEvent.ACTION_UP -> PttController.released()
            }
            return true
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before the foreground notification that uses it is posted.
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(CHANNEL_ID, "Radio", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("PTT Radio")
            .setContentText("The radio is on")
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        // From here on, PttController routes presses and control calls to this service.
        PttController.attach(input)
        PttController.attachControls(this)
        selectedAudioRouteId = graph.tokens.audioRouteId
        radioAudioSession = PttAudioSession(this)
        radioAudioSession.registerAudioDeviceChangeListener(deviceListener)
        radioAudioSession.discoverDevices()
        // Gets cacheDir and scope, and reports clip changes through updateReplayState.
        replayStore = ReceivedReplayStore(cacheDir, scope, ::updateReplayState)
        updateHeadsetSession()
        scope.launch { connect() }
        // Runs renew every 30 s until onDestroy cancels the scope.
        scope.launch {
            while (true) {
                delay(RENEW_INTERVAL_MS)
                renew()
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Detached first, so no input or control call reaches a service that is being torn down.
        PttController.detach(input)
        PttController.detachControls(this)
        scope.cancel()
        // Bumped before closing, which makes the closing socket's listener stale.
        generation++
        socket?.close(1000, "Radio stopped")
        socket = null
        (rooms.values + privateRooms.values).forEach { it.disconnect(); it.release() }
        rooms.clear()
        privateRooms.clear()
        recorder?.cancel()
        mediaSession?.release()
        replayStore.closeAndDelete()
        radioAudioSession.unregisterAudioDeviceChangeListener(deviceListener)
        radioAudioSession.deactivate()
        // Last snapshot: offline and idle, whatever state was published before.
        PttController.update { it.copy(connection = ConnectionState.OFFLINE, transmit = TransmitState.IDLE, statusMessage = "Radio off") }
        super.onDestroy()
    }

    /**
     * Renews the session, picks the main server or else the first ready saved endpoint (LOCAL),
     * bootstraps and opens the signalling socket. Does nothing while another connect runs.
     */
    internal suspend fun connect() {
        if (connecting) return
        connecting = true
        // The first attempt shows CONNECTING, later ones show RECONNECTING.
        refreshRadioState(if (bootstrapped) ConnectionState.RECONNECTING else ConnectionState.CONNECTING, "Connecting…")
        try {
            val tokens = graph.tokens
            val main = tokens.mainApiUrl
            // The main server is preferred; its token is refreshed if it expires within 60 s.
            if (graph.api.isReady(main)) {
                tokens.setApiUrl(main)
                graph.api.refreshIfExpiring(60)
                liveConnectionState = ConnectionState.ONLINE
            } else {
                // Saved endpoints in priority order, with the main one excluded; probing stops at
                // the first ready one.
                val local = graph.database.endpoints().listAll().map { it.apiUrl }.filter { it != main }
                    .firstOrNull { graph.api.isReady(it) }
                if (local == null) {
                    // The finally block still clears connecting.
                    scheduleReconnect("No server reachable")
                    return
                }
                tokens.setApiUrl(local)
                // Resumes the session on the local server with the current token, or an empty one
                // if none is stored, and stores the returned tokens.
                val resumed = graph.api.localResume(tokens.accessToken().orEmpty())
                tokens.save(resumed.accessToken, resumed.refreshToken, resumed.expiresInSeconds)
                liveConnectionState = ConnectionState.LOCAL
            }
            val boot = graph.api.bootstrap()
            groups = boot.groups.associate { it.id to GroupEntity(it.id, it.name, it.priority, it.floorTimeoutSeconds, it.canListen, it.canTransmit) }
            userName = boot.user.displayName
            val sorted = sortedGroups()
            // The first bootstrap monitors every listenable group; later ones only drop vanished
            // ids, e.g. monitored {a, b} with groups {a, c} leaves {a}.
            if (bootstrapped) monitoredIds.retainAll(groups.keys) else monitoredIds += sorted.filter { it.canListen }.map { it.id }
            // Keeps the transmit group while it still allows transmitting; otherwise picks the
            // first transmittable group in sorted order, or null.
            if (groups[transmitGroupId]?.canTransmit != true) transmitGroupId = sorted.firstOrNull { it.canTransmit }?.id
            bootstrapped = true
            // Saved so later connects can fall back to them as LOCAL.
            saveEndpoint(boot.endpoints.apiUrl, boot.endpoints.name)
            boot.fallbackEndpoints.forEach { saveEndpoint(it.apiUrl, it.name) }
            // A failed contact fetch keeps the previous list.
            contacts = runCatching { graph.api.privateContacts().sortedWith(PrivateContactDisplayNameComparator()) }.getOrDefault(contacts)
            // New generation before the old socket is dropped, so its late callbacks are stale.
            val thisGeneration = ++generation
            dropSocket()
            refreshState()
            val request = Request.Builder().url(boot.endpoints.signallingUrl)
                .header("Authorization", "Bearer ${tokens.accessToken()}").build()
            socket = graph.api.http.newWebSocket(request, SignallingListener(thisGeneration, this))
            // joinGroupRoom skips groups whose join is still running.
            monitoredIds.forEach { joinGroupRoom(it) }
        } catch (e: CancellationException) {
            // Rethrown, so cancelling the scope is not turned into a reconnect.
            throw e
        } catch (e: Exception) {
            scheduleReconnect(e.message ?: "Connection failed")
        } finally {
            connecting = false
        }
    }

    /** Drops the socket and connects again after a back-off of 1 s × 2^retry (at most 30 s). */
    internal fun scheduleReconnect(reason: String) {
        // Bumped synchronously, so the current socket's callbacks are stale before the launched
        // block drops it.
        generation++
        scope.launch {
            dropSocket()
            // retry 0 gives 1 s and 3 gives 8 s; from 5 on the result is 32 s, capped to 30 s.
            // Limiting the shift to 5 keeps the shifted value small.
            val delayMs = minOf(30_000L, 1_000L shl minOf(retry, 5))
            retry++
            refreshRadioState(ConnectionState.RECONNECTING, reason)
            // Only one reconnect is pending at a time.
            reconnectJob?.cancel()
            reconnectJob = scope.launch { reconnectAfterDelay(delayMs) }
        }
    }

    /**
     * Lets go of the socket. No speaker.stopped can come for the speakers it announced, so they are
     * forgotten and their captures kept as clips; whoever still talks is announced on the next socket.
     */
    private fun dropSocket() {
        // cancel drops the connection at once, without a closing handshake.
        socket?.cancel()
        socket = null
        activeSpeakers.clear()
        lastSpeakerKey = null
        replayStore.finishAll()
        // Speakers are gone, so ducking and audio activation are recomputed.
        applyAudioPriority()
        updateRadioAudioSession()
    }

    /** Connects now instead of after the back-off; ignored while a connect is running. */
    internal fun reconnectSoon() {
        if (connecting) return
        reconnectJob?.cancel()
        reconnectJob = scope.launch { connect() }
    }

    /**
     * Live means a socket exists and the published state is ONLINE or LOCAL.
     */
    internal fun isLiveConnected(): Boolean = socket != null &&
        PttController.state.value.connection.let { it == ConnectionState.ONLINE || it == ConnectionState.LOCAL }

    internal fun onlineMessage(): String =
        if (liveConnectionState == ConnectionState.LOCAL) "Connected to local server" else "Connected"

    /** The timer's work: session renewal, return to the main server, media room renewal and retries. */
    private suspend fun renew() {
        // A failed refresh is ignored here.
        runCatching { graph.api.refreshIfExpiring(60) }
        // Recovery while offline is left to the reconnect back-off.
        if (!isLiveConnected()) return
        // Returns to the main server as soon as it answers again, because connect prefers it.
        if (liveConnectionState == ConnectionState.LOCAL && graph.api.isReady(graph.tokens.mainApiUrl)) return reconnectSoon()
        val queued = offlinePlaybackBusy || queuedOfflineIds.isNotEmpty()
        // Rooms are renewed only when they are old enough and the radio is idle: no finger down,
        // speaker, recording, replay or queued offline message.
        if (shouldRenewMediaRooms(roomsConnectedAt, System.currentTimeMillis()) &&
            canRenewRadioSession(fingerDown, activeSpeakers.size, recorder != null, replayPlaying, queued)
        ) {
            // toList copies the keys because leaveGroupRoom removes entries from rooms.
            rooms.keys.toList().forEach { leaveGroupRoom(it) }
            roomsConnectedAt = 0L
        }
        // This also retries groups whose earlier join failed.
        monitoredIds.forEach { joinGroupRoom(it) }
    }

    internal fun sendGroupEvent(ws: WebSocket, type: String, groupId: String) {
        // Sends a JSON object holding only type and groupId.
        ws.send(buildJsonObject { put("type", type); put("groupId", groupId) }.toString())
    }

    internal fun sendPrivateEvent(ws: WebSocket, type: String, privateChannelId: String) {
        ws.send(buildJsonObject { put("type", type); put("privateChannelId", privateChannelId) }.toString())
    }

    /** One signalling message from the server. */
    internal suspend fun handleEvent(text: String) {
        // Text that is not a JSON object is dropped.
        val message = runCatching { graph.api.json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        // Null for a missing key, a non-primitive value or JSON null.
        fun field(name: String) = (message[name] as? JsonPrimitive)?.contentOrNull
        val groupId = field("groupId")
        val channelId = field("privateChannelId")
        // Unknown types fall through and are ignored.
        when (field("type")) {
            "floor.granted" -> onFloorGranted(groupId, channelId)
            "floor.denied" -> onFloorDenied(groupId ?: channelId, field("speaker"))
            "speaker.started" -> onSpeaker(true, groupId, channelId, field("speaker"))
            "speaker.stopped" -> onSpeaker(false, groupId, channelId, field("speaker"))
            "offline.new" -> recoverOfflineState()
            "offline.receipt" -> {
                lastOfflineReceiptStatus = field("status")
                refreshState()
            }
        }
    }

    /** Queues unplayed inbox messages, reads the newest outbox receipt and the pending count. */
    internal suspend fun recoverOfflineState() {
        // Any failure skips the rest of this block, but refreshState and playback below still run.
        runCatching {
            graph.api.offlineInbox().forEach {
                inbox[it.id] = it
                // Queued unless it is already queued or acknowledged locally as PLAYED.
                if (it.id !in queuedOfflineIds && graph.database.offlineReceiptAcks().find(it.id)?.status != "PLAYED") queuedOfflineIds += it.id
            }
            // Only the newest outbox message sets the receipt: playedCount 0 and deliveredCount 2
            // give DELIVERED.
            graph.api.offlineOutbox().maxByOrNull { it.recordedAt }?.let {
                lastOfflineReceiptStatus = when {
                    it.playedCount > 0 -> "PLAYED"
                    it.deliveredCount > 0 -> "DELIVERED"
                    else -> "SENT"
                }
            }
            val pending = graph.database.pendingTransmissions().pendingCount()
            PttController.update { it.copy(pendingOfflineCount = pending) }
        }
        refreshState()
        playNextOfflineMessage()
    }

    internal fun playNextOfflineMessage() {
        if (offlinePlaybackBusy) return
        // Plays the oldest queued id, and does nothing when the queue is empty.
        val id = queuedOfflineIds.firstOrNull() ?: return
        val item = inbox.getValue(id)
        // Set before the audio session update, so playback counts as queued and the session stays
        // active.
        offlinePlaybackBusy = true
        updateRadioAudioSession()
        scope.launch { playNextOfflineMessageAudio(id, item) }
    }

    /**
     * The prefix keeps private keys apart from group ids in the shared maps.
     */
    internal fun privateReplayKey(id: String) = "private:$id"

    /**
     * Highest priority first, ties ordered by name.
     */
    internal fun sortedGroups() = groups.values.sortedWith(ThenByNameComparator(PriorityDescendingComparator()))

    /** Refreshes with the current connection state, keeping the message unless one is given. */
    internal fun refreshState(message: String = PttController.state.value.statusMessage) =
        refreshRadioState(PttController.state.value.connection, message)

    /** Writes the fields this service owns; the replay fields and pendingOfflineCount are kept. */
    internal fun refreshRadioState(connection: ConnectionState, message: String) {
        val speakerKey = lastSpeakerKey
        val target = privateTarget
        val tokens = graph.tokens
        PttController.update { state ->
            state.copy(
                connection = connection,
                transmit = transmit,
                groupId = transmitGroupId,
                groupName = groups[transmitGroupId]?.name ?: "No group",
                userName = userName,
                currentSpeaker = speakerKey?.let { activeSpeakers[it] },
                currentSpeakerGroup = speakerKey?.takeIf { activeSpeakers.containsKey(it) }?.let { groups[it]?.name ?: "Private" },
                groups = sortedGroups().map {
                    // Each group's row carries its monitored flag, current speaker and treatment,
                    // with INACTIVE when none has been computed.
                    RadioGroupState(it.id, it.name, it.priority, it.canListen, it.canTransmit, it.id in monitoredIds,
                        activeSpeakers[it.id], treatments[it.id] ?: AudioTreatment.INACTIVE)
                },
                privateContacts = contacts.map {
                    // Only the selected contact shows the live private channel id and readiness.
                    val isTarget = it.id == target?.id
                    PrivateContactState(it.id, it.displayName, it.canTransmit,
                        if (isTarget) privateChannelId else it.privateChannelId, isTarget && privateReady)
                },
                privateTargetUserId = target?.id,
                privateTargetName = target?.displayName,
                privateTargetReady = privateReady,
                currentTransmissionPrivate = currentTransmissionPrivate,
                quality = radioQuality(),
                audioRoutes = availableAudioDevices.map { AudioRouteState(it.audioRouteId(), it.name, it.audioRouteId() == selectedAudioRouteId) },
                lastOfflineReceiptStatus = lastOfflineReceiptStatus,
                headsetPttEnabled = tokens.headsetPttEnabled,
                volumeKeyPttEnabled = tokens.volumeKeyPttEnabled,
                ruggedPttKeyCode = tokens.ruggedPttKeyCode,
                replayPlaying = replayPlaying,
                statusMessage = message,
            )
        }
    }

    /**
     * Ids that are not in the bootstrapped groups are ignored.
     */
    override fun selectTransmitGroup(groupId: String) {
        if (groupId !in groups) return
        transmitGroupId = groupId
        applyAudioPriority()
        refreshState()
    }

    override fun setGroupMonitored(groupId: String, monitored: Boolean) {
        if (monitored) {
            monitoredIds += groupId
            // Without a socket the server is not told, but the set still drives later room joins.
            socket?.let { sendGroupEvent(it, "group.join", groupId) }
            joinGroupRoom(groupId)
        } else {
            monitoredIds -= groupId
            socket?.let { sendGroupEvent(it, "group.leave", groupId) }
            leaveGroupRoom(groupId)
        }
        applyAudioPriority()
        refreshState()
    }

    override fun selectPrivateContact(userId: String) {
        // Any current private call is closed before the new one opens.
        clearPrivateTarget()
        privateJob = scope.launch { openPrivateCall(userId) }
    }

    override fun clearPrivateTarget() = closePrivateCall()

    override fun replayLast() = playReplay()

    override fun selectAudioRoute(routeId: String) = chooseAudioRoute(routeId)

    override fun setVolumeKeyPttEnabled(enabled: Boolean) {
        graph.tokens.volumeKeyPttEnabled = enabled
        refreshState()
    }

    override fun setHeadsetPttEnabled(enabled: Boolean) {
        graph.tokens.headsetPttEnabled = enabled
        updateHeadsetSession()
        refreshState()
    }

    override fun setRuggedPttKeyCode(keyCode: Int?) {
        graph.tokens.ruggedPttKeyCode = keyCode
        refreshState()
    }

    /** Holds a media session for the headset button while headset PTT is on. */
    private fun updateHeadsetSession() {
        // Released when disabled and created once when enabled; it is set active so it receives
        // button events.
        if (!graph.tokens.headsetPttEnabled) {
            mediaSession?.release()
            mediaSession = null
        } else if (mediaSession == null) {
            mediaSession = MediaSession(this, "ptt-headset").apply {
                setCallback(headsetCallback)
                isActive = true
            }
        }
    }

    companion object {
        private const val CHANNEL_ID = "ptt-radio"
        /**
         * Period of the renew loop.
         */
        private const val RENEW_INTERVAL_MS = 30_000L

        fun start(context: Context) {
            // onCreate calls startForeground, as startForegroundService requires.
            ContextCompat.startForegroundService(context, Intent(context, PttForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PttForegroundService::class.java))
        }
    }
}
