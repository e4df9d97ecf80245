// LIB parts of ScanUtils (bundled library code merged by R8), moved out of the build unchanged; not compiled.
package app.scan

import de.brirovex.makeacopy.data.ByteArrays
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.ObjectInputStream
import java.util.Hashtable
import java.util.Properties
import table.TableCell
import table.TableColumn
import table.TableModel
import table.TableRow

/**
 * The object has no fields of its own, so its functions keep no state between calls and can be
 * called in any order. The key functions lean on parameter tables in P1.c_2, which are indexed by
 * OID in one direction and by parameter object in the other.
 */
object ScanUtils {

    /**
     * The algorithm identifier comes from keyInfo.g and the optional public part from keyInfo.j,
     * and the OID in algId.b picks the branch. Most branches parse keyInfo.i() and look up their
     * parameter set in a P1.c_2 table keyed by that same OID. Several branches read back what
     * toPrivateKeyInfo writes, such as the 4-byte header of 1 for G1.k_2.
     */
    @Throws(IOException::class)
    fun parsePrivateKeyInfo(keyInfo: X0.b_2): d2.c_2 {
        // Each branch below tests the algorithm OID in turn, and the first match decides how the
        // key bytes are read.
        val algId = keyInfo.g
        // publicData may be null. Every branch that uses it checks for null first and then either
        // leaves the public fields out or passes null.
        val publicData = keyInfo.j
        val algOid = algId.b

        if (algOid.u(I0.a_2.d)) {
            val keyOctets = H0.r_2.r(keyInfo.i())
            // The category is looked up by OID. If the table has no entry, the cast to Int fails
            // before any length check runs.
            val category = P1.c_2.i[algId.b] as Int
            val keyBytes = keyOctets.b
            val params = d2.a_2()
            // Only categories 5 and 6 are accepted, each with its own fixed key length. Any other
            // category, or a length mismatch, throws IllegalArgumentException.
            val expectedLength = when (category) {
                5 -> 5224
                6 -> 12392
                else -> throw IllegalArgumentException("unknown security category: $category")
            }
            // Example: category 5 with 5000 key bytes throws here, and category 6 with exactly
            // 12392 bytes passes.
            if (keyBytes.size != expectedLength) {
                throw IllegalArgumentException("invalid key size for security category")
            }
            params.b = category
            // The key bytes are copied, so the returned object does not share the array from the
            // encoding.
            params.g = ByteArrays.copyOf(keyBytes)
            return params
        }

        if (algOid.m(I0.a_2.a)) {
            val keyBytes = H0.r_2.r(keyInfo.i()).b
            // The digest name given to N1.b_2 is derived from algId.g, the identifier's
            // parameters, through y1.j_2.h and then P1.c_2.f.
            val digestName = P1.c_2.f(y1.j_2.h(algId.g))
            return N1.b_2(keyBytes, digestName)
        }

        if (algOid.m(I0.a_2.H)) {
            val keyBytes = H0.r_2.r(keyInfo.i()).b
            // Bytes are paired little-endian into 16-bit values. Example: bytes 0x34 then 0x12
            // give 0x1234. An odd trailing byte is ignored.
            val n = keyBytes.size / 2
            val s = ShortArray(n)
            for (i in 0 until n) {
                val low = keyBytes[i * 2].toInt() and 0xff
                // Example: the four bytes 01 00 FF FF give the shorts 1 and -1, because toShort
                // keeps bit 15 as the sign.
                s[i] = (((keyBytes[i * 2 + 1].toInt() and 0xff) shl 8) or low).toShort()
            }
            return H1.a_2(s)
        }

        if (algOid.m(X0.a_2.y)) {
            val keyEnc = H0.r_2.r(keyInfo.i()).b
            // The encoding starts with a 4-byte header that is read as an int at offset 0. The
            // value 1 selects the first key type. The payload always starts at byte 4.
            if (d2.c_2.d(0, keyEnc) == 1) {
                // With public data present, the private key built from the bytes after the header
                // gets its o field set from the public encoding.
                if (publicData != null) {
                    val pubEnc = publicData.t()
                    val privBytes = ByteArrays.copyOfRange(4, keyEnc.size, keyEnc)
                    // The public encoding carries the same 4-byte header and is stripped the same
                    // way.
                    val pubBytes = ByteArrays.copyOfRange(4, pubEnc.size, pubEnc)
                    val key = G1.j_2.I(privBytes)
                    key.o = G1.k_2.G(pubBytes)
                    return key
                }
                return G1.j_2.I(ByteArrays.copyOfRange(4, keyEnc.size, keyEnc))
            }
            // Any header other than 1 takes this path. The returned key is built by G1.c_2.G from
            // the private bytes after the 4-byte header.
            if (publicData != null) {
                val pubEnc = publicData.t()
                val key = G1.c_2.G(ByteArrays.copyOfRange(4, keyEnc.size, keyEnc))
                G1.d.G(pubEnc)
                return key
            }
            return G1.c_2.G(ByteArrays.copyOfRange(4, keyEnc.size, keyEnc))
        }

        if (algOid.u(I0.a_2.g)) {
            val encoding = H0.r_2.r(keyInfo.i()).b
            // The first 4 bytes select the digest parameters. The key material follows from offset
            // 4.
            val treeDigest = d2.c_2.d(0, encoding)
            // The header value indexes O1.b_2.b. A value with no entry gives null, and the cast to
            // O1.b_2 then fails.
            val digestParam = O1.b_2.b[treeDigest] as O1.b_2
            val keyEnc = ByteArrays.copyOfRange(4, encoding.size, encoding)
            return O1.c_2(digestParam, keyEnc)
        }

        if (algOid.u(I0.a_2.l)) {
            val qBytes = H0.r_2.r(keyInfo.i()).b
            // Here the raw bytes and the parameter set looked up in P1.c_2.k go straight to the
            // K1.b_2 constructor, with no length check.
            val qSpec = P1.c_2.k[algId.b] as K1.a_2
            return K1.b_2(qSpec, qBytes)
        }

        if (algOid.u(I0.a_2.I)) {
            val keyInfoEnc = keyInfo.i()
            var algorithmParameterSpec: y1.a_2? = null
            if (keyInfoEnc != null) {
                // The inner encoding is read as a sequence. Elements 0 to 5 are always read, so it
                // needs at least six. Element 0 is the version and elements 1 to 5 are byte
                // strings.
                val keyEnc = H0.x_2.t(keyInfoEnc)
                algorithmParameterSpec = y1.a_2()
                val version = H0.m_2.q(keyEnc.u(0)).r()
                // The version is checked for fitting into 31 bits before toInt, so a large value
                // fails instead of being silently truncated.
                if (version.bitLength() > 31) {
                    throw ArithmeticException("BigInteger out of int range")
                }
                // Example: a version of 2^31 has bit length 32 and throws ArithmeticException. A
                // version of 1 passes the range check but is rejected just below.
                algorithmParameterSpec.b = version.toInt()
                if (algorithmParameterSpec.b != 0) {
                    throw IllegalArgumentException("unrecognized version")
                }
                algorithmParameterSpec.g = ByteArrays.copyOf(H0.r_2.r(keyEnc.u(1)).b)
                algorithmParameterSpec.h = ByteArrays.copyOf(H0.r_2.r(keyEnc.u(2)).b)
                algorithmParameterSpec.i = ByteArrays.copyOf(H0.r_2.r(keyEnc.u(3)).b)
                algorithmParameterSpec.j = ByteArrays.copyOf(H0.r_2.r(keyEnc.u(4)).b)
                algorithmParameterSpec.k = ByteArrays.copyOf(H0.r_2.r(keyEnc.u(5)).b)
                // The seventh element is optional and read only when present.
                if (keyEnc.size() == 7) algorithmParameterSpec.l = y1.b_2.h(keyEnc.u(6))
            }
            // When keyInfo.i() is null, no parameters were read and this fails with a
            // NullPointerException.
            val spec = algorithmParameterSpec!!
            // The key is built from the P1.c_2.q entry for the OID and the five byte strings g to
            // k, each passed through ByteArrays.copyOf again.
            return A1.d(
                P1.c_2.q[algId.b] as A1.c_2,
                ByteArrays.copyOf(spec.g),
                ByteArrays.copyOf(spec.h),
                ByteArrays.copyOf(spec.i),
                ByteArrays.copyOf(spec.j),
                ByteArrays.copyOf(spec.k),
            )
        }

        if (algOid.u(I0.a_2.T)) {
            val keyEnc = H0.r_2.r(keyInfo.i()).b
            val qSpec = P1.c_2.m[algId.b] as E1.a_2
            // The key object is made from the parameter set alone, and the raw bytes are assigned
            // to g after construction. The L1, M1 and F1 branches below work the same way.
            return E1.b_2(qSpec).apply { g = ByteArrays.copyOf(keyEnc) }
        }

        if (algOid.u(I0.a_2.a0)) {
            val keyEnc = H0.r_2.r(keyInfo.i()).b
            val qSpec = P1.c_2.o[algId.b] as L1.a_2
            return L1.b_2(qSpec).apply { g = ByteArrays.copyOf(keyEnc) }
        }

        if (algOid.u(I0.a_2.k0)) {
            val keyEnc = H0.r_2.r(keyInfo.i()).b
            return M1.f(P1.c_2.s[algId.b] as M1.e)
                .apply { g = ByteArrays.copyOf(keyEnc) }
        }

        if (algOid.u(I0.a_2.t0)) {
            val keyEnc = H0.r_2.r(keyInfo.i()).b
            val qSpec = P1.c_2.u[algId.b] as I1.a_2
            return I1.b_2(qSpec, keyEnc)
        }

        if (algOid.u(I0.a_2.y0)) {
            // The inner encoding is a sequence with the version at 0 and three byte strings at 1
            // to 3.
            val keyEnc = H0.x_2.t(keyInfo.i())
            val qSpec = P1.c_2.y[algId.b] as C1.a_2
            val version = H0.m_2.q(keyEnc.u(0)).u()
            // This branch and the B1 branch accept only version 0. The D1 branch below accepts
            // only version 1.
            if (version != 0) throw IOException("unknown private key version: $version")
            // Public data, when present, is also parsed as a sequence, and its elements 0 and 1
            // supply the last two arguments. Without public data both are null.
            return if (publicData != null) {
                val pubKey = H0.x_2.t(publicData.t())
                C1.b_2(
                    qSpec,
                    H0.r_2.r(keyEnc.u(1)).b,
                    H0.r_2.r(keyEnc.u(2)).b,
                    H0.r_2.r(keyEnc.u(3)).b,
                    H0.r_2.r(pubKey.u(0)).b,
                    H0.r_2.r(pubKey.u(1)).b,
                )
            } else {
                C1.b_2(
                    qSpec,
                    H0.r_2.r(keyEnc.u(1)).b,
                    H0.r_2.r(keyEnc.u(2)).b,
                    H0.r_2.r(keyEnc.u(3)).b,
                    null, null,
                )
            }
        }

        if (algOid.u(I0.a_2.F0)) {
            // This layout has no version element. The sequence starts directly with four byte
            // strings at positions 0 to 3.
            val keyEnc = H0.x_2.t(keyInfo.i())
            val qSpec = P1.c_2.A[algId.b] as J1.a_2
            return J1.b_2(
                qSpec,
                H0.r_2.r(keyEnc.u(0)).b,
                H0.r_2.r(keyEnc.u(1)).b,
                H0.r_2.r(keyEnc.u(2)).b,
                H0.r_2.r(keyEnc.u(3)).b,
            )
        }

        if (algOid.u(I0.a_2.M0)) {
            // Same layout as the J1.b_2 branch above, but with five byte strings at 0 to 4 and the
            // parameter table P1.c_2.C.
            val keyEnc = H0.x_2.t(keyInfo.i())
            val qSpec = P1.c_2.C[algId.b] as J1.d
            return J1.e(
                qSpec,
                H0.r_2.r(keyEnc.u(0)).b,
                H0.r_2.r(keyEnc.u(1)).b,
                H0.r_2.r(keyEnc.u(2)).b,
                H0.r_2.r(keyEnc.u(3)).b,
                H0.r_2.r(keyEnc.u(4)).b,
            )
        }

        // Six OIDs share this branch and the single table P1.c_2.E. Elements 1 to 6 are read
        // through H0.c_2.s(...).t() rather than H0.r_2.r, and from the public sequence only
        // element 1 is used.
        if (algOid.m(I0.a_2.B_3) || algOid.m(I0.a_2.C) || algOid.m(I0.a_2.D) || algOid.m(I0.a_2.E) || algOid.m(I0.a_2.F) || algOid.m(I0.a_2.G)) {
            val keyEnc = H0.x_2.t(keyInfo.i())
            val qSpec = P1.c_2.E[algId.b] as B1.a_2
            val version = H0.m_2.q(keyEnc.u(0)).u()
            if (version != 0) throw IOException("unknown private key version: $version")
            if (publicData != null) {
                val pubKey = H0.x_2.t(publicData.t())
                return B1.b_2(
                    qSpec,
                    H0.c_2.s(keyEnc.u(1)).t(),
                    H0.c_2.s(keyEnc.u(2)).t(),
                    H0.c_2.s(keyEnc.u(3)).t(),
                    H0.c_2.s(keyEnc.u(4)).t(),
                    H0.c_2.s(keyEnc.u(5)).t(),
                    H0.c_2.s(keyEnc.u(6)).t(),
                    H0.r_2.r(pubKey.u(1)).b,
                )
            } else {
                return B1.b_2(
                    qSpec,
                    H0.c_2.s(keyEnc.u(1)).t(),
                    H0.c_2.s(keyEnc.u(2)).t(),
                    H0.c_2.s(keyEnc.u(3)).t(),
                    H0.c_2.s(keyEnc.u(4)).t(),
                    H0.c_2.s(keyEnc.u(5)).t(),
                    H0.c_2.s(keyEnc.u(6)).t(),
                    null,
                )
            }
        }

        // Two OIDs share this branch. The version must be 1 here, not 0. Public data is passed on
        // as its whole encoding from publicData.t() rather than split into elements.
        if (algOid.m(I0.a_2.z) || algOid.m(I0.a_2.A)) {
            val keyEnc = H0.x_2.t(keyInfo.i())
            val qSpec = P1.c_2.w[algId.b] as D1.a_2
            val version = H0.m_2.q(keyEnc.u(0)).u()
            if (version != 1) throw IOException("unknown private key version: $version")
            val first = H0.r_2.r(keyEnc.u(1))
            return if (publicData != null) {
                D1.b_2(
                    qSpec,
                    first.b,
                    H0.r_2.r(keyEnc.u(2)).b,
                    H0.r_2.r(keyEnc.u(3)).b,
                    publicData.t(),
                )
            } else {
                D1.b_2(
                    qSpec,
                    first.b,
                    H0.r_2.r(keyEnc.u(2)).b,
                    H0.r_2.r(keyEnc.u(3)).b,
                    null,
                )
            }
        }

        if (algOid.u(I0.a_2.T0)) {
            val keyEnc = H0.r_2.r(keyInfo.i()).b
            val qSpec = P1.c_2.G[algId.b] as z1.a_2
            // The coordinate length is the bit size rounded up to whole bytes. Example: a = 255
            // gives 32. The layout is x, then y, each of that length, then the rest as s.
            val length = (qSpec.a + 7) / 8
            val coordx = ByteArrays.copyOfRange(0, length, keyEnc)
            // Example with a = 256: length is 32, x is bytes 0 to 31, y is bytes 32 to 63, and s
            // is everything from byte 64 on.
            val coordy = ByteArrays.copyOfRange(length, length * 2, keyEnc)
            val s = ByteArrays.copyOfRange(length * 2, keyEnc.size, keyEnc)
            return z1.b_2(qSpec).apply {
                this.g = ByteArrays.copyOf(coordx)
                this.h = ByteArrays.copyOf(coordy)
                this.i = ByteArrays.copyOf(s)
            }
        }

        if (algOid.u(I0.a_2.X0)) {
            val keyEnc = H0.r_2.r(keyInfo.i()).b
            val qSpec = P1.c_2.I[algId.b] as F1.a_2
            return F1.b_2(qSpec).apply { g = ByteArrays.copyOf(keyEnc) }
        }

        if (algOid.m(I0.a_2.b)) {
            // The tree digest OID sits in params.h.b. P1.c_2.b maps it, and the result goes with
            // params.g into the Q1.u_2 spec.
            val params = y1.k_2.h(algId.g)
            val treeDigest = params.h.b
            // privKey stays null when keyInfo.i() is null. The !! on its first use then throws
            // NullPointerException inside the try, and that exception is not caught there, because
            // only ClassNotFoundException is.
            var privKey: y1.o_2? = null
            val key = keyInfo.i()
            if (key != null) {
                privKey = y1.o_2(H0.x_2.t(key))
            }
            try {
                val bdsSpec = Q1.u_2(params.g, P1.c_2.b(treeDigest))
                val bds = Q1.v_2(bdsSpec)
                val index = privKey!!.g
                val bdsState = privKey.m
                bds.b = index
                // Each of the four byte fields goes through ByteArrays.copyOf and then copyBytes.
                // copyBytes throws NullPointerException for a null array and otherwise returns a
                // fresh array of the same length.
                bds.d = copyBytes(ByteArrays.copyOf(privKey.h))
                bds.e = copyBytes(ByteArrays.copyOf(privKey.i))
                bds.f = copyBytes(ByteArrays.copyOf(privKey.j))
                bds.g = copyBytes(ByteArrays.copyOf(privKey.k))
                // The optional field is set only when privKey.b is non-zero.
                if (privKey.b != 0) {
                    bds.c = privKey.l
                }

                if (ByteArrays.copyOf(bdsState) != null) {
                    // The stored state is deserialised with the expected class, so a stream
                    // holding another type fails in deserializeObject.
                    val state = deserializeObject(ByteArrays.copyOf(bdsState), Q1.a_2::class.java) as Q1.a_2
                    // bds.h is set only here, so a key without stored state leaves bds.h at
                    // whatever Q1.v_2 set it to.
                    bds.h = Q1.a_2(state, treeDigest)
                }

                // Q1.w_2 is built only after every field of bds is filled, so the state assigned
                // above is part of the result.
                return Q1.w_2(bds)
            } catch (e: ClassNotFoundException) {
                // ClassNotFoundException is wrapped so that callers only have to handle
                // IOException.
                throw IOException("ClassNotFoundException processing BDS state: " + e.message)
            }
        }

        if (algOid.m(y1.g.g)) {
            // Same steps as the branch above for another parameter type: params.g is the height
            // and params.h a second value for the Q1.p_2 spec. The private key fields shift by one
            // letter, i to l instead of h to k, and h becomes the optional field.
            val params = y1.l_2.h(algId.g)
            val treeDigest = params.i.b
            try {
                var privKey: y1.m_2? = null
                val key = keyInfo.i()
                if (key != null) {
                    // Here the parsing of keyInfo.i() is inside the try. A null privKey still
                    // reaches the !! below and throws NullPointerException, which the catch does
                    // not handle.
                    privKey = y1.m_2(H0.x_2.t(key))
                }
                val height = params.g
                val bdsSpec = Q1.p_2(height, params.h, P1.c_2.b(treeDigest))
                val builder = Q1.q_2(bdsSpec)
                val index = privKey!!.g
                val bdsState = privKey.m
                builder.b = index
                builder.d = copyBytes(ByteArrays.copyOf(privKey.i))
                builder.e = copyBytes(ByteArrays.copyOf(privKey.j))
                builder.f = copyBytes(ByteArrays.copyOf(privKey.k))
                builder.g = copyBytes(ByteArrays.copyOf(privKey.l))
                if (privKey.b != 0) {
                    builder.c = privKey.h
                }
                if (ByteArrays.copyOf(bdsState) != null) {
                    val state = (deserializeObject(ByteArrays.copyOf(bdsState), Q1.b_2::class.java) as Q1.b_2).a(treeDigest)
                    // A zero in state.g is replaced by the largest index for the tree height, (1
                    // << height) - 1. Example: height 10 gives 1023.
                    builder.h = if (state.g == 0L) Q1.b_2(state, (1L shl height) - 1L) else state
                }

                return Q1.r_2(builder)
            } catch (e: ClassNotFoundException) {
                throw IOException("ClassNotFoundException processing BDS state: " + e.message)
            }
        }

        if (!algOid.m(y1.g.c)) {
            // This is the last branch. Any OID not matched above ends here with a
            // RuntimeException.
            throw RuntimeException("algorithm identifier in private key not recognised")
        }
        // The last accepted OID, y1.g.c, reads its fields through y1.c_2.h. privKey.h goes through
        // g2.b_2 twice, once on its own and once combined with privKey.i by g2.e.
        val privKey = y1.c_2.h(keyInfo.i())
        val fieldPoly = privKey.h
        return c2.a_2(
            privKey.b,
            privKey.g,
            g2.b_2(fieldPoly),
            g2.e(g2.b_2(fieldPoly), privKey.i),
            g2.d(privKey.j),
            P1.c_2.c(privKey.k.b),
        )
    }

