/*
 * Calls a JSON backend over OkHttp for login, payments, subscription status, invites, device
 * registration, proxy connection sessions, route and node lists, IP geolocation and app update
 * checks. Most public suspend methods build a JSONObject body and pass it to get, post,
 * postAbsolute or signedPost. Those helpers all run through execute on Dispatchers.IO, which
 * unwraps the {success, data} envelope and throws ApiRequestException on HTTP or envelope failure.
 * The private parse helpers then map the returned JSON onto model classes. Connection-session
 * calls depend on a device ID kept in DeviceKeyStore: createConnectionSession registers the device
 * when none is stored, renew throws without one, and heartbeat and disconnect return quietly.
 * Update checks try the backend endpoint first and fall back to a plain config file.
 */
package com.pelrolio.anticensor.data

import android.util.Log

import com.pelrolio.anticensor.model.AntiCensorConfig
import com.pelrolio.anticensor.model.AntiCensorPlan
import com.pelrolio.anticensor.model.AntiCensorPurchaseSettings
import com.pelrolio.anticensor.model.AntiCensorStatus
import com.pelrolio.anticensor.model.AppUpdateInfo
import com.pelrolio.anticensor.model.ClientGeo
import com.pelrolio.anticensor.model.GeoSource
import com.pelrolio.anticensor.model.InviteClaimAs
import com.pelrolio.anticensor.model.InviteClaimResult
import com.pelrolio.anticensor.model.InviteInfo
import com.pelrolio.anticensor.model.InviteInvitee
import com.pelrolio.anticensor.model.InvitePrecheck
import com.pelrolio.anticensor.model.InvitePurchaseKind
import com.pelrolio.anticensor.model.InviteReward
import com.pelrolio.anticensor.model.InviteRewardStatus
import com.pelrolio.anticensor.model.NodeSummary
import com.pelrolio.anticensor.model.RechargeOrderSummary
import com.pelrolio.anticensor.model.RouteHop
import com.pelrolio.anticensor.model.RouteSummary
import com.pelrolio.anticensor.model.UdpFallback
import com.pelrolio.anticensor.model.UserProfile

import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "AntiCensorRepository"
private const val UPDATE_APP_ID = "YOUR_UPDATE_APP_ID"

/**
 * Keeps no per-user state beyond the shared HTTP client; bearer tokens and device keys are passed
 * into every call that needs them.
 */
class AntiCensorRepository {
    /**
     * A single client with 20-second connect, read and write timeouts serves every request here,
     * including the legacy update fetch, and is also handed to ApiEndpointConfig when the base URL
     * is resolved.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * Content type for every JSON request body built by post, postAbsolute and signedPost.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Unlike loginWithPassword and register, this does not check the token, so a response without
     * one yields a SessionPayload with an empty token.
     */
    suspend fun exchangeSsoCode(code: String, codeVerifier: String): SessionPayload {
        val body = JSONObject()
            .put("clientId", "YOUR_SSO_CLIENT_ID")
            .put("code", code)
            .put("codeVerifier", codeVerifier)
            .put("rememberMe", true)
        // Sent without a bearer token; post throws IllegalStateException if the envelope's data is
        // an array.
        val data = post("/auth/sso/exchange", body)
        // getJSONObject throws JSONException when "user" is missing, whereas optString on "token"
        // falls back to an empty string.
        return SessionPayload(
            token = data.optString("token"),
            user = parseUser(data.getJSONObject("user")),
        )
    }

    suspend fun loginWithPassword(usernameOrEmail: String, password: String): SessionPayload {
        val body = JSONObject()
            .put("usernameOrEmail", usernameOrEmail)
            .put("password", password)
        val data = post("/auth/login", body)
        val token = data.optString("token")
        // A blank token here becomes an IllegalArgumentException instead of a session that would
        // fail on its first authenticated call.
        if (token.isBlank()) {
            throw IllegalArgumentException("主账号登录未返回 token")
        }
        return SessionPayload(
            token = token,
            user = parseUser(data.getJSONObject("user")),
        )
    }

    suspend fun register(
        username: String,
        nickname: String,
        email: String,
        password: String,
        code: String,
    ): SessionPayload {
        val body = JSONObject()
            .put("username", username)
            .put("nickname", nickname)
            .put("email", email)
            .put("password", password)
            .put("code", code)
        val data = post("/auth/register", body)
        val token = data.optString("token")
        if (token.isBlank()) {
            throw IllegalArgumentException("注册成功但没有拿到主 token")
        }
        return SessionPayload(
            token = token,
            user = parseUser(data.getJSONObject("user")),
        )
    }

    /**
     * The response data is discarded, so success is only the absence of an exception from post.
     */
    suspend fun sendVerificationCode(email: String, type: String = "register") {
        val body = JSONObject()
            .put("email", email)
            .put("type", type)
        post("/auth/send-verification-code", body)
    }

    suspend fun getCurrentUser(token: String): UserProfile {
        // The cast throws ClassCastException if the backend returns an array under data; execute
        // never returns anything but a JSONObject or JSONArray.
        val data = get("/users/me", token) as JSONObject
        return parseUser(data)
    }

