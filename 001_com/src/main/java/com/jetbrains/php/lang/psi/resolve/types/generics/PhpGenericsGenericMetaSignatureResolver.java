/*
 * Resolves meta signatures keyed by "~" to the type that a passed argument's class supplies for
 * one template of an extended class. The signature names a call argument, a template position and
 * the extended class. Each type signature of the mapped argument is looked up in turn to find the
 * templates it substitutes into that class. The first in-range match is returned.
 */
package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.resolve.types.PhpMetaSignatureResolver;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class PhpGenericsGenericMetaSignatureResolver
  implements PhpMetaSignatureResolver {

  /**
   * Key under which this resolver is registered and selected for meta signatures.
   */
  public static final String GENERIC_ARGUMENT = "~";

  @Override
  public @NotNull String getKey() {
    return GENERIC_ARGUMENT;
  }

  @Override
  public String getTypeBySignature(PhpIndex index,
                                   @NotNull final String signature,
                                   Collection<PhpParameterBasedTypeProvider.PhpPassedArgument> passedArguments,
                                   int phpIndexSignatureMaxDepth) {
    // signature format: <argument index>.<template index>.<extended class FQN>
    List<String> genericArguments = StringUtil.split(signature, ".");
    // StringUtil.parseInt falls back to Integer.MAX_VALUE, so a malformed argument index does not
    // throw.
    String mappedParameter = PhpParameterBasedTypeProvider.findMappedParameter(
      passedArguments,
      StringUtil.parseInt(genericArguments.get(0), Integer.MAX_VALUE));

    // No mapped argument means there is no class to read substitutions from, so the type is
    // unknown.
    if (StringUtil.isEmpty(mappedParameter)) {
      return null;
    }

    // Each signature carried by the argument is tried in turn; the first one that yields an
    // in-range template wins.
    for (String parameter : PhpParameterBasedTypeProvider.extractSignatures(mappedParameter, 0)) {
      Map<String, Set<List<String>>> extendedClassesToSubstitutedTemplates =
        PhpGenericsBaseExtendedWithGenericTypeProvider.getExtendedClassesToSubstitutedTemplates(
          index, PhpTypeSignatureKey.CLASS.signIfUnsigned(parameter),
          phpIndexSignatureMaxDepth);
      // Only the first substitution list recorded for the extended class is used. For example, if
      // the argument's class records [A, B] for the extended class, template index 1 yields B.
      List<String> substitutedTemplates =
        ContainerUtil.getFirstItem(extendedClassesToSubstitutedTemplates.get(
          normalizeCallable(genericArguments.get(2))));
      if (substitutedTemplates != null && !substitutedTemplates.isEmpty()) {
        int substitutedTemplateIndex =
          StringUtil.parseInt(genericArguments.get(1), Integer.MAX_VALUE);
        // An unparsable template index becomes Integer.MAX_VALUE and fails this bound check, so
        // that argument signature is skipped.
        if (substitutedTemplateIndex < substitutedTemplates.size()) {
          return substitutedTemplates.get(substitutedTemplateIndex);
        }
      }
    }
    return null;
  }


  /**
   * A \callable parent is looked up under \Closure; every other name passes through unchanged.
   */
  public static @NotNull String normalizeCallable(@NotNull final String classFQN) {
    return "\\callable".equals(classFQN) ? "\\Closure" : classFQN;
  }
}
