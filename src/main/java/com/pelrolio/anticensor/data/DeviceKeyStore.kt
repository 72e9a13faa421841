/*
 * Gives the app a per-device identity made of an EC signing key in AndroidKeyStore, a saved device
 * id and a salted SHA-256 hardware hash. ensurePublicKeyPem and signPayload each call ensureKey
 * first, so whichever runs first creates the key pair and later calls reuse it. The device id and
 * the random fallback hardware id share one private preferences file, and nothing here deletes or
 * rotates either.
 */
package com.pelrolio.anticensor.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.UUID

/**
 * 设备硬件身份：
 * - 公钥：AndroidKeyStore 的 P-256 密钥对，首次使用时生成。
 * - 硬件散列：基于系统 android_id 的加盐 SHA-256。
 * - 签名：用同一私钥对规范化请求签 ECDSA(SHA256withECDSA)。
 */
class DeviceKeyStore(private val context: Context) {

    private val prefs = context.getSharedPreferences("ninan_anti_censor_device", Context.MODE_PRIVATE)

    /** 返回设备公钥的 PEM(SubjectPublicKeyInfo) 字符串，首次调用时生成密钥。 */
    fun ensurePublicKeyPem(): String {
        // Must run first: for a missing alias getCertificate returns null, and reading publicKey
        // from it would throw.
        ensureKey()
        val pub = keyStore().getCertificate(KEY_ALIAS).publicKey as ECPublicKey
        val der = Base64.encodeToString(pub.encoded, Base64.NO_WRAP)
        val sb = StringBuilder("-----BEGIN PUBLIC KEY-----\n")
        // Splits the Base64 text into 64-character PEM lines; a 91-byte P-256 SubjectPublicKeyInfo
        // encodes to 124 characters, giving lines of 64 and 60.
        der.chunked(64).forEach { sb.append(it).append('\n') }
        sb.append("-----END PUBLIC KEY-----")
        return sb.toString()
    }

    fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    fun platform(): String = "android-${Build.VERSION.SDK_INT}"

    fun saveDeviceId(id: String) = prefs.edit().putString(KEY_DEVICE_ID, id).apply()
    fun loadDeviceId(): String? = prefs.getString(KEY_DEVICE_ID, null)

    /**
     * 基于系统 android_id 的加盐 SHA-256 散列（小写十六进制）。
     * 拿不到 android_id 或遇到已知故障值时退到持久化的随机 id。
     */
    fun hardwareHash(): String {
        // runCatching turns a failed lookup into null, so the method falls back instead of
        // throwing.
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.trim()
        val base = when {
            !androidId.isNullOrEmpty() && androidId != BROKEN_ANDROID_ID -> androidId
            else -> fallbackHardwareId()
        }
        val digest = MessageDigest.getInstance("SHA-256")
        // The salt goes before the id, so "ninan-ac-hw:" followed by the id is hashed; changing
        // the salt or the encoding changes every hash produced.
        val bytes = digest.digest(("$HARDWARE_SALT$base").toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits (byte 0x0a gives "0a"), so
        // the result is always 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** 拿不到 android_id 时退到首次生成的随机 id（持久化，重启稳定）。 */
    private fun fallbackHardwareId(): String {
        // A stored non-blank id is reused so the hash stays stable; a blank stored value is
        // replaced by a new UUID.
        prefs.getString(KEY_HARDWARE_FALLBACK, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val generated = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_HARDWARE_FALLBACK, generated).apply()
        return generated
    }

    /** 用设备私钥对规范化请求签名，返回 Base64(DER) 签名。 */
    fun signPayload(timestamp: String, method: String, path: String, bodyHash: String): String {
        ensureKey()
        // Four fields joined by newlines in fixed order with the method upper-cased, e.g. "123",
        // "post", "/a", "h" gives "123\nPOST\n/a\nh"; any change in order or separators changes
        // the signed bytes.
        val canon = "$timestamp\n${method.uppercase()}\n$path\n$bodyHash"
        val privateKey = keyStore().getKey(KEY_ALIAS, null) as PrivateKey
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(privateKey)
        sig.update(canon.toByteArray(Charsets.UTF_8))
        // sign() yields a DER-encoded ECDSA signature, encoded here as Base64 without line breaks.
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
    }

    private fun ensureKey() {
        val ks = keyStore()
        // An existing alias is never regenerated, so the public key stays the same across calls.
        if (ks.containsAlias(KEY_ALIAS)) return
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        // The key is limited to SHA-256 digests on P-256, which matches the SHA256withECDSA used
        // in signPayload.
        val spec = KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .build()
        kpg.initialize(spec)
        kpg.generateKeyPair()
    }

    /**
     * Opens and loads a fresh KeyStore handle on every call; load(null) is needed before
     * AndroidKeyStore can be queried.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    companion object {
        private const val KEY_ALIAS = "ninan_anti_censor_device_key"
        private const val KEY_DEVICE_ID = "anti_censor_device_id"
        private const val KEY_HARDWARE_FALLBACK = "anti_censor_hardware_fallback_id"

        // 散列前拼接在硬件 id 前的盐。
        private const val HARDWARE_SALT = "ninan-ac-hw:"

        // 已知厂商故障常量 android_id，遇到则视为拿不到，走随机 id 兜底。
        private const val BROKEN_ANDROID_ID = "9774d56d682e549c"
    }
}