    suspend fun createRechargeOrder(
        token: String,
        points: Int,
        channel: String,
        device: String = "jump",
    ): RechargeOrderSummary {
        val body = JSONObject()
            .put("points", points)
            .put("channel", channel)
            .put("device", device)
        val data = post("/payments/orders", body, token)
        // optString turns a JSON null into the text "null", which is why the optional URL fields
        // reject that text as well as blanks; blank orderType and payChannel get the defaults
        // shown, and the title is just the points count as text.
        return RechargeOrderSummary(
            orderId = data.optString("orderId"),
            outTradeNo = data.optString("outTradeNo"),
            amount = data.optDouble("amount"),
            points = data.optInt("points"),
            orderType = data.optString("orderType").ifBlank { "points_recharge" },
            title = "${data.optInt("points")}",
            channel = channel,
            payChannel = data.optString("payChannel").ifBlank { "main" },
            payUrl = data.optString("payUrl").takeIf { it.isNotBlank() && it != "null" },
            qrcode = data.optString("qrcode").takeIf { it.isNotBlank() && it != "null" },
            urlscheme = data.optString("urlscheme").takeIf { it.isNotBlank() && it != "null" },
        )
    }

    suspend fun createAntiCensorPlanOrder(
        token: String,
        planId: String,
        channel: String,
        device: String = "jump",
    ): RechargeOrderSummary {
        val body = JSONObject()
            .put("planId", planId)
            .put("channel", channel)
            .put("device", device)
        val data = post("/anti-censor/orders", body, token)
        // The plan object is optional: without it planName is empty and durationDays is 0, so the
        // title falls back to the bare name.
        val plan = data.optJSONObject("plan")
        val planName = plan?.optString("name")?.takeIf { it.isNotBlank() }.orEmpty()
        val durationDays = plan?.optInt("durationDays") ?: 0
        // The title joins name and day count directly when durationDays is positive, e.g. name
        // "Monthly" with 30 days gives "Monthly30"; with 0 days it is just "Monthly".
        return RechargeOrderSummary(
            orderId = data.optString("orderId"),
            outTradeNo = data.optString("outTradeNo"),
            amount = data.optDouble("amount"),
            points = data.optInt("points"),
            orderType = data.optString("orderType").ifBlank { "anti_censor_plan" },
            title = if (durationDays > 0) "$planName$durationDays" else planName,
            channel = channel,
            payChannel = data.optString("payChannel").ifBlank { "main" },
            payUrl = data.optString("payUrl").takeIf { it.isNotBlank() && it != "null" },
            qrcode = data.optString("qrcode").takeIf { it.isNotBlank() && it != "null" },
            urlscheme = data.optString("urlscheme").takeIf { it.isNotBlank() && it != "null" },
        )
    }

    /**
     * Uses POST with an empty body, unlike getRechargeOrder, and takes paid directly from the
     * response instead of deriving it from status.
     */
    suspend fun checkRechargeOrder(token: String, outTradeNo: String): RechargeCheckResult {
        val data = post("/payments/orders/$outTradeNo/check", JSONObject(), token)
        return RechargeCheckResult(
            paid = data.optBoolean("paid"),
            status = data.optString("status"),
            message = data.optString("message").takeIf { it.isNotBlank() && it != "null" },
        )
    }

    suspend fun getRechargeOrder(token: String, outTradeNo: String): RechargeCheckResult {
        val data = get("/payments/orders/$outTradeNo", token) as JSONObject
        // paid is true only for the exact status string "paid"; message is always null on this
        // path.
        return RechargeCheckResult(
            paid = data.optString("status") == "paid",
            status = data.optString("status"),
            message = null,
        )
    }

    suspend fun getStatus(token: String): AntiCensorStatus {
        val data = get("/anti-censor/me/status", token) as JSONObject
        return parseStatus(data)
    }

    /**
     * Public endpoint, so no token is sent; getJSONObject throws if any array entry is not an
     * object.
     */
    suspend fun getPlans(): List<AntiCensorPlan> {
        val data = get("/anti-censor/plans") as JSONArray
        return buildList {
            for (index in 0 until data.length()) {
                val item = data.getJSONObject(index)
                add(
                    AntiCensorPlan(
                        id = item.optString(""),
                        name = item.optString("name"),
                        durationDays = item.optInt("durationDays"),
                        pointsPrice = item.optInt("pointsPrice"),
                        priceAmount = item.optDouble("priceAmount"),
                        currency = item.optString("currency").ifBlank { "" },
                        description = item.optString("description").takeIf { it.isNotBlank() && it != "null" },
                        isActive = item.optBoolean("isActive"),
                    ),
                )
            }
        }
    }

    suspend fun getPurchaseSettings(): AntiCensorPurchaseSettings {
        val data = get("/anti-censor/purchase-settings") as JSONObject
        // Missing limits fall back to 1 and 365 days, while a missing pointsPerDay becomes 0.
        return AntiCensorPurchaseSettings(
            pointsPerDay = data.optInt("pointsPerDay"),
            minDays = data.optInt("minDays", 1),
            maxDays = data.optInt("maxDays", 365),
        )
    }

    /**
     * Both purchase calls return the account's updated status parsed by the same parseStatus as
     * getStatus.
     */
    suspend fun purchaseDays(token: String, days: Int): AntiCensorStatus {
        val body = JSONObject().put("days", days)
        return parseStatus(post("/anti-censor/purchase-days", body, token))
    }

