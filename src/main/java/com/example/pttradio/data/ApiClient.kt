/*
 * Sends JSON, audio and plain requests to the backend whose base URL and bearer tokens come from
 * the token store. All blocking calls run on the IO dispatcher. Most typed calls go through
 * execute: when the server answers 401, it runs one refresh, serialized by a mutex, and then
 * retries once with the newly saved token. login and refreshAccessToken write tokens to the store,
 * and later requests read them from there. Non-2xx answers become IOException. postNoContent and
 * downloadOfflineAudio repeat the same single-retry logic for responses with no body and for raw
 * bytes.
 */
package com.example.pttradio.data

import com.example.pttradio.BuildConfig
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Minimal HTTP client using OkHttp + kotlinx.serialization.
 */
class ApiClient(private val tokens: SecureTokenStore) {

    /**
     * These timeouts and connection-level retries apply to every call made here, including the
     * token refresh and the readiness probe.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Ignoring unknown keys lets the server add response fields without breaking decoding.
     */
    val json: Json = Json { ignoreUnknownKeys = true }

    private val mediaType = "application/json".toMediaType()
    /**
     * Held for the whole refresh, so coroutines that hit 401 at the same time run one after
     * another instead of each sending its own refresh request.
     */
    private val refreshMutex = Mutex()

    suspend fun login(
        username: String,
        password: String,
        friendlyName: String,
        androidVersion: String,
    ): TokenResponse {
        // With authenticated = false, no bearer header is sent and a 401 is not refreshed, so bad
        // credentials surface straight away as "Session expired — sign in again".
        val res: TokenResponse = post(
            "/v1/auth/login",
            LoginRequest(username, password, tokens.deviceId, friendlyName, androidVersion, BuildConfig.VERSION_NAME),
            authenticated = false,
        )
        // The tokens are stored before returning, so the next call already carries the new access
        // token.
        tokens.save(res.accessToken, res.refreshToken, res.expiresInSeconds)
        return res
    }

    /**
     * The expired token travels in the JSON body rather than in the Authorization header, and a
     * 401 is not retried.
     */
    suspend fun localResume(expiredAccessToken: String): LocalResumeResponse = post(
        "/v1/auth/local-resume",
        LocalResumeRequest(expiredAccessToken),
        authenticated = false,
    )

    suspend fun bootstrap(): BootstrapResponse = get("/v1/bootstrap")

    suspend fun mediaToken(groupId: String): MediaTokenResponse =
        post("/v1/media/token", MediaTokenRequest(groupId))

    suspend fun devices(): List<DeviceInfo> = get("/v1/devices")

    suspend fun revokeDevice(deviceId: String) {
        // Any response body is discarded; only the status code is checked.
        postNoContent("/v1/devices/$deviceId/revoke")
    }

    suspend fun privateContacts(): List<PrivateContact> = get("/v1/private/contacts")

    suspend fun createPrivateChannel(userId: String): PrivateChannelResponse =
        post("/v1/private/channels", PrivateChannelRequest(userId))

    suspend fun privateMediaToken(privateChannelId: String): MediaTokenResponse =
        post("/v1/private/media-token", PrivateMediaTokenRequest(privateChannelId))

    suspend fun uploadOfflineTransmission(
        item: PendingTransmissionEntity,
        audioFile: File,
        checksumSha256: String,
    ): OfflineUploadResponse {
        // The query parameters are percent-encoded by the URL builder, but item.id is joined into
        // the path as a plain string.
        val url = (tokens.apiUrl + "/v1/offline-transmissions/" + item.id)
            .toHttpUrl()
            .newBuilder()
            .addQueryParameter("groupId", item.groupId)
            .addQueryParameter("recordedAt", item.recordedAt)
            .addQueryParameter("durationMs", item.durationMs.toString())
            .addQueryParameter("checksumSha256", checksumSha256)
            .build()
        val requestBuilder = Request.Builder()
            .url(url)
            .post(audioFile.asRequestBody("audio/mp4".toMediaType()))
        tokens.accessToken()?.let { requestBuilder.header("Authorization", "Bearer $it") }
        // Goes through execute with refresh allowed, so a 401 leads to a refresh and a second
        // upload of the same file.
        return execute(requestBuilder.build())
    }

    suspend fun downloadOfflineAudio(id: String): ByteArray {
        val builder = Request.Builder()
            .url(tokens.apiUrl + "/v1/offline-transmissions/$id/audio")
            .get()
        tokens.accessToken()?.let { builder.header("Authorization", "Bearer $it") }
        val request = builder.build()
        // Captured so refreshAccessToken can tell whether another caller has already replaced this
        // token.
        val authenticatedWith = tokens.accessToken()
        var response = executeBytesOnce(request)
        if (response.first == 401 && refreshAccessToken(authenticatedWith)) {
            response = executeBytesOnce(request.newBuilder().header("Authorization", "Bearer ${tokens.accessToken()}").build())
        }
        // Only the final response is checked, so a 401 after the retry is reported as "Server
        // returned 401".
        if (response.first !in 200..299) throw IOException("Server returned ${response.first}")
        return response.second
    }

    suspend fun offlineInbox(): List<OfflineInboxItem> =
        get("/v1/offline-transmissions/inbox")

    suspend fun offlineOutbox(): List<OfflineOutboxItem> =
        get("/v1/offline-transmissions/outbox")

    suspend fun acknowledgeOfflineTransmission(id: String, status: String): OfflineReceiptResponse =
        post("/v1/offline-transmissions/$id/receipt", OfflineReceiptRequest(status))

