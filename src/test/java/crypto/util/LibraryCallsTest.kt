package crypto.util

import android.os.Looper
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.bouncycastle.asn1.sec.SECNamedCurves
import org.bouncycastle.crypto.generators.ECKeyPairGenerator
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECKeyGenerationParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.util.BigIntegers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import signature.rsa.RsaSignature
import threads.util.waitForCondition

@RunWith(RobolectricTestRunner::class)
class LibraryCallsTest {
    private val b64 = Base64.getEncoder()
    private val curve = SECNamedCurves.getByName("secp256k1")
    private val domain = ECDomainParameters(curve.curve, curve.g, curve.n, curve.h)

    private fun newKeys() = ECKeyPairGenerator().run {
        init(ECKeyGenerationParameters(domain, SecureRandom()))
        generateKeyPair()
    }

    /** Returns (keyPub, sigR, sigS, msg) for CryptUtil.decode, signed with a fresh key. */
    private fun signedMessage(plain: String): List<String> {
        val keys = newKeys()
        val bytes = plain.toByteArray()
        val signer = ECDSASigner().apply { init(true, keys.private as ECPrivateKeyParameters) }
        val (r, s) = signer.generateSignature(MessageDigest.getInstance("SHA-256").digest(bytes))
            .map { BigIntegers.asUnsignedByteArray(it) }
        val stream = generateSequence { (r + s).asIterable() }.flatten().iterator()
        val masked = ByteArray(bytes.size) { (bytes[it].toInt() xor stream.next().toInt()).toByte() }
        val pub = (keys.public as ECPublicKeyParameters).q.getEncoded(false)
        return listOf(pub, r, s, masked).map { b64.encodeToString(it) }
    }

    private fun otherKey() = b64.encodeToString((newKeys().public as ECPublicKeyParameters).q.getEncoded(true))

    @Test
    fun decodeUnmasksAVerifiedMessageAndRejectsAWrongKeyOrSignature() {
        val plain = "Hello, signed world! ção"
        val (pub, r, s, msg) = signedMessage(plain)
        assertEquals(plain, CryptUtil.decode(pub, r, s, msg))

        for (args in listOf(listOf(otherKey(), r, s), listOf(pub, s, r))) {
            val e = assertThrows(IllegalArgumentException::class.java) { CryptUtil.decode(args[0], args[1], args[2], msg) }
            assertEquals("Key non valid", e.message)
        }
    }

    @Test
    fun decodeAsyncAnswersOnTheMainThread() {
        val (pub, r, s, msg) = signedMessage("async text")
        val events = mutableListOf<String>()
        val callback = object : CryptUtil.DecodeCallback {
            override fun onDecoded(result: String, time: Long) {
                events += "ok $result ${time >= 0} ${Looper.myLooper() == Looper.getMainLooper()}"
            }

            override fun onError() {
                events += "error ${Looper.myLooper() == Looper.getMainLooper()}"
            }
        }
        CryptUtil.decodeAsync(pub, r, s, msg, callback)
        awaitMain { events.size == 1 }
        CryptUtil.decodeAsync(otherKey(), r, s, msg, callback)
        awaitMain { events.size == 2 }
        assertEquals(listOf("ok async text true true", "error true"), events)
    }

    private fun awaitMain(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("callback not called", done())
    }

    @Test
    fun rsaVerifyAcceptsOnlyTheSignedData() {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
        val key = b64.encodeToString(pair.public.encoded)
        val sig = b64.encodeToString(Signature.getInstance("SHA1withRSA").run {
            initSign(pair.private); update("data".toByteArray()); sign()
        })
        assertTrue(RsaSignature.verify(key, "data", sig))
        assertFalse(RsaSignature.verify(key, "other", sig))
        assertFalse(RsaSignature.verify(key, "data", "%%%%"))
        assertFalse(RsaSignature.verify(key, "data", ""))
        assertFalse(RsaSignature.verify("", "data", sig))
        assertThrows(IllegalArgumentException::class.java) { RsaSignature.verify("AAAA", "data", sig) }
    }

    @Test
    fun waitForConditionHonoursTheDeadline() = runBlocking {
        var start = System.currentTimeMillis()
        assertFalse(waitForCondition(100) { false })
        assertTrue(System.currentTimeMillis() - start >= 100)

        start = System.currentTimeMillis()
        assertTrue(waitForCondition(5000) { true })
        assertTrue(System.currentTimeMillis() - start < 1000)

        var calls = 0
        assertTrue(waitForCondition(0) { ++calls > 20 })
    }
}