    suspend fun purchasePlan(token: String, planId: String): AntiCensorStatus {
        val body = JSONObject().put("planId", planId)
        return parseStatus(post("/anti-censor/purchase", body, token))
    }

    /**
     * Sends the device name, platform, PEM public key and hardware hash from DeviceKeyStore;
     * createConnectionSession calls this when no device ID is stored yet.
     */
    suspend fun registerDevice(token: String, deviceKeys: DeviceKeyStore): String {
        val body = JSONObject()
            .put("deviceName", deviceKeys.deviceName())
            .put("platform", deviceKeys.platform())
            .put("publicKey", deviceKeys.ensurePublicKeyPem())
            .put("hardwareHash", deviceKeys.hardwareHash())
        val data = post("/anti-censor/me/devices/register", body, token)
        // A blank ID in the response is rejected with IllegalArgumentException rather than
        // returned, so an empty ID never reaches saveDeviceId.
        return data.optString("").ifBlank {
            throw IllegalArgumentException("设备注册没有返回 ID")
        }
    }

    suspend fun getInvite(token: String): InviteInfo {
        // Uses a safe cast with an explicit throw, so an array response raises
        // IllegalStateException here instead of ClassCastException.
        val data = get("/anti-censor/me/invite", token) as? JSONObject
            ?: throw IllegalStateException("")
        return parseInvite(data)
    }

    suspend fun bindInvite(token: String, code: String, hardwareHash: String): InviteInfo {
        val body = JSONObject()
            .put("code", code)
            .put("hardwareHash", hardwareHash)
        val data = post("/anti-censor/me/invite/bind", body, token)
        return parseInvite(data)
    }

    suspend fun claimInvite(token: String, claimAs: InviteClaimAs): InviteClaimResult {
        val body = JSONObject().put("", claimAs.apiValue)
        val data = post("/anti-censor/me/invite/claim", body, token)
        // claimedHours and claimedPoints default to 0, but a missing nested invite object raises
        // IllegalStateException.
        return InviteClaimResult(
            claimedHours = data.optInt("claimedHours"),
            claimedPoints = data.optInt("claimedPoints"),
            invite = parseInvite(data.optJSONObject("invite") ?: throw IllegalStateException("")),
        )
    }

    /**
     * Only failures matter to the caller; the response body is ignored.
     */
    suspend fun reportHardwareSighting(token: String, hardwareHash: String) {
        val body = JSONObject().put("hardwareHash", hardwareHash)
        post("/anti-censor/me/hardware-sighting", body, token)
    }

    /**
     * Sent without a bearer token, so it can be called before the user is signed in.
     */
    suspend fun precheckInvite(code: String, hardwareHash: String): InvitePrecheck {
        val body = JSONObject()
            .put("code", code)
            .put("hardwareHash", hardwareHash)
        val data = post("/anti-censor/invite/precheck", body)
        return InvitePrecheck(
            valid = data.optBoolean("valid"),
            sameDevice = data.optBoolean("sameDevice"),
        )
    }

    /**
     * Missing invitees or rewards arrays become empty lists, and entries that are not objects are
     * skipped instead of failing the whole parse.
     */
    private fun parseInvite(data: JSONObject): InviteInfo {
        val inviteesJson = data.optJSONArray("invitees") ?: JSONArray()
        val rewardsJson = data.optJSONArray("rewards") ?: JSONArray()
        return InviteInfo(
            enabled = data.optBoolean("enabled"),
            code = data.optString("code"),
            shareUrl = data.optCleanString("shareUrl"),
            pendingHours = data.optInt("pendingHours"),
            pointsPerDay = data.optInt("pointsPerDay"),
            canBind = data.optBoolean("canBind"),
            bindDeadline = data.optCleanString("bindDeadline"),
            inviterNickname = data.optJSONObject("inviter")?.optCleanString("nickname"),
            invitees = buildList {
                for (index in 0 until inviteesJson.length()) {
                    val item = inviteesJson.optJSONObject(index) ?: continue
                    add(
                        InviteInvitee(
                            nickname = item.optString("nickname"),
                            boundAt = item.optString("boundAt"),
                        ),
                    )
                }
            },
            rewards = buildList {
                for (index in 0 until rewardsJson.length()) {
                    val item = rewardsJson.optJSONObject(index) ?: continue
                    add(
                        InviteReward(
                            id = item.optString(""),
                            inviteeNickname = item.optString("inviteeNickname"),
                            purchaseKind = InvitePurchaseKind.from(item.optString("purchaseKind")),
                            isFirst = item.optBoolean("isFirst"),
                            rateBp = item.optInt("rateBp"),
                            rewardHours = item.optInt("rewardHours"),
                            status = InviteRewardStatus.from(item.optString("status")),
                            claimedPoints = if (item.isNull("claimedPoints")) null else item.optInt("claimedPoints"),
                            createdAt = item.optString("createdAt"),
                            claimedAt = item.optCleanString("claimedAt"),
                        ),
                    )
                }
            },
        )
    }