    /**
     * Every call builds a new T.c_2 with the argument 10, so no instance is shared between
     * callers.
     */
    fun newBufferPool(): T.c_2 {
        return T.c_2(10)
    }

    /**
     * The first is-branch that matches the key's runtime type wins. Each branch pairs an algorithm
     * identifier with an encoding of the key and wraps both in d1.f. The OID is either fixed or
     * looked up in a P1.c_2 table keyed by the parameter object in key.b, and an object missing
     * from its table makes the cast to H0.q_2 fail.
     */
    @Throws(IOException::class)
    fun toPrivateKeyInfo(key: d2.c_2): d1.f {
        when (key) {
            is d2.b_2 -> {
                return d1.f(P1.c_2.d(key.b), ByteArrays.copyOf(key.g))
            }

            is N1.c_2 -> {
                // Unlike the plain identifiers in most branches, this one carries parameters, a
                // y1.j_2 built from P1.c_2.e(key.b).
                val algID = d1.a_2(y1.g.d, y1.j_2(P1.c_2.e(key.b)))
                return d1.f(algID, ByteArrays.copyOf(key.g))
            }

            is H1.b_2 -> {
                return d1.f(d1.a_2(y1.g.e), ByteArrays.copyOf(key.b))
            }

            is G1.k_2 -> {
                // The key is written behind a 4-byte big-endian header of 1. This is the header
                // parsePrivateKeyInfo checks to pick the G1.j_2 path.
                val temp = ByteArrayOutputStream()
                temp.write(0)
                temp.write(0)
                temp.write(0)
                temp.write(1)
                try {
                    // Any exception from getEncoded is rethrown as RuntimeException with the same
                    // message and the original as cause, so it is never reported as the declared
                    // IOException.
                    temp.write(key.getEncoded())
                } catch (ex: Exception) {
                    throw RuntimeException(ex.message, ex)
                }
                val modFragType = temp.toByteArray()
                val algID = d1.a_2(X0.a_2.y)
                // The header and the key encoding are wrapped by H0.b0_2 with 0 as the second
                // argument. Most branches below wrap their bytes the same way.
                return d1.f(algID, H0.b0_2(modFragType, 0))
            }

            is G1.d -> {
                // Unlike the G1.k_2 branch, the 4-byte header here is key.b and not a fixed 1.
                // Example: key.b = 2 gives the header 00 00 00 02, which parsePrivateKeyInfo does
                // not treat as the first key type.
                val temp = ByteArrayOutputStream()
                val defPrivate = key.b
                // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so these four calls
                // write key.b big-endian, most significant byte first.
                temp.write(defPrivate ushr 24)
                temp.write(defPrivate ushr 16)
                temp.write(defPrivate ushr 8)
                temp.write(defPrivate)
                val modFragKey = key.g
                try {
                    temp.write(modFragKey.getEncoded())
                } catch (ex: Exception) {
                    throw RuntimeException(ex.message, ex)
                }
                val modFragType = temp.toByteArray()
                val algID = d1.a_2(X0.a_2.y)
                return d1.f(algID, H0.b0_2(modFragType, 0))
            }

            is O1.d -> {
                val modFragType = key.getEncoded()
                // The OID comes from P1.c_2.g applied to key.b. The encoding is the key's own
                // getEncoded output, with no header added here.
                val algID = d1.a_2(P1.c_2.g(key.b as O1.b_2))
                return d1.f(algID, H0.b0_2(modFragType, 0))
            }

            is A1.e -> {
                val modFragType = ByteArrays.copyOf(key.g)
                val algID = d1.a_2(P1.c_2.p[key.b as A1.c_2] as H0.q_2)
                // This branch wraps the bytes with y1.b_2 instead of H0.b0_2.
                return d1.f(algID, y1.b_2(modFragType))
            }

            is Q1.x_2 -> {
                // copyBytes throws NullPointerException if key.j or key.i is null, before
                // getEncoded is called.
                val javaSpec = copyBytes(key.j)
                val maModFragType = copyBytes(key.i)
                val modFragType = key.getEncoded()
                // An encoding longer than the two seed arrays together is stored under the
                // alternative OID with the full encoding. Otherwise only the two seeds are
                // written.
                if (modFragType.size > javaSpec.size + maModFragType.size) {
                    // Example: seeds of 32 and 32 bytes with a 64-byte encoding keep the seed
                    // form, while an encoding of 65 bytes or more switches to this full form.
                    val algID = d1.a_2(Q0.a_2.a)
                    return d1.f(algID, H0.b0_2(modFragType, 0))
                }
                // The seed form puts key.g.b and the digest from P1.c_2.h(key.b) into the
                // identifier's parameters.
                val algID = d1.a_2(
                    y1.g.f, y1.k_2(
                        key.g.b,
                        P1.c_2.h(key.b)
                    )
                )
                return d1.f(algID, y1.p_2(javaSpec, maModFragType))
            }

            is Q1.s_2 -> {
                val rootKey = key.i
                val seedKey = key.j
                val javaSpec = copyBytes(seedKey)
                val maModFragType = copyBytes(rootKey)
                // As in the Q1.x_2 branch, key.j is measured first and key.i second. Here the full
                // encoding comes from key.G() instead of getEncoded.
                val modFragType = key.G()
                if (modFragType.size > javaSpec.size + maModFragType.size) {
                    val algID = d1.a_2(Q0.a_2.b)
                    return d1.f(algID, H0.b0_2(modFragType, 0))
                }
                val mtParams = key.g
                val algID = d1.a_2(
                    y1.g.g, y1.l_2(
                        mtParams.c,
                        mtParams.d_2,
                        P1.c_2.h(key.b)
                    )
                )
                // The seed form passes fresh copies of key.j and key.i to y1.n_2, in that order,
                // and mtParams.c and mtParams.d_2 go into the identifier.
                return d1.f(algID, y1.n_2(copyBytes(seedKey), copyBytes(rootKey)))
            }

            is c2.b_2 -> {
                // Fields g, h and i, along with key.b mapped by P1.c_2.a, go into y1.d, which is
                // used directly as the encoding under the fixed OID y1.g.c.
                val keyParams = y1.d(key.g, key.h, key.i, P1.c_2.a(key.b))
                return d1.f(d1.a_2(y1.g.c), keyParams)
            }

            is E1.c_2 -> {
                val modFragType = ByteArrays.copyOf(key.g)
                val algID = d1.a_2(P1.c_2.l[key.b as E1.a_2] as H0.q_2)
                return d1.f(algID, H0.b0_2(modFragType, 0))
            }

            is L1.c_2 -> {
                val modFragType = ByteArrays.copyOf(key.g)
                val algID = d1.a_2(P1.c_2.n[key.b as L1.a_2] as H0.q_2)
                // L1.c_2 and D1.c_2 wrap the H0.b0_2 value once more in H0.e0_2 and set its h to
                // -1. The neighbouring branches use H0.b0_2 alone.
                return d1.f(algID, H0.e0_2(H0.b0_2(modFragType, 0)).apply { h = -1 })
            }

            is K1.c_2 -> {
                val modFragType = ByteArrays.copyOf(key.g)
                val algID = d1.a_2(P1.c_2.j[key.b as K1.a_2] as H0.q_2)
                return d1.f(algID, H0.b0_2(modFragType, 0))
            }

            is M1.g -> {
                val modFragType = ByteArrays.copyOf(key.g)
                val algID = d1.a_2(P1.c_2.r[key.b as M1.e] as H0.q_2)
                return d1.f(algID, H0.b0_2(modFragType, 0))
            }

            is I1.c_2 -> {
                val modFragType = ByteArrays.copyOf(key.g)
                val algID = d1.a_2(P1.c_2.t[key.b as I1.a_2] as H0.q_2)
                return d1.f(algID, H0.b0_2(modFragType, 0))
            }

            is D1.c_2 -> {
                val modFragType = ByteArrays.copyOf(key.g)
                val algID = d1.a_2(P1.c_2.v[key.b as D1.a_2] as H0.q_2)
                return d1.f(algID, H0.e0_2(H0.b0_2(modFragType, 0)).apply { h = -1 })
            }

            is C1.c_2 -> {
                val algID = d1.a_2(P1.c_2.x[key.b as C1.a_2] as H0.q_2)
                // Two byte strings, key.g and then key.h, are collected in an H0.h vector, which
                // H0.e0_2 wraps with h set to -1. The B1.c_2 branch below does the same.
                val vector = H0.h()
                vector.a(H0.b0_2(ByteArrays.copyOf(key.g), 0))
                vector.a(H0.b0_2(ByteArrays.copyOf(key.h), 0))
                return d1.f(algID, H0.e0_2(vector, 0).apply { h = -1 })
            }

            is J1.c_2 -> {
                val spec = key.b as J1.a_2
                // The buffer has spec.a bytes, with g followed by h. g and h together must fit,
                // and any bytes left over stay zero.
                val modFragType = ByteArray(spec.a)
                System.arraycopy(key.g, 0, modFragType, 0, key.g.size)
                // Example: spec.a = 64 with g of 32 and h of 32 bytes fills the buffer exactly. g
                // of 40 with h of 32 makes this arraycopy throw ArrayIndexOutOfBoundsException.
                System.arraycopy(key.h, 0, modFragType, key.g.size, key.h.size)
                val algID = d1.a_2(P1.c_2.z[spec] as H0.q_2)
                return d1.f(algID, H0.b0_2(modFragType, 0))
            }

            is J1.f -> {
                val modFragType = ByteArrays.copyOf(key.g)
                val algID = d1.a_2(P1.c_2.B_3[key.b as J1.d] as H0.q_2)
                return d1.f(algID, H0.b0_2(modFragType, 0))
            }

            is B1.c_2 -> {
                val algID = d1.a_2(P1.c_2.D[key.b as B1.a_2] as H0.q_2)
                val vector = H0.h()
                vector.a(H0.b0_2(ByteArrays.copyOf(key.g), 0))
                vector.a(H0.b0_2(ByteArrays.copyOf(key.h), 0))
                return d1.f(algID, H0.e0_2(vector, 0).apply { h = -1 })
            }

            is z1.c_2 -> {
                val modFragType = ByteArrays.copyOf(key.g)
                val algID = d1.a_2(P1.c_2.F[key.b as z1.a_2] as H0.q_2)
                return d1.f(algID, H0.b0_2(modFragType, 0))
            }

            is F1.c_2 -> {
                val modFragType = ByteArrays.copyOf(key.g)
                val algID = d1.a_2(P1.c_2.H[key.b as F1.a_2] as H0.q_2)
                return d1.f(algID, H0.b0_2(modFragType, 0))
            }

            else -> {
                // Key types not listed above are rejected rather than encoded.
                throw IOException("key parameters not recognized")
            }
        }
    }

