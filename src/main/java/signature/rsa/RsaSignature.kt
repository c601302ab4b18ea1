package signature.rsa

import android.text.TextUtils
import android.util.Base64
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

object RsaSignature {

    /**
     * Generates a PublicKey instance from a string containing the Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IllegalArgumentException if encodedPublicKey is invalid
     */
    private fun decodePublicKey(encodedPublicKey: String): PublicKey {
        try {
            val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
            val keyFactory = KeyFactory.getInstance("RSA")
            return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            // Missing RSA support is a platform fault, so it is rethrown unchecked instead of
            // being reported as a bad key.
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            throw IllegalArgumentException(e)
        }
    }

    /**
     * Verifies that the data was signed with the given signature.
     * Returns false if any of the arguments is empty.
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData the signed string
     * @param signature the signature for the data, signed with the private key
     */
    fun verify(base64PublicKey: String, signedData: String, signature: String): Boolean {
        // Empty input returns false before any decoding, so an empty key never reaches the key
        // decoder.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false
        }

        // A malformed key is not caught here: a bad key spec or bad Base64 surfaces from this call
        // as IllegalArgumentException, not as false.
        val key = decodePublicKey(base64PublicKey)
        return verifySignature(key, signedData, signature)
    }

    /**
     * Verifies that the given signature matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey public key to verify with
     * @param signedData signed data
     * @param signature Base64-encoded signature
     * @return true if the data and signature match
     */
    private fun verifySignature(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        val decodedSignature: ByteArray
        try {
            // A malformed Base64 signature counts as a failed verification rather than an error.
            decodedSignature = Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return false
        }

        try {
            val sig = Signature.getInstance("SHA1withRSA")
            sig.initVerify(publicKey)
            // Kotlin's toByteArray() encodes as UTF-8, so the signer must have signed the UTF-8
            // bytes of the same string.
            sig.update(signedData.toByteArray())
            return sig.verify(decodedSignature)
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
        } catch (e: SignatureException) {
        }

        // Reached only when the key is rejected by initVerify or verify throws SignatureException;
        // both count as not verified.
        return false
    }

}
