// LIB parts of LibraryDao (bundled library code merged by R8), moved out of the build unchanged; not compiled.
package app.data.repo

import a.a_2
import java.io.IOException
import java.lang.reflect.Method
import java.security.AlgorithmParameters
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.NoSuchAlgorithmException
import java.util.regex.Matcher
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec

/**
 * What the three fields hold depends on the constructor, recorded in kind: 4 for decrypting cipher
 * setup through a(), 3 for three reflective methods, and 2 for one regex match, which b() turns
 * into a range and c() into the next match.
 */
class LibraryDao : E0.h {

    constructor(helper: y1.c_2, algorithm: t1.a_2, key: Key) {
        kind = 4
        support = helper
        target = algorithm
        operand = key
    }

    /**
     * The methods are stored out of parameter order: first in target, second in operand, third in
     * support.
     */
    constructor(first: Method, second: Method, third: Method) {
        kind = 3
        target = first
        operand = second
        support = third
    }

    constructor(matcher: Matcher, input: CharSequence) {
        kind = 2
        target = matcher
        operand = input
        // kind, target and operand are set before this is handed to E0.i_2.
        support = E0.i_2(this)
    }

    // Builds a cipher in decrypt mode for the held algorithm identifier and key.
    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class, x1.c_2::class)
    fun a(): Cipher {
        val key = operand as Key
        val helper = support as y1.c_2
        val algorithm = target as t1.a_2
        // The helper picks the cipher by the algorithm's oid; the same oid later decides how
        // parameters are applied.
        val cipher = helper.a(algorithm.b)
        val params = algorithm.g
        val oid = algorithm.b
        // oidId is the string form compared against the identifiers below.
        val oidId = oid.b
        // Explicit parameters are used unless absent or of type X0.Y_2; those cases fall through
        // to the checks at the end.
        if (params != null && params !is X0.Y_2) {
            try {
                // A name registered for the oid is tried first; when it is missing or unknown to
                // the provider, the oid string itself is used.
                val paramsName = y1.c_2.a.get(oid) as String?
                var namedParams: AlgorithmParameters? = null
                if (paramsName != null) {
                    try {
                        // A failed lookup by name is ignored so the oid string gets a try next; a
                        // NoSuchAlgorithmException from that second lookup reaches the outer
                        // catch.
                        namedParams = AlgorithmParameters.getInstance(paramsName)
                    } catch (ignored: NoSuchAlgorithmException) {
                    }
                }
                val algorithmParams = namedParams ?: AlgorithmParameters.getInstance(oid.b)
                // static read kept as is; the value is not used
                y1.a_2.a
                try {
                    // ASN.1 encoding is tried first and any failure falls back to the default
                    // format; only an IOException from the second try is wrapped in x1.c_2.
                    algorithmParams.init(params.b().encoded, "ASN.1")
                } catch (e: Exception) {
                    try {
                        // Any exception other than IOException from this second init propagates
                        // unchanged.
                        algorithmParams.init(params.b().encoded)
                    } catch (e2: IOException) {
                        throw x1.c_2("error encoding algorithm parameters.", e2)
                    }
                }
                // Mode 2 is Cipher.DECRYPT_MODE.
                cipher.init(2, key, algorithmParams)
                return cipher
            } catch (e: NoSuchAlgorithmException) {
                // Reached when no AlgorithmParameters exist for the oid: these ids get an
                // IvParameterSpec built from the parameters, any other id rethrows.
                if (oidId != x1.a_2.a.b && oidId != x1.b.a && oidId != "1.3.6.1.4.1.188.7.1.1.2"
                        && oidId != x1.b.b && oidId != x1.b.c && oidId != x1.b.d) {
                    throw e
                }
                // Reached only for the listed ids; the IV bytes are taken from X0.q_2.r(params).b.
                cipher.init(2, key, IvParameterSpec(X0.q_2.r(params).b))
                return cipher
            }
        }
        // Without usable parameters these ids get an explicit 8-byte IV and every other id is
        // initialised with the key alone; this set differs from the one above.
        if (oidId != x1.a_2.a.b && oidId != x1.b.a && oidId != "1.3.6.1.4.1.188.7.1.1.2"
                && oidId != "1.2.840.113533.7.66.10") {
            // Initialised with the key only: a cipher that needs parameters it cannot derive from
            // the key throws InvalidKeyException in decrypt mode.
            cipher.init(2, key)
            return cipher
        }
        cipher.init(2, key, IvParameterSpec(ByteArray(8)))
        return cipher
    }

    override fun b(): B0.d {
        val matcher = target as Matcher
        // Matcher.end() is exclusive, so a match of "ab" at index 2 passes 2 and 4 to a_2.n0.
        return a_2.n0(matcher.start(), matcher.end())
    }

    // Next match after this one; an empty match advances by one character.
    override fun c(): LibraryDao? {
        val input = operand as CharSequence
        val matcher = target as Matcher
        // An empty match would be found again at the same spot, so the search starts one character
        // later: start = end = 3 gives 4, while a match 2..5 gives 5.
        val from = matcher.end() + (if (matcher.end() == matcher.start()) 1 else 0)
        // Matcher.find(int) throws IndexOutOfBoundsException past the input length, so a start
        // beyond it ends the sequence with null.
        if (from <= input.length) {
            // find(int) resets the matcher it runs on, so a fresh matcher keeps this match's start
            // and end intact.
            val nextMatcher = matcher.pattern().matcher(input)
            if (!nextMatcher.find(from)) {
                return null
            }
            // The new instance owns nextMatcher and this one keeps its own, so calling c() again
            // on this instance yields the same next match.
            return LibraryDao(nextMatcher, input)
        }
        // from passes the length only after an empty match at the very end: for input length 5, an
        // empty match at 5 gives from 6 and ends the sequence.
        return null
    }
}
