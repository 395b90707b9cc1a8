/*
 * Narrows types to arrays under the key ']'. encode wraps a type's signatures into one signed
 * signature, and complete later unpacks them, resolves them globally and keeps only the array
 * types. getType always returns null, so this provider's signatures come only from encode.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.typeInference.PhpDfaDelegateBasedTypeState;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class PhpOnlyArrayFilterTypeProvider implements PhpTypeProvider4 {
  private static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey(']');

  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    return null;
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    PhpType type = new PhpType();
    // extractSignatures undoes the wrapTypes done in encode, and each recovered signature is added
    // to one type.
    PhpParameterBasedTypeProvider.extractSignatures(expression, 2).forEach(type::add);
    return PhpDfaDelegateBasedTypeState.PhpNotNullByPrimitiveTypeChecker.getOnlyArrayTypes(type.global(project), true);
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    return null;
  }

  public static PhpType encode(PhpType type) {
    // All of the type's signatures are wrapped into a single payload signed with ']', to be
    // resolved later by complete.
    return new PhpType().add(KEY.sign(PhpParameterBasedTypeProvider.wrapTypes(type.getTypes())));
  }
}
