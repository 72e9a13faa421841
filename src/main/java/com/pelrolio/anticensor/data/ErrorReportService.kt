/*
 * Collects crash and error reports, strips credential-like text from them and posts them as JSON
 * to the backend's /app-error-logs/report endpoint. initialize must run first: it keeps the
 * application context, loads or creates a persistent install id, starts a new session id and
 * chains a default uncaught-exception handler. Until then every report method returns without
 * doing anything. Non-fatal reports pass through filters (self-report skip, a 10-second duplicate
 * window or per-family aggregation) and are sent on a background IO scope, while fatal ones block
 * the crashing thread. Every payload is built by buildPayload, which redacts and caps strings,
 * sanitizes nested context and hands the result to trimPayload for a byte budget.
 */
package com.pelrolio.anticensor.data

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import kotlin.collections.take

object ErrorReportService {
    private const val TAG = "ErrorReportService"
    private const val SOURCE_APP = "ninan-anti-censor-android"
    private const val PLATFORM = "android"
    /**
     * Byte budget for the serialized UTF-8 payload: 220 * 1024 = 225,280 bytes, checked in
     * trimPayload.
     */
    private const val MAX_PAYLOAD_BYTES = 220 * 1024
    private const val MAX_STACK_LENGTH = 24_000
    private const val MAX_MESSAGE_LENGTH = 2_000
    private const val MAX_STRING_LENGTH = 2_000
    private const val MAX_ARRAY_ITEMS = 80
    private const val MAX_OBJECT_KEYS = 80
    private const val PREFS_NAME = "ninan_error_report"
    private const val KEY_INSTALL_ID = "install_id"

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .writeTimeout(4, TimeUnit.SECONDS)
        .build()
    /**
     * SupervisorJob keeps one failed report coroutine from cancelling the others, and
     * Dispatchers.IO suits the blocking OkHttp execute call in sendPayload.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set once by the first uncaught exception and never cleared, so only that crash is reported;
     * later ones go straight to the previous handler.
     */
    private val handlingFatal = AtomicBoolean(false)
    /**
     * Maps a category/type/message fingerprint to the time it was last seen; accessed only while
     * synchronized on the map itself.
     */
    private val recentFingerprints = mutableMapOf<String, Long>()
    /**
     * Keyed by "category|errorFamily". Each bucket holds the time of the last sent report and how
     * many reports were suppressed since then; guarded by its own monitor.
     */
    private val aggregateBuckets = mutableMapOf<String, AggregateBucket>()
    /**
     * Matched against JSON and map keys, not values, so any key merely containing one of these
     * words, such as "apiKey" or "sessionCount", has its whole value replaced by "[REDACTED]".
     */
    private val sensitiveKeyRegex = Regex("""(token|password|secret|authorization|cookie|credential|session|uuid|private|config|key)""", RegexOption.IGNORE_CASE)
    private val bearerRegex = Regex("""Bearer\s+[A-Za-z0-9\-._~+/]+=*""", RegexOption.IGNORE_CASE)
    /**
     * Group 1 keeps the key word so the replacement can write it back, e.g. "token: abc" becomes
     * "token=[REDACTED]".
     */
    private val assignmentSecretRegex = Regex("""(token|password|secret|authorization|cookie)\s*[:=]\s*["']?[^"',;\s]+""", RegexOption.IGNORE_CASE)

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var installId = ""

    /**
     * Given a value when the object is created and replaced in initialize, so each initialized
     * process starts a fresh session.
     */
    @Volatile
    private var sessionId = randomId("sess")
    private var originalExceptionHandler: Thread.UncaughtExceptionHandler? = null

    fun initialize(context: Context) {
        // Makes initialize idempotent; a second call with another context changes nothing.
        if (appContext != null) return
        appContext = context.applicationContext
        installId = loadOrCreateInstallId(context.applicationContext)
        sessionId = randomId("sess")
        installFatalHandler()
    }

