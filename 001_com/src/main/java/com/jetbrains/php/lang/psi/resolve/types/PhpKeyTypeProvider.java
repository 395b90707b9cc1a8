package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A provider of the key types of arrays: given an array expression it gives the type of its keys
 * (as a signature of its own key). Registered as com.jetbrains.php.keyTypeProvider.
 */
public interface PhpKeyTypeProvider extends PhpTypeProvider4 {
  ExtensionPointName<PhpKeyTypeProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.php.keyTypeProvider");

  /** The registered key providers whose key the signature ("#" + key + data) has. */
  static @NotNull Collection<PhpKeyTypeProvider> getProviders(@NotNull String signature) {
    List<PhpKeyTypeProvider> result = new ArrayList<>();
    // A signature needs the '#' and a key character after it. Shorter strings, or ones not
    // starting with '#', match no provider and give an empty list.
    if (signature.length() < 2 || signature.charAt(0) != '#') return result;
    for (PhpKeyTypeProvider provider : EP_NAME.getExtensionList()) {
      if (provider.getKey() == signature.charAt(1)) result.add(provider);
    }
    return result;
  }

  /**
   * True only when some registered provider's key equals the signature's second character.
   */
  static boolean isArrayKeySignature(@NotNull String signature) {
    return !getProviders(signature).isEmpty();
  }
}