    @Throws(IOException::class, ClassNotFoundException::class)
    fun deserializeObject(data: ByteArray, expectedClass: Class<*>): Any {
        val `in` = ByteArrayInputStream(data)
        // The object is read through the ObjectInputStream that Q1.y_2 returns for expectedClass
        // over data.
        val os: ObjectInputStream = Q1.y_2(expectedClass, `in`)
        // readObject can throw ClassNotFoundException. It is declared and left to the caller, and
        // parsePrivateKeyInfo turns it into IOException.
        val o = os.readObject()
        // Exactly one object must fill the data. Trailing bytes are rejected, and so is an object
        // of a different class.
        if (os.available() != 0) {
            throw IOException("unexpected data found at end of ObjectInputStream")
        }
        if (!expectedClass.isInstance(o)) {
            throw IOException("unexpected class found in ObjectInputStream")
        }
        return o
    }

    fun <E : Enum<E>> enumEntries(entries: Array<E>): Y.b_2<E> {
        return Y.b_2(entries)
    }

    /**
     * Example: offset 2 and length 3 on a 5-byte src copy bytes 2 to 4, while offset 3 and length
     * 3 throw because 6 exceeds 5. Length 0 gives an empty array.
     */
    fun copyRange(offset: Int, length: Int, src: ByteArray?): ByteArray {
        if (src == null) {
            throw NullPointerException("src == null")
        }
        if (offset < 0) {
            throw IllegalArgumentException("offset hast to be >= 0")
        }
        if (length < 0) {
            throw IllegalArgumentException("length hast to be >= 0")
        }
        // All checks run before allocating, so invalid arguments never produce a partial copy.
        if (offset + length > src.size) {
            throw IllegalArgumentException("offset + length must not be greater then size of source array")
        }

        val dest = ByteArray(length)
        for (i in 0 until length) {
            dest[i] = src[offset + i]
        }

        return dest
    }

