// Stand-in for the vendored crypto library's RSA key parameters.
package com.jetbrains.security.verify.vendor.crypto.core.params;

public class RsaSignatureParams {
}
