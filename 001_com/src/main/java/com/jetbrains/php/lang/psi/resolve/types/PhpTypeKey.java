package com.jetbrains.php.lang.psi.resolve.types;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The key char of a type signature: a signature is '#', the key, then the key's data.
 */
public interface PhpTypeKey {
  char getKey();

  default boolean is(char key) {
    return getKey() == key;
  }

  /**
   * Key 'C' and data "\Foo" give "#C\Foo"; the data is appended as is, with no escaping.
   */
  default @NotNull String sign(@NotNull CharSequence data) {
    return "#" + getKey() + data;
  }

  /** True when the signature starts with this key. */
  default boolean isSigned(@Nullable String signature) {
    // The length check keeps charAt(1) in range, so "" and "#" are never signed.
    return signature != null && signature.length() > 1 && signature.charAt(0) == '#' && signature.charAt(1) == getKey();
  }

  default boolean signed(@NotNull String signature) {
    return isSigned(signature);
  }

  /** The data of a signature of this key; any other text is returned as it is. */
  default @NotNull String unsign(@NotNull String signature) {
    return isSigned(signature) ? signature.substring(2) : signature;
  }

  default @NotNull String signIfUnsigned(@NotNull String data) {
    // Text that PhpType.isSignedType accepts is returned unchanged, so a signature of another key
    // is not signed a second time.
    return PhpType.isSignedType(data) ? data : sign(data);
  }
}
