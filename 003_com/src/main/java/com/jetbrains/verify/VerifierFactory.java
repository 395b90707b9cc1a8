/*
 * Builds hash-and-algorithm contexts and checks RSA signatures over a digest, and serves as the
 * base type for five concrete verifier factories. The static initializer first unpacks a
 * seven-entry string table into encodedStrings. It then creates one instance of each factory and
 * stores it into a static field resolved through FieldLookup. decrypt turns a table entry into
 * plain text on first use and caches it in decodedStrings, and forAlgorithm and verify read their
 * strings through it. forAlgorithm picks a hash implementation by name. verify hashes the data
 * with the context's hash, opens the signature with a PaddedCipher set up from the RSA parameters,
 * encodes the expected digest structure and compares the two byte arrays. Most methods take a long
 * key, sometimes split into char, short and int parts, and resolve fields and methods by numeric
 * id through FieldLookup with that key.
 */
package com.jetbrains.verify;

import com.jetbrains.codeWithMe.model.FieldLookup;
import com.jetbrains.security.verify.vendor.crypto.asn.AlgorithmId;
import com.jetbrains.security.verify.vendor.crypto.asn.NullElement;
import com.jetbrains.security.verify.vendor.crypto.asn.info.AlgorithmDescriptor;
import com.jetbrains.security.verify.vendor.crypto.asn.info.HashInfo;
import com.jetbrains.security.verify.vendor.crypto.core.HashFunction;
import com.jetbrains.security.verify.vendor.crypto.core.encoding.PaddedCipher;
import com.jetbrains.security.verify.vendor.crypto.core.engine.CipherEngine;
import com.jetbrains.security.verify.vendor.crypto.core.hash.FifthHash;
import com.jetbrains.security.verify.vendor.crypto.core.hash.FirstHash;
import com.jetbrains.security.verify.vendor.crypto.core.hash.FourthHash;
import com.jetbrains.security.verify.vendor.crypto.core.hash.SecondHash;
import com.jetbrains.security.verify.vendor.crypto.core.hash.ThirdHash;
import com.jetbrains.security.verify.vendor.crypto.core.params.RsaSignatureParams;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Subclasses must implement createVerifier, and they share the static helpers below.
 */
public abstract class VerifierFactory {
    /**
     * Volatile, so a value written on one thread is seen by reads on others without extra locking.
     */
    private static volatile String cachedValue;
    /**
     * Public mutable statics, so any caller can replace these shared factory instances.
     */
    public static VerifierFactory defaultVerifier;
    public static VerifierFactory secureVerifier;
    public static VerifierFactory strictVerifier;
    public static VerifierFactory lenientVerifier;
    public static VerifierFactory legacyVerifier;
    // Encrypted string table and its lazily decrypted copy
    private static final String[] encodedStrings;
    /**
     * Same length as the table. A null slot means the entry has not been decoded yet, and decrypt
     * fills it on first request.
     */
    private static final String[] decodedStrings;

