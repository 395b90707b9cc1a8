/*
 * Types Prophecy willImplement and willExtend calls in two steps. getType recognises the call on
 * the PSI element, takes the signature of its first argument and stores it after the receiver's
 * signature parts, in a payload signed with KEY. complete later gets that signed string and passes
 * it to ProphecyProphesizeTypeProvider.resolveParametrisedProphecyObject with ObjectProphecy as
 * the base. The call is typed as ObjectProphecy parametrised with the argument only when its
 * receiver resolves to an ObjectProphecy.
 */
package com.jetbrains.php.lang.psi.resolve.types.prophecy;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharBasedTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider4;
import com.jetbrains.php.lang.psi.resolve.types.PhpUnitMockBuilderTP;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProphecyInheritanceMethodTypeProvider implements PhpTypeProvider4 {
  public static final @NotNull PhpCharBasedTypeKey KEY = new PhpCharBasedTypeKey() {
    @Override
    public char getKey() {
      return '\u2543';
    }
  };
  /**
   * Base type that the receiver signatures must intersect in complete; here the receiver is itself
   * an ObjectProphecy, where prophesize expects a Prophet.
   */
  private static final @NotNull PhpType OBJECT_PROPHECY_TYPE = PhpType.from("\\Prophecy\\Prophecy\\ObjectProphecy");

  /**
   * Marks willImplement/willExtend methods, so all prophesized parameters could be known
   */
  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    if (element instanceof MethodReference && (PhpLangUtil.equalsMethodNames(((MethodReference)element).getName(), "willImplement") ||
                                     PhpLangUtil.equalsMethodNames(((MethodReference)element).getName(), "willExtend"))) {
      // Without a signature for the first argument there is nothing to parametrise by, so the call
      // gets no type from this provider.
      String fqn = PhpUnitMockBuilderTP.getParameterSignature(((MethodReference)element).getParameter(0));
      if (fqn == null) {
        return null;
      }
      return ProphecyProphesizeTypeProvider.encodeClassReferencePayloadWithFQN((MethodReference)element, fqn, KEY);
    }
    return null;
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    return ProphecyProphesizeTypeProvider.resolveParametrisedProphecyObject(project, OBJECT_PROPHECY_TYPE, expression);
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    return null;
  }
}
