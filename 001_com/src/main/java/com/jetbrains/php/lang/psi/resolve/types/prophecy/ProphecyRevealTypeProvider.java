/*
 * Types reveal() calls on Prophecy objects as the prophesized class. For a method signature named
 * reveal, it resolves the receiver signature and keeps each resolved type that is an
 * ObjectProphecy. It then unions the first type parameter of each one. It intercepts native method
 * signatures so that it sees these calls.
 */
package com.jetbrains.php.lang.psi.resolve.types.prophecy;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider4;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class ProphecyRevealTypeProvider implements PhpTypeProvider4 {
  @Override
  public char getKey() {
    return PhpTypeSignatureKey.METHOD.getKey();
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    return null;
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    int dot = expression.lastIndexOf('.');
    // Text after the last dot is the called method's name; the text between the first two
    // characters and that dot is resolved below as the receiver signature.
    String methodName = expression.substring(dot + 1);
    // only reveal() calls are resolved here
    if (PhpLangUtil.equalsMethodNames(methodName, "reveal")) {
      // E.g. a receiver of ObjectProphecy<\Foo> gives \Foo; a reveal() whose receiver has no
      // parametrised ObjectProphecy gets PhpType.EMPTY rather than null.
      return PhpType.global(project, expression.substring(2, dot)).getTypesWithParametrisedParts()
        .stream()
        .filter(t -> PhpType.removeParametrisedType(t).equals(ProphecyProphesizeTypeProvider.OBJECT_PROPHECY_FQN))
        .map(t -> ContainerUtil.getFirstItem(PhpType.getParametrizedParts(t)))
        .filter(Objects::nonNull)
        .map(PhpType::from)
        .reduce(PhpType::or)
        .orElse(PhpType.EMPTY);
    }
    return null;
  }

  @Override
  public boolean interceptsNativeSignature() {
    return true;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    return null;
  }
}
