/*
 * Recovers a masked message and checks its signature. ByteDecoder decodes the public key, the r
 * and s values and the message. The message is unmasked by XOR with a key stream made of r's and
 * s's bytes. Its hash is then checked against the signature (r, s). decode either returns the text
 * or throws. decodeAsync runs decode off the main thread and reports the result and elapsed
 * milliseconds, or the error, on the main thread.
 */
package crypto.util

import cryptography.encoding.ByteDecoder
import cryptography.hashing.MessageHasher
import cryptography.signing.SignatureValue
import cryptography.signing.SignatureVerifier
import cryptography.signing.SigningPublicKey
import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CryptUtil {

    interface DecodeCallback {
        fun onDecoded(result: String, time: Long)
        fun onError()
    }

    companion object {

        /**
         * Builds the key stream by copying all of key1, then all of key2, and repeating until it
         * fills buf's length. For example, a 5-byte buf with key1 [a,b] and key2 [c] gets key
         * a,b,c,a,b. At least one key must be non-empty when buf is non-empty, or buf_idx never
         * advances.
         */
        private fun xorWithKey(buf: ByteArray, key1: ByteArray, key2: ByteArray) {
            val bufLen = buf.size
            val key1Len = key1.size
            val key2Len = key2.size

            // create key
            val key = ByteArray(bufLen)
            // key complementation
            var buf_idx = 0
            var key_idx: Int
            while (buf_idx < bufLen) {
                key_idx = 0
                while (buf_idx < bufLen && key_idx < key1Len) {
                    key[buf_idx] = key1[key_idx]
                    buf_idx++
                    key_idx++
                }
                key_idx = 0
                while (buf_idx < bufLen && key_idx < key2Len) {
                    key[buf_idx] = key2[key_idx]
                    buf_idx++
                    key_idx++
                }
            }

            // xor with key
            for (i in 0 until bufLen) {
                // XORs in place, changing the caller's array; applying the same keys again
                // restores it.
                buf[i] = (buf[i].toInt() xor key[i].toInt()).toByte()
            }
        }


        /**
         * @param keyPub: encoded public key
         * @param sigR: encoded r param of signature
         * @param sigS: encoded s param of signature
         * @param msg:  message to decode
         * @return decoded message
         */
        fun decode(keyPub: String, sigR: String, sigS: String, msg: String): String {
            // decode the public key
            val codec = ByteDecoder
            val qb: ByteArray = codec.decode(keyPub.toByteArray())
            val pub: SigningPublicKey = SigningPublicKey(qb)
            // decode r and turn it into a BigInteger
            val rb: ByteArray = codec.decode(sigR.toByteArray())
            // decode s and turn it into a BigInteger
            val sb: ByteArray = codec.decode(sigS.toByteArray())
            // The signum of 1 reads the bytes as an unsigned magnitude, so a set high bit does not
            // make r or s negative.
            val sign: SignatureValue = SignatureValue(BigInteger(1, rb), BigInteger(1, sb))

            val message = codec.decode(msg.toByteArray())
            // The signature bytes also serve as the mask, and the hash is taken over the unmasked
            // bytes.
            xorWithKey(message, rb, sb)

            // calculate the hash
            val hash = MessageHasher.hash(message)

            val blockchain = SignatureVerifier
            // decodeAsync catches this exception and reports onError.
            if (!blockchain.verify(hash, sign, pub)) {
                throw IllegalArgumentException("Key non valid")
            }

            return String(message)

        }

        fun decodeAsync(
            keyPub: String,
            sigR: String,
            sigS: String,
            msg: String,
            callback: DecodeCallback
        ) {
            // GlobalScope.launch without a dispatcher runs on Dispatchers.Default, and the caller
            // gets no handle to cancel it.
            GlobalScope.launch {

                try {

                    var now = System.currentTimeMillis()
                    val result = decode(keyPub, sigR, sigS, msg)
                    // The elapsed time covers decode only.
                    now = System.currentTimeMillis() - now

                    launch(Dispatchers.Main) {
                        callback.onDecoded(result, now)
                    }
                } catch (e: Exception) {
                    // Any Exception, including one from decoding, ends in onError.
                    launch(Dispatchers.Main) {
                        callback.onError()
                    }
                }
            }

        }
    }
}
