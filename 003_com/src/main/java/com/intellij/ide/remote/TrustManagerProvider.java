/*
 * Supplies a certificate store path and an X.509 trust manager through the TrustSource interface,
 * both taken from the IDE's CertificateManager. The trust manager is handed out only after the
 * configuration store has finished loading. Before then, or if getting it throws, the result is
 * null. A static string is built once at class load by XORing characters with a seven-step cycling
 * key, and getConfigValue returns it whatever its arguments are.
 */
package com.intellij.ide.remote;

import com.intellij.diagnostic.LoadingState;
import com.intellij.util.net.ssl.CertificateManager;
import com.jetbrains.security.trust.TrustSource;

import javax.net.ssl.X509TrustManager;

public final class TrustManagerProvider implements TrustSource
{
    private static final String decodedConstant;
    
    @Override
    public String getPath() {
        return CertificateManager.DEFAULT_PATH;
    }
    
    @Override
    public String getConfigValue(final char c, final short n, final int n2) {
        final long n3 = (long) c << 48 | (long) n << 48 >>> 16 | (long) n2 << 32 >>> 32;
        return TrustManagerProvider.decodedConstant;
    }
    
    @Override
    public X509TrustManager getTrustManager(final long n) {
        try {
            X509TrustManager trustManager;
            // The certificate manager is not queried until the configuration store is initialized,
            // so callers must handle a null trust manager early in startup.
            if (!LoadingState.CONFIGURATION_STORE_INITIALIZED.isOccurred()) {
                trustManager = null;
            }
            else {
                trustManager = CertificateManager.getInstance().getTrustManager();
            }
            return trustManager;
        }
        catch (Throwable e) {
            return null;
        }
    }
    
    static {
        // Decodes the constant with a position-dependent XOR key
        final char[] value = "".toCharArray();
        int l = 0;
        do {
            int key;
            // The key cycles with period seven over the character positions, and each is XORed
            // with 37 combined with that key.
            switch (l % 7) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 51;
                    break;
                case 4:
                    key = 22;
                    break;
                case 5:
                    key = 86;
                    break;
                default:
                    key = 41;
                    break;
            }
            value[l] ^= (char) (37 ^ key);
            ++l;
        } while (l < value.length);
        decodedConstant = new String(value).intern();
    }
}
