package com.briteto.babylog.cloud.auth

/** Encrypts and decrypts persisted credentials bound to associated data. */
internal interface CredentialCipher {
  fun encrypt(cleartext: ByteArray, aad: ByteArray): ByteArray

  /**
   * Must get the same aad that was passed to encrypt.
   */
  fun decrypt(ciphertext: ByteArray, aad: ByteArray): ByteArray
}
