package cn.com.welvinor.phonemonitor.library

import java.security.SecureRandom

/**
 * A fresh random AES key and iv. mixedCipher interleaves their hex digits, a byte of the key then
 * a byte of the iv, into 64 characters, so the server takes both back off the head of a merged file.
 */
class CipherKeys {

    val key = randomBytes()
    val iv = randomBytes()
    val mixedCipher = key.indices.joinToString("") { "%02x%02x".format(key[it], iv[it]) }

    private fun randomBytes() = ByteArray(16).also { SecureRandom().nextBytes(it) }
}