    suspend fun isReady(apiUrl: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder()
                .url(apiUrl.trimEnd('/') + "/health/ready")
                .get()
                .build()
            http.newCall(req).execute().use { response -> response.isSuccessful }
        }.getOrDefault(false)
    }

    /**
     * Returns false when the token is not close to expiry and true after a successful refresh. It
     * throws when a refresh was needed but failed.
     */
    suspend fun refreshIfExpiring(withinSeconds: Int): Boolean {
        if (!tokens.accessTokenExpiresWithin(withinSeconds)) return false
        val attempted = tokens.accessToken()
        if (!refreshAccessToken(attempted)) throw IOException("Session renewal failed")
        return true
    }

    /**
     * The reified type lets execute decode the body as T, for example List<DeviceInfo>.
     */
    private suspend inline fun <reified T> get(path: String): T {
        val req = Request.Builder()
            .url(tokens.apiUrl + path)
            .get()
        tokens.accessToken()?.let { req.header("Authorization", "Bearer $it") }
        return execute(req.build())
    }

    private suspend inline fun <reified Req : Any, reified Resp : Any> post(
        path: String,
        body: Req,
        authenticated: Boolean = true,
    ): Resp {
        val req = Request.Builder()
            .url(tokens.apiUrl + path)
            .post(json.encodeToString(body).toRequestBody(mediaType))
        if (authenticated) {
            tokens.accessToken()?.let { req.header("Authorization", "Bearer $it") }
        }
        // Refresh is allowed only for authenticated posts, so a failed login never calls the
        // refresh endpoint.
        return execute(req.build(), allowRefresh = authenticated)
    }

    private suspend fun postNoContent(path: String) {
        val req = Request.Builder()
            .url(tokens.apiUrl + path)
            .post("{}".toRequestBody(mediaType))
        tokens.accessToken()?.let { req.header("Authorization", "Bearer $it") }
        val request = req.build()
        val authenticatedWith = tokens.accessToken()
        var response = executeOnce(request)
        if (response.code == 401 && refreshAccessToken(authenticatedWith)) {
            val renewed = tokens.accessToken() ?: throw IOException("Session expired — sign in again")
            response = executeOnce(request.newBuilder().header("Authorization", "Bearer $renewed").build())
        }
        if (response.code !in 200..299) {
            throw IOException(when (response.code) {
                401 -> "Session expired — sign in again"
                else -> "Server returned ${response.code}"
            })
        }
    }

    private suspend inline fun <reified T> execute(req: Request, allowRefresh: Boolean = true): T {
        // Null when no header was sent. In that case refreshAccessToken always makes a real
        // refresh request.
        val authenticatedWith = req.header("Authorization")?.removePrefix("Bearer ")
        var response = executeOnce(req)
        // A request is retried at most once, whatever the second response turns out to be.
        if (response.code == 401 && allowRefresh && refreshAccessToken(authenticatedWith)) {
            val current = tokens.accessToken() ?: throw IOException("Session expired — sign in again")
            response = executeOnce(req.newBuilder().header("Authorization", "Bearer $current").build())
        }
        if (response.code !in 200..299) {
            throw IOException(when (response.code) {
                401 -> "Session expired — sign in again"
                else -> "Server returned ${response.code}"
            })
        }
        // A body that does not match T fails here with a serialization exception rather than an
        // IOException.
        return json.decodeFromString(response.body)
    }

    // Succeeds without a request when another caller has already replaced the failed token.
    private suspend fun refreshAccessToken(failedAccessToken: String?): Boolean = refreshMutex.withLock {
        // Example: A and B both get 401 with token X. A refreshes to Y. B then takes the lock,
        // sees Y differs from X, and returns true, retrying with Y.
        if (failedAccessToken != null && tokens.accessToken() != failedAccessToken) return@withLock true
        // With no refresh token stored, the caller gets false and then throws its own error.
        val refresh = tokens.refreshToken() ?: return@withLock false
        val body = json.encodeToString(RefreshTokenRequest(refresh, tokens.deviceId))
        val request = Request.Builder()
            .url(tokens.apiUrl + "/v1/auth/refresh")
            .post(body.toRequestBody(mediaType))
            .build()
        // The refresh request carries no Authorization header, and any non-2xx status simply
        // reports failure.
        val response = executeOnce(request)
        if (response.code !in 200..299) return@withLock false
        val tokenResponse: TokenResponse = json.decodeFromString(response.body)
        // Saved while still holding the lock, so waiting callers compare against the new token.
        tokens.save(tokenResponse.accessToken, tokenResponse.refreshToken, tokenResponse.expiresInSeconds)
        true
    }

    /**
     * The body is read completely inside use, which releases the connection. A missing body
     * becomes an empty string.
     */
    private suspend fun executeOnce(req: Request): HttpResult = withContext(Dispatchers.IO) {
        http.newCall(req).execute().use { res ->
            HttpResult(res.code, res.body?.string() ?: "")
        }
    }

    private suspend fun executeBytesOnce(req: Request): Pair<Int, ByteArray> = withContext(Dispatchers.IO) {
        // Same as executeOnce but keeps the raw bytes; a missing body becomes an empty array.
        http.newCall(req).execute().use { response -> response.code to (response.body?.bytes() ?: ByteArray(0)) }
    }

    /**
     * Only the status code and the body text are kept; headers are dropped.
     */
    private data class HttpResult(val code: Int, val body: String)
}