    fun foldValues(
        element: V.f,
        zero: Any?,
        operation: (Any?, V.f) -> Any?
    ): Any? {
        // Folding over a single element is one call of operation with zero and the element, and
        // its result is returned unchanged.
        return operation(zero, element)
    }

    fun getPolymorphicElement(element: V.f, key: V.g): V.f? {
        // The element is returned only when its key equals the one asked for. Any other key gives
        // null.
        return if (element.key == key) element else null
    }

    /**
     * For three of the OIDs a new digest object gets setup calls before it is returned: an int
     * array of 80 or 64 for the first two, then d2.c_2.n, j1.c_2.a and a final method call. The
     * other two OIDs return k1.e(1) or k1.f(1) directly.
     */
    fun createDigest(algorithm: d1.a_2): j1.d {
        val digestOID = algorithm.b

        // OIDs are tested in order. An unrecognised OID throws IllegalArgumentException naming it.
        if (digestOID.m(W0.a_2.b)) {
            val dig = k1.d()
            dig.i = IntArray(80)
            d2.c_2.n(dig)
            j1.c_2.a()
            dig.j()
            return dig
        }
        if (digestOID.m(U0.a_2.d)) {
            val dig = k1.e(0)
            dig.m = IntArray(64)
            d2.c_2.n(dig)
            j1.c_2.a()
            dig.j()
            return dig
        }
        if (digestOID.m(U0.a_2.a)) {
            return k1.e(1)
        }
        if (digestOID.m(U0.a_2.b)) {
            val dig = k1.f(0)
            d2.c_2.n(dig)
            j1.c_2.a()
            dig.l()
            return dig
        }
        if (!digestOID.m(U0.a_2.c)) {
            throw IllegalArgumentException("unrecognised OID in digest algorithm identifier: $digestOID")
        }
        return k1.f(1)
    }

