// Stand-in for the vendored crypto library's RSA engine.
package com.jetbrains.security.verify.vendor.crypto.core.engine;

public class CipherEngine {
}
