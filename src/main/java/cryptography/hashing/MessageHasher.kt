/*
 * Returns the 32-byte SHA-256 digest, using a fresh MessageDigest per call.
 */
package cryptography.hashing

import java.security.MessageDigest

/**
 * SHA-256 of a message.
 */
object MessageHasher {
    fun hash(message: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(message)
}