    fun asNullable(serializer: B0.b_2): B0.b_2 {
        if (serializer.descriptor.c()) {
            return serializer
        }
        return F0.Z_2(serializer)
    }

    fun isIndexInRange(capacity: Int, index: Long): Boolean {
        // check throws IllegalStateException, not IllegalArgumentException, for a negative index.
        check(index >= 0) { "index must not be negative" }
        // The limit is 2^capacity. Example: capacity 10 allows indices 0..1023. Capacity 0..62
        // keeps 1L shl capacity positive.
        return index < (1L shl capacity)
    }

    fun createSerializerForKind(
        kind: R.e,
        genericElementSerializer: () -> Any?
    ): R.d {
        // Both lazy variants keep the initializer in b and start with g set to the shared marker
        // R.s_2.a.
        val uninitialized = R.s_2.a
        // The kind is chosen by ordinal. Only 0, 1 and 2 are supported, and anything else throws.
        return when (kind.ordinal) {
            0 -> R.k_2(genericElementSerializer)
            1 -> {
                val publicationLazy = R.j_2()
                publicationLazy.b = genericElementSerializer
                publicationLazy.g = uninitialized
                publicationLazy
            }

            2 -> {
                val unsafeLazy = R.w_2()
                unsafeLazy.b = genericElementSerializer
                unsafeLazy.g = uninitialized
                unsafeLazy
            }

            else -> throw R.b_2()
        }
    }

    fun createLazySerializer(
        initializer: () -> Any?
    ): R.k_2 {
        return R.k_2(initializer)
    }

    fun createArraySerializer(
        elementClass: m0.c_2,
        elementSerializer: B0.b_2
    ): F0.l0_2 {
        return F0.l0_2(elementClass, elementSerializer)
    }

    fun singletonList2(o: Any?): List<Any?> {
        return Collections.singletonList(o)
    }