    suspend fun createConnectionSession(
        token: String,
        deviceKeys: DeviceKeyStore,
        nodeId: String?,
        routeId: String? = null,
        entryNodeId: String? = null,
        exitNodeId: String? = null,
    ): AntiCensorConfig {
        // The device is registered only when no ID is stored, and the new ID is saved before the
        // session request so later heartbeats, renewals and disconnects can sign with it.
        val deviceId = deviceKeys.loadDeviceId() ?: registerDevice(token, deviceKeys).also {
            deviceKeys.saveDeviceId(it)
        }
        val body = JSONObject()
        // Blank selectors are treated the same as null so an empty string from the UI never
        // reaches the request body.
        val resolvedRouteId = routeId?.takeIf { it.isNotBlank() }
        val resolvedEntryNodeId = entryNodeId?.takeIf { it.isNotBlank() }
        val resolvedExitNodeId = exitNodeId?.takeIf { it.isNotBlank() }
        val resolvedNodeId = nodeId?.takeIf { it.isNotBlank() }
        when {
            resolvedRouteId != null -> body.put("routeId", resolvedRouteId)
            resolvedEntryNodeId != null && resolvedExitNodeId != null -> {
                body.put("entryNodeId", resolvedEntryNodeId)
                body.put("exitNodeId", resolvedExitNodeId)
            }
            resolvedNodeId != null -> body.put("nodeId", resolvedNodeId)
        }
        // The connect request is signed with the device key, and the reply must pass the field
        // checks in parseConnectionSession.
        val data = signedPost("/anti-censor/me/connect-sessions", token, body, deviceId, deviceKeys)
        return parseConnectionSession(data)
    }

    /**
     * Presents the session's connection token both as the bearer header and in the body to the
     * node's own authorize URL; the response is ignored.
     */
    suspend fun authorizeNodeSession(config: AntiCensorConfig) {
        if (config.nodeAuthorizeUrl.isBlank()) {
            throw IllegalArgumentException("节点授权地址为空")
        }
        val connectionToken = config.connectionToken.ifBlank {
            throw IllegalArgumentException("")
        }
        val body = JSONObject().put("token", connectionToken)
        postAbsolute(config.nodeAuthorizeUrl, body, connectionToken)
    }

    suspend fun heartbeatConnectionSession(
        token: String,
        deviceKeys: DeviceKeyStore,
        sessionId: String,
    ): String? {
        // Returns null without contacting the backend when the device has never been registered.
        val deviceId = deviceKeys.loadDeviceId() ?: return null
        val data = signedPost(
            "/anti-censor/me/connect-sessions/$sessionId/heartbeat",
            token,
            JSONObject(),
            deviceId,
            deviceKeys,
        )
        // The hint is null when the field is blank, missing or JSON null.
        return data.optString("transportHint").takeIf { it.isNotBlank() && it != "null" }
    }

    /**
     * Unlike authorizeNodeSession, missing revoke data is not an error: the call simply does
     * nothing.
     */
    suspend fun revokeNodeSession(config: AntiCensorConfig) {
        if (config.nodeRevokeUrl.isBlank() || config.connectionToken.isBlank()) return
        val body = JSONObject().put("token", config.connectionToken)
        postAbsolute(config.nodeRevokeUrl, body, config.connectionToken)
    }

    suspend fun renewConnectionSession(
        token: String,
        deviceKeys: DeviceKeyStore,
        sessionId: String,
    ): AntiCensorConfig {
        // Renewal cannot proceed unsigned, so a missing device ID raises IllegalStateException
        // instead of returning quietly like heartbeat and disconnect.
        val deviceId = deviceKeys.loadDeviceId()
            ?: throw IllegalStateException("当前设备尚未注册")
        val data = signedPost(
            "/anti-censor/me/connect-sessions/$sessionId/renew",
            token,
            JSONObject(),
            deviceId,
            deviceKeys,
        )
        // The renewed session goes through the same required-field checks as a new one, so a
        // partial renewal reply throws rather than producing a half-filled config.
        return parseConnectionSession(data)
    }

    suspend fun disconnectConnectionSession(token: String, deviceKeys: DeviceKeyStore, sessionId: String) {
        val deviceId = deviceKeys.loadDeviceId() ?: return
        signedPost(
            "/anti-censor/me/connect-sessions/$sessionId/disconnect",
            token,
            JSONObject(),
            deviceId,
            deviceKeys,
        )
    }

    suspend fun getConfig(token: String): AntiCensorConfig? {
        if (token.isBlank()) return null
        return null
    }

    suspend fun refreshConfig(token: String): AntiCensorConfig? {
        if (token.isBlank()) return null
        return null
    }

