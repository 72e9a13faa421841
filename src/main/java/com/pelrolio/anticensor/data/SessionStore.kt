/*
 * Persists login state and small client caches in one private SharedPreferences file, each value
 * under its own key and most objects as JSON strings. Writes use apply(), so they land in memory
 * at once and reach disk later. Loaders return null on a missing key or unparsable JSON, via
 * runCatching, instead of throwing. clearSession drops the token, user, config time and runtime
 * profile but keeps pending SSO data, client geo and local invite codes.
 */
package com.pelrolio.anticensor.data

import android.content.Context
import android.content.SharedPreferences
import com.pelrolio.anticensor.model.AntiCensorConfig
import com.pelrolio.anticensor.model.ClientGeo
import com.pelrolio.anticensor.model.GeoSource
import com.pelrolio.anticensor.model.PreparedRuntimeProfile
import com.pelrolio.anticensor.model.UserProfile
import java.time.Instant
import org.json.JSONObject

class SessionStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("ninan_anti_censor", Context.MODE_PRIVATE)

    /**
     * A null avatarUrl makes put drop that key, which loadUser then reads back as absent.
     */
    fun saveSession(token: String, user: UserProfile) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(
                KEY_USER,
                JSONObject()
                    .put("id", user.id)
                    .put("username", user.username)
                    .put("nickname", user.nickname)
                    .put("email", user.email)
                    .put("points", user.points)
                    .put("avatarUrl", user.avatarUrl)
                    .toString(),
            )
            .apply()
    }

    fun loadToken(): String? = prefs.getString(KEY_TOKEN, null)

    /**
     * State and verifier are written together and read back separately; clearPendingSso removes
     * both, and clearSession leaves them.
     */
    fun savePendingSso(state: String, verifier: String) {
        prefs.edit()
            .putString(KEY_SSO_STATE, state)
            .putString(KEY_SSO_VERIFIER, verifier)
            .apply()
    }

    fun loadPendingSsoState(): String? = prefs.getString(KEY_SSO_STATE, null)

    fun loadPendingSsoVerifier(): String? = prefs.getString(KEY_SSO_VERIFIER, null)

    fun clearPendingSso() {
        prefs.edit().remove(KEY_SSO_STATE).remove(KEY_SSO_VERIFIER).apply()
    }

    fun loadUser(): UserProfile? {
        val raw = prefs.getString(KEY_USER, null) ?: return null
        return runCatching {
            val json = JSONObject(raw)
            // opt* turns missing fields into empty strings and points into 0, so a partial record
            // still loads. avatarUrl becomes null when empty or the literal text null, which
            // optString gives for a JSON null.
            UserProfile(
                id = json.optString("id"),
                username = json.optString("username"),
                nickname = json.optString("nickname"),
                email = json.optString("email"),
                points = json.optInt("points"),
                avatarUrl = json.optString("avatarUrl").takeIf { it.isNotBlank() && it != "null" },
            )
        }.getOrNull()
    }

    @Suppress("UNUSED_PARAMETER")
    fun saveConfig(config: AntiCensorConfig) {
        // 配置不写入磁盘：清掉旧缓存，只记录缓存时间
        prefs.edit()
            .remove(KEY_CONFIG)
            .putString(KEY_CONFIG_TIME, Instant.now().toString())
            .apply()
    }

    fun loadConfig(): AntiCensorConfig? = null

    fun loadConfigTime(): String? = prefs.getString(KEY_CONFIG_TIME, null)

    /**
     * Only sessionId and preparedAt are kept. A loaded profile comes back with an empty
     * singBoxConfigJson.
     */
    fun saveRuntimeProfile(profile: PreparedRuntimeProfile) {
        prefs.edit()
            .putString(
                KEY_RUNTIME_PROFILE,
                JSONObject()
                    .put("sessionId", profile.sessionId)
                    .put("preparedAt", profile.preparedAt)
                    .toString(),
            )
            .apply()
    }

    fun loadRuntimeProfile(): PreparedRuntimeProfile? {
        val raw = prefs.getString(KEY_RUNTIME_PROFILE, null) ?: return null
        return runCatching {
            val json = JSONObject(raw)
            PreparedRuntimeProfile(
                sessionId = json.optString("sessionId"),
                singBoxConfigJson = "",
                preparedAt = json.optString("preparedAt"),
            )
        }.getOrNull()
    }

    fun saveClientGeo(geo: ClientGeo) {
        // Only backend-sourced locations are cached, and loadClientGeo tags what it returns as
        // CACHE, so saving a loaded value back is a no-op.
        if (geo.source != GeoSource.BACKEND) return
        // Absent optional strings are stored as JSON null rather than dropped; optNonBlank maps
        // them back to null.
        prefs.edit()
            .putString(
                KEY_CLIENT_GEO,
                JSONObject()
                    .put("latitude", geo.latitude)
                    .put("longitude", geo.longitude)
                    .put("city", geo.city ?: JSONObject.NULL)
                    .put("region", geo.region ?: JSONObject.NULL)
                    .put("country", geo.country ?: JSONObject.NULL)
                    .put("countryCode", geo.countryCode ?: JSONObject.NULL)
                    .put("isp", geo.isp ?: JSONObject.NULL)
                    .put("fetchedAt", geo.fetchedAt ?: JSONObject.NULL)
                    .toString(),
            )
            .apply()
    }

    fun loadClientGeo(): ClientGeo? {
        val raw = prefs.getString(KEY_CLIENT_GEO, null) ?: return null
        return runCatching {
            val json = JSONObject(raw)
            // latitude and longitude use getDouble, so a record missing either throws inside
            // runCatching and the whole geo loads as null; fetchedAt keeps the original backend
            // time.
            ClientGeo(
                json.getDouble("latitude"),
                json.getDouble("longitude"),
                json.optNonBlank("city"),
                json.optNonBlank("region"),
                json.optNonBlank("country"),
                json.optNonBlank("countryCode"),
                json.optNonBlank("isp"),
                null,
                GeoSource.CACHE,
                json.optNonBlank("fetchedAt"),
            )
        }.getOrNull()
    }

    /**
     * isNull catches JSON null, whose optString text would be the non-blank null, so "city": null
     * and "city": " " both give null.
     */
    private fun JSONObject.optNonBlank(name: String): String? =
        optString(name).takeIf { !isNull(name) && it.isNotBlank() }

    /**
     * The set SharedPreferences returns must not be modified, so it is copied; a missing key gives
     * an empty set.
     */
    fun loadLocalInviteCodes(): Set<String> =
        prefs.getStringSet(KEY_LOCAL_INVITE_CODES, null)?.toSet().orEmpty()

    fun rememberLocalInviteCode(code: String) {
        // Trimming and upper-casing make " ab12 " and "AB12" one code; blank input and duplicates
        // cause no write.
        val normalized = code.trim().uppercase()
        if (normalized.isEmpty()) return
        val codes = loadLocalInviteCodes()
        if (normalized in codes) return
        // codes + normalized builds a new set, which replaces the stored one.
        prefs.edit().putStringSet(KEY_LOCAL_INVITE_CODES, codes + normalized).apply()
    }

    fun clearSession() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER)
            .remove(KEY_CONFIG)
            .remove(KEY_CONFIG_TIME)
            .remove(KEY_RUNTIME_PROFILE)
            .apply()
    }

    private companion object {
        const val KEY_TOKEN = "anti_censor_token"
        const val KEY_USER = "anti_censor_user"
        const val KEY_CONFIG = "anti_censor_config"
        const val KEY_CONFIG_TIME = "anti_censor_config_cached_at"
        const val KEY_RUNTIME_PROFILE = "anti_censor_runtime_profile"
        const val KEY_CLIENT_GEO = "anti_censor_client_geo"
        const val KEY_LOCAL_INVITE_CODES = "local_invite_codes"
        const val KEY_SSO_STATE = "pending_sso_state"
        const val KEY_SSO_VERIFIER = "pending_sso_verifier"
    }
}
