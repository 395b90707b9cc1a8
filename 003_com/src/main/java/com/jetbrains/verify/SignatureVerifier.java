package com.jetbrains.verify;

import com.jetbrains.codeWithMe.model.FieldLookup;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

class SignatureVerifier extends VerifierFactory {

    private static final String invalidFormatMessage;

    static {
        String obfuscatedMessage = "";
        char obfuscationKey = 'N';
        char[] chars = obfuscatedMessage.toCharArray();
        int i = 0;
        do {
            int rotation;
            switch (i % 7) {
                case 0:
                    rotation = 14;
                    break;
                case 1:
                    rotation = 124;
                    break;
                case 2:
                    rotation = 111;
                    break;
                case 3:
                    rotation = 44;
                    break;
                case 4:
                    rotation = 73;
                    break;
                case 5:
                    rotation = 37;
                    break;
                default:
                    rotation = 18;
                    break;
            }
            chars[i] ^= (obfuscationKey ^ rotation);
            i++;
        } while (i < chars.length);
        invalidFormatMessage = new String(chars).intern();
    }

    @Override
    public CertificateContext createVerifier(char a, short b, String message, String encodedSignature,
                                             int c) throws VerifyException {
        long t = ((long) a << 48) | (((long) b << 48) >>> 16) | (((long) c << 32) >>> 32);

        final long maskSign = 0x16F3F5FE7BD5L ^ t;
        final int v_version = (((int) (maskSign >>> 48)));
        final int v_major = (((int) (maskSign << 16 >>> 48)));
        final int v_minor = (((int) (maskSign << 32 >>> 32)));
        final long maskCert = 0x5FF0938A2670L ^ t;
        final long maskSignature = 0x17B895565812L ^ t;
        final long maskRoot = 0x6A88DD153A92L ^ t;
        final long maskKey = 0x63AFA035FE6BL ^ t;
        int flowFlag = VerifyException.flowFlag();
        try {
            String[] encodings = message.split("");
            if (flowFlag != 0 && encodings.length < 3) {
                throw new VerifyException(invalidFormatMessage);
            }
            // 0 is userPubKeyString, 1 is signatureString
            String userPubKeyString = encodings[0];
            String signatureString = encodings[1];

            byte[] bHash = detachBox((char) v_version, encodings[2].getBytes(StandardCharsets.UTF_8),
                    (short) v_major, v_minor, t);
            Collection bV = new ArrayList<>();
            int i = 3;
            while (i < encodings.length) {
                bV.add(detachBox((char) v_version, encodings[i].getBytes(StandardCharsets.UTF_8),
                        (short) v_major, v_minor, t));
                i++;
                if (flowFlag == 0) {
                    break;
                }
            }

            // a non-positive middle key part never gets past this point
            while (b <= 0) {
            }

            byte[] bSignature = detachBox((char) v_version, signatureString.getBytes(StandardCharsets.UTF_8),
                    (short) v_major, v_minor, t);

            Object[] factoryParams = FieldLookup.packArgs(maskCert,
                    FieldLookup.findField(-3538840507980523385L, t).get(null));
            Method factoryMethod = FieldLookup.findMethod(-3534877368610599721L, t);
            @SuppressWarnings("all") Object certFactory = invoke(factoryMethod, null, factoryParams);

            Object[] sigParams = FieldLookup.packArgs(maskSignature, bHash, bV, true);
            Method sigMethod = FieldLookup.findMethod(-3923639016445236376L, t);
            @SuppressWarnings("all") Object sig = invoke(sigMethod, certFactory, sigParams);

            Object[] rootParams = FieldLookup.packArgs((CertificateChain) sig, maskRoot);
            Method rootMethod = FieldLookup.findMethod(-3923437069908937780L, t);
            @SuppressWarnings("all") Object root = invoke(rootMethod, null, rootParams);
            X509Certificate certificate = (X509Certificate) root;

            Object[] keyParams = FieldLookup.emptyArgs();
            Method keyMethod = FieldLookup.findMethod(-4009506316297056876L, t);
            PublicKey key = (PublicKey) invoke(keyMethod, certificate, keyParams);
            return new CertificateContext<>(bSignature, new KeyBinding(maskKey, userPubKeyString, key));
        } catch (VerifyException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new VerifyException(ex.getMessage());
        }
    }

    private static byte[] detachBox(char version, byte[] encoded, short major, int minor, long t) throws Throwable {
        Object[] params = FieldLookup.packArgs(version, encoded, major, minor);
        Method method = FieldLookup.findMethod(-3923221145079616312L, t);
        return (byte[]) invoke(method, null, params);
    }

    private static Object invoke(Method method, Object target, Object[] params) throws Throwable {
        try {
            return method.invoke(target, params);
        } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
        }
    }
}
