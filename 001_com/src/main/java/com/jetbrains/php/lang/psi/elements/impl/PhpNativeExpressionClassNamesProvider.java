/*
 * Works out which class names a PSI element may stand for. A string literal is read as one fully
 * qualified class name. A `X::class` constant reference yields the FQN of its class reference. Any
 * other element yields an empty list. The private helper parses the literal and returns null when
 * the literal cannot name a class.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.PhpExpressionClassNamesProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpNativeExpressionClassNamesProvider implements PhpExpressionClassNamesProvider {
  @Override
  public Collection<@Nullable String> getClassNames(@NotNull PsiElement element) {
    if (element instanceof StringLiteralExpression) {
      final PhpType fqn = getFqnFromAssignedStringLiteral((StringLiteralExpression)element);
      // A literal that cannot name a class gives a one-element list holding null, which differs
      // from the empty list returned for elements this provider does not handle.
      return (fqn != null) ? fqn.getTypes() : Collections.singletonList(null);
    }

    if (element instanceof ClassConstantReference && PhpLangUtil.equalsClassConstantNames(((ClassConstantReference)element).getName(), "class")) {
      PhpExpression classReference = ((ClassConstantReference)element).getClassReference();
      if (classReference instanceof ClassReference) {
        return Collections.singletonList(((ClassReference)classReference).getFQN());
      }
    }
    return Collections.emptyList();
  }

  private static @Nullable PhpType getFqnFromAssignedStringLiteral(@Nullable StringLiteralExpression literalExpression) {
    if (literalExpression == null) {
      return null;
    }
    // A literal with a Variable child, as in an interpolated double-quoted string, has no fixed
    // text, so no class name is derived.
    if (PhpPsiUtil.getChildByCondition(literalExpression, Variable.INSTANCEOF) != null) {
      return null;
    }
    // Only single-quoted contents have backslash escapes collapsed by
    // StringUtil.unescapeBackSlashes; double-quoted contents are used exactly as getContents
    // returns them.
    String contents = literalExpression.isSingleQuote() ? StringUtil.unescapeBackSlashes(literalExpression.getContents()) :
                      literalExpression.getContents();

    // Text containing any whitespace is rejected, since a class name cannot contain it.
    if (StringUtil.containsWhitespaces(contents)) {
      return null;
    }

    return new PhpType().add(PhpLangUtil.toFQN(contents));
  }
}
