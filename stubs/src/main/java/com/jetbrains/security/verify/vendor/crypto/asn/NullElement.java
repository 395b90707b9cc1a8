// Stand-in for the vendored crypto library's ASN.1 NULL element.
package com.jetbrains.security.verify.vendor.crypto.asn;

public class NullElement {
}
