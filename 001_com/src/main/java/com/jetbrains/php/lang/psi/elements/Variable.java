package com.jetbrains.php.lang.psi.elements;

import java.util.Collections;
import java.util.Set;
import com.intellij.psi.PsiElement;
import com.intellij.openapi.util.Condition;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import java.util.Collection;

/**
 * PSI of PHP: Variable.
 */
public interface Variable extends PhpNamedElement, PhpReference, PhpExpression, RWAccess {
  /**
   * Predicate for element filters; it holds for any implementation of this interface, not just one
   * class.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof Variable;

  /** The names (without $) of the variables PHP predefines in every scope. */
  Set<String> SUPERGLOBALS = Set.of("GLOBALS", "_SERVER", "_GET", "_POST", "_FILES", "_COOKIE", "_SESSION", "_REQUEST", "_ENV");

  /** No declarations: what a variable resolves to in the file when it is a superglobal. */
  Collection<PhpNamedElement> EMPTY_SET = Collections.emptySet();

  /** Whether the variable is written here; global: also count writes through global statements. */
  boolean isWriteAccess(boolean global);

  boolean isDeclarationGlobal();

  boolean isDeclaration();

  boolean canReadName();

  PhpType getDocType();

  Collection<PhpDocTag> getDocTags();
}
