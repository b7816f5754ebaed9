/*
 * Lets code that asks the JCA for an "AndroidKeyStore" provider run on the JVM. install registers
 * a provider whose RSA generator makes a real 2048-bit pair with the JDK's SunRsaSign provider and
 * files it in one shared map under the spec's alias. The provider's key store answers lookups from
 * that same map, so a pair must be generated before it can be found. install must run before each
 * test, so that keys from an earlier test are gone.
 */
package com.f5.versafe

import android.security.KeyPairGeneratorSpec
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

/**
 * The device's AndroidKeyStore, which Robolectric lacks: RSA pairs made for a KeyPairGeneratorSpec
 * are kept in memory under its alias.
 */
object AndroidKeyStoreStandIn {
    /**
     * Shared by every Generator and Store, because the provider framework makes fresh instances by
     * class name; this map is the only state they have.
     */
    private val pairs = HashMap<String, KeyPair>()

    fun install() {
        // Clearing first means each test starts with no aliases, so a check for a missing key
        // cannot find one made earlier.
        pairs.clear()
        // Removing any earlier registration first matters because addProvider does nothing when a
        // provider with the same name is already installed.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(object : Provider("AndroidKeyStore", "1", "test") {
            init {
                // The framework creates these classes reflectively from their names, so both need
                // public no-argument constructors.
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyPairGenerator.RSA", Generator::class.java.name)
            }
        })
    }

    class Generator : KeyPairGeneratorSpi() {
        private lateinit var alias: String

        /**
         * Only spec-based initialisation works, because the alias is needed to file the pair.
         */
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any spec that is not a KeyPairGeneratorSpec fails here with a ClassCastException.
            alias = (params as KeyPairGeneratorSpec).keystoreAlias
        }

        /**
         * Every pair is 2048-bit RSA whatever the spec asks for, and generating again under the
         * same alias replaces the earlier pair.
         */
        override fun generateKeyPair(): KeyPair =
            KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(2048) }.generateKeyPair()
                .also { pairs[alias] = it }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        /**
         * The certificate only carries the public key: its encoding is empty and both verify
         * methods return without checking, so only its public key is meaningful.
         */
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { pair ->
            object : Certificate("X.509") {
                override fun getPublicKey(): PublicKey = pair.public
                override fun getEncoded() = ByteArray(0)
                override fun verify(key: PublicKey) {}
                override fun verify(key: PublicKey, sigProvider: String) {}
                override fun toString() = alias
            }
        }
        override fun engineContainsAlias(alias: String) = pairs.containsKey(alias)
        override fun engineAliases() = Collections.enumeration(pairs.keys)
        override fun engineSize() = pairs.size
        /**
         * Every alias in the map counts as a key entry; certificate entries never exist.
         */
        override fun engineIsKeyEntry(alias: String) = pairs.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { pairs.remove(alias) }
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Keys enter only through Generator, so each direct write throws.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream, password: CharArray?) = throw UnsupportedOperationException()
    }
}
