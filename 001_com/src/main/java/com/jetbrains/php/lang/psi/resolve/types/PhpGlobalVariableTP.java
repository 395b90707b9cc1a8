/*
 * Gives a global variable its type from a signature that holds the variable's name. complete
 * gathers every matching element from three indexes and unions the types inferred from assignments
 * to them. getType returns null, so this provider only acts on 'V' signatures built elsewhere.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpGlobalArrayAccessAssignmentIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableNameIndex;
import com.jetbrains.php.lang.psi.stubs.stub_factories.PhpVariableStubFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpGlobalVariableTP implements PhpTypeProvider4 {
  @Override
  public char getKey() {
    return 'V';
  }

  @Override
  @Nullable
  public PhpType getType(PsiElement e) {
    return null;
  }

  @Override
  @Nullable
  public PhpType complete(String expression, Project project) {
    final PhpType result = new PhpType();
    final HashSet<String> visited = new HashSet<>();
    // Removing the two-character key prefix leaves the variable name. Matches that are not
    // Variable instances add no type, and with no matches the result is an empty type rather than
    // null.
    for (PhpNamedElement el : getBySignature(expression.substring(2), visited, 0, project)) {
      if (el instanceof Variable variable) {
        var inferredType = PhpVariableStubFactory.inferredAssignedTypeToGlobalVariable(variable);
        result.add(inferredType);
      }
    }
    return result;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String s, Set<String> visited, int depth, Project project) {
    return resolveGlobalVariables(project, s);
  }

  /**
   * Results from the variable index, from global array-access assignments and from the
   * variable-name index are appended in that order, with no removal of duplicates. The visited set
   * and depth from getBySignature are not passed on.
   */
  public static @NotNull Collection<? extends PhpNamedElement> resolveGlobalVariables(Project project, String variableName) {
    Collection<PhpNamedElement> result = new ArrayList<>();
    PhpIndex index = PhpIndex.getInstance(project);
    result.addAll(index.getVariablesByName(variableName));
    result.addAll(PhpGlobalArrayAccessAssignmentIndex.resolveGlobal(project, variableName));
    result.addAll(PhpVariableNameIndex.resolveGlobal(project, variableName));
    return result;
  }
}
