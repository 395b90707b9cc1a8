/*
 * Supplies a type provider whose complete resolves the wrapped signature and passes the result
 * through replaceNullFalseWithArray. getType and getBySignature always return null. A possibly
 * null or false type therefore becomes one that allows an array instead.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpReplaceNullFalseWithArrayTypeProvider implements PhpTypeProvider4 {

  public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('\u8105');

  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Nullable
  @Override
  public PhpType getType(PsiElement e) {
    return null;
  }

  @Nullable
  @Override
  public PhpType complete(String expression, Project project) {
    return replaceNullFalseWithArray(PhpType.global(project, expression.substring(2)));
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    return null;
  }

  public static PhpType replaceNullFalseWithArray(final PhpType t) {
    // If null or false is possible, null is swapped for array and false is removed, so
    // string|null|false becomes string|array. Otherwise each still-signed entry is wrapped in this
    // key, so the replacement happens in complete once that signature resolves.
    return PhpType.intersects(t, PhpType.or(PhpType.NULL, PhpType.FALSE)) ?
           exchangeNullWithArray(t).filterFalse() :
           t.map(type -> PhpType.isSignedType(type) ? KEY.sign(type) : type);
  }

  @NotNull
  public static PhpType exchangeNullWithArray(PhpType t) {
    // Drops null from t and adds array, so int|null becomes int|array.
    return new PhpType().add(t.filterNull()).add(PhpType.ARRAY);
  }

}
