// Stand-in for the device's AndroidKeyStore JCA provider, which Robolectric does not have. Only what
// MainActivity calls: a KeyStore that keeps its entries in memory and an AES KeyGenerator that keeps
// a real, randomly generated key under the KeyGenParameterSpec's alias. Tests add it before
// MainActivity runs and remove it after, as Android would have it in place.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore") {
    val secretKeys = mutableMapOf<String, SecretKey>()

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", "stubs.Store", null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyGenerator", "AES", "stubs.Generator", null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generator()
        })
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            secretKeys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineContainsAlias(alias: String) = alias in secretKeys
        override fun engineDeleteEntry(alias: String) {
            secretKeys.remove(alias)
        }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = secretKeys[alias]
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(secretKeys.keys)
        override fun engineSize() = secretKeys.size
        override fun engineIsKeyEntry(alias: String) = alias in secretKeys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * The device keystore accepts key entries set by alias; this stub throws instead.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream, password: CharArray?) = throw UnsupportedOperationException()
    }

    private inner class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
            if (random != null) this.random = random
        }
        override fun engineInit(random: SecureRandom) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom) = throw UnsupportedOperationException()
        override fun engineGenerateKey(): SecretKey {
            // A SecretKeySpec gives its bytes from getEncoded, where a key held by the device
            // keystore gives null.
            val key = SecretKeySpec(ByteArray(32).also { random.nextBytes(it) }, "AES")
            secretKeys[alias!!] = key
            return key
        }
    }
}
