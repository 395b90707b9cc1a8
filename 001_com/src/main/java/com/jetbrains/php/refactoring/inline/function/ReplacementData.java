package com.jetbrains.php.refactoring.inline.function;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * What replaces one call of an inlined function: the body's statements that go before the call, the expression that
 * takes the call's place (the returned value, or null), whether the body returned at all, the assignments that guard
 * the arguments, and the declarations the inlined code names that the call site must import (with their aliases).
 */
final class ReplacementData {
  final @Nullable PsiElement myExpressionToInline;
  final List<PsiElement> myFunctionStatements;
  final boolean myIsReturn;
  final Collection<Statement> myGuardingAssignemnts;
  final Collection<PhpNamedElement> myNamedElementsToImport;
  final Map<PhpNamedElement, String> myAliases;

  /**
   * The collections and the map are kept as passed, without copies, so later changes the caller
   * makes to them show through here.
   */
  ReplacementData(@Nullable PsiElement expressionToInline,
                  List<PsiElement> functionStatements,
                  boolean isReturn,
                  Collection<Statement> guardingAssignments,
                  Collection<PhpNamedElement> namedElementsToImport,
                  Map<PhpNamedElement, String> aliases) {
    myExpressionToInline = expressionToInline;
    myFunctionStatements = functionStatements;
    myIsReturn = isReturn;
    myGuardingAssignemnts = guardingAssignments;
    myNamedElementsToImport = namedElementsToImport;
    myAliases = aliases;
  }
}