    static {
        try {
            // Key passed to every FieldLookup call in the initializer; the numeric ids are only
            // resolved together with it.
            long key = 63608455637169L;
            String[] parts = new String[7];
            int count = 0;
            String data = "";
            // Length of the current section; a chunk is read only while the position is below it.
            int dataLength = ""
                    .length();
            // Length of the first chunk in section one; each later chunk's length is read from the
            // char just before it.
            int chunkLength = '!';
            // Starts at -1 because the loop increments before reading, so the first chunk begins
            // at 0 and each later chunk begins one past its length char.
            int position = -1;
            // Section-wide value XORed with the per-position shift to give each char's key.
            int mask = 52;
            boolean secondSection = false;
            // The table is stored as two sections of length-prefixed chunks
            while (true) {
                position++;
                char[] chars = data.substring(position, position + chunkLength).toCharArray();
                int index = 0;
                do {
                    int shift;
                    // Shift cycles through seven values by char position, so positions 0 and 7 of
                    // a chunk use the same key.
                    switch (index % 7) {
                        case 0:
                            shift = 59;
                            break;
                        case 1:
                            shift = 109;
                            break;
                        case 2:
                            shift = 73;
                            break;
                        case 3:
                            shift = 80;
                            break;
                        case 4:
                            shift = 25;
                            break;
                        case 5:
                            shift = 28;
                            break;
                        default:
                            shift = 3;
                            break;
                    }
                    // Each char is XORed with mask ^ shift; for index 0 in section one that is 52
                    // ^ 59 = 15.
                    chars[index] = (char) (chars[index] ^ (mask ^ shift));
                    index++;
                } while (index < chars.length);
                // parts has seven slots, so both sections together may hold at most seven chunks;
                // an eighth would overflow the array.
                parts[count++] = new String(chars).intern();
                position += chunkLength;
                // A length char must follow every chunk except the last in a section.
                if (position < dataLength) {
                    chunkLength = data.charAt(position);
                    continue;
                }
                if (secondSection) {
                    break;
                }
                // Section two restarts with its own data, an initial chunk length of '\r' (13) and
                // mask 102.
                data = "";
                dataLength = ""
                        .length();
                chunkLength = '\r';
                position = -1;
                mask = 102;
                secondSection = true;
            }
            encodedStrings = parts;
            // Sized to match the seven entries so that decrypt can index both arrays with the same
            // slot.
            decodedStrings = new String[7];
            // Static fields are reached through FieldLookup by numeric key
            DefaultVerifierFactory defaultFactory = new DefaultVerifierFactory();
            // set with a null receiver writes a static field, so each factory instance becomes a
            // class-wide singleton.
            FieldLookup.field(3165617927853481186L, key).set(null, defaultFactory);
            SecureVerifierFactory secureFactory = new SecureVerifierFactory();
            FieldLookup.field(3058732005895400850L, key).set(null, secureFactory);
            StrictVerifierFactory strictFactory = new StrictVerifierFactory();
            FieldLookup.field(2973203558286144968L, key).set(null, strictFactory);
            LenientVerifierFactory lenientFactory = new LenientVerifierFactory();
            FieldLookup.field(3059888588724393329L, key).set(null, lenientFactory);
            LegacyVerifierFactory legacyFactory = new LegacyVerifierFactory();
            FieldLookup.field(3238451672175209504L, key).set(null, legacyFactory);
        } catch (Throwable undeclared) {
            // A non-Error throwable leaving a static initializer is wrapped by the JVM in
            // ExceptionInInitializerError, and later uses of the class fail.
            throw rethrow(undeclared);
        }
    }

