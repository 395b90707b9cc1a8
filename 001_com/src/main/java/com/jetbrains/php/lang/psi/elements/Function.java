package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import java.util.Collection;
import org.jetbrains.annotations.NotNull;

/**
 * PSI of PHP: Function.
 */
public interface Function extends PhpNamedElement, PhpScopeHolder, PhpAttributesOwner, PhpTypeDeclarationOwner<PhpReturnType> {
  Condition<PsiElement> INSTANCEOF = element -> element instanceof Function;

  /**
   * Null by default; an implementation that finds a by-reference token overrides this.
   */
  default PsiElement getReturnByReferenceTokenFromAST() {
    return null;
  }

  Parameter @NotNull [] getParameters();

  @Nullable Parameter getParameter(int index);

  /** The parameter of the name, null when there is none. */
  default @Nullable Parameter getParameter(String name) {
    // name must not be null, since equals is called on it; when names repeat, the first match
    // wins.
    for (Parameter parameter : getParameters()) {
      if (name.equals(parameter.getName())) return parameter;
    }
    return null;
  }

  PhpType getLocalType(boolean interactive);

  /**
   * Empty rather than null by default, for functions with no such type; getDocType and
   * getInferredType behave alike.
   */
  default PhpType getDeclaredType() {
    return PhpType.EMPTY;
  }

  default PhpType getDocType() {
    return PhpType.EMPTY;
  }

  default PhpType getInferredType() {
    return PhpType.EMPTY;
  }

  PhpReturnType getReturnType();


  /** Whether the function returns by reference ("function &f()"); one that cannot say so (a PhpDoc method) does not. */
  default boolean isReturningByReference() {
    return false;
  }
  boolean isClosure();

  boolean hasRefParams();

  @NotNull Collection<String> getDocExceptions();

}
