/*
 * Checks an encoded X.509 certificate against a root certificate, extra certificate bytes and CRL
 * data, and returns a result object from a looked-up factory on success or throws DecodeException
 * on failure. Nearly every library call goes through FieldLookup, which turns a numeric key plus
 * the caller's long l into a Method or Field. Each InvocationTargetException is unwrapped so the
 * real cause propagates. validateCertificate builds and validates a PKIX path, then re-checks each
 * signature link up to the root, runs an extra Supplier check on RSA keys and checks revocation.
 * String arguments come from decodeString, which lazily decodes a table filled by the static
 * initializer, and a shared static int[] state decides which branches run.
 */
package com.jetbrains.certificate;

import com.jetbrains.verify.CertificateContext;
import com.jetbrains.codeWithMe.model.FieldLookup;
import com.intellij.ide.registry.ApplicationContext;
import com.intellij.transport.core.keys.CryptoException;
import com.jetbrains.verify.ReflectiveBox;
import com.jetbrains.security.verify.crypto.params.rsa.keys.RsaSignatureParams;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Instances carry only a CertificateContext; the string tables, the decode cache and the
 * branch-selecting state are static, so all instances and threads share them.
 */
public class CertificateValidator {
    private final CertificateContext context;

    /**
     * Shared branch selector: many checks in this class take their main path only while this array
     * is non-null. The static initializer sets it to a fresh five-element array, and a successful
     * validateCertificate may replace it with a fresh three-element array; its contents are never
     * read here, only whether it is null.
     */
    private static int[] state;

    /**
     * Eight packed entries filled once by the static initializer; decodeString picks one by an
     * index computed from its arguments and decodes it on first use.
     */
    private static final String[] encodedStrings;

    /**
     * Cache parallel to encodedStrings with the same eight slots; a null slot means that entry has
     * not been decoded yet, and a filled slot is returned as is on later calls.
     */
    private static final String[] decodedStrings;

    static {
        // Receives the chunks in the order they are cut from the two sources. It has room for
        // eight, so a ninth chunk would throw ArrayIndexOutOfBoundsException before the arrays are
        // published.
        String[] strings = new String[8];
        int i = 0;
        // s is the packed source currently being split and length is its size; both are replaced
        // once when the first source runs out and the second one begins.
        String s = "";
        int length = "".length();

        // Publishing a fresh non-null array before any decoding means getState returns non-null
        // from class initialization onward, unless setState is later called with null, which flips
        // every state check in this class to its other branch.
        int[] stateArray = new int[5];
        char c1 = 5;
        setState(stateArray);

        // Cursor into s that starts one before the first position, because each chunk is located
        // by a pre-increment followed by substring(i1, i1 + c1).
        int i1 = -1;

        label:
        while (true) {
            // XOR base for chunks of the first source; chunks of the second source use 126, which
            // is set just before each of them is cut.
            int i2 = 116;

            i1++;
            // Cuts the next chunk. The first chunk of each source has a fixed length (5 for the
            // first source, 80 for the second); every later chunk is preceded by one char that
            // holds its own length, read into c1 after the previous chunk ends.
            String s1 = s.substring(i1, i1 + c1);

            // Chooses how a finished chunk is stored: -1 routes it to the default case (first
            // source), 0 routes it to case 0 (second source). It is copied into i4 before the
            // switch reads it.
            int i3 = -1;

            while (true) {
                int i4 = i3, i5 = i3;

                char[] cs = s1.toCharArray();
                int i6 = 0;
                int i7 = cs.length;
                char[] cs1 = cs;
                int i8 = i2;

                int i9;
                // A chunk longer than one char starts with the completion test, a one-char chunk
                // starts by decoding index 0; either way the loop below then alternates one
                // decoded char with one test of whether i6 has reached the chunk length.
                if (i7 <= 1) {
                    i9 = 0;
                } else {
                    i9 = 1;
                }

                for (; ; ) {
                    if (i9 != 0) {
                        int i10 = i7, i11;
                        char[] cs2 = cs1;

                        i11 = i8;
                        i7 = i10;
                        // The chunk is complete once the count of decoded chars i6 reaches its
                        // length i10, and only then is it turned into a string and stored.
                        if (i10 <= i6) {
                            // Interning makes each decoded chunk share identity with any equal
                            // string literal in the JVM.
                            String s2 = new String(cs1).intern();

                            int i12 = i7;

                            // The two cases differ only in what happens when their source is
                            // exhausted: case 0 publishes both arrays and leaves the initializer,
                            // while the default case switches to the second source.
                            switch (i4) {
                                case 0:
                                    strings[i++] = s2;
                                    // Advancing by c1 lands on the char holding the next chunk's
                                    // length; reading it into c1 lets the next substring cut
                                    // exactly that many chars after it.
                                    if ((i1 += c1) < length) {
                                        c1 = s.charAt(i1);
                                        break;
                                    }
                                    // The strings array is published only after the final chunk of
                                    // the second source has been stored, so encodedStrings never
                                    // points at a partially filled table built by this loop.
                                    encodedStrings = strings;

                                    // The cache gets the same eight slots as encodedStrings, so
                                    // any index valid for one is valid for the other.
                                    decodedStrings = new String[8];

                                    break label;

                                default:
                                    // First-source chunks return to the top of the outer loop,
                                    // which resets the XOR base to 116 and cuts the next chunk.
                                    strings[i++] = s2;
                                    if ((i1 += c1) < length) {
                                        c1 = s.charAt(i1);
                                        continue label;
                                    }

                                    // First source exhausted: the cursor and source are reset so
                                    // that the shared code below cuts the first 80-char chunk of
                                    // the second source, and i3 = 0 sends that chunk and its
                                    // successors to case 0.
                                    s = "";
                                    length = "".length();
                                    c1 = 80;
                                    i1 = -1;
                                    break;
                            }

                            // Both second-source continuations reach this code: after a case 0
                            // break, or after the switch to the second source, the base becomes
                            // 126, the next chunk is cut and control returns to the inner loop
                            // with i3 = 0.
                            i2 = 126;
                            i1++;
                            s1 = s.substring(i1, i1 + c1);
                            i3 = 0;

                            break;
                        }

                        i9 = 0;
                    } else {
                        int i10 = i8, i11;
                        char[] cs2 = cs1;

                        for (i11 = i6; ; ) {
                            char[] cs3 = cs2;
                            int i12 = i11;

                            i11 = i10;

                            char c2 = cs2[i12];
                            int i13;
                            // Per-position constant chosen by index modulo 7 and combined with the
                            // source base. For example, index 8 gives 8 % 7 = 1 and constant 84,
                            // so the XOR key is 116 ^ 84 = 32 for the first source and 126 ^ 84 =
                            // 42 for the second.
                            switch (i6 % 7) {
                                case 0:
                                    i13 = 37;
                                    break;

                                case 1:
                                    i13 = 84;
                                    break;

                                case 2:
                                    i13 = 96;
                                    break;

                                case 3:
                                    i13 = 43;
                                    break;

                                case 4:
                                    i13 = 95;
                                    break;

                                case 5:
                                    i13 = 81;
                                    break;

                                default:
                                    i13 = 79;
                                    break;
                            }

                            // cs3, cs2 and cs1 all alias the chunk's own char array, and i11
                            // equals the base i8 here, so each char is decoded in place with the
                            // key base ^ constant.
                            cs3[i12] = (char) (c2 ^ (i11 ^ i13));
                            i6++;

                            // The base is 116 or 126, never zero, so each decoded char hands
                            // control back to the completion test rather than decoding the next
                            // char directly.
                            if (i8 != 0) {
                                i9 = 1;
                                break;
                            }

                            i10 = i8;
                            cs2 = cs1;
                            i11 = i8;
                        }
                    }
                }
            }
        }

    }

    public CertificateValidator(CertificateContext context) {
        this.context = context;
    }

