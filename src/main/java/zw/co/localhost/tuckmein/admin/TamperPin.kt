package zw.co.localhost.tuckmein.admin

import android.util.Base64
import android.util.Log
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Verifier for an encoded PIN hash of the form
 *
 *   pbkdf2_sha256$<iterations>$<saltUtf8>$<base64 derived key>
 *
 * Every malformed input (blank values, wrong part count, unknown algorithm,
 * unparsable iterations, bad base64, size mismatch) is rejected with a log line.
 */
object TamperPin {

    fun verify(pin: String, encoded: String): Boolean {
        if (pin.isBlank()) {
            Log.w(TAG, "verify rejected: empty pin")
            return false
        }
        if (encoded.isBlank()) {
            Log.w(TAG, "verify rejected: empty encoded hash")
            return false
        }
        // split takes "$" literally, not as a regex. A salt that contains "$" gives more than 4
        // parts and is rejected.
        val parts = encoded.split("$")
        if (parts.size != 4) {
            Log.w(TAG, "verify rejected: encoded has ${parts.size} parts not 4")
            return false
        }
        val algo = parts[0]
        val iterStr = parts[1]
        val saltUtf8 = parts[2]
        val expectedB64 = parts[3]
        if (algo != "pbkdf2_sha256") {
            Log.w(TAG, "verify rejected: algo=$algo")
            return false
        }
        // Zero or negative counts parse here. PBEKeySpec then throws inside the try below, and the
        // catch rejects them. An empty salt ends the same way.
        val iterations = iterStr.toIntOrNull() ?: run {
            Log.w(TAG, "verify rejected: bad iterations=$iterStr")
            return false
        }
        val expected = runCatching { Base64.decode(expectedB64, Base64.DEFAULT) }.getOrNull() ?: run {
            Log.w(TAG, "verify rejected: bad base64")
            return false
        }
        val computed: ByteArray = try {
            // 256 is the key length in bits, so the result is 32 bytes. The decoded hash must also
            // be 32 bytes, or the size check below rejects it.
            val spec = PBEKeySpec(
                pin.toCharArray(),
                saltUtf8.toByteArray(Charsets.UTF_8),
                iterations,
                256
            )
            val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            factory.generateSecret(spec).encoded
        } catch (t: Throwable) {
            Log.e(TAG, "verify rejected: pbkdf2 threw", t)
            return false
        }
        // The loop indexes expected by computed.indices, so the sizes must match first.
        if (computed.size != expected.size) {
            Log.w(TAG, "verify rejected: size ${computed.size} vs ${expected.size}")
            return false
        }
        // Constant-time compare.
        var diff = 0
        // There is no early exit, so the time taken does not depend on where the first differing
        // byte is.
        for (i in computed.indices) {
            diff = diff or (computed[i].toInt() xor expected[i].toInt())
        }
        val match = diff == 0

        // Diagnostic line: input length, iteration count and the result;
        // no PIN, salt or hash material.
        Log.i(
            TAG, "verify len=${pin.length} iter=$iterations\n" +
            "  match=$match"
        )
        return match
    }

    private const val TAG = "TamperPin"
}
