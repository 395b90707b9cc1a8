package com.jetbrains.php.injection;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The substitution used when no registered provider gives one: in SQL, a PHP variable stands for a named
 * user parameter ({@code $id} becomes {@code %id}); other fragments and other languages get none.
 */
public final class DefaultSQLInPhpInjectionExternalFragmentSubstProvider implements PhpInjectionExternalFragmentSubstProvider {
  public static final DefaultSQLInPhpInjectionExternalFragmentSubstProvider INSTANCE = new DefaultSQLInPhpInjectionExternalFragmentSubstProvider();

  @Override
  public @Nullable String getExtFragmentSubst(@NotNull ASTNode node, @NotNull PsiElement context, @Nullable Language language) {
    // isKindOf also accepts languages derived from SQL.
    if (language == null || !language.isKindOf("SQL")) return null;
    PsiElement element = node.getPsi();
    // A variable with a null or empty name gets no substitution, since "%" alone would name no
    // parameter.
    return element instanceof Variable variable && variable.getName() != null && !variable.getName().isEmpty()
           ? "%" + variable.getName() : null;
  }
}