    suspend fun getRoutes(token: String): List<RouteSummary> {
        // Hops are optional per route; coordinates go through optCoordinate, and a missing
        // available flag means unavailable.
        val data = get("/anti-censor/me/routes", token) as JSONArray
        return buildList {
            for (index in 0 until data.length()) {
                val item = data.getJSONObject(index)
                val hopItems = item.optJSONArray("hops")
                val hops = buildList {
                    if (hopItems != null) {
                        for (hopIndex in 0 until hopItems.length()) {
                            val hopItem = hopItems.getJSONObject(hopIndex)
                            add(
                                RouteHop(
                                    id = hopItem.optString(""),
                                    name = hopItem.optString("name"),
                                    region = hopItem.optString("region"),
                                    latitude = hopItem.optCoordinate("latitude", 90.0),
                                    longitude = hopItem.optCoordinate("longitude", 180.0),
                                ),
                            )
                        }
                    }
                }
                add(
                    RouteSummary(
                        id = item.optString(""),
                        name = item.optString("name"),
                        description = item.optString("description").takeIf { it != "null" }.orEmpty(),
                        available = item.optBoolean("available", false),
                        unavailableReason = item.optString("unavailableReason")
                            .takeIf { it.isNotBlank() && it != "null" },
                        hops = hops,
                    ),
                )
            }
        }
    }

    suspend fun getNodes(token: String): List<NodeSummary> {
        val data = get("/anti-censor/me/nodes", token) as JSONArray
        return buildList {
            for (index in 0 until data.length()) {
                val item = data.getJSONObject(index)
                add(
                    NodeSummary(
                        id = item.optString(""),
                        name = item.optString("name"),
                        region = item.optString("region"),
                        entryDomain = item.optString("entryDomain"),
                        port = item.optInt("port"),
                        healthStatus = item.optString("healthStatus"),
                        latencyMs = if (item.isNull("latencyMs")) null else item.optInt("latencyMs"),
                        lastHeartbeatAt = item.optString("lastHeartbeatAt")
                            .takeIf { it.isNotBlank() && it != "null" },
                        online = if (item.has("online") && !item.isNull("online")) item.optBoolean("online") else null,
                        latitude = item.optCoordinate("latitude", 90.0),
                        longitude = item.optCoordinate("longitude", 180.0),
                    ),
                )
            }
        }
    }

    suspend fun getClientGeo(token: String): ClientGeo {
        val data = get("/anti-censor/ip-geo", token) as JSONObject
        // Latitude is bounded by 90 and longitude by 180; both must be valid or the whole lookup
        // fails with JSONException.
        val latitude = data.optCoordinate("latitude", 90.0)
        val longitude = data.optCoordinate("longitude", 180.0)
        if (latitude == null || longitude == null) {
            throw JSONException("")
        }
        // Geo data from this endpoint is tagged GeoSource.BACKEND and stamped with the current
        // time in ISO-8601 form from Instant.toString.
        return ClientGeo(
            latitude,
            longitude,
            data.optCleanString("city"),
            data.optCleanString("region"),
            data.optCleanString("countryName"),
            data.optCleanString("countryCode"),
            null,
            data.optCleanString(""),
            GeoSource.BACKEND,
            Instant.now().toString(),
        )
    }

    /**
     * Returns null for a missing key, JSON null, a non-numeric value (optDouble gives NaN) or a
     * value outside ±limit. For example, with limit 90 a latitude of 91.2 gives null, and -45.5 is
     * returned unchanged.
     */
    private fun JSONObject.optCoordinate(key: String, limit: Double): Double? {
        if (!has(key) || isNull(key)) return null
        val value = optDouble(key)
        if (value.isNaN() || value < -limit || value > limit) return null
        return value
    }

