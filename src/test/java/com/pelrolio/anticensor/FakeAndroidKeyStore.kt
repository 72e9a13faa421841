/*
 * Registers an in-memory JCA provider named "AndroidKeyStore" so code that makes and loads EC
 * device keys through that provider name runs on the host JVM. install adds the provider once per
 * process. Generator stores each pair it makes in the shared pairs map under the alias from its
 * KeyGenParameterSpec, and Store reads the same map, handing out the private key as the key and a
 * certificate around the public key. Entries last only as long as the process; load and store
 * write nothing.
 */
package com.pelrolio.anticensor

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

/**
 * The host's part of the device key: Robolectric has no "AndroidKeyStore" JCA provider, so this one keeps EC key
 * pairs in memory under their alias, as the device's keystore does.
 */
object FakeAndroidKeyStore {
    /**
     * Shared by Generator and Store, keyed by alias; generating again under the same alias
     * replaces the earlier pair.
     */
    private val pairs = mutableMapOf<String, KeyPair>()

    fun install() {
        // The early return makes repeated installs from per-test setup register just one provider.
        if (Security.getProvider("AndroidKeyStore") != null) return
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "in-memory device keys") {
            init {
                // JCA builds these classes reflectively from their names, so they must stay public
                // with no-argument constructors.
                put("KeyPairGenerator.EC", Generator::class.java.name)
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
            }
        })
    }

    class Generator : KeyPairGeneratorSpi() {
        private var alias = ""
        private val ec = KeyPairGenerator.getInstance("EC")

        override fun initialize(keysize: Int, random: SecureRandom?) = ec.initialize(keysize, random)

        /**
         * initialize(keysize, random) leaves alias unchanged, so only this overload sets where the
         * pair is stored. The cast throws for any spec that is not a KeyGenParameterSpec.
         */
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            ec.initialize(spec.algorithmParameterSpec, random ?: SecureRandom())
        }

        /**
         * Storing the pair here is what makes it visible to Store.
         */
        override fun generateKeyPair(): KeyPair = ec.generateKeyPair().also { pairs[alias] = it }
    }

    class Store : KeyStoreSpi() {
        /**
         * Loading does nothing; all state is already in pairs.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = alias in pairs
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        /**
         * Callers read the public key back through getPublicKey on this wrapper.
         */
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.public?.let(::KeyCertificate)
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Key and certificate entries set from outside are dropped; only generated pairs ever
         * appear.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = Unit
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = Unit
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = Unit
        override fun engineDeleteEntry(alias: String) { pairs.remove(alias) }
        /**
         * Copies the keys first, so later changes to pairs do not affect an enumeration already
         * handed out.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(pairs.keys.toList())
        override fun engineSize() = pairs.size
        override fun engineIsKeyEntry(alias: String) = alias in pairs
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    }

    /**
     * Typed "X.509" for callers that check the type; its encoded form is the public key's own
     * encoding.
     */
    private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString() = "device key certificate"
        override fun getPublicKey() = key
    }
}