    fun reportNonFatal(throwable: Throwable, category: String, context: Map<String, Any?> = emptyMap()) {
        val ctx = appContext ?: return
        // Filters run on the caller's thread before anything is launched, so skipped or duplicate
        // errors cost no coroutine.
        if (shouldSkip(throwable)) return
        if (isDuplicate(category, throwable)) return
        scope.launch {
            runCatching {
                val payload = buildPayload(ctx, throwable, category, isFatal = false, extraContext = context)
                sendPayload(payload)
            }.onFailure { err ->
                Log.d(TAG, "error report failed: ${err.message}")
            }
        }
    }

    fun reportAggregatedNonFatal(
        throwable: Throwable,
        category: String,
        errorFamily: String,
        context: Map<String, Any?> = emptyMap(),
        windowMillis: Long = 15 * 60 * 1000L,
    ) {
        val ctx = appContext ?: return
        val now = System.currentTimeMillis()
        // Only one report per category/family within the window; later ones are counted.
        val suppressed = synchronized(aggregateBuckets) {
            val key = "$category|$errorFamily"
            val bucket = aggregateBuckets[key]
            if (bucket != null && now - bucket.lastReportedAt < windowMillis) {
                bucket.suppressedCount += 1
                return
            }
            val count = bucket?.suppressedCount ?: 0
            aggregateBuckets[key] = AggregateBucket(now, 0)
            count
        }
        // The caller's own "errorFamily" or "suppressedCount" keys are overwritten because the
        // right-hand map wins in Map plus.
        val enrichedContext = context + mapOf("errorFamily" to errorFamily, "suppressedCount" to suppressed)
        scope.launch {
            runCatching {
                val payload = buildPayload(ctx, throwable, category, isFatal = false, extraContext = enrichedContext)
                sendPayload(payload)
            }.onFailure { err ->
                Log.d(TAG, "aggregated error report failed: ${err.message}")
            }
        }
    }

    fun reportFatalBlocking(throwable: Throwable, category: String, context: Map<String, Any?> = emptyMap()) {
        val ctx = appContext ?: return
        // Blocks the calling thread, normally the crashing one, so the report gets a chance to be
        // sent before the process is handed to the previous handler. runCatching swallows any
        // failure and withTimeoutOrNull turns a timeout into null, so this method never throws.
        runBlocking(Dispatchers.IO) {
            withTimeoutOrNull(1_800) {
                runCatching {
                    val payload = buildPayload(ctx, throwable, category, isFatal = true, extraContext = context)
                    sendPayload(payload)
                }
            }
        }
    }

