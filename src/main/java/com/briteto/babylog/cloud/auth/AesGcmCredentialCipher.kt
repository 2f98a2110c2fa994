/*
 * Wraps AES-GCM so each encrypted credential carries its own IV and a header, and decryption
 * checks that header before authenticating the ciphertext and associated data together.
 */
package com.briteto.babylog.cloud.auth

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts credentials with AES-GCM under the supplied key. Output layout: version byte, IV length,
 * IV, then ciphertext with the authentication tag.
 */
internal class AesGcmCredentialCipher(private val key: () -> SecretKey) : CredentialCipher {
  override fun encrypt(cleartext: ByteArray, aad: ByteArray): ByteArray =
      Cipher.getInstance(Transformation).run {
        init(Cipher.ENCRYPT_MODE, key())
        updateAAD(aad)
        byteArrayOf(Version, iv.size.toByte()) + iv + doFinal(cleartext)
      }

  override fun decrypt(ciphertext: ByteArray, aad: ByteArray): ByteArray {
    // 30 is the 2 header bytes plus a 12-byte IV plus the 16-byte tag, the smallest valid blob,
    // which holds an empty cleartext.
    require(ciphertext.size >= 30 && ciphertext[0] == Version && ciphertext[1] == 12.toByte())
    val iv = ciphertext.copyOfRange(2, 14)
    return Cipher.getInstance(Transformation).run {
      init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
      updateAAD(aad)
      // A mismatched aad, key or byte makes doFinal throw rather than return data.
      doFinal(ciphertext.copyOfRange(14, ciphertext.size))
    }
  }

  private companion object {
    const val Transformation = "AES/GCM/NoPadding"
    const val Version: Byte = 1
  }
}
