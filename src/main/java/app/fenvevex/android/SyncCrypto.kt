/*
 * Turns a 16-character pairing code into an AES key and a public id, then encrypts and decrypts
 * text with that key. normalize cleans user input, newCode makes a fresh code and keys runs the
 * derivation. seal and open need Keys from the same code, and open accepts only blobs laid out as
 * seal writes them.
 */
package app.fenvevex.android

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Pairing-code crypto for sync. One code does double duty: it goes
 * through PBKDF2-SHA256/200k, output split in half - the AES-256-GCM key,
 * and a one-way SHA-256 hex id.
 * Blob = base64(nonce[12] || ciphertext || tag), AAD "fenvevex-sync-v1".
 */
object SyncCrypto {
    /**
     * 32 symbols, so a 5-bit index from 0 to 31 picks each one; I, L, O and U are absent.
     */
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    private val SALT = "fenvevex-sync-v1".toByteArray()

    class Keys(val key: ByteArray, val id: String)

    /** Uppercase, strip separators, map I/L->1 and O->0; null unless 16 valid chars. */
    fun normalize(code: String): String? {
        val s = code.uppercase(Locale.ROOT).filter { it in 'A'..'Z' || it in '0'..'9' }
            .map { when (it) { 'I', 'L' -> '1'; 'O' -> '0'; else -> it } }
            .joinToString("")
        // Letters outside ALPHABET, such as U, still make the result null after the I/L/O mapping.
        return if (s.length == 16 && s.all { it in ALPHABET }) s else null
    }

    fun pretty(code: String): String = code.chunked(4).joinToString("-")

    fun newCode(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        // Masking with 31 keeps the low 5 bits of each random byte, so every symbol carries 5
        // bits.
        return bytes.map { ALPHABET[it.toInt() and 31] }.joinToString("")
    }

    fun keys(code: String): Keys? {
        val norm = normalize(code) ?: return null
        val mat = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(norm.toCharArray(), SALT, 200_000, 512)).encoded
        val id = MessageDigest.getInstance("SHA-256")
            .digest(mat.copyOfRange(32, 64)).joinToString("") { "%02x".format(it) }
        return Keys(mat.copyOfRange(0, 32), id)
    }

    fun seal(k: Keys, plain: String): String {
        // Each call gets a fresh random nonce; reusing a nonce with the same key would break GCM.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(k.key, "AES"), GCMParameterSpec(128, nonce))
        c.updateAAD(SALT)
        val ct = c.doFinal(plain.toByteArray())
        return Base64.encodeToString(nonce + ct, Base64.NO_WRAP)
    }

    fun open(k: Keys, blob: String): String? = runCatching {
        val nc = Base64.decode(blob.trim(), Base64.DEFAULT)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(k.key, "AES"),
            GCMParameterSpec(128, nc, 0, 12))
        c.updateAAD(SALT)
        // Bytes after the 12-byte nonce are ciphertext plus tag. A wrong key, an altered blob or
        // an AAD mismatch throws, and open then returns null.
        String(c.doFinal(nc, 12, nc.size - 12))
    }.getOrNull()
}
