/*
 * Contract for extensions that turn a meta signature into a type string; implementations are
 * discovered through the named extension point.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.jetbrains.php.PhpIndex;

import java.util.Collection;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ApiStatus.Internal
public interface PhpMetaSignatureResolver {
  ExtensionPointName<PhpMetaSignatureResolver> EP_NAME = ExtensionPointName.create("com.jetbrains.php.metaSignatureResolver");

  @NotNull String getKey();

  /**
   * Receives the index, the signature, the arguments passed at the call and a separator position
   * in the signature, and may return null when no type applies.
   */
  @Nullable String getTypeBySignature(final PhpIndex index, @NotNull String signature,
                                      Collection<PhpParameterBasedTypeProvider.PhpPassedArgument> passedArguments,
                                      final int separator);
}
