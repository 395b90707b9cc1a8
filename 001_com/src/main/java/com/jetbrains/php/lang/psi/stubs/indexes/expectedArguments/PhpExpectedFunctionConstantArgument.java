/*
 * Represents an expected argument that names a constant by its FQN. It resolves to the constant
 * through PhpIndex, builds a constant reference element for it, and checks whether an actual call
 * argument refers to the same constant. referenceMatchesFqn is public and static, so it can be
 * used apart from an instance.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.PhpReferenceImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExpectedFunctionConstantArgument extends PhpExpectedFunctionArgument {
  private final @NotNull String myFqn;

  public PhpExpectedFunctionConstantArgument(@NotNull String constantFqn,
                                             int parameterIndex,
                                             int order,
                                             @Nullable String argumentSet,
                                             boolean isValueLeaf,
                                             boolean fromAttribute) {
    super(parameterIndex, order, argumentSet, isValueLeaf, fromAttribute);

    myFqn = constantFqn;
  }

  @Override
  public @Nullable PhpNamedElement getNamedElement(@NotNull Project project) {
    // Several constants may share the FQN; the first is taken, and null is returned when there is
    // none.
    return ContainerUtil.getFirstItem(PhpIndex.getInstance(project).getConstantsByFQN(myFqn));
  }

  @Override
  public @NotNull String getValue() {
    return myFqn;
  }

  @Override
  public boolean matches(@NotNull PsiElement actualArgument) {
    // Only ConstantReference arguments can match; any other element is rejected before names are
    // compared.
    return actualArgument instanceof ConstantReference && referenceMatchesFqn(myFqn, (PhpReference)actualArgument);
  }

  @Override
  public @NotNull PsiElement createReference(Project project) {
    return PhpPsiElementFactory.createConstantReference(project, myFqn);
  }

  public static boolean referenceMatchesFqn(@NotNull String fqn, PhpReference actualArgument) {
    String argumentFqn = actualArgument.getFQN();

    // A reference without an FQN never matches.
    if (argumentFqn == null) return false;

    // When the reference may fall back to the global namespace, only short names are compared
    // under constant-name rules. For example, "\NS\FOO" and "\FOO" both reduce to "FOO".
    if (PhpReferenceImpl.allowGlobal(actualArgument)) {
      return PhpLangUtil.equalsConstantNames(PhpLangUtil.toShortName(argumentFqn), PhpLangUtil.toShortName(fqn));
    }
    else {
      // Otherwise the full names must match under class-name comparison rules.
      return PhpLangUtil.equalsClassNames(argumentFqn, fqn);
    }
  }
}
