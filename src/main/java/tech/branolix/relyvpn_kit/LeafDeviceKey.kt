/*
 * Picks and maintains the device signing key for Leaf. It prefers an EC P-256 key held in the
 * Android Keystore, which is proven with a test signature and cached as Base64 SPKI, and falls
 * back to a software key once the keystore stays unavailable after retries. chooseKeyForLeaf
 * drives the flow: it reads the pinned source from SharedPreferences, probes through
 * ensureHardwareKeySpkiBase64 up to three times with sleeps in between, and pins the outcome. The
 * cached SPKI is shared state, filled under a lock and cleared by signForLeaf when signing fails,
 * so the next probe reloads the keystore. Once software is pinned, chooseKeyForLeaf and
 * isHardwareBacked skip the keystore.
 */
package tech.branolix.relyvpn_kit

import android.content.Context
import android.os.Build
import android.security.KeyStoreException
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.File
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Security
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import unnamed.SharedLog

internal object LeafDeviceKey {
    private const val KEY_ALIAS = "rely_vpn_leaf_device_key_p256_v1"
    private const val RUST_SOFTWARE_KEY_FILE = "rely_leaf_sw_device_key_p256_v1.key"
    private const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
    private const val ANDROID_KEY_STORE = "AndroidKeyStore"
    /**
     * Signed only to prove that the stored private key works; the resulting signature is
     * discarded.
     */
    private val HARDWARE_PROBE_PAYLOAD = "rely-leaf-device-key-probe".toByteArray(Charsets.UTF_8)

    /**
     * Volatile so the unlocked fast-path read in ensureHardwareKeySpkiBase64 sees both a value set
     * inside the lock and a null written by signForLeaf.
     */
    @Volatile
    private var cachedHardwareKeySpkiBase64: String? = null
    private val hardwareKeyLock = Any()
    /**
     * Waits between probe attempts. With two entries, chooseKeyForLeaf probes at most three times,
     * waiting 300 ms and then 1000 ms, which adds about 1.3 s of sleep in the worst case.
     */
    private val HARDWARE_RETRY_DELAYS_MS = longArrayOf(300L, 1_000L)

    // SharedPreferences 中固化设备密钥来源；固定为软件密钥后不再尝试硬件 keystore。
    private const val PREFS_NAME = "rely_leaf_device_key"
    private const val PREF_PINNED_SOURCE = "pinned_source"
    private const val SOURCE_HARDWARE = "hardware"
    private const val SOURCE_SOFTWARE = "software"

    /**
     * Result of chooseKeyForLeaf. Hardware carries the Base64 SPKI of the keystore public key.
     */
    sealed class LeafKeyChoice {
        class Hardware(val spkiBase64: String) : LeafKeyChoice()
        object Software : LeafKeyChoice()
        // 硬件 keystore 在重试后仍不可用，且删除旧软件密钥文件失败。
        object Unavailable : LeafKeyChoice()
    }

