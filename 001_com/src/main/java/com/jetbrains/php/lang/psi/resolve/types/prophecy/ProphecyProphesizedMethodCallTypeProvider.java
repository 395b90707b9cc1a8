/*
 * Types a method call on a prophesized object as MethodProphecy when the prophesized class has
 * that method. It acts only in complete, on method signatures whose receiver carries
 * ProphecyProphesizeTypeProvider's signed payload. It intercepts native method signatures so that
 * it sees them under the METHOD key.
 */
package com.jetbrains.php.lang.psi.resolve.types.prophecy;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpParameterBasedTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider4;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves methods in prophesized object's context, like `$prophetMock->method(...)` and so on.
 */
public final class ProphecyProphesizedMethodCallTypeProvider implements PhpTypeProvider4 {

  private static final @NotNull PhpType METHOD_PROPHECY = PhpType.from("\\Prophecy\\Prophecy\\MethodProphecy");

  /**
   * Matches a method-call signature whose receiver part begins with the prophesize key, that is, a
   * call on the value typed by prophesize().
   */
  private static final String PROPHECY_PREFIX = "#M#" + ProphecyProphesizeTypeProvider.KEY.getKey();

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
    if (expression.startsWith(PROPHECY_PREFIX)) {
      // The last dot separates the receiver payload from the name of the called method.
      final int lastDot = expression.lastIndexOf('.');
      String prophesizedClassFQN =
        ContainerUtil.getLastItem(
          PhpParameterBasedTypeProvider.extractSignatures(expression.substring(PROPHECY_PREFIX.length(), lastDot), 0));
      String name = prophesizedClassFQN + "." + expression.substring(lastDot + 1);
      String prophesizedMethodSignature = PhpTypeSignatureKey.METHOD.sign(PhpTypeSignatureKey.CLASS.sign(name));
      // Only a method that the index finds on that class gets MethodProphecy; unknown methods fall
      // through to null.
      if (prophesizedClassFQN != null && !PhpIndex.getInstance(project).getBySignature(prophesizedMethodSignature).isEmpty()) {
        return METHOD_PROPHECY;
      }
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