    fun createListSerializer(elementSerializer: B0.b_2): F0.c_2 {
        // The 0 selects the same list variant that createSerializerFor uses for List and
        // ArrayList.
        return F0.c_2(elementSerializer, 0)
    }

    /**
     * Parses the hex-encoded "v_3_torsion" property into a [20][2][count] table.
     */
    fun loadTorsionTable(properties: Properties, count: Int) {
        // A missing property fails with a NullPointerException. Commas are only separators and are
        // removed before hex decoding.
        val data = j2.a_2.a(properties.getProperty("v_3_torsion").replace(",", ""))
        val table = Array(20) { Array(2) { LongArray(count) } }
        // The loop runs data.size / 8 times, so bytes past the last multiple of 8 are ignored. The
        // same holds for the two loaders below.
        for (i in 0 until data.size / 8) {
            val perBlock = 2 * count
            // Value i comes from bytes i*8 to i*8+7 and goes to [i / (2*count)][(i % (2*count)) /
            // count][i % count]. Example with count 3: i = 7 goes to [1][0][1]. The property must
            // hold no more than 20*2*count values.
            table[i / perBlock][i % perBlock / count][i % count] = d2.c_2.e(i * 8, data)
        }
    }

    /**
     * Parses the hex-encoded property [key] into a long array of the given size.
     */
    fun loadLongArray(properties: Properties, key: String, size: Int) {
        val data = j2.a_2.a(properties.getProperty(key).replace(",", ""))
        val values = LongArray(size)
        for (i in 0 until data.size / 8) {
            // Example: 20 bytes give two values, from bytes 0 to 7 and 8 to 15, and the last four
            // bytes are ignored. More than size values throw ArrayIndexOutOfBoundsException.
            values[i] = d2.c_2.e(i * 8, data)
        }
    }

    /**
     * Parses the hex-encoded property [key] into a [rows][columns] long matrix.
     */
    fun loadLongMatrix(properties: Properties, key: String, rows: Int, columns: Int) {
        val data = j2.a_2.a(properties.getProperty(key).replace(",", ""))
        val matrix = Array(rows) { LongArray(columns) }
        for (i in 0 until data.size / 8) {
            // Values fill the matrix row by row. Example with columns 4: i = 6 goes to [1][2]. At
            // most rows*columns values fit.
            matrix[i / columns][i % columns] = d2.c_2.e(i * 8, data)
        }
    }

    /**
     * Parses the comma separated property [key] into an int array of the given size.
     */
    fun loadIntArray(properties: Properties, key: String, size: Int): IntArray {
        val values = IntArray(size)
        // Kotlin's split keeps empty trailing tokens, so they are dropped here. Example: "1,2,3,"
        // gives three values. parseInt does not trim, so "1, 2" fails. More parts than size throw,
        // and missing ones stay 0.
        val parts = properties.getProperty(key).split(",").dropLastWhile { it.isEmpty() }
        for (i in parts.indices) {
            // An empty property splits into one empty part, which dropLastWhile removes, so every
            // value stays 0.
            values[i] = Integer.parseInt(parts[i])
        }
        return values
    }

    fun minusKey(element: V.f, key: V.g): V.h {
        return if (element.key == key) V.i.b else element
    }

    /**
     * Classes are compared by exact equality, so a subclass of a listed collection type is not
     * matched here. childSerializers must hold as many entries as the chosen branch reads: one for
     * collections, two for maps and entries, three for R.l_2.
     */
    @JvmStatic
    fun createSerializerFor(
        kClass: m0.c_2,
        childSerializers: ArrayList<B0.b_2>,
        type: () -> Any?
    ): B0.b_2? {
        val serializer: B0.b_2? =
            if (kClass == Collection::class || kClass == List::class || kClass == MutableList::class ||
                kClass == java.util.ArrayList::class
            ) {
                // The last argument tells apart the variants that share a constructor: 0 for
                // lists, 1 for HashSet and 2 for other sets. For maps it is 0 for HashMap and 1
                // for the others, and for entries 0 or 1.
                F0.c_2(childSerializers[0], 0)
            } else if (kClass == java.util.HashSet::class) {
                F0.c_2(childSerializers[0], 1)
            } else if (kClass == Set::class || kClass == MutableSet::class ||
                kClass == java.util.LinkedHashSet::class
            ) {
                F0.c_2(childSerializers[0], 2)
            } else if (kClass == java.util.HashMap::class) {
                F0.F_2(childSerializers[0], childSerializers[1], 0)
            } else if (kClass == Map::class || kClass == MutableMap::class ||
                kClass == java.util.LinkedHashMap::class
            ) {
                F0.F_2(childSerializers[0], childSerializers[1], 1)
            } else if (kClass == Map.Entry::class) {
                F0.T_2(childSerializers[0], childSerializers[1], 0)
            } else if (kClass == R.g::class) {
                F0.T_2(childSerializers[0], childSerializers[1], 1)
            } else if (kClass == R.l_2::class) {
                F0.s0_2(childSerializers[0], childSerializers[1], childSerializers[2])
            } else if (d2.c_2.o(kClass).isArray) {
                // For arrays, type() must return the element class, since its result is cast to
                // m0.c_2.
                createArraySerializer(type() as m0.c_2, childSerializers[0])
            } else {
                null
            }
        // Classes not matched above are resolved by F0.d0.d with the child serializers.
        if (serializer == null) {
            val array = childSerializers.toTypedArray()
            return F0.d0.d(kClass, *array)
        }
        return serializer
    }

    fun appendTypeAndValue(buffer: StringBuffer, typeAndValue: b1.a_2, oidSymbols: Hashtable<*, *>) {
        // Attribute types without a symbol in oidSymbols fall back to typeAndValue.b.b.
        val symbol = oidSymbols[typeAndValue.b] as String?
        buffer.append(symbol ?: typeAndValue.b.b)
        buffer.append('=')
        buffer.append(encodeRdnValue(typeAndValue.g))
    }

    fun plusContext(
        p: V.f,
        context: V.h
    ): V.h {
        return if (context === V.i.b) p else context.fold(
            p, B0.l_2(3)
        ) as V.h
    }

    fun ensureNonEmptyPool(pool: T.c_2): T.c_2 {
        // pool.f() runs and h is set to true before the size check. An empty pool, with g_2 of 0,
        // is replaced by the shared T.c_2.i, so the returned object may not be the argument.
        pool.f()
        pool.h = true
        return if (pool.g_2 > 0) pool else T.c_2.i
    }

    fun ensureNonEmptyBuffer(buf: T.i): T.i {
        val backing: T.f = buf.b
        // backing.b() runs before the check. An empty backing, with n of 0, makes the shared T.i.g
        // the result in place of buf.
        backing.b()
        return if (backing.n > 0) buf else T.i.g
    }

    fun buildClassDescriptor(
        serialName: String,
        typeParameters: Array<D0.f>,
        builderAction: D0.a_2.() -> Unit
    ): D0.g {
        // Blank serial names are rejected before the builder runs.
        if (o0.l_2.h0(serialName)) {
            throw IllegalArgumentException("Blank serial names are prohibited")
        }
        val builder = D0.a_2(serialName)
        builder.builderAction()
        // The element count comes from builder.b after builderAction has run, so elements added in
        // the action are counted.
        return D0.g(serialName, D0.k_2.d, builder.b.size, S.j_2.q0(typeParameters), builder)
    }

    /**
     * Looks up the serializer for the given class and fails if none is registered.
     */
    fun serializerOrThrow(kClass: m0.c_2): B0.b_2 {
        return serializerOrNull(kClass)
            ?: F0.d0.i(kClass)
    }