    /**
     * Produces a Certificate without direct calls. A static method is looked up by key and l and
     * invoked with a decoded string to get a factory object. A field of this is then read, and a
     * byte[] field of that object supplies the bytes. A second looked-up method, invoked on the
     * factory with a ByteArrayInputStream over those bytes, yields the result. The same l feeds
     * every lookup and decodeString, so these constants are paired with the caller's l. Any
     * failure, including unwrapped target exceptions, leaves unchecked through rethrow.
     */
    @NotNull
    protected Object readCertificate(long l) throws Exception {
        try {
            Object[] factoryArgs = FieldLookup.args(decodeString(-1326690540 - -(char) -4614, -1326559470 + -(char) -2060, (int) l));
            Method getFactory = FieldLookup.method(-8697570139915401961L, l);
            Object certFactory;
            try {
                // Invoking with a null receiver requires the looked-up method to be static;
                // unwrapping InvocationTargetException makes callers see the factory's own
                // exception instead of the reflection wrapper.
                certFactory = getFactory.invoke(null, factoryArgs);
            } catch (InvocationTargetException invocation) {
                throw invocation.getTargetException();
            }
            Object in = FieldLookup.field(-8697724522007799679L, l).get(this);
            // The inner field must hold a byte[]: a null value makes the ByteArrayInputStream
            // constructor throw NullPointerException, and another type fails the cast with
            // ClassCastException.
            Object[] certificateArgs = FieldLookup.args(new ByteArrayInputStream((byte[]) FieldLookup.field(-8808051886917780184L, l).get(in)));
            Method generateCertificate = FieldLookup.method(-8697396708007973365L, l);
            try {
                // The cast requires the parsed object to be a java.security.cert.Certificate,
                // otherwise ClassCastException propagates through the outer handler.
                return (Certificate) generateCertificate.invoke(certFactory, certificateArgs);
            } catch (InvocationTargetException invocation) {
                throw invocation.getTargetException();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns the looked-up result object when the path builds and validates, every link's
     * signature checks out, every RSA key passes its Supplier check and no certificate in the set
     * is revoked by any CRL. Every other outcome ends in an exception: DecodeException with an
     * optional numeric error-code suffix, ParseException2 when revocation is found, or the
     * underlying cause. The encoded bytes must be one X.509 certificate, every trustStore element
     * must be a byte[], and lenient skips applying a value read from the certificate to the PKIX
     * parameters.
     */
    @NotNull
    public final Object validateCertificate(long l, byte[] encoded, Collection trustStore, boolean lenient) throws Exception {
        try {
            // Five per-purpose keys, each l XORed with its own constant. They are passed as
            // arguments to the root reader, the context lookup, RsaSignatureParams, the RSA
            // verifier and the result factory, while the FieldLookup lookups themselves use the
            // raw l.
            long rootKey = l ^ 0xe379bf16c7L;
            long contextKey = l ^ 0xd394184eb2bL;
            long paramsKey = l ^ 0x311807006cc4L;
            long verifyKey = l ^ 0x328e3bfb5879L;
            long resultKey = l ^ 0x60ee909afd9fL;
            // One CertificateFactory, obtained from a static lookup with a decoded type string,
            // parses the CRL data, the target certificate and every trust-store entry.
            Object[] factoryArgs = FieldLookup.args(decodeString(-917358930 - 2790, -917358930 - 9624, (int) l));
            Method getFactory = FieldLookup.method(-7959260317023513648L, l);
            CertificateFactory factory;
            try {
                factory = (CertificateFactory) getFactory.invoke(null, factoryArgs);
            } catch (InvocationTargetException invocation) {
                throw invocation.getTargetException();
            }

            // The state reference is captured once; all later null checks read this snapshot, so a
            // setState call made while validation is running does not change which branches this
            // call takes.
            int[] stateSnapshot = getState();
            // CRL bytes are read indirectly: a field of this yields a holder, and a byte[] field
            // of the holder is parsed into a Collection whose elements are later cast to CRL.
            Object holder = FieldLookup.field(-7958853115783262650L, l).get(this);
            Object[] crlArgs = FieldLookup.args(new ByteArrayInputStream((byte[]) FieldLookup.field(-7852554675371880943L, l).get(holder)));
            Method generateCrls = FieldLookup.method(-7959155056740205467L, l);
            Collection crls;
            try {
                crls = (Collection) generateCrls.invoke(factory, crlArgs);
            } catch (InvocationTargetException invocation) {
                throw invocation.getTargetException();
            }
            // The target certificate is parsed outside the inner try that maps exceptions to error
            // code 2, so malformed bytes propagate as the parser's exception through rethrow
            // instead of producing DecodeException.
            Object[] certificateArgs = FieldLookup.args(new ByteArrayInputStream(encoded));
            Method generateCertificate = FieldLookup.method(-7959088536513709876L, l);
            X509Certificate certificate;
            try {
                certificate = (X509Certificate) generateCertificate.invoke(factory, certificateArgs);
            } catch (InvocationTargetException invocation) {
                throw invocation.getTargetException();
            }
            // Collects the target and each trust-store certificate. It feeds the CertStore given
            // to the path builder and, later, the CRL revocation loop; the root certificate is not
            // added, so the root is never tested against the CRLs. Being a HashSet, equal
            // certificates are stored once.
            Set bothCerts = new HashSet<>();
            bothCerts.add(certificate);
            // Defaults for the outcome: valid stays false unless the path validates, and errorCode
            // stays 0 unless the RSA Supplier check rejects a key (1) or an exception escapes the
            // path-checking code (2).
            boolean valid = false;
            int errorCode = 0;
            int[] castedState = stateSnapshot;
            try {
                // The root certificate comes from a looked-up instance method on this called with
                // rootKey; it becomes the single trust anchor and also the last link of the
                // signature walk.
                Object[] rootArgs = FieldLookup.args(rootKey);
                Method readRoot = FieldLookup.method(-7958804257332855124L, l);
                X509Certificate rootCertificate;
                try {
                    rootCertificate = (X509Certificate) readRoot.invoke(this, rootArgs);
                } catch (InvocationTargetException invocation) {
                    throw invocation.getTargetException();
                }
                // The selector is set to the target certificate, so the builder must produce a
                // path that ends in exactly that certificate.
                X509CertSelector selector = new X509CertSelector();
                Object[] selectorArgs = FieldLookup.args(certificate);
                Method setCertificate = FieldLookup.method(-7959056721281564879L, l);
                try {
                    setCertificate.invoke(selector, selectorArgs);
                } catch (InvocationTargetException invocation) {
                    throw invocation.getTargetException();
                }
                // One trust anchor built from the root with null name constraints; the path
                // builder cannot anchor at any other certificate.
                PKIXBuilderParameters pkix = new PKIXBuilderParameters(Collections.singleton(new TrustAnchor(rootCertificate, null)), selector);

                // With positive l and non-null state, a looked-up setter is first called on the
                // PKIX parameters with false. Then, unless lenient, a no-argument method on the
                // target certificate supplies a value that a second looked-up method applies to
                // the parameters; lenient skips that step. With non-positive l the state snapshot
                // itself is applied instead, and with null state the value is read from the
                // certificate without calling the setter. The nested labels stand in for this
                // if/else chain.
                configured: {
                    PKIXBuilderParameters target;
                    Object option;
                    applyOption: {
                        resolveOption: {
                            Exception failure;
                            try {
                                target = pkix;
                                option = castedState;
                                if (l <= 0L) {
                                    break applyOption;
                                }
                                if (option == null) {
                                    break resolveOption;
                                }
                                try {
                                    Object[] flagArgs = FieldLookup.args(false);
                                    Method setFlag = FieldLookup.method(-7959528322852143039L, l);
                                    try {
                                        setFlag.invoke(target, flagArgs);
                                    } catch (InvocationTargetException invocation) {
                                        throw invocation.getTargetException();
                                    }
                                    // Only the non-lenient case reaches the value read from the
                                    // certificate; breaking out of configured leaves the PKIX
                                    // parameters with just the setter call applied.
                                    if (!lenient) {
                                        target = pkix;
                                        break resolveOption;
                                    }
                                    break configured;
                                } catch (Exception caught) {
                                    failure = caught;
                                }
                            } catch (Exception caught) {
                                try {
                                    throw wrapException(caught);
                                } catch (Exception rethrown) {
                                    failure = rethrown;
                                }
                            }
                            // Any exception from the setter is rethrown here and lands in the
                            // outer handler that records error code 2.
                            throw wrapException(failure);
                        }
                        Object[] optionArgs = FieldLookup.noArgs();
                        Method readOption = FieldLookup.method(-7959442021240569940L, l);
                        try {
                            option = readOption.invoke(certificate, optionArgs);
                        } catch (InvocationTargetException invocation) {
                            throw invocation.getTargetException();
                        }
                    }
                    Object[] applyArgs = FieldLookup.args(option);
                    Method applyMethod = FieldLookup.method(-7959347850692927988L, l);
                    try {
                        applyMethod.invoke(target, applyArgs);
                    } catch (InvocationTargetException invocation) {
                        throw invocation.getTargetException();
                    }
                }

                // Each trust-store element is cast to byte[] and parsed with the same looked-up
                // method used for the target certificate, then added to bothCerts. With positive l
                // and non-null state, continue collect moves to the next element, so the store and
                // builder below are created only once the iterator is exhausted. An empty store
                // yields a CertStore holding only the target, and a null trustStore throws
                // NullPointerException here, which becomes error code 2.
                Iterator iterator = trustStore.iterator();
                collect:
                while (true) {
                    Object builder;
                    builderReady: {
                        storeAdded: {
                            if (iterator.hasNext()) {
                                byte[] trustedCert = (byte[]) iterator.next();
                                do {
                                    try {
                                        Object[] trustedArgs = FieldLookup.args(new ByteArrayInputStream(trustedCert));
                                        Method generateTrusted = FieldLookup.method(-7959088536513709876L, l);
                                        Certificate intermediate;
                                        try {
                                            intermediate = (Certificate) generateTrusted.invoke(factory, trustedArgs);
                                        } catch (InvocationTargetException invocation) {
                                            throw invocation.getTargetException();
                                        }
                                        bothCerts.add(intermediate);
                                        builder = castedState;
                                        if (l <= 0L) {
                                            break builderReady;
                                        }
                                        if (builder == null) {
                                            break storeAdded;
                                        }
                                        if (castedState != null) {
                                            continue collect;
                                        }
                                    } catch (Exception caught) {
                                        throw wrapException(caught);
                                    }
                                } while (l <= 0L);
                            }
                            // The CertStore is created from a static lookup with a decoded type
                            // string and CollectionCertStoreParameters over bothCerts, then added
                            // to the PKIX parameters so the builder can find intermediate
                            // certificates in it.
                            Object[] storeArgs = FieldLookup.args(decodeString(-917358930 - 2787, -917358930 - -4554, (int) l),
                                    new CollectionCertStoreParameters(bothCerts));
                            Method getStore = FieldLookup.method(-7958729638282407147L, l);
                            Object store;
                            try {
                                store = getStore.invoke(null, storeArgs);
                            } catch (InvocationTargetException invocation) {
                                throw invocation.getTargetException();
                            }
                            Object[] addStoreArgs = FieldLookup.args(store);
                            Method addCertStore = FieldLookup.method(-7959300622472095642L, l);
                            try {
                                addCertStore.invoke(pkix, addStoreArgs);
                            } catch (InvocationTargetException invocation) {
                                throw invocation.getTargetException();
                            }
                        }
                        // The path builder comes from a static lookup with a decoded algorithm
                        // string. Building and reading the CertPath happen inside the outer try,
                        // so a build failure becomes error code 2.
                        Object[] builderArgs = FieldLookup.args(decodeString(-917358930 - 2788, -917358930 - 5341, (int) l));
                        Method getBuilder = FieldLookup.method(-7958114301680507631L, l);
                        try {
                            builder = getBuilder.invoke(null, builderArgs);
                        } catch (InvocationTargetException invocation) {
                            throw invocation.getTargetException();
                        }
                    }
                    Object[] buildArgs = FieldLookup.args(pkix);
                    Method build = FieldLookup.method(-7958674546328890307L, l);
                    Object result;
                    try {
                        result = build.invoke(builder, buildArgs);
                    } catch (InvocationTargetException invocation) {
                        throw invocation.getTargetException();
                    }
                    Object[] pathArgs = FieldLookup.noArgs();
                    Method getCertPath = FieldLookup.method(-7958565182921386304L, l);
                    CertPath path;
                    try {
                        path = (CertPath) getCertPath.invoke(result, pathArgs);
                    } catch (InvocationTargetException invocation) {
                        throw invocation.getTargetException();
                    }
                    Exception validationError;
                    // A validator is obtained by a static lookup with a decoded algorithm string
                    // and then run on the built path with the same PKIX parameters; a non-null
                    // result counts as valid. Any exception in these steps is stored in
                    // validationError and the block is left, after which the error is thrown and
                    // mapped to error code 2. A null path with positive l takes the unlabeled
                    // break, which exits the collect loop itself, skipping validation with valid
                    // still false.
                    validated: {
                        boolean pathValid;
                        try {
                            Object validator = path;
                            if (l > 0L) {
                                if (validator == null) {
                                    break;
                                }
                                try {
                                    Object[] validatorArgs = FieldLookup.args(decodeString(-917358930 - 2785, -917358930 - -11161, (int) l));
                                    Method getValidator = FieldLookup.method(-7958070673183896961L, l);
                                    try {
                                        validator = getValidator.invoke(null, validatorArgs);
                                    } catch (InvocationTargetException invocation) {
                                        throw invocation.getTargetException();
                                    }
                                } catch (Exception caught) {
                                    validationError = caught;
                                    break validated;
                                }
                            }
                            try {
                                Object[] validateArgs = FieldLookup.args(path, pkix);
                                Method validate = FieldLookup.method(-7958521454384438046L, l);
                                try {
                                    pathValid = (CertPathValidatorResult) validate.invoke(validator, validateArgs) != null;
                                } catch (InvocationTargetException invocation) {
                                    throw invocation.getTargetException();
                                }
                            } catch (Exception caught) {
                                validationError = caught;
                                break validated;
                            }
                        } catch (Exception caught) {
                            try {
                                throw wrapException(caught);
                            } catch (Exception rethrown) {
                                validationError = rethrown;
                                break validated;
                            }
                        }
                        // valid starts as the path-validation outcome, and the signature walk
                        // below can only lower it by rejecting a link.
                        valid = pathValid;
                        Object[] certificatesArgs = FieldLookup.noArgs();
                        Method getCertificates = FieldLookup.method(-7958435760916259568L, l);
                        List list;
                        try {
                            // The looked-up no-argument method on the path must return a List;
                            // with non-null state a null list takes the unlabeled break out of the
                            // collect loop, skipping the walk and keeping the path-validation
                            // result.
                            list = (List) getCertificates.invoke(path, certificatesArgs);
                        } catch (InvocationTargetException invocation) {
                            throw invocation.getTargetException();
                        }

                        List checkedList;
                        try {
                            checkedList = list;
                            if (castedState != null) {
                                if (checkedList == null) {
                                    break;
                                }
                                checkedList = list;
                            }
                        } catch (Exception caught) {
                            throw wrapException(caught);
                        }
                        // An empty certificate list skips the walk entirely, so valid stays as the
                        // path validator reported it.
                        if (!checkedList.isEmpty()) {
                            // The root is appended so that its key checks the last path
                            // certificate. For example, a path [leaf, mid] becomes [leaf, mid,
                            // root]: the first step only records leaf, the second verifies leaf
                            // with mid's key, and the third verifies mid with the root's key. The
                            // root's own signature is never checked.
                            List chain = new ArrayList<>(list);
                            chain.add(rootCertificate);

                            // Holds the certificate whose signature the next element's public key
                            // must verify; it starts null so the first element is recorded rather
                            // than checked.
                            X509Certificate cert = null;
                            Iterator iter2 = chain.iterator();

                            int[] loopState;
                            // Walks the chain pairwise while the state snapshot is non-null,
                            // stopping early at the first rejected link.
                            do {
                                if (!iter2.hasNext()) {
                                    break;
                                }
                                Certificate element = (Certificate) iter2.next();
                                X509Certificate issuer = (X509Certificate) X509Certificate.class.cast(element);
                                stepDone: {
                                    Object keySource;
                                    InvocationTargetException keyError;
                                    keyResolved: {
                                        fetchKey: {
                                            Exception pending;
                                            useIssuer: {
                                                firstCertificate: {
                                                    Exception failure;
                                                    try {
                                                        // With non-positive l or null state, this unlabeled
                                                        // break exits the walk at once. Otherwise a null
                                                        // cert marks the first element, which becomes cert
                                                        // with no check, while every later element goes on
                                                        // to supply the key that checks the previous one.
                                                        if (l <= 0L || castedState == null) {
                                                            break;
                                                        }
                                                        try {
                                                            keySource = cert;
                                                            if (l > 0L) {
                                                                if (castedState != null) {
                                                                    if (keySource == null) {
                                                                        break firstCertificate;
                                                                    }
                                                                    break useIssuer;
                                                                }
                                                                break fetchKey;
                                                            }
                                                            break keyResolved;
                                                        } catch (Exception caught) {
                                                            failure = caught;
                                                        }
                                                    } catch (Exception caught) {
                                                        try {
                                                            throw wrapException(caught);
                                                        } catch (Exception rethrown) {
                                                            failure = rethrown;
                                                        }
                                                    }
                                                    throw wrapException(failure);
                                                }
                                                // The first element becomes the subject for the next
                                                // step; with non-null state the rest of this
                                                // iteration, including key and signature checks, is
                                                // skipped.
                                                cert = issuer;
                                                try {
                                                    loopState = castedState;
                                                    if (l < 0L) {
                                                        continue;
                                                    }
                                                    if (loopState != null) {
                                                        break stepDone;
                                                    }
                                                } catch (Exception caught) {
                                                    pending = caught;
                                                    throw wrapException(pending);
                                                }
                                            }
                                            try {
                                                // For later elements the key comes from the current
                                                // element, the issuer of the previously recorded
                                                // certificate, through a looked-up no-argument
                                                // method whose result must be a PublicKey.
                                                keySource = issuer;
                                                break fetchKey;
                                            } catch (Exception caught) {
                                                pending = caught;
                                            }
                                            throw wrapException(pending);
                                        }
                                        Object[] keyArgs = FieldLookup.noArgs();
                                        Method getPublicKey = FieldLookup.method(-8049823113464277626L, l);
                                        try {
                                            keySource = getPublicKey.invoke(keySource, keyArgs);
                                        } catch (InvocationTargetException invocation) {
                                            keyError = invocation;
                                            throw keyError.getTargetException();
                                        }
                                    }
                                    PublicKey publicKey;
                                    try {
                                        if (false) {
                                            throw (InvocationTargetException) null;
                                        }
                                        publicKey = (PublicKey) keySource;
                                    } catch (InvocationTargetException invocation) {
                                        keyError = invocation;
                                        throw keyError.getTargetException();
                                    }
                                    Object[] algorithmArgs = FieldLookup.noArgs();
                                    // The algorithm name is read from the subject certificate, not
                                    // from the issuer, and drives both the context lookup and the
                                    // generic Signature path.
                                    Method getSigAlgName = FieldLookup.method(-7957977551338129537L, l);
                                    String sigAlgName;
                                    try {
                                        sigAlgName = (String) getSigAlgName.invoke(cert, algorithmArgs);
                                    } catch (InvocationTargetException invocation) {
                                        throw invocation.getTargetException();
                                    }
                                    // A static lookup keyed by contextKey and the algorithm name
                                    // yields a CertificateContext, which may be null; null sends
                                    // the link to the generic Signature check.
                                    Object[] contextArgs = FieldLookup.args(contextKey, sigAlgName);
                                    Method findContext = FieldLookup.method(-7953711596470814333L, l);
                                    CertificateContext certContext;
                                    try {
                                        certContext = (CertificateContext) findContext.invoke(null, contextArgs);
                                    } catch (InvocationTargetException invocation) {
                                        throw invocation.getTargetException();
                                    }

                                    // With a non-null context and an RSA key, the subject's
                                    // to-be-signed bytes and signature bytes go to a looked-up
                                    // static verifier. It receives RsaSignatureParams built from
                                    // the issuer key's modulus and exponent and the derived keys,
                                    // and its Boolean result becomes valid. A null context or a
                                    // non-RSA key instead uses a Signature object for the
                                    // algorithm name, initialised for verification with the issuer
                                    // key and fed the to-be-signed bytes. Its verify result
                                    // becomes valid.
                                    signatureChecked: {
                                        Object signatureSource;
                                        InvocationTargetException signatureError;
                                        signatureReady: {
                                            genericSignature: {
                                                boolean checkSignature;
                                                rsaChecked: {
                                                    Exception failure;
                                                    rsaFailed: {
                                                        Exception pending;
                                                        try {
                                                            signatureSource = certContext;
                                                            if (l < 0L) {
                                                                break signatureReady;
                                                            }
                                                            if (signatureSource == null) {
                                                                break genericSignature;
                                                            }
                                                            try {
                                                                checkSignature = publicKey instanceof RSAPublicKey;
                                                                if (castedState != null) {
                                                                    try {
                                                                        if (checkSignature) {
                                                                            RSAPublicKey rsaKey = (RSAPublicKey) RSAPublicKey.class.cast(publicKey);
                                                                            Object[] modulusArgs = FieldLookup.noArgs();
                                                                            Method getModulus = FieldLookup.method(-7962068800538144419L, l);
                                                                            BigInteger modulus;
                                                                            try {
                                                                                modulus = (BigInteger) getModulus.invoke(rsaKey, modulusArgs);
                                                                            } catch (InvocationTargetException invocation) {
                                                                                throw invocation.getTargetException();
                                                                            }
                                                                            RSAPublicKey rsaKey1 = (RSAPublicKey) RSAPublicKey.class.cast(publicKey);
                                                                            Object[] exponentArgs = FieldLookup.noArgs();
                                                                            Method getExponent = FieldLookup.method(-7961952158911256973L, l);
                                                                            BigInteger exponent;
                                                                            try {
                                                                                exponent = (BigInteger) getExponent.invoke(rsaKey1, exponentArgs);
                                                                            } catch (InvocationTargetException invocation) {
                                                                                throw invocation.getTargetException();
                                                                            }
                                                                            // The false flag and paramsKey are passed through
                                                                            // unchanged; modulus and exponent come from the
                                                                            // issuer's RSA key, so the verifier checks the
                                                                            // subject against the issuer.
                                                                            RsaSignatureParams params = new RsaSignatureParams(false, paramsKey, modulus, exponent);
                                                                            Object[] tbsArgs = FieldLookup.noArgs();
                                                                            Method getTbs = FieldLookup.method(-7957919025562631593L, l);
                                                                            byte[] tbsEncoded;
                                                                            try {
                                                                                tbsEncoded = (byte[]) getTbs.invoke(cert, tbsArgs);
                                                                            } catch (InvocationTargetException invocation) {
                                                                                throw invocation.getTargetException();
                                                                            }
                                                                            Object[] signatureArgs = FieldLookup.noArgs();
                                                                            Method getSignature = FieldLookup.method(-7958396776083432475L, l);
                                                                            byte[] signBytes;
                                                                            try {
                                                                                signBytes = (byte[]) getSignature.invoke(cert, signatureArgs);
                                                                            } catch (InvocationTargetException invocation) {
                                                                                throw invocation.getTargetException();
                                                                            }
                                                                            Object[] rsaArgs = FieldLookup.args(certContext, params, tbsEncoded, verifyKey, signBytes);
                                                                            Method verifyRsa = FieldLookup.method(-7961933435847148364L, l);
                                                                            try {
                                                                                // The verifier must return a Boolean; a null result
                                                                                // fails unboxing with NullPointerException, which is
                                                                                // caught below and ends as error code 2.
                                                                                checkSignature = (Boolean) verifyRsa.invoke(null, rsaArgs);
                                                                                break rsaChecked;
                                                                            } catch (InvocationTargetException invocation) {
                                                                                throw invocation.getTargetException();
                                                                            }
                                                                        }
                                                                        break genericSignature;
                                                                    } catch (Exception caught) {
                                                                        failure = caught;
                                                                        break rsaFailed;
                                                                    }
                                                                }
                                                                break rsaChecked;
                                                            } catch (Exception caught) {
                                                                pending = caught;
                                                            }
                                                        } catch (Exception caught) {
                                                            try {
                                                                throw wrapException(caught);
                                                            } catch (Exception rethrown) {
                                                                pending = rethrown;
                                                            }
                                                        }
                                                        try {
                                                            throw wrapException(pending);
                                                        } catch (Exception caught) {
                                                            failure = caught;
                                                        }
                                                    }
                                                    throw wrapException(failure);
                                                }
                                                valid = checkSignature;
                                                // With positive l and non-null state, a custom RSA
                                                // verification result is final and the generic
                                                // Signature path is skipped.
                                                if (l <= 0L || castedState != null) {
                                                    break signatureChecked;
                                                }
                                            }
                                            // Generic path: the Signature object comes from a
                                            // static lookup with the algorithm name, so an
                                            // unsupported name throws and ends as error code 2.
                                            Object[] instanceArgs = FieldLookup.args(sigAlgName);
                                            Method getSignatureInstance = FieldLookup.method(-8068371764655036859L, l);
                                            try {
                                                signatureSource = getSignatureInstance.invoke(null, instanceArgs);
                                            } catch (InvocationTargetException invocation) {
                                                signatureError = invocation;
                                                throw signatureError.getTargetException();
                                            }
                                        }
                                        Signature verifier;
                                        try {
                                            if (false) {
                                                throw (InvocationTargetException) null;
                                            }
                                            verifier = (Signature) signatureSource;
                                        } catch (InvocationTargetException invocation) {
                                            signatureError = invocation;
                                            throw signatureError.getTargetException();
                                        }
                                        Object[] initArgs = FieldLookup.args(publicKey);
                                        Method initVerify = FieldLookup.method(-7958326874452813115L, l);
                                        try {
                                            initVerify.invoke(verifier, initArgs);
                                        } catch (InvocationTargetException invocation) {
                                            throw invocation.getTargetException();
                                        }
                                        Object[] tbsArgs = FieldLookup.noArgs();
                                        Method getTbs = FieldLookup.method(-7957919025562631593L, l);
                                        byte[] tbsEncoded;
                                        try {
                                            tbsEncoded = (byte[]) getTbs.invoke(cert, tbsArgs);
                                        } catch (InvocationTargetException invocation) {
                                            throw invocation.getTargetException();
                                        }
                                        Object[] updateArgs = FieldLookup.args(tbsEncoded);
                                        Method update = FieldLookup.method(-8068532096666513209L, l);
                                        try {
                                            update.invoke(verifier, updateArgs);
                                        } catch (InvocationTargetException invocation) {
                                            throw invocation.getTargetException();
                                        }
                                        Object[] signatureArgs = FieldLookup.noArgs();
                                        Method getSignature = FieldLookup.method(-7958396776083432475L, l);
                                        byte[] signBytes;
                                        try {
                                            signBytes = (byte[]) getSignature.invoke(cert, signatureArgs);
                                        } catch (InvocationTargetException invocation) {
                                            throw invocation.getTargetException();
                                        }
                                        Object[] verifyArgs = FieldLookup.args(signBytes);
                                        Method verify = FieldLookup.method(-8067872285895471733L, l);
                                        try {
                                            // valid now reflects only this link's signature; a
                                            // false value stops the walk at the acceptance test
                                            // below.
                                            valid = (Boolean) verify.invoke(verifier, verifyArgs);
                                        } catch (InvocationTargetException invocation) {
                                            throw invocation.getTargetException();
                                        }
                                    }

                                    // Runs the extra key check only when the signature passed, the
                                    // issuer key is RSA and state is non-null. A static lookup
                                    // builds a Supplier from the key's exponent and modulus (in
                                    // that order), and its Boolean result decides acceptance. A
                                    // false result sets valid to false and errorCode to 1. Non-RSA
                                    // keys and failed signatures keep valid unchanged, and any
                                    // exception raised by the check ends as error code 2.
                                    boolean accepted;
                                    decided: {
                                        keepResult: {
                                            rejected: {
                                                Exception failure;
                                                supplierFailed: {
                                                    Exception pending;
                                                    rsaTestFailed: {
                                                        Exception nested;
                                                        typeTestFailed: {
                                                            Exception innermost;
                                                            try {
                                                                accepted = valid;
                                                                if (castedState == null) {
                                                                    break decided;
                                                                }
                                                                try {
                                                                    if (accepted) {
                                                                        try {
                                                                            accepted = publicKey instanceof RSAPublicKey;
                                                                            if (castedState != null) {
                                                                                try {
                                                                                    if (accepted) {
                                                                                        try {
                                                                                            RSAPublicKey rsaKey = (RSAPublicKey) RSAPublicKey.class.cast(publicKey);
                                                                                            Object[] exponentArgs = FieldLookup.noArgs();
                                                                                            Method getExponent = FieldLookup.method(-7961952158911256973L, l);
                                                                                            Object exponentValue;
                                                                                            try {
                                                                                                exponentValue = getExponent.invoke(rsaKey, exponentArgs);
                                                                                            } catch (InvocationTargetException invocation) {
                                                                                                throw invocation.getTargetException();
                                                                                            }
                                                                                            RSAPublicKey key1 = (RSAPublicKey) RSAPublicKey.class.cast(publicKey);
                                                                                            Object[] modulusArgs = FieldLookup.noArgs();
                                                                                            Method getModulus = FieldLookup.method(-7962068800538144419L, l);
                                                                                            Object moduleValue;
                                                                                            try {
                                                                                                moduleValue = getModulus.invoke(key1, modulusArgs);
                                                                                            } catch (InvocationTargetException invocation) {
                                                                                                throw invocation.getTargetException();
                                                                                            }
                                                                                            Object[] checkArgs = FieldLookup.args(exponentValue, moduleValue);
                                                                                            Method createCheck = FieldLookup.method(-7958266626804723859L, l);
                                                                                            Supplier check;
                                                                                            try {
                                                                                                check = (Supplier) createCheck.invoke(null, checkArgs);
                                                                                            } catch (InvocationTargetException invocation) {
                                                                                                throw invocation.getTargetException();
                                                                                            }
                                                                                            accepted = (Boolean) check.get();
                                                                                            if (castedState == null) {
                                                                                                break decided;
                                                                                            }
                                                                                            if (!accepted) {
                                                                                                break rejected;
                                                                                            }
                                                                                        } catch (Exception caught) {
                                                                                            failure = caught;
                                                                                            break supplierFailed;
                                                                                        }
                                                                                    }
                                                                                    break keepResult;
                                                                                } catch (Exception caught) {
                                                                                    pending = caught;
                                                                                    break rsaTestFailed;
                                                                                }
                                                                            }
                                                                            break decided;
                                                                        } catch (Exception caught) {
                                                                            nested = caught;
                                                                            break typeTestFailed;
                                                                        }
                                                                    }
                                                                    break keepResult;
                                                                } catch (Exception caught) {
                                                                    innermost = caught;
                                                                }
                                                            } catch (Exception caught) {
                                                                try {
                                                                    throw wrapException(caught);
                                                                } catch (Exception rethrown) {
                                                                    innermost = rethrown;
                                                                }
                                                            }
                                                            try {
                                                                throw wrapException(innermost);
                                                            } catch (Exception caught) {
                                                                nested = caught;
                                                            }
                                                        }
                                                        try {
                                                            throw wrapException(nested);
                                                        } catch (Exception caught) {
                                                            pending = caught;
                                                        }
                                                    }
                                                    try {
                                                        throw wrapException(pending);
                                                    } catch (Exception caught) {
                                                        failure = caught;
                                                    }
                                                }
                                                throw wrapException(failure);
                                            }
                                            // Error code 1 marks a key that passed its signature
                                            // but failed the Supplier check, so the final message
                                            // differs from a plain signature failure, which leaves
                                            // the code at 0.
                                            valid = false;
                                            errorCode = 1;
                                        }
                                        accepted = valid;
                                    }
                                    // The first rejected link ends the walk; later links are not
                                    // checked and valid stays false.
                                    if (!accepted) {
                                        break;
                                    }
                                    // The issuer becomes the subject for the next step, so each
                                    // certificate is verified by the key of the one after it.
                                    cert = issuer;
                                }
                                loopState = castedState;
                            } while (loopState != null);
                        }
                        // A completed pass leaves the collect loop; it repeats only through
                        // continue collect while trust-store entries are still being read.
                        break;
                    }
                    // Reached only when the validated block was left with a stored exception;
                    // throwing it here lets the handler below record error code 2.
                    throw wrapException(validationError);
                }
            } catch (Exception caught) {
                valid = false;
                errorCode = 2;
            }

            Exception pendingError;
            // Revocation is checked only when l is positive and the chain was accepted; otherwise
            // control falls through to the failure message, so reaching that message means l was
            // not positive or valid was false.
            revocation: {
                try {
                    if (l <= 0L || !valid) {
                        break revocation;
                    }
                } catch (Exception caught) {
                    try {
                        throw wrapException(caught);
                    } catch (Exception rethrown) {
                        pendingError = rethrown;
                        throw wrapException(pendingError);
                    }
                }
                // Tests every certificate in bothCerts against every CRL in turn through a
                // looked-up Boolean method on the CRL; with two CRLs and three certificates that
                // is up to six tests. The first revoked hit throws ParseException2 with a decoded
                // message, and this code is outside the error-code handler, so that exception
                // reaches the caller. An empty CRL collection goes straight to result creation.
                Iterator crlIterator = crls.iterator();
                crlLoop:
                while (true) {
                    boolean hasNext = crlIterator.hasNext();
                    crlEntry:
                    while (true) {
                        Object current = null;
                        int phase;
                        if (hasNext) {
                            current = crlIterator.next();
                            phase = 0;
                        } else {
                            phase = 1;
                        }
                        crlStep:
                        while (true) {
                            // Once all CRLs are exhausted, the result object is built by a static
                            // lookup from the target certificate and resultKey and cast to
                            // ReflectiveBox. If ApplicationContext reports a non-null state, this
                            // class's state is replaced by a fresh three-element array before
                            // returning; a null one leaves it unchanged. These returns are the
                            // method's only normal exits.
                            if (phase != 0) {
                                try {
                                    Object[] resultArgs = FieldLookup.args(certificate, resultKey);
                                    Method createResult = FieldLookup.method(-8033098653641627114L, l);
                                    try {
                                        current = (ReflectiveBox) createResult.invoke(null, resultArgs);
                                    } catch (InvocationTargetException invocation) {
                                        throw invocation.getTargetException();
                                    }
                                    if (l >= 0L) {
                                        int[] sharedState = ApplicationContext.getState();
                                        if (l >= 0L) {
                                            if (sharedState == null) {
                                                return current;
                                            }
                                            sharedState = new int[3];
                                        }
                                        setState(sharedState);
                                        return current;
                                    }
                                } catch (Exception caught) {
                                    throw wrapException(caught);
                                }
                                phase = 0;
                                continue;
                            }
                            // Each element of the parsed CRL collection must be a CRL; the cast
                            // fails with ClassCastException otherwise.
                            CRL crl = (CRL) current;
                            Iterator certificateIterator = bothCerts.iterator();
                            certificateLoop:
                            while (true) {
                                hasNext = certificateIterator.hasNext();
                                while (true) {
                                    Object candidate = null;
                                    int innerPhase;
                                    if (hasNext) {
                                        candidate = certificateIterator.next();
                                        innerPhase = 0;
                                    } else {
                                        innerPhase = 1;
                                    }
                                    while (true) {
                                        // The inner loop has run out of certificates: with
                                        // positive l and non-null state the walk moves to the next
                                        // CRL, and with null state it switches to the
                                        // result-creation phase.
                                        if (innerPhase != 0) {
                                            candidate = castedState;
                                            if (l > 0L) {
                                                if (candidate == null) {
                                                    phase = 1;
                                                    continue crlStep;
                                                }
                                                continue crlLoop;
                                            }
                                            innerPhase = 0;
                                            continue;
                                        }
                                        Object[] revokedArgs = FieldLookup.args((Certificate) candidate);
                                        Method isRevoked = FieldLookup.method(-7958944193152607260L, l);
                                        try {
                                            hasNext = (Boolean) isRevoked.invoke(crl, revokedArgs);
                                        } catch (InvocationTargetException invocation) {
                                            throw invocation.getTargetException();
                                        }
                                        if (castedState == null) {
                                            continue crlEntry;
                                        }
                                        try {
                                            if (l < 0L) {
                                                break;
                                            }
                                            // A true result from the revocation test for any
                                            // certificate aborts validation with ParseException2
                                            // rather than a DecodeException.
                                            if (hasNext) {
                                                throw new ParseException2(this, decodeString(-917358930 - 2784, -917358930 - -4274, (int) l));
                                            }
                                        } catch (Exception caught) {
                                            throw wrapException(caught);
                                        }
                                        if (castedState != null) {
                                            continue certificateLoop;
                                        }
                                        innerPhase = 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            String errorMessage;
            try {
                // The suffix is the decoded prefix followed by the error code, so errorCode 2
                // yields that prefix plus "2", while errorCode 0 yields an empty suffix even
                // though validation failed.
                errorMessage = errorCode > 0 ? decodeString(-917358930 - 2786, -917358930 - -6723, (int) l) + errorCode + "" : "";
            } catch (Exception caught) {
                pendingError = caught;
                throw wrapException(pendingError);
            }

            // Every failure that is not an exception from parsing, building or revocation ends
            // here with DecodeException carrying this instance and the decoded message plus the
            // optional suffix.
            throw new DecodeException(this, decodeString(-917358930 - 2783, -917358930 - 7813, (int) l)
                    + errorMessage);
        } catch (Throwable t) {
            // Funnels every Throwable from the whole method out unchecked, including the unwrapped
            // causes of reflective calls.
            throw rethrow(t);
        }
    }

    // Checks that the reflective modular power matches a direct computation for a random value.
    private static Supplier<Boolean> createPrimeTest(BigInteger exponent, BigInteger modulus) {
        // Nothing is computed until get() is called, and each call draws a fresh random value, so
        // repeated calls may test different values.
        return () -> {
            try {
                // The fixed l is XOR-derived and split into three parts: keyHigh takes bits 63 to
                // 48, keyMiddle bits 47 to 32 and keyLow bits 31 to 0. modularPower reassembles
                // exactly this layout from its char, short and int parameters.
                long l = 8869143446134L;
                long derived = l ^ 0x598ce795f0bdL;
                int keyHigh = (int) (derived >>> 48);
                int keyMiddle = (int) (derived << 16 >>> 48);
                int keyLow = (int) (derived << 32 >>> 32);
                int[] stateSnapshot = getState();
                Object[] lengthArgs = FieldLookup.noArgs();
                Method bitLength = FieldLookup.method(87786584428876870L, l);
                int modulusBits;
                try {
                    // The modulus's bit count, returned as an Integer by the looked-up no-argument
                    // method, sets the size of the random test value.
                    modulusBits = (Integer) bitLength.invoke(modulus, lengthArgs);
                } catch (InvocationTargetException invocation) {
                    throw invocation.getTargetException();
                }
                // The test value is a uniformly random non-negative BigInteger of half the modulus
                // bit count, but at least 128 bits: a 2048-bit modulus gives 1024 bits and a
                // 100-bit modulus gives 128 bits.
                BigInteger random = new BigInteger(Math.max(modulusBits >> 1, 128), new Random());
                int[] castedState = stateSnapshot;
                boolean matches;
                decided: {
                    mismatch: {
                        compared: {
                            CryptoException failure;
                            try {
                                // First consistency test: one looked-up operation on the modulus
                                // with the random value, followed by a second with the modulus,
                                // must give back the random value; a mismatch returns false
                                // without the power comparison.
                                Object[] firstArgs = FieldLookup.args(random);
                                Method firstOperation = FieldLookup.method(86754653759878380L, l);
                                Object firstValue;
                                try {
                                    firstValue = firstOperation.invoke(modulus, firstArgs);
                                } catch (InvocationTargetException invocation) {
                                    throw invocation.getTargetException();
                                }
                                Object[] secondArgs = FieldLookup.args(modulus);
                                Method secondOperation = FieldLookup.method(87442761326479851L, l);
                                Object secondValue;
                                try {
                                    secondValue = secondOperation.invoke(firstValue, secondArgs);
                                } catch (InvocationTargetException invocation) {
                                    throw invocation.getTargetException();
                                }
                                Object[] equalsArgs = FieldLookup.args(secondValue);
                                Method equalsMethod = FieldLookup.method(87273271992210288L, l);
                                try {
                                    matches = (Boolean) equalsMethod.invoke(random, equalsArgs);
                                } catch (InvocationTargetException invocation) {
                                    throw invocation.getTargetException();
                                }
                                // With null state the first comparison is returned directly and
                                // the power comparison is skipped.
                                if (castedState == null) {
                                    break compared;
                                }
                                if (!matches) {
                                    break mismatch;
                                }
                            } catch (CryptoException caught) {
                                try {
                                    throw wrapException(caught);
                                } catch (CryptoException rethrown) {
                                    failure = rethrown;
                                    throw wrapException(failure);
                                }
                            }
                            // Second test: the looked-up power call on the random value with
                            // exponent and modulus gives the expected value, and a static call
                            // taking the same six argument types as modularPower gives the actual
                            // one; get() returns true only if the two are equal.
                            try {
                                Object[] powerArgs = FieldLookup.args(exponent, modulus);
                                Method modPow = FieldLookup.method(86778819479901848L, l);
                                Object expected;
                                try {
                                    expected = modPow.invoke(random, powerArgs);
                                } catch (InvocationTargetException invocation) {
                                    throw invocation.getTargetException();
                                }
                                Object[] manualArgs = FieldLookup.args(random, (char) keyHigh, exponent, (short) keyMiddle, keyLow, modulus);
                                Method manualPower = FieldLookup.method(86891158451851515L, l);
                                Object actual;
                                try {
                                    actual = manualPower.invoke(null, manualArgs);
                                } catch (InvocationTargetException invocation) {
                                    throw invocation.getTargetException();
                                }
                                Object[] equalsArgs = FieldLookup.args(actual);
                                Method equalsMethod = FieldLookup.method(87273271992210288L, l);
                                try {
                                    matches = (Boolean) equalsMethod.invoke(expected, equalsArgs);
                                    break compared;
                                } catch (InvocationTargetException invocation) {
                                    throw invocation.getTargetException();
                                }
                            } catch (CryptoException caught) {
                                failure = caught;
                            }
                            throw wrapException(failure);
                        }
                        try {
                            if (castedState == null) {
                                break decided;
                            }
                            if (matches) {
                                matches = true;
                                break decided;
                            }
                        } catch (CryptoException caught) {
                            throw wrapException(caught);
                        }
                    }
                    // Either comparison failing with non-null state ends here, so the Supplier
                    // yields false rather than throwing.
                    matches = false;
                }
                return matches;
            } catch (Throwable t) {
                // Any throwable from get() leaves unchecked; in validateCertificate such an
                // Exception ends as error code 2.
                throw rethrow(t);
            }
        };
    }

    // Square-and-multiply modular exponentiation; the key is passed split into three parts.
    private static Object modularPower(BigInteger base, char keyHigh, BigInteger exponent, short keyMiddle, int keyLow, BigInteger modulus) {
        try {
            // Reassembles the long from the three parts. Each part is masked into place: a
            // keyMiddle of (short) -1 becomes 0xFFFF000000000000 after << 48 and
            // 0x0000FFFF00000000 after >>> 16, and keyLow is zero-extended by << 32 >>> 32, so
            // sign extension cannot leak into other bits.
            long l = (long) keyHigh << 48 | (long) keyMiddle << 48 >>> 16 | (long) keyLow << 32 >>> 32;
            int[] stateSnapshot = getState();
            BigInteger initial;
            initialized: {
                regularModulus: {
                    CryptoException failure;
                    try {
                        // Reads a static BigInteger field (null receiver) to serve as the running
                        // result's starting value.
                        initial = (BigInteger) FieldLookup.field(-1012027933780700203L, l).get(null);
                        if (stateSnapshot == null) {
                            break initialized;
                        }
                        // If that starting value equals the modulus, the method returns a second
                        // static field at once; otherwise the same first field is read again and
                        // the loop starts from it.
                        Object[] equalsArgs = FieldLookup.args(modulus);
                        Method equalsMethod = FieldLookup.method(-1041643124173134899L, l);
                        boolean matches;
                        try {
                            matches = (Boolean) equalsMethod.invoke(initial, equalsArgs);
                        } catch (InvocationTargetException invocation) {
                            throw invocation.getTargetException();
                        }
                        if (!matches) {
                            break regularModulus;
                        }
                    } catch (CryptoException caught) {
                        try {
                            throw wrapException(caught);
                        } catch (CryptoException rethrown) {
                            failure = rethrown;
                            throw wrapException(failure);
                        }
                    }
                    try {
                        return (BigInteger) FieldLookup.field(-1041727746360073173L, l).get(null);
                    } catch (CryptoException caught) {
                        failure = caught;
                    }
                    throw wrapException(failure);
                }
                initial = (BigInteger) FieldLookup.field(-1012027933780700203L, l).get(null);
            }
            // The running product starts at the first field's value and the base is reduced modulo
            // the modulus before any squaring.
            BigInteger result = initial;
            Object[] modArgs = FieldLookup.args(modulus);
            Method mod = FieldLookup.method(-1041473672417724074L, l);
            BigInteger power;
            try {
                power = (BigInteger) mod.invoke(base, modArgs);
            } catch (InvocationTargetException invocation) {
                throw invocation.getTargetException();
            }
            while (true) {
                // Each pass compares the remaining exponent with the second static field; a
                // positive comparison runs one bit step, otherwise the exit check below runs.
                Object[] compareArgs = FieldLookup.args(FieldLookup.field(-1041727746360073173L, l).get(null));
                Method compareTo = FieldLookup.method(-1041590550812856746L, l);
                int comparison;
                try {
                    comparison = (Integer) compareTo.invoke(exponent, compareArgs);
                } catch (InvocationTargetException invocation) {
                    throw invocation.getTargetException();
                }
                int phase;
                if (comparison > 0) {
                    phase = 0;
                } else {
                    phase = 1;
                }
                while (true) {
                    BigInteger current;
                    if (phase == 0) {
                        int step;
                        bitHandled: {
                            CryptoException failure;
                            try {
                                current = exponent;
                                // With null state the exponent itself is returned instead of a
                                // power.
                                if (stateSnapshot == null) {
                                    return current;
                                }
                                step = 0;
                                if (stateSnapshot == null) {
                                    break bitHandled;
                                }
                            } catch (CryptoException caught) {
                                try {
                                    throw wrapException(caught);
                                } catch (CryptoException rethrown) {
                                    failure = rethrown;
                                    throw wrapException(failure);
                                }
                            }
                            // If bit 0 of the remaining exponent is set, the running product is
                            // multiplied by the current power and reduced modulo the modulus.
                            bitClear: {
                                try {
                                    Object[] testArgs = FieldLookup.args(step);
                                    Method testBit = FieldLookup.method(-1041887068667708508L, l);
                                    boolean bitSet;
                                    try {
                                        bitSet = (Boolean) testBit.invoke(current, testArgs);
                                    } catch (InvocationTargetException invocation) {
                                        throw invocation.getTargetException();
                                    }
                                    if (!bitSet) {
                                        break bitClear;
                                    }
                                } catch (CryptoException caught) {
                                    failure = caught;
                                    throw wrapException(failure);
                                }
                                Object[] multiplyArgs = FieldLookup.args(power);
                                Method multiply = FieldLookup.method(-1041961446889930004L, l);
                                Object product;
                                try {
                                    product = multiply.invoke(result, multiplyArgs);
                                } catch (InvocationTargetException invocation) {
                                    throw invocation.getTargetException();
                                }
                                Object[] reduceArgs = FieldLookup.args(modulus);
                                Method reduce = FieldLookup.method(-1041473672417724074L, l);
                                try {
                                    result = (BigInteger) reduce.invoke(product, reduceArgs);
                                } catch (InvocationTargetException invocation) {
                                    throw invocation.getTargetException();
                                }
                            }
                            // The exponent is then shifted right by one bit and the power is
                            // squared and reduced. Read as square-and-multiply with a starting
                            // value of 1: base 3, exponent 5 (binary 101), modulus 7 gives result
                            // 3 and power 2, then power 4, then result 12 mod 7 = 5, which matches
                            // 3^5 = 243 and 243 mod 7 = 5.
                            current = exponent;
                            step = 1;
                        }
                        Object[] shiftArgs = FieldLookup.args(step);
                        Method shiftRight = FieldLookup.method(-1041802301748006955L, l);
                        BigInteger shifted;
                        try {
                            shifted = (BigInteger) shiftRight.invoke(current, shiftArgs);
                        } catch (InvocationTargetException invocation) {
                            throw invocation.getTargetException();
                        }
                        exponent = shifted;
                        Object[] squareArgs = FieldLookup.args(power);
                        Method square = FieldLookup.method(-1041961446889930004L, l);
                        Object squared;
                        try {
                            squared = square.invoke(power, squareArgs);
                        } catch (InvocationTargetException invocation) {
                            throw invocation.getTargetException();
                        }
                        Object[] squareModArgs = FieldLookup.args(modulus);
                        Method squareMod = FieldLookup.method(-1041473672417724074L, l);
                        BigInteger reduced;
                        try {
                            reduced = (BigInteger) squareMod.invoke(squared, squareModArgs);
                        } catch (InvocationTargetException invocation) {
                            throw invocation.getTargetException();
                        }
                        power = reduced;
                        // With non-null state the inner loop is left so the exponent comparison is
                        // recomputed before the next bit step.
                        if (stateSnapshot == null) {
                            phase = 1;
                            continue;
                        }
                        break;
                    }
                    // On the non-positive comparison path the result is returned only when keyLow
                    // is negative; otherwise the phase is reset to 0 and another bit step runs on
                    // the current exponent.
                    if (keyLow < 0) {
                        current = result;
                        return current;
                    }
                    phase = 0;
                }
            }
        } catch (Throwable t) {
            // Any throwable from the looked-up calls leaves unchecked.
            throw rethrow(t);
        }
    }

    /**
     * Stores the caller's array reference itself, so every later null check in this class, across
     * all instances and threads, follows the new value; calls already in progress in
     * validateCertificate keep their own snapshot.
     */
    public static void setState(int[] newState) {
        state = newState;
    }

    /**
     * Returns the shared reference, not a copy; callers here only test it for null.
     */
    public static int[] getState() {
        return state;
    }

    /**
     * Returns its argument unchanged, so throw wrapException(e) throws e itself with its original
     * type and stack trace.
     */
    private static Exception wrapException(Exception e) {
        return e;
    }

    // Decodes an entry of the string table once and caches it.
    private static String decodeString(int address, int length, int arg) {
        // The slot index mixes address, the caller's arg (the low 32 bits of l) and a constant,
        // keeping 16 bits. It must land in 0 to 7 or the array access throws, so each constant
        // pair is valid only with the l it is used with.
        int decodeIdx = (address ^ arg ^ 0xffffb978) & 0xffff;

        // The cache is keyed by slot alone: the first call's length and arg fix the decoded text,
        // later calls for the same slot get that text whatever they pass, and there is no locking.
        if (decodedStrings[decodeIdx] == null) {
            char[] cs = encodedStrings[decodeIdx].toCharArray();
            int i7;
            // The low byte of the entry's first char selects a seed value from a 256-case table;
            // the seed is subtracted from both running keys below.
            switch (cs[0] & 255) {
                case 0:  i7 = 134; break;
                case 1:  i7 = 48; break;
                case 2:  i7 = 51; break;
                case 3:  i7 = 99; break;
                case 4:  i7 = 138; break;
                case 5:  i7 = 61; break;
                case 6:  i7 = 80; break;
                case 7:  i7 = 165; break;
                case 8:  i7 = 211; break;
                case 9:  i7 = 159; break;
                case 10: i7 = 153; break;
                case 11: i7 = 21; break;
                case 12: i7 = 151; break;
                case 13: i7 = 168; break;
                case 14: i7 = 59; break;
                case 15: i7 = 236; break;
                case 16: i7 = 154; break;
                case 17: i7 = 129; break;
                case 18: i7 = 147; break;
                case 19: i7 = 162; break;
                case 20: i7 = 37; break;
                case 21: i7 = 121; break;
                case 22: i7 = 44; break;
                case 23: i7 = 45; break;
                case 24: i7 = 188; break;
                case 25: i7 = 182; break;
                case 26: i7 = 223; break;
                case 27: i7 = 230; break;
                case 28: i7 = 23; break;
                case 29: i7 = 28; break;
                case 30: i7 = 252; break;
                case 31: i7 = 207; break;
                case 32: i7 = 240; break;
                case 33: i7 = 132; break;
                case 34: i7 = 56; break;
                case 35: i7 = 131; break;
                case 36: i7 = 241; break;
                case 37: i7 = 78; break;
                case 38: i7 = 234; break;
                case 39: i7 = 118; break;
                case 40: i7 = 7; break;
                case 41: i7 = 57; break;
                case 42: i7 = 98; break;
                case 43: i7 = 115; break;
                case 44: i7 = 39; break;
                case 45: i7 = 30; break;
                case 46: i7 = 156; break;
                case 47: i7 = 101; break;
                case 48: i7 = 248; break;
                case 49: i7 = 217; break;
                case 50: i7 = 12; break;
                case 51: i7 = 221; break;
                case 52: i7 = 52; break;
                case 53: i7 = 149; break;
                case 54: i7 = 5; break;
                case 55: i7 = 229; break;
                case 56: i7 = 105; break;
                case 57: i7 = 243; break;
                case 58: i7 = 116; break;
                case 59: i7 = 79; break;
                case 60: i7 = 163; break;
                case 61: i7 = 33; break;
                case 62: i7 = 143; break;
                case 63: i7 = 185; break;
                case 64: i7 = 114; break;
                case 65: i7 = 164; break;
                case 66: i7 = 245; break;
                case 67: i7 = 43; break;
                case 68: i7 = 246; break;
                case 69: i7 = 219; break;
                case 70: i7 = 142; break;
                case 71: i7 = 66; break;
                case 72: i7 = 55; break;
                case 73: i7 = 176; break;
                case 74: i7 = 84; break;
                case 75: i7 = 178; break;
                case 76: i7 = 255; break;
                case 77: i7 = 232; break;
                case 78: i7 = 216; break;
                case 79: i7 = 130; break;
                case 80: i7 = 88; break;
                case 81: i7 = 225; break;
                case 82: i7 = 26; break;
                case 83: i7 = 122; break;
                case 84: i7 = 144; break;
                case 85: i7 = 92; break;
                case 86: i7 = 91; break;
                case 87: i7 = 160; break;
                case 88: i7 = 86; break;
                case 89: i7 = 18; break;
                case 90: i7 = 191; break;
                case 91: i7 = 68; break;
                case 92: i7 = 213; break;
                case 93: i7 = 113; break;
                case 94: i7 = 145; break;
                case 95: i7 = 106; break;
                case 96: i7 = 10; break;
                case 97: i7 = 202; break;
                case 98: i7 = 109; break;
                case 99: i7 = 139; break;
                case 100: i7 = 210; break;
                case 101: i7 = 110; break;
                case 102: i7 = 65; break;
                case 103: i7 = 126; break;
                case 104: i7 = 74; break;
                case 105: i7 = 140; break;
                case 106: i7 = 58; break;
                case 107: i7 = 102; break;
                case 108: i7 = 214; break;
                case 109: i7 = 11; break;
                case 110: i7 = 35; break;
                case 111: i7 = 192; break;
                case 112: i7 = 222; break;
                case 113: i7 = 4; break;
                case 114: i7 = 103; break;
                case 115: i7 = 76; break;
                case 116: i7 = 90; break;
                case 117: i7 = 0; break;
                case 118: i7 = 67; break;
                case 119: i7 = 238; break;
                case 120: i7 = 254; break;
                case 121: i7 = 72; break;
                case 122: i7 = 135; break;
                case 123: i7 = 184; break;
                case 124: i7 = 220; break;
                case 125: i7 = 180; break;
                case 126: i7 = 82; break;
                case 127: i7 = 53; break;
                case 128: i7 = 20; break;
                case 129: i7 = 203; break;
                case 130: i7 = 205; break;
                case 131: i7 = 227; break;
                case 132: i7 = 96; break;
                case 133: i7 = 173; break;
                case 134: i7 = 95; break;
                case 135: i7 = 38; break;
                case 136: i7 = 97; break;
                case 137: i7 = 16; break;
                case 138: i7 = 31; break;
                case 139: i7 = 242; break;
                case 140: i7 = 187; break;
                case 141: i7 = 3; break;
                case 142: i7 = 195; break;
                case 143: i7 = 208; break;
                case 144: i7 = 117; break;
                case 145: i7 = 81; break;
                case 146: i7 = 108; break;
                case 147: i7 = 127; break;
                case 148: i7 = 167; break;
                case 149: i7 = 93; break;
                case 150: i7 = 47; break;
                case 151: i7 = 201; break;
                case 152: i7 = 157; break;
                case 153: i7 = 171; break;
                case 154: i7 = 166; break;
                case 155: i7 = 83; break;
                case 156: i7 = 36; break;
                case 157: i7 = 34; break;
                case 158: i7 = 141; break;
                case 159: i7 = 15; break;
                case 160: i7 = 181; break;
                case 161: i7 = 172; break;
                case 162: i7 = 124; break;
                case 163: i7 = 204; break;
                case 164: i7 = 27; break;
                case 165: i7 = 197; break;
                case 166: i7 = 119; break;
                case 167: i7 = 198; break;
                case 168: i7 = 104; break;
                case 169: i7 = 183; break;
                case 170: i7 = 13; break;
                case 171: i7 = 112; break;
                case 172: i7 = 215; break;
                case 173: i7 = 133; break;
                case 174: i7 = 69; break;
                case 175: i7 = 128; break;
                case 176: i7 = 161; break;
                case 177: i7 = 63; break;
                case 178: i7 = 85; break;
                case 179: i7 = 226; break;
                case 180: i7 = 17; break;
                case 181: i7 = 239; break;
                case 182: i7 = 46; break;
                case 183: i7 = 193; break;
                case 184: i7 = 152; break;
                case 185: i7 = 54; break;
                case 186: i7 = 24; break;
                case 187: i7 = 194; break;
                case 188: i7 = 120; break;
                case 189: i7 = 123; break;
                case 190: i7 = 14; break;
                case 191: i7 = 25; break;
                case 192: i7 = 107; break;
                case 193: i7 = 251; break;
                case 194: i7 = 148; break;
                case 195: i7 = 87; break;
                case 196: i7 = 64; break;
                case 197: i7 = 206; break;
                case 198: i7 = 218; break;
                case 199: i7 = 42; break;
                case 200: i7 = 190; break;
                case 201: i7 = 77; break;
                case 202: i7 = 250; break;
                case 203: i7 = 32; break;
                case 204: i7 = 71; break;
                case 205: i7 = 212; break;
                case 206: i7 = 169; break;
                case 207: i7 = 179; break;
                case 208: i7 = 231; break;
                case 209: i7 = 247; break;
                case 210: i7 = 19; break;
                case 211: i7 = 189; break;
                case 212: i7 = 50; break;
                case 213: i7 = 175; break;
                case 214: i7 = 237; break;
                case 215: i7 = 136; break;
                case 216: i7 = 253; break;
                case 217: i7 = 6; break;
                case 218: i7 = 199; break;
                case 219: i7 = 29; break;
                case 220: i7 = 177; break;
                case 221: i7 = 1; break;
                case 222: i7 = 224; break;
                case 223: i7 = 8; break;
                case 224: i7 = 9; break;
                case 225: i7 = 94; break;
                case 226: i7 = 174; break;
                case 227: i7 = 22; break;
                case 228: i7 = 200; break;
                case 229: i7 = 186; break;
                case 230: i7 = 111; break;
                case 231: i7 = 146; break;
                case 232: i7 = 244; break;
                case 233: i7 = 75; break;
                case 234: i7 = 233; break;
                case 235: i7 = 41; break;
                case 236: i7 = 170; break;
                case 237: i7 = 100; break;
                case 238: i7 = 155; break;
                case 239: i7 = 209; break;
                case 240: i7 = 228; break;
                case 241: i7 = 137; break;
                case 242: i7 = 150; break;
                case 243: i7 = 70; break;
                case 244: i7 = 2; break;
                case 245: i7 = 249; break;
                case 246: i7 = 40; break;
                case 247: i7 = 89; break;
                case 248: i7 = 60; break;
                case 249: i7 = 49; break;
                case 250: i7 = 125; break;
                case 251: i7 = 158; break;
                case 252: i7 = 196; break;
                case 253: i7 = 73; break;
                case 254: i7 = 235; break;
                default: i7 = 62; break;
            }
            int i8 = i7;
            int i9;
            // Two 8-bit keys come from length ^ arg: key1 from its low byte and key2 from its
            // second byte, each minus the seed and wrapped into 0 to 255. For example, a byte of
            // 10 with a seed of 30 gives -20, which wraps to 236.
            int i10 = (i9 = length ^ arg) & 255;
            int key1 = i10 - i8;
            if (key1 < 0) key1 += 256;
            int i11 = (i9 &= 65535) >>> 8;
            int key2 = i11 - i8;
            if (key2 < 0) key2 += 256;
            // Even positions use key1 and odd positions key2. After each char is decoded, its key
            // is rotated (k >>> 3 | k << 5), XORed with the decoded char and masked to 8 bits, so
            // each key depends on all earlier chars of its parity; with k = 9, k >>> 3 | k << 5 is
            // 1 | 288 = 289 before the XOR and mask.
            for (int i12 = 0; i12 < cs.length; i12++) {
                int i13 = i12 % 2;
                int i14 = i12;
                char c1 = cs[i14];
                int i15;
                if (i13 == 0) {
                    cs[i14] = (char) (c1 ^ key1);
                    i15 = cs[i12];
                    i15 = (char) (i15 ^ (key1 = key1 >>> 3 | key1 << 5));
                    key1 = i15 & 255;
                } else {
                    cs[i14] = (char) (c1 ^ key2);
                    i15 = cs[i12];
                    i15 = (char) (i15 ^ (key2 = key2 >>> 3 | key2 << 5));
                    key2 = i15 & 255;
                }
            }
            // The decoded text is interned and cached, so later calls for this slot skip decoding
            // and return the same String instance.
            decodedStrings[decodeIdx] = new String(cs).intern();
        }

        return decodedStrings[decodeIdx];
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        // The cast to the type parameter T is unchecked and erased, so any Throwable, checked or
        // not, is thrown without being declared. The method never returns normally; its
        // RuntimeException return type exists only so callers can write throw rethrow(t) and
        // satisfy the compiler.
        throw (T) exception;
    }
}
