/*
 * Decodes Base64-encoded bytes into raw bytes using Bouncy Castle.
 */
package cryptography.encoding

import org.bouncycastle.util.encoders.Base64

/**
 * Decodes Base64 bytes.
 */
object ByteDecoder {
    fun decode(data: ByteArray): ByteArray = Base64.decode(data)
}
