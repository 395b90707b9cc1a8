package com.jetbrains.verify;

import java.security.PublicKey;

/** The public key a licence certificate names, with the id it was issued for. */
final class KeyBinding {
  final long key;
  final String id;
  final PublicKey publicKey;

  /**
   * Kept as given; key, id and publicKey are not checked against one another.
   */
  KeyBinding(long key, String id, PublicKey publicKey) {
    this.key = key;
    this.id = id;
    this.publicKey = publicKey;
  }
}