    /**
     * Walks the cause chain for at most six levels and joins each level's class name and message
     * with " <- ". For example, a wrapper around a KeyStoreException gives two segments. On
     * Android 13 and later, a KeyStoreException also adds its numeric code and its transient and
     * system flags.
     */
    private fun describeKeyError(e: Throwable): String = buildString {
        var cur: Throwable? = e
        var depth = 0
        while (cur != null && depth < 6) {
            if (depth > 0) append(" <- ")
            append(cur.javaClass.name).append(": ").append(cur.message ?: "(no message)")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                cur is KeyStoreException
            ) {
                append(" [numericErrorCode=").append(cur.numericErrorCode)
                append(", transient=").append(cur.isTransientFailure)
                append(", systemError=").append(cur.isSystemError)
                append("]")
            }
            cur = cur.cause
            depth++
        }
    }

    private fun ensureHardwareKeyPair(): PublicKey {
        // The keystore must be loaded with load(null) before AndroidKeyStore can be queried.
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        val aliasExists = keyStore.containsAlias(KEY_ALIAS)
        NativeLog.i(
            "LeafDeviceKey",
            "硬件 keystore alias 检查: alias=$KEY_ALIAS, exists=$aliasExists, provider=${keyStore.provider.name}"
        )

        // An existing certificate means the pair was generated earlier. Returning its key keeps
        // the same public key across runs instead of generating a new one.
        keyStore.getCertificate(KEY_ALIAS)?.let { cert ->
            val pub = cert.publicKey
            val pubHash = pubkeyHashHex(pub)
            NativeLog.i(
                "LeafDeviceKey",
                "硬件 keystore 命中已有证书: pubkey_hash=$pubHash, alg=${pub.algorithm}, format=${pub.format}, encoded_len=${pub.encoded?.size ?: -1}"
            )
            return pub
        }

        val keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEY_STORE)
        NativeLog.i(
            "LeafDeviceKey",
            "硬件 keystore 准备生成密钥: kpg_provider=${keyPairGenerator.provider.name}, curve=secp256r1, purposes=SIGN|VERIFY"
        )
        // Restricts the key to sign and verify with SHA-256 on secp256r1, which matches the
        // SHA256withECDSA signature used for both the probe and signForLeaf.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build()
        keyPairGenerator.initialize(spec)
        val pub = keyPairGenerator.generateKeyPair().public
        val pubHash = pubkeyHashHex(pub)
        NativeLog.i(
            "LeafDeviceKey",
            "硬件 keystore 生成密钥完成: pubkey_hash=$pubHash, alg=${pub.algorithm}, format=${pub.format}, encoded_len=${pub.encoded?.size ?: -1}"
        )
        return pub
    }

    /**
     * Returns the public key only after a real signature with the stored private key succeeds.
     * Exceptions from any step propagate to ensureHardwareKeySpkiBase64, which logs them.
     */
    private fun ensureHardwareKeyUsable(): PublicKey? {
        val publicKey = ensureHardwareKeyPair()
        val privateKey = loadHardwarePrivateKey()
        val signature = newHardwareSignature()
        val pubHash = pubkeyHashHex(publicKey)
        NativeLog.i(
            "LeafDeviceKey",
            "硬件签名自检开始: payload_len=${HARDWARE_PROBE_PAYLOAD.size}, pubkey_hash=$pubHash"
        )
        signature.initSign(privateKey)
        signature.update(HARDWARE_PROBE_PAYLOAD)
        val signed = signature.sign()
        if (signed == null || signed.isEmpty()) {
            SharedLog.w("硬件设备密钥签名自检返回空")
            return null
        }
        NativeLog.i(
            "LeafDeviceKey",
            "硬件签名自检成功: sig_len=${signed.size}, pubkey_hash=$pubHash, signature_provider=${signature.provider.name}"
        )
        return publicKey
    }

    private fun loadHardwarePrivateKey(): PrivateKey? {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        // Uses no protection parameter. The safe cast gives null when the alias is missing or
        // holds a different entry type.
        val entry = keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.PrivateKeyEntry
        if (entry != null) {
            return entry.privateKey
        }
        SharedLog.w("LeafDeviceKey alias not found")
        return null
    }

    private fun newHardwareSignature(): Signature = Signature.getInstance(SIGNATURE_ALGORITHM)

    // 只有来源变化时才写入；使用 commit() 同步落盘。
    private fun pinSource(context: Context, source: String) {
        val prefs = prefs(context)
        // Skips the write when the stored source already matches. A false result from commit() is
        // only logged, and the method still returns normally.
        if (prefs.getString(PREF_PINNED_SOURCE, null) == source) {
            return
        }
        if (!prefs.edit().putString(PREF_PINNED_SOURCE, source).commit()) {
            NativeLog.w("LeafDeviceKey", "设备密钥来源固定写入失败: source=$source")
        }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Produces the SHA-256 of the encoded key as 64 lowercase hex characters. The "and 0xFF" keeps
     * negative bytes at two digits, so byte -1 becomes "ff".
     */
    private fun pubkeyHashHex(pub: PublicKey): String {
        val encoded = pub.encoded ?: return "missing-encoded"
        val digest = MessageDigest.getInstance("SHA-256").digest(encoded)
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    /**
     * Diagnostic text used only in the probe log. It lists "index:name" for each provider offering
     * SHA256withECDSA, gives "none" when no provider does, and gives an error description if
     * enumeration throws.
     */
    private fun signatureProviderCandidates(): String = try {
        Security.getProviders()
            .mapIndexedNotNull { index, provider ->
                val services = provider.services
                if (services.isEmpty()) {
                    return@mapIndexedNotNull null
                }
                val supported = services.any {
                    it.type.equals("Signature", ignoreCase = true) &&
                        it.algorithm.equals(SIGNATURE_ALGORITHM, ignoreCase = true)
                }
                if (supported) "$index:${provider.name}" else null
            }
            .ifEmpty { listOf("none") }
            .joinToString(",")
    } catch (e: Exception) {
        "error:${e.javaClass.simpleName}:${e.message ?: "(no message)"}"
    }

    fun chooseKeyForLeaf(context: Context): LeafKeyChoice {
        if (isPinnedToSoftware(context)) {
            NativeLog.i("LeafDeviceKey", "设备密钥已固定为软件密钥, 不再尝试硬件 keystore")
            return LeafKeyChoice.Software
        }
        // Makes one first attempt and then one retry per delay. The loop breaks as soon as a probe
        // returns a non-null value.
        var spki = ensureHardwareKeySpkiBase64()
        for (delay in HARDWARE_RETRY_DELAYS_MS) {
            if (spki != null) {
                break
            }
            NativeLog.w("LeafDeviceKey", "硬件 keystore 暂不可用, ${delay}ms 后重试")
            Thread.sleep(delay)
            spki = ensureHardwareKeySpkiBase64()
        }
        if (spki != null) {
            pinSource(context, SOURCE_HARDWARE)
            return LeafKeyChoice.Hardware(spki)
        }
        // 切换到软件密钥前必须确认旧的软件密钥文件已删除，否则旧密钥可能复活。
        val softwareKeysFile = File(context.applicationContext.filesDir, RUST_SOFTWARE_KEY_FILE)
        // A missing file counts as already deleted. Only a file that exists but fails to delete
        // returns Unavailable, and the pin is left unchanged, so a later call probes the keystore
        // again.
        if (softwareKeysFile.exists() && !softwareKeysFile.delete()) {
            NativeLog.w(
                "LeafDeviceKey",
                "删除旧软件密钥文件失败, 本次不切换到软件密钥以免旧密钥复活"
            )
            return LeafKeyChoice.Unavailable
        }
        // Once software is pinned, later calls to chooseKeyForLeaf and isHardwareBacked return
        // early without probing.
        pinSource(context, SOURCE_SOFTWARE)
        NativeLog.w("LeafDeviceKey", "硬件 keystore 多次重试仍不可用, 设备密钥永久固定为全新的软件密钥")
        return LeafKeyChoice.Software
    }

    fun ensureHardwareKeySpkiBase64(): String? {
        // The first check is an unlocked fast path. The second check inside the lock stops two
        // threads that both missed from probing or generating the key twice.
        cachedHardwareKeySpkiBase64?.let { return it }
        synchronized(hardwareKeyLock) {
            cachedHardwareKeySpkiBase64?.let { return it }
            return try {
                NativeLog.i(
                    "LeafDeviceKey",
                    "硬件 keystore 探测开始: sdk=${Build.VERSION.SDK_INT}, alias=$KEY_ALIAS, signatureProviders=${signatureProviderCandidates()}"
                )
                // A null self-check result makes the !! throw. The catch below turns that into
                // null, just like any other keystore error.
                val publicKey = ensureHardwareKeyUsable()!!
                val pubHash = pubkeyHashHex(publicKey)
                NativeLog.i(
                    "LeafDeviceKey",
                    "硬件 keystore 探测成功: pubkey_hash=$pubHash, alg=${publicKey.algorithm}, format=${publicKey.format}, encoded_len=${publicKey.encoded?.size ?: -1}"
                )
                // For a public key, encoded is the X.509 SubjectPublicKeyInfo form. NO_WRAP keeps
                // the Base64 on one line without line breaks.
                Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP).also {
                    cachedHardwareKeySpkiBase64 = it
                }
            } catch (e: Exception) {
                NativeLog.w("LeafDeviceKey", "硬件 keystore 不可用: ${describeKeyError(e)}", e)
                null
            }
        }
    }

    /**
     * Returns false when software is pinned. Otherwise a cache miss runs a full probe, which may
     * generate the key, but the result is not pinned here.
     */
    fun isHardwareBacked(context: Context): Boolean {
        if (isPinnedToSoftware(context)) {
            return false
        }
        return ensureHardwareKeySpkiBase64() != null
    }

    // 设备密钥来源已固定为软件密钥时返回 true。
    fun isPinnedToSoftware(context: Context): Boolean {
        return prefs(context).getString(PREF_PINNED_SOURCE, null) == SOURCE_SOFTWARE
    }

    /**
     * Signs with the keystore private key whatever source is pinned. Any exception returns null
     * and forces the next ensureHardwareKeySpkiBase64 call to probe again.
     */
    fun signForLeaf(payload: ByteArray): ByteArray? = try {
        val privateKey = loadHardwarePrivateKey()
        newHardwareSignature().apply {
            initSign(privateKey)
            update(payload)
        }.sign()
    } catch (e: Exception) {
        // Clear the cached public key so the next probe re-checks the keystore.
        cachedHardwareKeySpkiBase64 = null
        NativeLog.w("LeafDeviceKey", "signForLeaf 失败, 已清除硬件公钥缓存待重新探测: ${describeKeyError(e)}", e)
        null
    }
}
