/*
 * Works out which backend base URL the app should call. It weighs URLs listed in remote config
 * documents, a URL cached in shared preferences and a built-in default. initialize must run first
 * to supply a Context; until then cache reads return null and cache writes do nothing.
 * resolveBackendBaseUrl returns a remembered result once a resolution has finished, while
 * refreshBackendBaseUrl always repeats the work. Both run under one mutex and publish into
 * volatile fields. When remote config yields candidates, every candidate is probed in parallel,
 * and the earliest reachable one in list order is chosen and cached.
 */
package com.pelrolio.anticensor.data

import android.content.Context
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object ApiEndpointConfig {
    private const val PREFS_NAME = "ninan_api_endpoint"
    private const val TAG = "ApiEndpointConfig"
    private const val KEY_BACKEND_BASE_URL = "backend_base_url"
    /**
     * Serializes resolve and refresh so concurrent callers never fetch and probe at the same time;
     * a waiting caller finds the finished result through the re-check inside the lock.
     */
    private val mutex = Mutex()

    private var appContext: Context? = null

    @Volatile
    private var backendBaseUrl: String? = null

    /**
     * Becomes true only after a resolve or refresh completes. initialize clears it, so a cached
     * URL alone never skips the remote lookup.
     */
    @Volatile
    private var remoteResolved = false

    fun initialize(context: Context) {
        appContext = context.applicationContext
        // The cached value is loaded eagerly, but because remoteResolved is false the first
        // resolve call still goes through the full lookup.
        backendBaseUrl = loadCachedBackendBaseUrl()
        remoteResolved = false
        Log.i(TAG, "API endpoint config initialized cached=${backendBaseUrl != null}")
    }

    suspend fun resolveBackendBaseUrl(client: OkHttpClient): String {
        val current = backendBaseUrl
        // Lock-free fast path. The field is read once into a local so a concurrent write cannot
        // change it between the check and the return.
        if (current != null && remoteResolved) {
            return current
        }

        return mutex.withLock {
            // Re-check after acquiring the lock. withLock is inline, so this return leaves the
            // whole function and releases the lock.
            backendBaseUrl?.takeIf { remoteResolved }?.let { return it }

            val buildDefault = normalizeBaseUrl(DEFAULT_BACKEND_BASE_URL)
            val cached = loadCachedBackendBaseUrl()
            val remoteCandidates = fetchRemoteBackendBaseUrls(client)
            // Order is remote first, then cache, then default, with duplicates dropped; for
            // example remote [A, B], cached B and default D give [A, B, D].
            val candidates = uniqueUrls(remoteCandidates + listOfNotNull(cached, buildDefault))
            val resolved = when {
                // Probing happens only when remote config produced something; if nothing answers,
                // the first remote entry is used. Without remote candidates, the cache or default
                // is taken unprobed.
                remoteCandidates.isNotEmpty() -> selectReachableBackendBaseUrl(client, candidates) ?: candidates.firstOrNull()
                cached != null -> cached
                else -> buildDefault
            }

            if (resolved != null) {
                cacheBackendBaseUrl(resolved)
            }

            val selected = resolved ?: buildDefault
            backendBaseUrl = selected
            remoteResolved = true
            // The source label comes from the first matching branch, so a URL present both
            // remotely and in the cache is logged as remote.
            Log.i(
                TAG,
                "Using backendBaseUrl source=${when (selected) {
                    in remoteCandidates -> "remote"
                    cached -> "cache"
                    buildDefault -> "buildConfig"
                    else -> "probe"
                }} candidates=${candidates.size}"
            )
            selected
        }
    }

    /**
     * Same selection as resolveBackendBaseUrl but without the remembered-result shortcut: it
     * always re-fetches and re-probes, though it still waits behind any resolution in progress.
     */
    suspend fun refreshBackendBaseUrl(client: OkHttpClient): String {
        return mutex.withLock {
            val buildDefault = normalizeBaseUrl(DEFAULT_BACKEND_BASE_URL)
            val cached = loadCachedBackendBaseUrl()
            val remoteCandidates = fetchRemoteBackendBaseUrls(client)
            val candidates = uniqueUrls(remoteCandidates + listOfNotNull(cached, buildDefault))
            val resolved = if (remoteCandidates.isNotEmpty()) {
                selectReachableBackendBaseUrl(client, candidates) ?: candidates.firstOrNull()
            } else {
                cached ?: buildDefault
            }

            if (resolved != null) {
                cacheBackendBaseUrl(resolved)
                Log.i(TAG, "Refreshed backendBaseUrl candidates=${candidates.size}")
            }

            val selected = resolved ?: buildDefault
            backendBaseUrl = selected
            remoteResolved = true
            selected
        }
    }

    private suspend fun fetchRemoteBackendBaseUrls(client: OkHttpClient): List<String> = withContext(Dispatchers.IO) {
        // Config URLs are tried in order; the first one that yields a non-empty list wins and
        // later ones are not fetched.
        val urls = listOf(NODE_CONFIG_URL, APP_CONFIG_URL).distinct()
        urls.forEach { url ->
            val remoteBackendBaseUrls = fetchBackendBaseUrlsFrom(client, url)
            if (remoteBackendBaseUrls.isNotEmpty()) {
                Log.i(TAG, "Remote API endpoint config parsed url=$url candidates=${remoteBackendBaseUrls.size}")
                return@withContext remoteBackendBaseUrls
            }
        }
        emptyList()
    }

    /**
     * Uses a derived client with short timeouts, leaving the caller's client untouched. Any
     * exception or non-2xx status is logged and turns into an empty list.
     */
    internal fun fetchBackendBaseUrlsFrom(client: OkHttpClient, configUrl: String): List<String> {
        return runCatching {
            val requestClient = client.newBuilder()
                .connectTimeout(CONFIG_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(CONFIG_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .callTimeout(CONFIG_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build()
            requestClient.newCall(Request.Builder().url(configUrl).get().build()).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "Remote API endpoint config request failed url=$configUrl http=${response.code}")
                    return@use emptyList()
                }
                // A missing body becomes an empty string, which fails both JSON parsing and the
                // regex and so yields no candidates.
                parseBackendBaseUrls(response.body?.string().orEmpty())
            }
        }.onFailure {
            Log.w(TAG, "Remote API endpoint config request failed url=$configUrl", it)
        }.getOrDefault(emptyList())
    }

    private fun parseBackendBaseUrls(raw: String): List<String> {
        val json = runCatching { JSONObject(raw) }.getOrNull()
        val jsonCandidates = json?.let { root ->
            mutableListOf<String>().also { candidates ->
                collectEndpointCandidates(root, candidates)
                // Root-level keys are collected before those in the nested "api" object, which
                // gives them higher probe priority.
                root.optJSONObject("api")?.let { collectEndpointCandidates(it, candidates) }
            }
        }.orEmpty()
        if (jsonCandidates.isNotEmpty()) {
            return uniqueUrls(jsonCandidates)
        }

        // Fallback for payloads that are not valid JSON: pick the backendBaseUrl value directly,
        // kept only as an http(s) URL like any other candidate.
        val regexValue = Regex("\"backendBaseUrl\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"", RegexOption.DOT_MATCHES_ALL)
            .find(raw)
            ?.groupValues
            ?.getOrNull(1)
            ?.replace("\\/", "/")
            ?.takeIf { it.isNotBlank() }
        return mutableListOf<String>().also { addStringCandidate(regexValue, it) }
    }

    private fun collectEndpointCandidates(node: JSONObject, output: MutableList<String>) {
        // Key order here sets candidate order and therefore which reachable URL wins. optString
        // yields an empty string for a missing key, and that is dropped as blank.
        addStringCandidate(node.optString("backendBaseUrl"), output)
        addStringArray(node.optJSONArray("backendBaseUrls"), output)
        addStringArray(node.optJSONArray("apiBaseUrls"), output)
        addStringArray(node.optJSONArray("baseUrls"), output)
        addEndpointArray(node.optJSONArray("apiEndpoints"), output)
        addEndpointArray(node.optJSONArray("endpoints"), output)
    }

    private fun addStringArray(array: JSONArray?, output: MutableList<String>) {
        if (array == null) return
        for (index in 0 until array.length()) {
            addStringCandidate(array.optString(index), output)
        }
    }

    private fun addEndpointArray(array: JSONArray?, output: MutableList<String>) {
        if (array == null) return
        for (index in 0 until array.length()) {
            // Elements that are neither strings nor objects, such as numbers or nested arrays, are
            // ignored; an object can contribute up to three URLs.
            val value = array.opt(index)
            when (value) {
                is String -> addStringCandidate(value, output)
                is JSONObject -> {
                    addStringCandidate(value.optString("baseUrl"), output)
                    addStringCandidate(value.optString("url"), output)
                    addStringCandidate(value.optString("backendBaseUrl"), output)
                }
            }
        }
    }

    private fun addStringCandidate(value: String?, output: MutableList<String>) {
        // org.json's optString returns the text "null" for a JSON null, so that literal is
        // rejected too.
        if (value.isNullOrBlank() || value == "null") return
        val normalized = normalizeBaseUrl(value)
        if (normalized.toHttpUrlOrNull() != null) {
            output.add(normalized)
        }
    }

    // Probes all candidates in parallel and returns the reachable one that comes first in list order.
    private suspend fun selectReachableBackendBaseUrl(
        client: OkHttpClient,
        candidates: List<String>
    ): String? {
        if (candidates.isEmpty()) return null
        val probeClient = client.newBuilder()
            .connectTimeout(PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(PROBE_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()

        // supervisorScope keeps one failed probe from cancelling its siblings. All probes are
        // awaited, so total time follows the slowest one. Example: candidates [A, B, C] with B and
        // C reachable give pairs (1, B) and (2, C), and B is returned.
        return supervisorScope {
            candidates.mapIndexed { index, baseUrl ->
                async(Dispatchers.IO) {
                    if (isBackendReachable(probeClient, baseUrl)) index to baseUrl else null
                }
            }.awaitAll()
                .filterNotNull()
                .minByOrNull { (index, _) -> index }
                ?.second
        }
    }

    internal fun isBackendReachable(client: OkHttpClient, baseUrl: String): Boolean {
        val headResult = executeProbe(
            client = client,
            request = Request.Builder().url(baseUrl).head().build()
        )
        // GET is tried only when HEAD threw or returned a 5xx status.
        if (headResult) return true

        return executeProbe(
            client = client,
            request = Request.Builder().url(baseUrl).get().build()
        )
    }

    private fun executeProbe(client: OkHttpClient, request: Request): Boolean {
        return runCatching {
            // Any status below 500, including 401 or 404, counts as reachable because the server
            // answered; any exception counts as unreachable.
            client.newCall(request).execute().use { it.code < 500 }
        }.getOrDefault(false)
    }

    private fun cacheBackendBaseUrl(value: String) {
        // apply writes asynchronously; without initialize the chain stops at null and nothing is
        // stored.
        appContext
            ?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putString(KEY_BACKEND_BASE_URL, value)
            ?.apply()
    }

    private fun loadCachedBackendBaseUrl(): String? {
        // Blank stored values are treated as absent, and non-blank ones are normalized like every
        // other candidate.
        return appContext
            ?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.getString(KEY_BACKEND_BASE_URL, null)
            ?.takeIf { it.isNotBlank() }
            ?.let { normalizeBaseUrl(it) }
    }

    private fun uniqueUrls(values: List<String>): List<String> =
        values.map(::normalizeBaseUrl).filter { it.isNotBlank() }.distinct()

    private fun normalizeBaseUrl(value: String): String {
        // Only surrounding whitespace and trailing slashes are removed; case and scheme are left
        // as they are.
        return value.trim().trimEnd('/')
    }

    private const val DEFAULT_BACKEND_BASE_URL = "https://api.backend.example/api/v1"
    private const val NODE_CONFIG_URL = "https://app.config.example/node.txt"
    private const val APP_CONFIG_URL = "https://app.config.example/app.txt"
    private const val CONFIG_CONNECT_TIMEOUT_SECONDS = 4L
    private const val CONFIG_READ_TIMEOUT_SECONDS = 4L
    /**
     * The call timeout caps the whole config request, including connect and read, at 5 seconds.
     */
    private const val CONFIG_CALL_TIMEOUT_SECONDS = 5L
    private const val PROBE_TIMEOUT_SECONDS = 3L
    private const val PROBE_CALL_TIMEOUT_SECONDS = 4L
}
