package cryptography.signing

import java.math.BigInteger
import org.bouncycastle.asn1.sec.SECNamedCurves
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner

private val curve = SECNamedCurves.getByName("secp256k1")
private val domain = ECDomainParameters(curve.curve, curve.g, curve.n, curve.h)

/**
 * An ECDSA public key on secp256k1, from its encoded point.
 */
class SigningPublicKey(encoded: ByteArray) {
    internal val parameters = ECPublicKeyParameters(curve.curve.decodePoint(encoded), domain)
}

/**
 * The (r, s) pair of an ECDSA signature.
 */
class SignatureValue(val r: BigInteger, val s: BigInteger)

/**
 * Checks ECDSA signatures of message hashes.
 */
object SignatureVerifier {
    fun verify(hash: ByteArray, signature: SignatureValue, key: SigningPublicKey): Boolean {
        val signer = ECDSASigner()
        signer.init(false, key.parameters)
        return signer.verifySignature(hash, signature.r, signature.s)
    }
}