    private fun installFatalHandler() {
        // Prevents wrapping the handler twice when a previous default handler exists.
        if (originalExceptionHandler != null) return
        originalExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            if (handlingFatal.compareAndSet(false, true)) {
                reportFatalBlocking(throwable, "uncaught_exception", mapOf("thread" to thread.name))
            }
            // Defers to whatever handler was installed before; with none, the process exits with
            // status 2.
            originalExceptionHandler?.uncaughtException(thread, throwable) ?: exitProcess(2)
        }
    }

    private fun shouldSkip(throwable: Throwable): Boolean {
        // Keeps a failed request to the report endpoint itself from producing another report about
        // that failure.
        if (throwable is ApiRequestException && throwable.url.contains("/app-error-logs/report")) {
            return true
        }
        return false
    }

    // Drops the same category/type/message seen within the last 10 seconds.
    private fun isDuplicate(category: String, throwable: Throwable): Boolean {
        val now = System.currentTimeMillis()
        synchronized(recentFingerprints) {
            val iterator = recentFingerprints.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                // Entries older than 10,000 ms are pruned first, so an entry seen at 0 still
                // blocks a repeat at 10,000 but not at 10,001.
                if (now - entry.value > 10_000) {
                    iterator.remove()
                }
            }
            // The fingerprint uses the full class name and raw message, so the same error with a
            // different message counts as new.
            val fingerprint = "$category|${throwable::class.java.name}|${throwable.message.orEmpty()}"
            if (recentFingerprints.containsKey(fingerprint)) {
                return true
            }
            recentFingerprints[fingerprint] = now
            return false
        }
    }

    private fun buildPayload(
        context: Context,
        throwable: Throwable,
        category: String,
        isFatal: Boolean,
        extraContext: Map<String, Any?>,
    ): JSONObject {
        // Every field built from the error, device or context is passed through sanitizeString or
        // sanitizeJson before it is added, and the message uses throwable.toString(), which
        // includes the class name.
        val base = JSONObject()
            .put("sourceApp", SOURCE_APP)
            .put("category", sanitizeString(category, 64))
            .put("errorType", sanitizeString(throwable::class.java.simpleName.ifBlank { "Throwable" }, 128))
            .put("message", sanitizeString(throwable.toString(), MAX_MESSAGE_LENGTH))
            .put("stack", sanitizeString(stackTraceString(throwable), MAX_STACK_LENGTH))
            .put("isFatal", isFatal)
            .put("appVersion", "1.1.4")
            .put("appBuild", "14")
            .put("platform", PLATFORM)
            .put("occurredAt", Instant.now().toString())
            .put("installId", installId)
            .put("sessionId", sessionId)
            .put("deviceInfo", sanitizeJson(buildDeviceInfo(), 0))
            .put("systemInfo", sanitizeJson(buildSystemInfo(), 0))
            .put(
                "context",
                sanitizeJson(
                    JSONObject(extraContext)
                        .put("capturedAt", Instant.now().toString()),
                    0,
                ),
            )
        return trimPayload(base)
    }

    private suspend fun sendPayload(payload: JSONObject) {
        val baseUrl = ApiEndpointConfig.resolveBackendBaseUrl(client)
        // A session token is read only when initialize has stored a context, and the header is
        // added only if that token is non-blank.
        val token = appContext?.let { SessionStore(it).loadToken() }
        val request = Request.Builder()
            .url("$baseUrl/app-error-logs/report")
            .apply {
                if (!token.isNullOrBlank()) addHeader("Authorization", "Bearer $token")
            }
            .post(payload.toString().toRequestBody(jsonMediaType))
            .build()
        // The response is closed unread. Only exceptions thrown by execute reach the caller's
        // runCatching, where they are logged.
        client.newCall(request).execute().close()
    }

    private fun buildDeviceInfo(): JSONObject {
        return JSONObject()
            .put("model", Build.MODEL)
            .put("brand", Build.BRAND)
            .put("manufacturer", Build.MANUFACTURER)
            .put("device", Build.DEVICE)
            .put("product", Build.PRODUCT)
            .put("sdkInt", Build.VERSION.SDK_INT)
            .put("release", Build.VERSION.RELEASE)
    }

    private fun buildSystemInfo(): JSONObject {
        return JSONObject()
            .put("locale", Locale.getDefault().toLanguageTag())
            .put("timezone", ZoneId.systemDefault().id)
            .put("isDebug", false)
            .put("os", "android")
            .put("apiBaseUrl", "https://api.example/api/v1")
    }

    // Shortens the stack first, then drops the context if the payload is still too large.
    private fun trimPayload(payload: JSONObject): JSONObject {
        val serialized = payload.toString().toByteArray(Charsets.UTF_8)
        if (serialized.size <= MAX_PAYLOAD_BYTES) return payload

        val stack = payload.optString("stack")
        // Cuts the stack to MAX_STACK_LENGTH / 3 = 8,000 characters plus a marker, but only when
        // it is longer than that.
        if (stack.length > MAX_STACK_LENGTH / 3) {
            payload.put("stack", "${stack.take(MAX_STACK_LENGTH / 3)}...[TRUNCATED]")
        }

        val nextSerialized = payload.toString().toByteArray(Charsets.UTF_8)
        if (nextSerialized.size <= MAX_PAYLOAD_BYTES) return payload

        // Last resort: the whole context is swapped for a single truncated flag. The result is
        // returned without checking the size again.
        payload.put("context", JSONObject().put("truncated", true))
        return payload
    }

    private fun sanitizeJson(value: Any?, depth: Int): Any {
        // The top-level call is depth 0, so nesting down to depth 6 is kept and anything deeper
        // becomes the marker string.
        if (depth > 6) return "[TRUNCATED_DEPTH]"
        return when (value) {
            null, JSONObject.NULL -> JSONObject.NULL
            is String -> sanitizeString(value, MAX_STRING_LENGTH)
            is Number, is Boolean -> value
            is JSONObject -> {
                val result = JSONObject()
                var count = 0
                val keys = value.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Checked before each put, so the flag appears only when an 81st key exists;
                    // the first 80 keys are kept in iterator order.
                    if (count >= MAX_OBJECT_KEYS) {
                        result.put("__truncatedKeys", true)
                        break
                    }
                    val raw = value.opt(key)
                    result.put(
                        key,
                        if (sensitiveKeyRegex.containsMatchIn(key)) "[REDACTED]" else sanitizeJson(raw, depth + 1),
                    )
                    count++
                }
                result
            }
            is JSONArray -> {
                val result = JSONArray()
                val max = minOf(value.length(), MAX_ARRAY_ITEMS)
                for (index in 0 until max) {
                    result.put(sanitizeJson(value.opt(index), depth + 1))
                }
                // The marker is appended as an extra element, so a truncated array holds 81 items.
                if (value.length() > MAX_ARRAY_ITEMS) {
                    result.put("[TRUNCATED_ITEMS]")
                }
                result
            }
            is Map<*, *> -> {
                val result = JSONObject()
                // Unlike the JSONObject branch, the Map branch takes the first 80 entries up front
                // and sets the flag whenever size exceeds 80; keys are stringified with
                // toString().
                value.entries.take(MAX_OBJECT_KEYS).forEach { entry ->
                    val key = entry.key.toString()
                    result.put(
                        key,
                        if (sensitiveKeyRegex.containsMatchIn(key)) "[REDACTED]" else sanitizeJson(entry.value, depth + 1),
                    )
                }
                if (value.size > MAX_OBJECT_KEYS) {
                    result.put("__truncatedKeys", true)
                }
                result
            }
            is Iterable<*> -> {
                val result = JSONArray()
                // Plain iterables are capped at 80 items silently, with no truncation marker.
                value.take(MAX_ARRAY_ITEMS).forEach { item ->
                    result.put(sanitizeJson(item, depth + 1))
                }
                result
            }
            else -> sanitizeString(value.toString(), MAX_STRING_LENGTH)
        }
    }

    private fun sanitizeString(value: String, maxLength: Int): String {
        // Bearer tokens are replaced first, then key=value style secrets. Length is measured after
        // redaction, so a 2,500-character value with a limit of 2,000 becomes its first 2,000
        // characters plus "...[TRUNCATED]".
        val withoutBearer = bearerRegex.replace(value, "Bearer [REDACTED]")
        val withoutAssignments = assignmentSecretRegex.replace(withoutBearer, "$1=[REDACTED]")
        return if (withoutAssignments.length <= maxLength) withoutAssignments else "${withoutAssignments.take(maxLength)}...[TRUNCATED]"
    }

    private fun stackTraceString(throwable: Throwable): String {
        val writer = StringWriter()
        // printStackTrace writes the full trace, causes and suppressed exceptions included, into
        // an in-memory string.
        throwable.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }

    private fun loadOrCreateInstallId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY_INSTALL_ID, null)
        // A blank stored value is treated as missing and replaced.
        if (!existing.isNullOrBlank()) return existing
        val next = randomId("install")
        // apply writes asynchronously, but the new id is returned at once and used for this
        // process.
        prefs.edit().putString(KEY_INSTALL_ID, next).apply()
        return next
    }

    private fun randomId(prefix: String): String = "$prefix-${UUID.randomUUID()}"
}
