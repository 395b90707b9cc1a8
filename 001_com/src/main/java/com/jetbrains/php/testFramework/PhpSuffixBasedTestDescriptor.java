/*
 * Links classes and tests purely by name, using a subclass's suffix list and PhpIndex lookups. For
 * each suffix, class-to-test appends the suffix to a class name and test-to-class strips it from a
 * test name; methods are never linked.
 */
package com.jetbrains.php.testFramework;

import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Ties tests to classes by name: the test of class {@code Foo} is a class {@code Foo} + a suffix (such as
 * {@code FooTest}).
 */
public abstract class PhpSuffixBasedTestDescriptor implements PhpTestDescriptor {
  @NotNull
  protected abstract Collection<String> getNameSuffixes();

  @Override
  public boolean isTestClassName(@NotNull String className) {
    for (String suffix : getNameSuffixes()) {
      // The name must be longer than the suffix, so with the suffix "Test" the bare name "Test" is
      // not a test class.
      if (className.length() > suffix.length() && className.endsWith(suffix)) return true;
    }
    return false;
  }

  @Override
  public @NotNull Collection<PhpClass> findTests(@NotNull PhpClass clazz) {
    PhpIndex index = PhpIndex.getInstance(clazz.getProject());
    List<PhpClass> result = new ArrayList<>();
    for (String suffix : getNameSuffixes()) {
      // Each suffix contributes every indexed class with that name, so several suffixes or
      // duplicate class names can return several tests.
      result.addAll(index.getClassesByName(clazz.getName() + suffix));
    }
    return result;
  }

  @Override
  public @NotNull Collection<PhpClass> findClasses(@NotNull PhpClass test, @NotNull String testName) {
    // The test class is used only to reach the project; the name checked is testName.
    PhpIndex index = PhpIndex.getInstance(test.getProject());
    List<PhpClass> result = new ArrayList<>();
    for (String suffix : getNameSuffixes()) {
      if (testName.length() > suffix.length() && testName.endsWith(suffix)) {
        // For example, testName "FooTest" with the suffix "Test" leads to a lookup of "Foo".
        result.addAll(index.getClassesByName(testName.substring(0, testName.length() - suffix.length())));
      }
    }
    return result;
  }

  /** Test methods are not tied by name here. */
  @Override
  public @NotNull Collection<Method> findTests(@NotNull Method method) {
    return List.of();
  }

  @Override
  public @NotNull Collection<Method> findMethods(@NotNull Method testMethod) {
    // Methods are not linked in the other direction either.
    return List.of();
  }
}
