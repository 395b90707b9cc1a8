/*
 * Converts PHP named elements to copyable qualified names and back, using "::" between a class and
 * its member. getQualifiedName produces the string; qualifiedNameToElement splits it, looks the
 * class up in the PHP index and then searches its members.
 */
package com.jetbrains.php.navigation;

import com.intellij.ide.actions.QualifiedNameProvider;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class PhpQualifiedNameProvider implements QualifiedNameProvider {

  public static final String SEPARATOR = "::";

  @Override
  public PsiElement adjustElementToCopy(@NotNull PsiElement element) {
    return element instanceof PhpNamedElement ? element : null;
  }

  @Override
  public String getQualifiedName(@NotNull PsiElement element) {
    if (element instanceof PhpEnumCase phpEnumCase) {
      return getEnumCaseQualifiedName(phpEnumCase);
    }
    // Any "." in the element's FQN becomes the separator, e.g. "\App\User.save" turns into
    // "\App\User::save".
    return element instanceof PhpNamedElement ? ((PhpNamedElement)element).getFQN().replace(".", SEPARATOR)
                                              : null;
  }

  /**
   * Enum cases are written as the containing class FQN plus "::" plus the case name; a case with
   * no containing class falls back to its own FQN.
   */
  public static String getEnumCaseQualifiedName(@NotNull PhpEnumCase element) {
    PhpClass containingClass = element.getContainingClass();
    return containingClass != null ? containingClass.getFQN() + SEPARATOR + element.getName() : element.getFQN();
  }

  @Override
  public PsiElement qualifiedNameToElement(@NotNull String fqn, @NotNull Project project) {
    // Splits at the first "::": "\App\User::save" gives fqn "\App\User" and memberName "save";
    // with no separator the whole string is the class FQN and memberName stays null.
    final int index = fqn.indexOf(SEPARATOR);
    String memberName = index >= 0 ? fqn.substring(index + SEPARATOR.length()) : null;
    fqn = index >= 0 ? fqn.substring(0, index) : fqn;

    Collection<PhpClass> classes = PhpIndex.getInstance(project).getClassesByFQN(fqn);
    // Only an unambiguous match resolves; zero or several classes with this FQN give null.
    if (classes.size() == 1) {
      PhpClass aClass = classes.iterator().next();
      if (memberName == null) return aClass;

      // Lookup order matters: a method wins over a field of the same name, then both field lookups
      // are tried, and enum cases are searched last and only for enums.
      PhpClassMember member = aClass.findMethodByName(memberName);
      if (member == null) member = aClass.findFieldByName(memberName, false);
      if (member == null) member = aClass.findFieldByName(memberName, true);
      if (member == null && aClass.isEnum()) {
        member = ContainerUtil.find(aClass.getEnumCases(), (PhpEnumCase phpEnumCase) -> phpEnumCase.getName().equals(memberName));
      }

      return member;
    }

    return null;
  }
}
