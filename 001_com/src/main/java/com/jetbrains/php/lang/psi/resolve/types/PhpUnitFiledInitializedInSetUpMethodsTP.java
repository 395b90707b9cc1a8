/*
 * Types a class field from the assignments made to it in the PHPUnit set-up methods of its
 * containing class. getType packs the class FQN and each assigned type into one signature.
 * complete unpacks it and returns the type only when the class extends the root test class
 * according to PhpUnitUtil.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitFiledInitializedInSetUpMethodsTP implements PhpTypeProvider4 {
  @Override
  public char getKey() {
    return '\u042e';
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    // Only fields inside a class whose set-up assignments mention the field's name get a type.
    if (element instanceof Field) {
      final PhpClass phpClass = ((Field)element).getContainingClass();
      if (phpClass != null) {
        final MultiMap<String, AssignmentExpression> accessMap = PhpClassImpl.getPhpUnitSetUpAssignmentsPerField(phpClass);
        if (accessMap.containsKey(((Field)element).getName())) {
          final Collection<AssignmentExpression> expressions = accessMap.get(((Field)element).getName());
          // The first assignment with a non-empty type wins, and any later assignments are
          // ignored.
          for (AssignmentExpression expression : expressions) {
            final PhpType type = expression.getType();
            if (!type.isEmpty()) {
              final PhpType phpType = new PhpType();
              String classFQN = phpClass.getFQN();
              for (String t : type.getTypes()) {
                // The signature is '#', the key, the class FQN, the key again, then the type. With
                // K standing for the key, class \A\FooTest and type \Bar give #K\A\FooTestK\Bar.
                phpType.add("#" + getKey() + classFQN + getKey() + t);
              }

              return phpType;
            }
          }
        }
      }
    }

    return null;
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    // Reverses the encoding: the first key occurrence starts the class FQN, the next one ends it,
    // and the rest of the string is the assigned type.
    final int indexOfSign = expression.indexOf(getKey());
    final int indexOfDelimiter = expression.indexOf(getKey(), indexOfSign + 1);
    final String classFqn = expression.substring(indexOfSign + 1, indexOfDelimiter);
    final String type = expression.substring(indexOfDelimiter + 1);

    if (isPhpUnitClass(project, classFqn)) {
      return new PhpType().add(type);
    }
    return null;
  }

  static boolean isPhpUnitClass(final Project project, final @NotNull String classFqn) {
    // True when at least one class indexed under this FQN extends the root test class.
    return PhpIndex.getInstance(project).getClassesByFQN(classFqn).stream().anyMatch(PhpUnitUtil::extendsRootTestClass);
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression,
                                                              final Set<String> visited,
                                                              final int depth,
                                                              final Project project) {
    // This provider does no element lookup by signature.
    return null;
  }
}
