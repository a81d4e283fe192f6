/*
 * Encrypts and decrypts text with AES/CBC/PKCS5Padding under one fixed key and iv, building a new
 * Cipher for each call so no cipher state carries between calls.
 */
package cn.com.welvinor.phonemonitor.library

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/CBC. encrypt gives one line of Base64 text, with no newline and no "#".
 */
class AesCipher private constructor(private val key: SecretKeySpec, private val iv: IvParameterSpec) {

    fun encrypt(text: String): String =
        Base64.encodeToString(run(Cipher.ENCRYPT_MODE, text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)

    fun decrypt(text: String): String = String(run(Cipher.DECRYPT_MODE, Base64.decode(text, Base64.NO_WRAP)), Charsets.UTF_8)

    private fun run(mode: Int, input: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(mode, key, iv)
        return cipher.doFinal(input)
    }

    companion object {
        /**
         * The key must be 16, 24 or 32 bytes and the iv 16 bytes, or Cipher.init throws; the same
         * key and iv make equal texts encrypt alike.
         */
        @JvmStatic
        fun create(key: ByteArray, iv: ByteArray) = AesCipher(SecretKeySpec(key, "AES"), IvParameterSpec(iv))
    }
}