    fun buildSimpleClassDescriptor(serialName: String, typeParameters: Array<D0.f>): D0.g {
        if (o0.l_2.h0(serialName)) {
            throw IllegalArgumentException("Blank serial names are prohibited")
        }
        val builder = D0.a_2(serialName)
        // Same as buildClassDescriptor without a builder action, so the element count is that of a
        // fresh builder.
        return D0.g(serialName, D0.k_2.d, builder.b.size, S.j_2.q0(typeParameters), builder)
    }

    fun serializerOrNull(kClass: m0.c_2): B0.b_2? {
        // F0.d0.d is tried first. The map F0.k0_2.a is consulted only when that returns null.
        return F0.d0.d(kClass) ?: F0.k0_2.a[kClass] as B0.b_2?
    }

    /**
     * Builds a serial descriptor of the given kind; class kinds must use the class builder.
     */
    fun buildDescriptorWithKind(
        serialName: String,
        kind: v.g,
        typeParameters: Array<D0.f>,
        builderAction: D0.a_2.() -> Unit
    ): D0.g {
        require(!o0.l_2.h0(serialName)) { "Blank serial names are prohibited" }
        // The class kind is refused here and must be built through buildClassDescriptor.
        require(kind != D0.k_2.d) {
            "For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead"
        }
        val builder = D0.a_2(serialName)
        builder.builderAction()
        return D0.g(serialName, kind, builder.b.size, S.j_2.q0(typeParameters), builder)
    }

    fun createTypeArgumentSerializers(
        module: G0.e,
        typeArguments: List<m0.o_2>,
        failOnMissing: Boolean
    ): ArrayList<B0.b_2>? {
        if (failOnMissing) {
            // When failOnMissing is set, a missing serializer throws. Otherwise one missing
            // argument makes the whole result null.
            val result = ArrayList<B0.b_2>(S.n_2.E0(typeArguments, 10))
            for (typeArgument in typeArguments) {
                val serializer = v.g.K(module, typeArgument, true)
                    ?: F0.d0.i(F0.d0.h(typeArgument))
                result.add(serializer)
            }
            return result
        }
        val result = ArrayList<B0.b_2>(S.n_2.E0(typeArguments, 10))
        for (typeArgument in typeArguments) {
            val serializer = v.g.K(module, typeArgument, false) ?: return null
            result.add(serializer)
        }
        return result
    }

    /**
     * Example: numBytes 0 returns 0 without reading inp.
     */
    fun readBigEndianLong(numBytes: Int, inp: ByteArray?): Long {
        if (inp == null) {
            throw NullPointerException("in == null")
        }

        var a: Long = 0
        for (i in 0 until numBytes) {
            // Masking with 0xff stops negative bytes from sign-extending. Example: bytes 0x01,
            // 0xFF give 511. More than 8 bytes shift the first ones out. inp must hold at least
            // numBytes bytes.
            a = (a shl 8) or (inp[i].toLong() and 0xff)
        }

        return a
    }

    fun singletonSet(o: Any?): Set<Any?> {
        return Collections.singleton(o)
    }

    /**
     * Converts an RDN value into its canonical string form: hex-encoded string values are decoded,
     * the value is lower-cased, escaped leading/trailing spaces are trimmed and runs of spaces
     * are collapsed.
     */
    fun decodeDnName(value: H0.g): String {
        var name = encodeRdnValue(value)
        // A value starting with # is hex-decoded and parsed. Only string primitives replace the
        // name. Other types keep the hex form.
        if (name.length > 0 && name[0] == '#') {
            try {
                val encoded: ByteArray
                try {
                    // The hex after the leading # is decoded from index 1 for name.length - 1
                    // characters, and a decoding error is rethrown as H0.t.
                    encoded = j2.a_2.a.b(1, name.length - 1, name)
                } catch (e: Exception) {
                    throw H0.t("exception decoding Hex string: " + e.message, e, 1)
                }
                val primitive = H0.u_2.n(encoded)
                if (primitive is H0.A_2) {
                    name = primitive.c()
                }
            } catch (e: IOException) {
                // Parse failures that are IOExceptions become an IllegalStateException naming the
                // exception.
                throw IllegalStateException("unknown encoding in name: $e")
            }
        }
        val unescaped = i2.h.b(name)
        val chars = unescaped.length
        // Strings shorter than two characters skip trimming and collapsing, since an escaped space
        // takes two characters.
        if (chars < 2) {
            return unescaped
        }
        var tmpA: String = unescaped
        val end = chars - 1
        var start = 0
        // Escaped spaces, a backslash followed by a space, are removed from both ends. Example: "\
        // ab\ " becomes "ab".
        while (start < end && tmpA[start] == '\\' && tmpA[start + 1] == ' ') {
            start += 2
        }
        var endBuf = end
        // The back loop stops above start + 1, so it never removes characters the front loop kept.
        // Example: "\ \ " trims at the front to start 4, and the result is an empty string.
        while (endBuf > start + 1 && tmpA[endBuf - 1] == '\\' && tmpA[endBuf] == ' ') {
            endBuf -= 2
        }
        if (start > 0 || endBuf < end) {
            tmpA = tmpA.substring(start, endBuf + 1)
        }
        // Runs of spaces collapse to one. Example: "a   b" becomes "a b".
        if (tmpA.indexOf("  ") < 0) {
            return tmpA
        }
        val tmpBuf = StringBuffer()
        // previous changes only when a character is kept, so every space after the first in a run
        // is dropped.
        var previous = tmpA[0]
        tmpBuf.append(previous)
        var index = 1
        while (index < tmpA.length) {
            val next = tmpA[index]
            if (!(previous == ' ' && next == ' ')) {
                tmpBuf.append(next)
                previous = next
            }
            index++
        }
        return tmpBuf.toString()
    }

    fun writeLongLittleEndian(offset: Int, value: Long, out: ByteArray) {
        // Little-endian: the lowest byte goes first. Eight bytes from offset must fit in out.
        out[offset] = (value and 0xffL).toByte()
        out[offset + 1] = (value shr 8 and 0xffL).toByte()
        out[offset + 2] = (value shr 16 and 0xffL).toByte()
        out[offset + 3] = (value shr 24 and 0xffL).toByte()
        out[offset + 4] = (value shr 32 and 0xffL).toByte()
        out[offset + 5] = (value shr 40 and 0xffL).toByte()
        out[offset + 6] = (value shr 48 and 0xffL).toByte()
        out[offset + 7] = (value shr 56 and 0xffL).toByte()
    }

    fun copyBytes(`in`: ByteArray?): ByteArray {
        if (`in` == null) {
            throw NullPointerException("in == null")
        }
        // The result is a fresh array of the same length, and an empty input gives an empty array.
        val out = ByteArray(`in`.size)
        System.arraycopy(`in`, 0, out, 0, `in`.size)
        return out
    }

    fun toBytesBigEndian(numBytes: Int, v: Long): ByteArray {
        var v = v
        // numBytes 0 gives an empty array. With numBytes above 8 the leading bytes are always 0,
        // because ushr shifts in zeros.
        val result = ByteArray(numBytes)

        // Bytes are filled from the end, so the result is big-endian. Example: numBytes 4 and
        // 0x01020304 give 01 02 03 04. Higher bytes that do not fit are dropped.
        for (i in numBytes - 1 downTo 0) {
            result[i] = v.toByte()
            v = (v ushr 8)
        }

        return result
    }