    /**
     * Writes value into a static field chosen by a fixed id and the caller's key; a different key
     * resolves to a different target.
     */
    public static void setCachedValue(String value, long key) {
        try {
            // Null receiver because the target is static.
            FieldLookup.field(1857035608975019937L, key).set(null, value);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Package-private, so only classes in com.jetbrains.verify can subclass it.
     */
    VerifierFactory() {}

    /**
     * The key arrives as three pieces that implementations reassemble the same way decodeHex does.
     */
    public abstract CertificateContext createVerifier(char keyHigh, short keyMid, String name, String value, int keyLow) throws VerifyException;

    /**
     * Converts a string of hex digit pairs into bytes, parsing each digit through a method
     * resolved by id. hex.length() / 2 fixes the output size, so a trailing odd char is ignored
     * and an empty string yields an empty array.
     */
    private static byte[] decodeHex(char keyHigh, short keyMid, String hex, int keyLow) throws VerifyException {
        try {
            // Reassembles the key: keyHigh fills bits 48-63, the low 16 bits of keyMid fill bits
            // 32-47 (the unsigned shift clears sign bits), and keyLow is zero-extended into bits
            // 0-31. Example: keyHigh 1, keyMid -1, keyLow -1 gives 0x0001FFFFFFFFFFFF.
            long key = (long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32;
            // Derived key handed to the digit parser, split back into its three parts with the
            // same bit layout.
            long digitKey = key ^ 0x7dcc4b3b6a83L;
            int digitKeyHigh = (int) (digitKey >>> 48);
            int digitKeyMid = (int) (digitKey << 16 >>> 48);
            int digitKeyLow = (int) (digitKey << 32 >>> 32);
            // With a zero flag and a non-negative keyLow, each pass writes one byte at byteIndex
            // and jumps back to the outer loop for the next pair.
            int flag = VerifyException.controlFlag();
            byte[] bytes = new byte[hex.length() / 2];
            int charIndex = 0;
            int byteIndex = 0;
            outer:
            while (byteIndex < bytes.length) {
                // The first char of a pair supplies the high nibble; charIndex advances by one per
                // digit, so pair n starts at char 2n.
                Object[] highArgs = FieldLookup.args((char) digitKeyHigh, (short) digitKeyMid, hex.charAt(charIndex++), digitKeyLow);
                Method highDigit = FieldLookup.method(5720059209454517627L, key);
                int high;
                try {
                    high = (Integer) highDigit.invoke(null, highArgs);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflective wrapper so the caller sees the parser's own
                    // exception, such as a VerifyException for a non-hex char.
                    throw e.getTargetException();
                }
                do {
                    Object[] lowArgs = FieldLookup.args((char) digitKeyHigh, (short) digitKeyMid, hex.charAt(charIndex++), digitKeyLow);
                    Method lowDigit = FieldLookup.method(5720059209454517627L, key);
                    int low;
                    try {
                        low = (Integer) lowDigit.invoke(null, lowArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                    int target = flag;
                    // With a nonzero flag and non-negative keyLow, the array is returned as it
                    // stands, with only the bytes already filled.
                    if (keyLow >= 0) {
                        if (target != 0) {
                            return bytes;
                        }
                        target = byteIndex;
                    }
                    // Joins the nibbles: for "3f", if the parser returns 3 and 15, the byte is (3
                    // << 4) + 15 = 63.
                    bytes[target] = (byte) ((high << 4) + low);
                    byteIndex++;
                    if (flag == 0) {
                        continue outer;
                    }
                } while (keyMid <= 0);
                break;
            }
            return bytes;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Maps one hex char to its value, accepting '0'-'9', 'A'-'F' and lowercase letters, and throws
     * a VerifyException with a table message for chars outside these ranges.
     */
    private static int hexDigitValue(char keyHigh, short keyMid, char digit, int keyLow) throws VerifyException {
        try {
            // Same bit layout as in decodeHex; here only its low 32 bits are used, as the key for
            // the error message lookup.
            long key = (long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32;
            int flag = VerifyException.secondaryFlag();
            if (flag == 0) {
                return 48 + digit;
            }
            // Decimal digits return their offset from '0', so '7' gives 7.
            if (48 <= digit && digit <= '9') {
                return digit - 48;
            }
            // low and high hold the bounds of the range still being checked
            int low;
            int high;
            // Chars below 'A' get an empty range (low 97 above high), so they fall through to the
            // error.
            if (65 > digit) {
                low = 97;
                high = digit;
            } else {
                low = digit;
                high = 'F';
                if (keyMid >= 0) {
                    // With non-negative keyMid, 'A'-'F' map to 10-15, so 'C' gives 67 - 65 + 10 =
                    // 12.
                    if (low <= high) {
                        return digit - 65 + 10;
                    }
                    // Chars above 'F' are retried against the lowercase range starting at 'a'.
                    low = 97;
                    high = digit;
                }
            }
            // With positive keyLow, the range is first checked as 'a' to digit, then narrowed to
            // digit to 'f'.
            if (keyLow > 0) {
                if (low > high) {
                    throw new VerifyException(decrypt(-1357491990 - -24297, -1357491990 - -18547, (int) key));
                }
                low = digit;
                high = 'f';
            }
            if (low > high) {
                throw new VerifyException(decrypt(-1357491990 - -24297, -1357491990 - -18547, (int) key));
            }
            // Lowercase letters map to 10-15, so 'e' gives 101 - 97 + 10 = 14.
            return digit - 97 + 10;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Returns true only when the signature, opened with the RSA parameters, matches the encoded
     * digest of data under the context's hash and algorithm id. It returns false on any mismatch
     * or any throwable, so it never throws.
     */
    public static boolean verify(CertificateContext certificateContext, RsaSignatureParams rsaSignatureParams, byte[] data, long key, byte[] signature) {
        // Each step gets its own key, the caller's key XORed with a fixed constant, and passes it
        // as an argument to that step's reflective call.
        long resetKey = key ^ 0x61f52b1de18dL;
        long updateKey = key ^ 0x7265aa9c9fbeL;
        long cipherKey = key ^ 0x3720a1667723L;
        long initKey = key ^ 0x714c9e3efd12L;
        long finishKey = key ^ 0x525e89e0a898L;
        int finishKeyHigh = (int) (finishKey >>> 48);
        int finishKeyMid = (int) (finishKey << 16 >>> 48);
        int finishKeyLow = (int) (finishKey << 32 >>> 32);
        long processKey = key ^ 0x465e3099d10L;
        long algorithmKey = key ^ 0x14fde435855fL;
        long infoKey = key ^ 0x65d204654cceL;
        long encodeKey = key ^ 0xf41c44fa257L;
        long compareKey = key ^ 0x18f4355c362cL;
        int compareKeyHigh = (int) (compareKey >>> 48);
        int compareKeyMid = (int) (compareKey << 16 >>> 48);
        int compareKeyLow = (int) (compareKey << 32 >>> 32);
        // Zero on the normal path; the comparison branches below also depend on it.
        int flag = VerifyException.controlFlag();
        try {
            // The hash object is read from the context, so reset, update and finish all act on
            // that shared instance and the context must not be used concurrently.
            HashFunction hashFunction = (HashFunction) FieldLookup.field(-3783673409925663850L,
                    key).get(certificateContext);
            Object[] resetArgs = FieldLookup.args(resetKey);
            // Reset comes first so no earlier input on the shared hash leaks into this digest.
            Method resetMethod = FieldLookup.method(-3533568143371773714L, key);
            try {
                resetMethod.invoke(hashFunction, resetArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // Feeds the whole data array, offset 0 to data.length.
            Object[] updateArgs = FieldLookup.args(data, updateKey, 0, data.length);
            Method updateMethod = FieldLookup.method(-3533528627442631390L, key);
            try {
                updateMethod.invoke(hashFunction, updateArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // A fresh cipher per call, so no state carries over between verifications.
            PaddedCipher cipher = new PaddedCipher(cipherKey, new CipherEngine());
            // Set up with a false flag, the RSA parameters and the init key before any processing.
            Object[] initArgs = FieldLookup.args(false, rsaSignatureParams, initKey);
            Method initMethod = FieldLookup.method(-3533457323103599429L, key);
            try {
                initMethod.invoke(cipher, initArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            Object[] sizeArgs = FieldLookup.noArgs();
            // The digest size sizes the output buffer, so the buffer fits whichever hash the
            // context carries.
            Method sizeMethod = FieldLookup.method(-3533390384367561889L, key);
            int hashSize;
            try {
                hashSize = (Integer) sizeMethod.invoke(hashFunction, sizeArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            byte[] hash = new byte[hashSize];
            Object[] finishArgs = FieldLookup.args(hash, (char) finishKeyHigh, (short) finishKeyMid, 0, finishKeyLow);
            // Writes the digest into hash starting at offset 0; this must follow update and
            // precede building HashInfo.
            Method finishMethod = FieldLookup.method(-3533323134837794142L, key);
            try {
                finishMethod.invoke(hashFunction, finishArgs);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            byte[] decrypted;
            byte[] expected;
            // Failures while opening the signature or encoding the expected form return false
            // here, so malformed signatures count as a failed check rather than an error.
            try {
                Object[] processArgs = FieldLookup.args(processKey, signature, 0, signature.length);
                Method processMethod = FieldLookup.method(-3533228339836440561L, key);
                byte[] processed;
                try {
                    processed = (byte[]) processMethod.invoke(cipher, processArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                decrypted = processed;
                // Expected structure: the context's algorithm id, a NullElement read from a static
                // field, and the fresh digest.
                HashInfo hashInfo = new HashInfo(infoKey,
                        new AlgorithmDescriptor((AlgorithmId) FieldLookup.field(-3783254933921655192L,
                        key).get(certificateContext),
                        (NullElement) FieldLookup.field(-3533186428675757140L, key)
                        .get(null), algorithmKey), hash);
                // The encoding name comes from the string table through decrypt.
                Object[] encodeArgs = FieldLookup.args(decrypt(-223736490 + -(char) -14178,
                        -223736490 + -(char) -3224, (int) key), encodeKey);
                Method encodeMethod = FieldLookup.method(-3533122761127687897L, key);
                try {
                    expected = (byte[]) encodeMethod.invoke(hashInfo, encodeArgs);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            } catch (Exception e) {
                return false;
            }
            // Only two length relations go on: equal lengths, or, with a non-negative key,
            // decrypted exactly two bytes shorter than expected.
            int length = decrypted.length;
            int otherLength = expected.length;
            if (flag == 0) {
                if (length == otherLength) {
                    // Equal lengths are compared in full by a static method resolved by id, and
                    // its result is returned directly.
                    Object[] compareArgs = FieldLookup.args((char) compareKeyHigh, (short) compareKeyMid, decrypted, expected, compareKeyLow);
                    Method compareMethod = FieldLookup.method(-3564554609723994079L, key);
                    try {
                        return (Boolean) compareMethod.invoke(null, compareArgs);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                }
                length = decrypted.length;
                otherLength = flag;
                if (key >= 0L) {
                    if (otherLength != 0) {
                        return (length & 1) != 0;
                    }
                    // Sets up the shorter-form case: if decrypted.length equals expected.length -
                    // 2, the block below runs; otherwise verify returns false.
                    otherLength = expected.length - 2;
                }
            }
            // Accept an encoding that is two bytes shorter than the expected one
            if (length == otherLength) {
                // Lowers the length bytes at offsets 1 and 3 of expected by two to describe the
                // two-byte-shorter form. expected is changed in place, and an array under four
                // bytes throws and so yields false.
                expected[1] -= 2;
                expected[3] -= 2;
                // After the change, expected[3] sets the split point. Example: if it is 9, bytes
                // 0-12 are compared directly and decrypted from 13 is compared with expected from
                // 15, skipping the two missing bytes.
                int decryptedOffset = 4 + expected[3];
                int expectedOffset = decryptedOffset + 2;
                // Mismatch bits are ORed into difference, so every byte pair is checked before the
                // result is read.
                int difference = 0;
                int index = 0;
                int current = 0;
                boolean currentReady;
                while (true) {
                    // Tail pass: walks expected.length - expectedOffset pairs, decrypted offset by
                    // decryptedOffset and expected offset by expectedOffset.
                    if (index < expected.length - expectedOffset) {
                        difference |= decrypted[decryptedOffset + index] ^ expected[expectedOffset + index];
                        index++;
                        current = flag;
                        if (key < 0L) {
                            currentReady = true;
                            break;
                        }
                        if (current != 0) {
                            currentReady = false;
                            break;
                        }
                        continue;
                    }
                    // The index is reset so the head pass starts at byte 0.
                    index = 0;
                    currentReady = false;
                    break;
                }
                while (true) {
                    if (!currentReady) {
                        current = index;
                    }
                    int limit = decryptedOffset;
                    // Head pass: with a positive key, bytes 0 to decryptedOffset - 1 are compared
                    // at equal positions in both arrays.
                    if (key > 0L) {
                        if (current < limit) {
                            difference |= decrypted[index] ^ expected[index];
                            index++;
                            if (flag != 0) {
                                return false;
                            }
                            currentReady = false;
                            continue;
                        }
                        // Once the head pass is done, current carries the accumulated difference
                        // and a zero limit leads to the final test.
                        current = difference;
                        limit = flag;
                    }
                    if (limit != 0) {
                        return (current & 1) != 0;
                    }
                    // Zero difference means every compared byte matched.
                    return current == 0;
                }
            }
            // Any other length relation fails.
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Maps an algorithm name to a context holding a new hash instance and a static AlgorithmId. Up
     * to five decoded table names are tried in order and the first match wins. No match, including
     * a null name, returns null. Each call builds a fresh hash object, so contexts never share
     * hash state.
     */
    public static CertificateContext forAlgorithm(long key, String algorithm) {
        try {
            int flag = VerifyException.controlFlag();
            // equals is called on the decoded string, so a null algorithm simply fails to match.
            boolean matches = decrypt(-1999210710 - -(char) -32577, 1999210710 - 16012, (int) key).equals(algorithm);
            // On the usual path (flag 0, positive key) every guard holds and all five names are
            // tried in turn.
            if (key >= 0L && flag == 0) {
                if (matches) {
                    return new CertificateContext<>(new FirstHash(),
                            (AlgorithmId) FieldLookup.field(9068845456414940734L,
                            key).get(null));
                }
                matches = decrypt(-1999210710 - -(char) -32578, 1999210710 - 14039, (int) key).equals(algorithm);
            }
            if (key > 0L && flag == 0) {
                if (matches) {
                    return new CertificateContext<>(new SecondHash(),
                            (AlgorithmId) FieldLookup.field(9068947705817060396L,
                            key).get(null));
                }
                matches = decrypt(-1999210710 - -(char) -32571, -1999210710 - -23921, (int) key).equals(algorithm);
            }
            if (key >= 0L && flag == 0) {
                if (matches) {
                    return new CertificateContext<>(new ThirdHash(),
                            (AlgorithmId) FieldLookup.field(9068997985786144628L,
                            key).get(null));
                }
                matches = decrypt(-1999210710 - -(char) -32572, 1999210710 - 20898, (int) key).equals(algorithm);
            }
            if (key != 0L && flag == 0) {
                if (matches) {
                    return new CertificateContext<>(new FourthHash(),
                            (AlgorithmId) FieldLookup.field(9069119071420368085L,
                            key).get(null));
                }
                matches = decrypt(-1999210710 - -(char) -32573, 1999210710 - 2679, (int) key).equals(algorithm);
            }
            // Last candidate, checked without a guard, so a match here is returned whatever the
            // key and flag.
            if (matches) {
                return new CertificateContext<>(new FifthHash(),
                        (AlgorithmId) FieldLookup.field(9068047076666283948L,
                        key).get(null));
            }
            return null;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Returns a plain string from the table, decoding and caching it on first request. Later calls
     * with the same slot return the cached instance, so repeated lookups cost one array read.
     */
    private static String decrypt(int index, int keyPart, int key) {
        // The slot is the low 16 bits of index ^ key ^ constant, so callers must pass an index and
        // key that together land in 0-6; any other slot is out of bounds.
        int slot = (index ^ key ^ 0xffff8e71) & 0xffff;
        if (decodedStrings[slot] == null) {
            char[] chars = encodedStrings[slot].toCharArray();
            int seed;
            // The seed is chosen by the low 8 bits of the encoded first char; all 256 values have
            // a case.
            switch (chars[0] & 0xff) {
                case 0: seed = 189; break;
                case 1: seed = 42; break;
                case 2: seed = 23; break;
                case 3: seed = 96; break;
                case 4: seed = 121; break;
                case 5: seed = 12; break;
                case 6: seed = 105; break;
                case 7: seed = 192; break;
                case 8: seed = 161; break;
                case 9: seed = 45; break;
                case 10: seed = 172; break;
                case 11: seed = 50; break;
                case 12: seed = 178; break;
                case 13: seed = 171; break;
                case 14: seed = 31; break;
                case 15: seed = 165; break;
                case 16: seed = 2; break;
                case 17: seed = 60; break;
                case 18: seed = 41; break;
                case 19: seed = 4; break;
                case 20: seed = 104; break;
                case 21: seed = 3; break;
                case 22: seed = 0; break;
                case 23: seed = 19; break;
                case 24: seed = 129; break;
                case 25: seed = 232; break;
                case 26: seed = 243; break;
                case 27: seed = 138; break;
                case 28: seed = 118; break;
                case 29: seed = 67; break;
                case 30: seed = 245; break;
                case 31: seed = 148; break;
                case 32: seed = 214; break;
                case 33: seed = 219; break;
                case 34: seed = 135; break;
                case 35: seed = 191; break;
                case 36: seed = 196; break;
                case 37: seed = 162; break;
                case 38: seed = 212; break;
                case 39: seed = 163; break;
                case 40: seed = 17; break;
                case 41: seed = 169; break;
                case 42: seed = 247; break;
                case 43: seed = 113; break;
                case 44: seed = 218; break;
                case 45: seed = 226; break;
                case 46: seed = 28; break;
                case 47: seed = 94; break;
                case 48: seed = 181; break;
                case 49: seed = 109; break;
                case 50: seed = 199; break;
                case 51: seed = 193; break;
                case 52: seed = 20; break;
                case 53: seed = 33; break;
                case 54: seed = 107; break;
                case 55: seed = 157; break;
                case 56: seed = 72; break;
                case 57: seed = 125; break;
                case 58: seed = 141; break;
                case 59: seed = 39; break;
                case 60: seed = 47; break;
                case 61: seed = 40; break;
                case 62: seed = 242; break;
                case 63: seed = 14; break;
                case 64: seed = 147; break;
                case 65: seed = 22; break;
                case 66: seed = 110; break;
                case 67: seed = 221; break;
                case 68: seed = 26; break;
                case 69: seed = 82; break;
                case 70: seed = 61; break;
                case 71: seed = 237; break;
                case 72: seed = 15; break;
                case 73: seed = 127; break;
                case 74: seed = 117; break;
                case 75: seed = 11; break;
                case 76: seed = 233; break;
                case 77: seed = 29; break;
                case 78: seed = 209; break;
                case 79: seed = 43; break;
                case 80: seed = 153; break;
                case 81: seed = 75; break;
                case 82: seed = 64; break;
                case 83: seed = 10; break;
                case 84: seed = 241; break;
                case 85: seed = 25; break;
                case 86: seed = 203; break;
                case 87: seed = 224; break;
                case 88: seed = 52; break;
                case 89: seed = 37; break;
                case 90: seed = 175; break;
                case 91: seed = 38; break;
                case 92: seed = 120; break;
                case 93: seed = 73; break;
                case 94: seed = 244; break;
                case 95: seed = 99; break;
                case 96: seed = 65; break;
                case 97: seed = 32; break;
                case 98: seed = 170; break;
                case 99: seed = 126; break;
                case 100: seed = 36; break;
                case 101: seed = 24; break;
                case 102: seed = 150; break;
                case 103: seed = 154; break;
                case 104: seed = 251; break;
                case 105: seed = 18; break;
                case 106: seed = 133; break;
                case 107: seed = 216; break;
                case 108: seed = 188; break;
                case 109: seed = 21; break;
                case 110: seed = 176; break;
                case 111: seed = 223; break;
                case 112: seed = 30; break;
                case 113: seed = 210; break;
                case 114: seed = 57; break;
                case 115: seed = 71; break;
                case 116: seed = 79; break;
                case 117: seed = 13; break;
                case 118: seed = 234; break;
                case 119: seed = 164; break;
                case 120: seed = 146; break;
                case 121: seed = 98; break;
                case 122: seed = 211; break;
                case 123: seed = 246; break;
                case 124: seed = 124; break;
                case 125: seed = 119; break;
                case 126: seed = 101; break;
                case 127: seed = 93; break;
                case 128: seed = 202; break;
                case 129: seed = 217; break;
                case 130: seed = 136; break;
                case 131: seed = 100; break;
                case 132: seed = 111; break;
                case 133: seed = 183; break;
                case 134: seed = 49; break;
                case 135: seed = 144; break;
                case 136: seed = 229; break;
                case 137: seed = 177; break;
                case 138: seed = 8; break;
                case 139: seed = 84; break;
                case 140: seed = 83; break;
                case 141: seed = 225; break;
                case 142: seed = 89; break;
                case 143: seed = 159; break;
                case 144: seed = 187; break;
                case 145: seed = 35; break;
                case 146: seed = 222; break;
                case 147: seed = 48; break;
                case 148: seed = 194; break;
                case 149: seed = 190; break;
                case 150: seed = 58; break;
                case 151: seed = 77; break;
                case 152: seed = 152; break;
                case 153: seed = 231; break;
                case 154: seed = 7; break;
                case 155: seed = 44; break;
                case 156: seed = 116; break;
                case 157: seed = 200; break;
                case 158: seed = 27; break;
                case 159: seed = 51; break;
                case 160: seed = 74; break;
                case 161: seed = 90; break;
                case 162: seed = 16; break;
                case 163: seed = 81; break;
                case 164: seed = 140; break;
                case 165: seed = 108; break;
                case 166: seed = 131; break;
                case 167: seed = 97; break;
                case 168: seed = 88; break;
                case 169: seed = 182; break;
                case 170: seed = 167; break;
                case 171: seed = 137; break;
                case 172: seed = 80; break;
                case 173: seed = 56; break;
                case 174: seed = 63; break;
                case 175: seed = 207; break;
                case 176: seed = 130; break;
                case 177: seed = 249; break;
                case 178: seed = 134; break;
                case 179: seed = 53; break;
                case 180: seed = 228; break;
                case 181: seed = 206; break;
                case 182: seed = 240; break;
                case 183: seed = 6; break;
                case 184: seed = 145; break;
                case 185: seed = 235; break;
                case 186: seed = 102; break;
                case 187: seed = 139; break;
                case 188: seed = 254; break;
                case 189: seed = 213; break;
                case 190: seed = 95; break;
                case 191: seed = 76; break;
                case 192: seed = 46; break;
                case 193: seed = 160; break;
                case 194: seed = 155; break;
                case 195: seed = 1; break;
                case 196: seed = 236; break;
                case 197: seed = 85; break;
                case 198: seed = 230; break;
                case 199: seed = 173; break;
                case 200: seed = 250; break;
                case 201: seed = 114; break;
                case 202: seed = 68; break;
                case 203: seed = 86; break;
                case 204: seed = 252; break;
                case 205: seed = 174; break;
                case 206: seed = 128; break;
                case 207: seed = 204; break;
                case 208: seed = 197; break;
                case 209: seed = 156; break;
                case 210: seed = 195; break;
                case 211: seed = 123; break;
                case 212: seed = 115; break;
                case 213: seed = 239; break;
                case 214: seed = 92; break;
                case 215: seed = 186; break;
                case 216: seed = 69; break;
                case 217: seed = 143; break;
                case 218: seed = 66; break;
                case 219: seed = 70; break;
                case 220: seed = 255; break;
                case 221: seed = 34; break;
                case 222: seed = 208; break;
                case 223: seed = 168; break;
                case 224: seed = 142; break;
                case 225: seed = 5; break;
                case 226: seed = 185; break;
                case 227: seed = 54; break;
                case 228: seed = 215; break;
                case 229: seed = 198; break;
                case 230: seed = 59; break;
                case 231: seed = 106; break;
                case 232: seed = 179; break;
                case 233: seed = 220; break;
                case 234: seed = 166; break;
                case 235: seed = 201; break;
                case 236: seed = 184; break;
                case 237: seed = 9; break;
                case 238: seed = 122; break;
                case 239: seed = 180; break;
                case 240: seed = 227; break;
                case 241: seed = 55; break;
                case 242: seed = 253; break;
                case 243: seed = 132; break;
                case 244: seed = 205; break;
                case 245: seed = 248; break;
                case 246: seed = 158; break;
                case 247: seed = 62; break;
                case 248: seed = 78; break;
                case 249: seed = 87; break;
                case 250: seed = 112; break;
                case 251: seed = 103; break;
                case 252: seed = 149; break;
                case 253: seed = 91; break;
                case 254: seed = 151; break;
                default: seed = 238; break;
            }
            int combined = keyPart ^ key;
            // Starting key for even positions: the low byte of keyPart ^ key minus the seed,
            // wrapped into 0-255. Example: byte 16 with seed 40 gives -24, then 232.
            int evenKey = (combined & 0xff) - seed;
            if (evenKey < 0) {
                evenKey += 256;
            }
            // Starting key for odd positions: the second byte of the same value, wrapped the same
            // way.
            int oddKey = ((combined & 0xffff) >>> 8) - seed;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                if (i % 2 == 0) {
                    chars[i] = (char) (c ^ evenKey);
                    // After each even char, the key is rotated right three bits within a byte and
                    // XORed with the decoded char, so each char depends on all earlier decoded
                    // chars at even positions. Example: key 1 rotates to 32.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    // Odd positions run their own key chain in the same way, independent of the
                    // even chain.
                    chars[i] = (char) (c ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            // Interned so equal strings from different slots or sources share one instance.
            decodedStrings[slot] = new String(chars).intern();
        }
        return decodedStrings[slot];
    }

    /**
     * Rethrows any throwable without wrapping. T is inferred as RuntimeException at the throw
     * rethrow(...) call sites, so checked exceptions pass without a throws clause. The method
     * never returns normally, and the declared return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
