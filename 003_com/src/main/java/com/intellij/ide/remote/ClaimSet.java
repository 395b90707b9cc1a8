package com.intellij.ide.remote;

import java.util.Map;

/** The claims of a token's payload, by name. */
final class ClaimSet {
  final Map<String, Object> claims;

  ClaimSet(Map<String, Object> claims) {
    // Map.copyOf gives an unmodifiable copy and throws on null names or values, so a null claim
    // never gets in.
    this.claims = Map.copyOf(claims);
  }
}