    /**
     * Trims the value and maps a blank result or the literal text "null" to null.
     */
    private fun JSONObject.optCleanString(key: String): String? =
        if (!has(key) || isNull(key)) {
            null
        } else {
            optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }
        }

    /**
     * Errors from the legacy fetch are not caught here, so they reach the caller.
     */
    suspend fun fetchAppUpdateInfo(): AppUpdateInfo? {
        return try {
            fetchBackendUpdateInfo()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Log.w(TAG, "Backend update check failed, falling back to node.txt: ${error.message}")
            fetchLegacyUpdateInfo()
        }
    }

    private suspend fun fetchBackendUpdateInfo(): AppUpdateInfo {
        // BUILD_NUMBER is sent so the backend can compare it; a non-object reply or a missing
        // manifest throws, which fetchAppUpdateInfo turns into the legacy fallback.
        val response = get(
            path = "/app-updates/$APP_SLUG/check?buildNumber=$BUILD_NUMBER",
        ) as? JSONObject ?: throw IllegalStateException("")
        val manifest = response.optJSONObject("manifest")
            ?: throw IllegalStateException("更新接口没有返回版本信息")
        // A missing minimum counts as 0, so forceUpdate is true only when the server sets a
        // minimum above BUILD_NUMBER. For example, 15 against build 14 forces the update, and 14
        // does not.
        val minSupportedBuildNumber = manifest.optInt("minSupportedBuildNumber", 0)
        return AppUpdateInfo(
            version = manifest.optString("versionName").trim(),
            versionCode = manifest.optInt("buildNumber", 0),
            downloadUrl = manifest.optString("downloadUrl").trim(),
            changelog = manifest.optString("releaseNotes")
                .lineSequence()
                .map { it.trim().trimStart(*charArrayOf()).trim() }
                .filter { it.isNotBlank() }
                .toList(),
            forceUpdate = minSupportedBuildNumber > BUILD_NUMBER,
            minSupportedVersionCode = minSupportedBuildNumber,
        )
    }

    /**
     * Fetches a static file directly instead of going through execute, so there is no success/data
     * envelope and no base URL resolution.
     */
    private suspend fun fetchLegacyUpdateInfo(): AppUpdateInfo? = withContext(Dispatchers.IO) {
        Log.i(TAG, "Fetching app update config from $APP_UPDATE_URL")
        val request = Request.Builder()
            .url(APP_UPDATE_URL)
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Log.w(TAG, "App update config request failed http=${response.code}")
                // Non-2xx responses still raise ApiRequestException, with a fixed error code
                // instead of one parsed from the body.
                throw ApiRequestException(
                    statusCode = response.code,
                    errorCode = "UPDATE_CONFIG_HTTP_ERROR",
                    serverMessage = "",
                    url = request.url.toString(),
                    rawBody = response.body?.string().orEmpty(),
                )
            }

            val raw = response.body?.string().orEmpty().trim()
            // An empty file means no update information, so the method returns null instead of
            // throwing.
            if (raw.isBlank()) {
                Log.i(TAG, "App update config is blank")
                return@use null
            }

            return@use try {
                val rootJson = JSONObject(raw)
                // The Android-specific block is used when the file has platforms.android;
                // otherwise the whole document is read as the Android payload.
                val payload = rootJson.optJSONObject("platforms")?.optJSONObject("android") ?: rootJson
                parseUpdateInfo(payload).also { info ->
                    Log.i(
                        TAG,
                        "App update config parsed version=${info.version} versionCode=${info.versionCode} hasDownload=${info.downloadUrl.isNotBlank()}",
                    )
                }
            } catch (error: JSONException) {
                Log.w(TAG, "App update config is not valid JSON", error)
                // A malformed file becomes IllegalStateException, which the caller receives
                // because fetchAppUpdateInfo does not catch this path.
                throw IllegalStateException("更新配置不是有效 JSON，请检查 node.txt 内容。")
            }
        }
    }

    /**
     * Missing nested currentPlan or currentNode objects leave the names null; missing numbers
     * become 0, and a blank or null expiresAt becomes null.
     */
    private fun parseStatus(data: JSONObject): AntiCensorStatus {
        return AntiCensorStatus(
            isActive = data.optBoolean("isActive"),
            expiresAt = data.optString("expiresAt").takeIf { it.isNotBlank() && it != "null" },
            remainingDays = data.optInt("remainingDays"),
            currentPlanName = data.optJSONObject("currentPlan")?.optString("name"),
            currentNodeName = data.optJSONObject("currentNode")?.optString("name"),
            currentNodeRegion = data.optJSONObject("currentNode")?.optString("region"),
            configVersion = data.optInt("configVersion"),
        )
    }

    private fun parseConfig(config: JSONObject): AntiCensorConfig {
        return AntiCensorConfig(
            server = config.optString("server"),
            port = config.optInt("port"),
            uuid = config.optString("uuid"),
            flow = config.optString("flow"),
            security = config.optString("security"),
            sni = config.optString(""),
            publicKey = config.optString("publicKey"),
            shortId = config.optString("shortId"),
            fingerprint = config.optString("fingerprint"),
            remark = config.optString("remark"),
            configVersion = config.optInt("configVersion"),
        )
    }

    /**
     * Checks required fields in a fixed order and throws IllegalArgumentException naming the first
     * one missing; nodeRevokeUrl is the only URL allowed to be blank.
     */
    private fun parseConnectionSession(data: JSONObject): AntiCensorConfig {
        // getJSONObject throws JSONException if node is missing, before any of the field checks
        // run.
        val node = data.getJSONObject("node")
        val sessionId = data.optString("").trim()
        val expiresAt = data.optString("expiresAt").trim()
        val connectionToken = data.optString("connectionToken").trim()
        val nodeAuthorizeUrl = data.optString("nodeAuthorizeUrl").trim()
        val nodeRevokeUrl = data.optString("nodeRevokeUrl").trim()
        val server = node.optString("server").trim()
        // Server, port, public key, short ID and fingerprint come from the nested node object,
        // while the UUID, token and URLs come from the top level.
        val port = node.optInt("port")
        val uuid = data.optString("uuid").trim()
        val publicKey = node.optString("publicKey").trim()
        if (sessionId.isBlank()) {
            throw IllegalArgumentException("后端没有返回连接会话 ID")
        }
        if (expiresAt.isBlank()) {
            throw IllegalArgumentException("后端没有返回连接 token 过期时间")
        }
        if (connectionToken.isBlank()) {
            throw IllegalArgumentException("后端没有返回节点连接 token")
        }
        if (nodeAuthorizeUrl.isBlank()) {
            throw IllegalArgumentException("后端没有返回节点授权地址")
        }
        if (server.isBlank()) {
            throw IllegalArgumentException("节点服务器地址为空")
        }
        // optInt returns 0 for a missing port, which this range check rejects along with anything
        // above 65535.
        if (port !in 1..65535) {
            throw IllegalArgumentException("节点端口不正确")
        }
        if (uuid.isBlank()) {
            throw IllegalArgumentException("后端没有返回连接 UUID")
        }
        if (publicKey.isBlank()) {
            throw IllegalArgumentException("节点 REALITY 公钥为空")
        }
        // security is always "reality" and configVersion is always 0 for session configs; renewal
        // timing defaults to 3600 seconds when the backend omits renewAfterSeconds.
        return AntiCensorConfig(
            sessionId = sessionId,
            expiresAt = expiresAt,
            renewAfterSeconds = data.optInt("renewAfterSeconds", 3600),
            connectionToken = connectionToken,
            nodeAuthorizeUrl = nodeAuthorizeUrl,
            nodeRevokeUrl = nodeRevokeUrl,
            server = server,
            port = port,
            uuid = uuid,
            flow = "",
            security = "reality",
            sni = node.optString("").trim().ifBlank { server },
            publicKey = publicKey,
            shortId = node.optString("shortId").trim(),
            fingerprint = node.optString("fingerprint").ifBlank { "chrome" },
            remark = listOf(
                node.optString("name").trim(),
                node.optString("region").trim(),
            )
                .filter { it.isNotBlank() }
                .joinToString("")
                .ifBlank { server },
            configVersion = 0,
            routeLabel = parseRouteLabel(data.optJSONObject("route")),
            fallback = parseFallback(data.optJSONObject("fallback"), server),
        )
    }

    private fun parseFallback(fb: JSONObject?, defaultServer: String): UdpFallback? {
        if (fb == null) return null
        if (fb.optString("type") != "hysteria2") return null
        val port = fb.optInt("port")
        val password = fb.optString("password").trim()
        val obfsPassword = fb.optString("obfsPassword").trim()
        val certPin = fb.optString("certPin").trim()
        if (port !in 1..65535 || password.isBlank() || obfsPassword.isBlank() || certPin.isBlank()) {
            return null
        }
        // A fallback without its own server reuses the main node's server address.
        val server = fb.optString("server").trim().ifBlank { defaultServer }
        return UdpFallback(server, port, password, obfsPassword, certPin)
    }

    /**
     * Returns null when the route or its hops are missing or when no hop has a non-blank name, so
     * the caller can tell a missing label from an empty one.
     */
    private fun parseRouteLabel(route: JSONObject?): String? {
        val hops = route?.optJSONArray("hops") ?: return null
        return buildList {
            for (index in 0 until hops.length()) {
                val hop = hops.optJSONObject(index) ?: continue
                hop.optString("name").trim().takeIf { it.isNotBlank() }?.let(::add)
            }
        }.takeIf { it.isNotEmpty() }?.joinToString("")
    }

    private fun parseUpdateInfo(data: JSONObject): AppUpdateInfo {
        // The changelog may be a JSON array of lines or one newline-separated string; blank
        // entries are dropped, and any other type yields an empty list.
        val changelog = when (val raw = data.opt("changelog")) {
            is JSONArray -> buildList {
                for (index in 0 until raw.length()) {
                    raw.optString(index).takeIf { it.isNotBlank() }?.let(::add)
                }
            }
            is String -> raw.lineSequence()
                .map { it.trim().trimStart(*charArrayOf()).trim() }
                .filter { it.isNotBlank() }
                .toList()
            else -> emptyList()
        }

        // Legacy files carry forceUpdate explicitly, whereas the backend path derives it from
        // minSupportedBuildNumber.
        return AppUpdateInfo(
            version = data.optString("version").trim(),
            versionCode = data.optInt("versionCode", 0),
            downloadUrl = data.optString("downloadUrl").trim(),
            changelog = changelog,
            forceUpdate = data.optBoolean("forceUpdate", false),
            minSupportedVersionCode = data.optInt("minSupportedVersionCode", 0),
            fileName = data.optString("fileName").takeIf { it.isNotBlank() && it != "null" },
        )
    }

    /**
     * points becomes 0 when missing, and avatarUrl is null when blank or JSON null.
     */
    private fun parseUser(user: JSONObject): UserProfile {
        return UserProfile(
            id = user.optString(""),
            username = user.optString("username"),
            nickname = user.optString("nickname"),
            email = user.optString("email"),
            points = user.optInt("points"),
            avatarUrl = user.optString("avatarUrl").takeIf { it.isNotBlank() && it != "null" },
        )
    }

    /**
     * Returns Any because endpoints answer with either an object or an array; each caller casts to
     * the shape it expects.
     */
    private suspend fun get(path: String, bearerToken: String? = null): Any {
        val requestBuilder = Request.Builder()
            .url(buildUrl(path))
        // The Authorization header is added only for a non-blank token, so public endpoints share
        // this helper.
        if (!bearerToken.isNullOrBlank()) {
            requestBuilder.addHeader("Authorization", "Bearer $bearerToken")
        }
        val request = requestBuilder.get().build()
        return execute(request)
    }

    private suspend fun post(path: String, body: JSONObject, bearerToken: String? = null): JSONObject {
        val requestBuilder = Request.Builder()
            .url(buildUrl(path))
        if (!bearerToken.isNullOrBlank()) {
            requestBuilder.addHeader("Authorization", "Bearer $bearerToken")
        }
        val request = requestBuilder
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        val data = execute(request)
        // Callers of post need an object; array data raises IllegalStateException, while primitive
        // data is already wrapped by execute.
        return data as? JSONObject ?: throw IllegalStateException("")
    }

    /**
     * Sends to a full URL supplied by the backend instead of a path under the resolved base.
     */
    private suspend fun postAbsolute(
        url: String,
        body: JSONObject,
        bearerToken: String? = null,
    ): JSONObject {
        val requestBuilder = Request.Builder()
            .url(url)
        if (!bearerToken.isNullOrBlank()) {
            requestBuilder.addHeader("Authorization", "Bearer $bearerToken")
        }
        val request = requestBuilder
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        val data = execute(request)
        // A non-object reply becomes an empty object instead of an error, since callers here
        // ignore the result.
        return data as? JSONObject ?: JSONObject()
    }

    /**
     * Signs the timestamp, method, API path and body hash with the device key, then sends the same
     * values in headers so the backend can check the request.
     */
    private suspend fun signedPost(
        path: String,
        bearerToken: String,
        body: JSONObject,
        deviceId: String,
        deviceKeys: DeviceKeyStore,
    ): JSONObject {
        // The body is serialized once and that exact string is both hashed and sent, so the signed
        // hash matches the bytes on the wire.
        val rawBody = body.toString()
        // Timestamp in whole Unix seconds, e.g. 1700000000123 ms gives "1700000000".
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val bodyHash = sha256Hex(rawBody)
        // The signature covers the path with an /api/v1 prefix rather than the full URL; for
        // example, "anti-censor/me/connect-sessions" is signed as
        // "/api/v1/anti-censor/me/connect-sessions".
        val apiPath = "/api/v1${prependSlash(path)}"
        val signature = deviceKeys.signPayload(timestamp, "POST", apiPath, bodyHash)
        val request = Request.Builder()
            .url(buildUrl(path))
            .addHeader("Authorization", "Bearer $bearerToken")
            .addHeader("X-Ninan-Device-Id", deviceId)
            .addHeader("X-Ninan-Timestamp", timestamp)
            .addHeader("X-Ninan-Device-Signature", signature)
            .post(rawBody.toRequestBody(jsonMediaType))
            .build()
        val data = execute(request)
        return data as? JSONObject ?: throw IllegalStateException("")
    }

    private suspend fun buildUrl(path: String): String {
        // The base URL is looked up through ApiEndpointConfig on each request instead of being
        // cached here.
        return "${ApiEndpointConfig.resolveBackendBaseUrl(client)}${prependSlash(path)}"
    }

    private fun prependSlash(path: String): String = if (path.startsWith("/")) path else "/$path"

    /**
     * Each successful call returns the envelope's data as a JSONObject or JSONArray; failures
     * become ApiRequestException.
     */
    private suspend fun execute(request: Request): Any = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val error = parseApiError(raw)
                Log.w(
                    TAG,
                    "API request failed http=${response.code} code=${error.code} url=${request.url} message=${error.message}",
                )
                throw ApiRequestException(
                    statusCode = response.code,
                    errorCode = error.code,
                    serverMessage = error.message,
                    url = request.url.toString(),
                    rawBody = raw,
                )
            }

            // A 2xx reply that is empty or not a JSON object makes this constructor throw
            // JSONException.
            val json = JSONObject(raw)
            // A missing success flag counts as failure; the exception then has a null statusCode,
            // so it can be told apart from an HTTP error.
            if (!json.optBoolean("success", false)) {
                val error = parseApiEnvelopeError(json)
                val message = error.message.orEmpty()
                Log.w(TAG, "API envelope failed url=${request.url} message=$message")
                throw ApiRequestException(
                    statusCode = null,
                    errorCode = error.code,
                    serverMessage = message,
                    url = request.url.toString(),
                    rawBody = raw,
                )
            }
            // A missing data key becomes an empty object; an explicit JSON null is
            // JSONObject.NULL, not Kotlin null, so it falls to the else branch with other
            // primitives and is wrapped under "value".
            val data = json.opt("data")
            when (data) {
                is JSONObject, is JSONArray -> data
                null -> JSONObject()
                else -> JSONObject().put("value", data)
            }
        }
    }

    private fun parseApiError(raw: String): ParsedApiError {
        // An error body that is not JSON yields a ParsedApiError with a null code and a null
        // message.
        val envelope = runCatching { JSONObject(raw) }.getOrNull() ?: return ParsedApiError(null, null)
        return parseApiEnvelopeError(envelope)
    }

    /**
     * The message prefers the envelope's top-level message over error.message; the code comes only
     * from the nested error object.
     */
    private fun parseApiEnvelopeError(envelope: JSONObject): ParsedApiError {
        val error = envelope.optJSONObject("error")
        return ParsedApiError(
            code = error?.optString("code")?.takeIf { it.isNotBlank() },
            message = envelope.optString("message").takeIf { it.isNotBlank() }
                ?: error?.optString("message")?.takeIf { it.isNotBlank() },
        )
    }

    // Hex digest of the request body, used in the device signature.
    private fun sha256Hex(value: String): String {
        // The digest is taken over the UTF-8 bytes of the exact body string that signedPost sends.
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { String.format("", it) }
    }

    /**
     * BUILD_NUMBER is both sent to the update endpoint and compared against the server's minimum
     * supported build.
     */
    companion object {
        private const val APP_SLUG = "ninan-anticensor-android"
        private const val BUILD_NUMBER = 14
        private const val APP_UPDATE_URL = "https://updates.example/node.txt"
    }
}