    fun deepCopyByteArrays(`in`: Array<ByteArray?>?): Array<ByteArray> {
        if (`in` == null) {
            throw NullPointerException("in has null pointers")
        }

        // Every element is checked before anything is copied, so a null entry never leaves a
        // partial copy behind.
        for (t in `in`) {
            if (t == null) {
                throw NullPointerException("in has null pointers")
            }
        }

        // Each inner array is duplicated with copyOf, so the result shares no array with in.
        return Array(`in`.size) { i -> `in`[i]!!.copyOf() }
    }

    fun updateDigestInt(value: Int, digest: j1.d) {
        // The int is fed big-endian, most significant byte first.
        digest.b((value ushr 24).toByte())
        digest.b((value ushr 16).toByte())
        digest.b((value ushr 8).toByte())
        digest.b(value.toByte())
    }

    fun closeFinally(closeable: Closeable?, cause: Throwable?) {
        // A null closeable does nothing, even when cause is set.
        if (closeable != null) {
            // Without a pending cause, a close failure propagates. With one, it is attached as
            // suppressed so the original exception is kept.
            if (cause == null) {
                closeable.close()
                return
            }
            try {
                closeable.close()
            } catch (closeException: Throwable) {
                cause.addSuppressed(closeException)
            }
        }
    }

    fun toUnsignedString(numBits: Int, v: Long): String {
        // Non-negative values already print correctly as signed numbers. Only values with the top
        // bit set take the unsigned path below.
        if (v >= 0) {
            return v.toString(numBits)
        }

        // Unsigned division: v == quotient * radix + remainder
        val radix = numBits.toLong()
        // Example with numBits 10 and v = -1, that is 2^64 - 1: quotient starts at
        // 1844674407370955160 and remainder at 15, which is at least 10, so they become
        // 1844674407370955161 and 5, giving 18446744073709551615. The remainder is always below
        // radix, so it prints as a single digit.
        var quotient = (v ushr 1) / radix shl 1
        var remainder = v - quotient * radix
        if (remainder >= radix) {
            remainder -= radix
            quotient += 1L
        }
        return quotient.toString(numBits) + remainder.toString(numBits)
    }

    /**
     * Convert an RDN value into its escaped string encoding form.
     *
     * @param value the value to be converted.
     */
    fun encodeRdnValue(value: H0.g): String {
        val vBuf = StringBuffer()
        // Strings other than H0.i0_2 are written as text. H0.i0_2 and every non-string value take
        // the hex branch.
        if (value is H0.A_2 && value !is H0.i0_2) {
            val rv = value.c()
            // need to escape leading # characters
            if (rv.length > 0 && rv[0] == '#') {
                vBuf.append('\\')
            }
            vBuf.append(rv)
        } else {
            try {
                // Values that are not strings are written as # followed by the hex of their
                // encoding.
                vBuf.append('#')
                val enc = value.b().g()
                vBuf.append(i2.h.a(j2.a_2.c(enc.size, enc)))
            } catch (ex: IOException) {
                throw IllegalArgumentException("Other value has no encoded form")
            }
        }
        var end = vBuf.length
        // A leading "\#" added above is skipped, so its backslash is not escaped a second time.
        var index = if (vBuf.length >= 2 && vBuf[0] == '\\' && vBuf[1] == '#') 2 else 0
        while (index != end) {
            val c = vBuf[index]
            // Each special character gets a backslash, and end grows with the buffer. Example: a,b
            // becomes a\,b.
            if (c == '"' || c == '\\' || c == '+' || c == ',' || c == ';' || c == '<' || c == '=' || c == '>') {
                vBuf.insert(index, "\\")
                index += 2
                end++
            } else {
                index++
            }
        }
        var start = 0
        if (vBuf.length > 0) {
            // Every leading space is escaped. Example: "  x" becomes "\ \ x".
            while (vBuf.length > start && vBuf[start] == ' ') {
                vBuf.insert(start, "\\")
                start += 2
            }
        }
        var last = vBuf.length - 1
        // Trailing spaces are escaped, stopping at start so spaces already escaped at the front
        // are not escaped again. Example: a value of one space becomes "\ " only once.
        while (last >= start && vBuf[last] == ' ') {
            vBuf.insert(last, '\\')
            last--
        }

        return vBuf.toString()
    }

    fun copyInto(dest: ByteArray, src: ByteArray?, offset: Int) {
        if (src == null) {
            throw NullPointerException("src == null")
        }
        if (offset < 0) {
            throw IllegalArgumentException("offset hast to be >= 0")
        }
        // The whole of src must fit at offset in dest. dest is written only after the checks pass.
        if (src.size + offset > dest.size) {
            throw IllegalArgumentException("src length + offset must not be greater than size of destination")
        }

        for (i in src.indices) {
            dest[offset + i] = src[i]
        }
    }

    // App code that nothing calls; its table model classes (table.TableModel, TableRow, TableColumn,
    // TableCell) are missing, so it is kept out of the build.
    fun deepCopyTable(table: TableModel?): TableModel {
        if (table == null) {
            // A null table gives an empty model, never null.
            return TableModel()
        }
        val newTable = TableModel()
        val size = table.size
        val newSize = newTable.size
        newSize.rowCount = size.rowCount
        newSize.columnCount = size.columnCount
        val rows = table.rows
        if (rows != null) {
            val newRows = ArrayList<TableRow?>(rows.size)
            // Null entries are copied as null so row, column and cell positions stay the same.
            // bounds must hold at least four values.
            newTable.rows = newRows
            for (obj in rows) {
                val row = obj as TableRow?
                if (row == null) {
                    newRows.add(null)
                } else {
                    val newRow = TableRow()
                    newRow.rowIndex = row.rowIndex
                    newRow.columnIndex = row.columnIndex
                    // bounds is copied element by element into a new four-element array, and
                    // entries past index 3 are not carried over.
                    newRow.bounds = intArrayOf(row.bounds[0], row.bounds[1], row.bounds[2], row.bounds[3])
                    newRow.rowSpan = row.rowSpan
                    newRow.columnSpan = row.columnSpan
                    newRows.add(newRow)
                }
            }
        }
        val columns = table.columns
        if (columns != null) {
            val newColumns = ArrayList<TableColumn?>(columns.size)
            newTable.columns = newColumns
            for (obj in columns) {
                val col = obj as TableColumn?
                if (col == null) {
                    newColumns.add(null)
                } else {
                    val newCol = TableColumn()
                    val indices = col.indices
                    // When indices is null, newCol.indices keeps the value TableColumn() gave it
                    // rather than becoming an empty array.
                    if (indices != null) {
                        val copy = IntArray(indices.size)
                        newCol.indices = copy
                        System.arraycopy(indices, 0, copy, 0, indices.size)
                    }
                    newCol.bounds = intArrayOf(col.bounds[0], col.bounds[1], col.bounds[2], col.bounds[3])
                    newColumns.add(newCol)
                }
            }
        }
        val cells = table.cells
        if (cells != null) {
            val newCells = ArrayList<TableCell?>(cells.size)
            newTable.cells = newCells
            for (obj in cells) {
                val cell = obj as TableCell?
                if (cell == null) {
                    newCells.add(null)
                } else {
                    val newCell = TableCell()
                    val indices = cell.indices
                    if (indices != null) {
                        val copy = IntArray(indices.size)
                        newCell.indices = copy
                        System.arraycopy(indices, 0, copy, 0, indices.size)
                    }
                    // Cells are copied like columns: indices are duplicated only when present, and
                    // bounds is rebuilt from its first four entries.
                    newCell.bounds = intArrayOf(cell.bounds[0], cell.bounds[1], cell.bounds[2], cell.bounds[3])
                    newCells.add(newCell)
                }
            }
        }
        return newTable
    }
}
