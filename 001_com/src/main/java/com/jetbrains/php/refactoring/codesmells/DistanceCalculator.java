/*
 * Scores how well a method's member usage fits a class, for code-smell analysis. similarity sums
 * the Jaccard distance between the method's used-member set, taken from the dependency map, and
 * that of each other own method of the class, then averages. Lower values mean the usage sets
 * overlap more.
 */
package com.jetbrains.php.refactoring.codesmells;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

final class DistanceCalculator {
  public static double similarity(final @NotNull Method method,
                                  final @NotNull PhpClass clazz,
                                  DependencyMap<? super PhpClassMember, PhpClassMember> dependencies) {
    Method[] clazzOwnMethods = clazz.getOwnMethods();
    double similarity = Arrays.stream(clazzOwnMethods).filter(it -> method != it)
      .mapToDouble(it -> getDistance(dependencies.getDependency(method).usedEntries.keySet(),
                                     dependencies.getDependency(it).usedEntries.keySet()))
      .sum();
    // The method itself was filtered out when it belongs to the class, so the divisor drops by
    // one, e.g. four own methods give three summed distances divided by 3. A class whose only own
    // method is this one gives 0.0 / 0, which is NaN.
    if (method.getContainingClass() == clazz) {
      return similarity / (clazzOwnMethods.length - 1);
    } else {
      return similarity / clazzOwnMethods.length;
    }
  }


  // Jaccard distance between the two sets of used members
  public static double getDistance(final @NotNull Set<PhpClassMember> set1, final @NotNull Set<PhpClassMember> set2) {
    // Two empty sets count as fully distant instead of dividing by an empty union.
    if (set1.isEmpty() && set2.isEmpty()) return 1;

    // Example: {a, b} and {b, c} share 1 of 3 members, giving 1 - 1/3 ≈ 0.667.
    return 1 - (double)intersection(set1, set2).size() / union(set1, set2).size();
  }

  private static Set<PsiElement> union(final Set<PhpClassMember> set1, final Set<PhpClassMember> set2) {
    Set<PsiElement> set = new HashSet<>();
    set.addAll(set1);
    set.addAll(set2);
    return set;
  }

  public static Set<PsiElement> intersection(final Set<PhpClassMember> set1, final Set<PhpClassMember> set2) {
    Set<PsiElement> set = new HashSet<>(set1);
    set.retainAll(set2);
    return set;
  }
}
