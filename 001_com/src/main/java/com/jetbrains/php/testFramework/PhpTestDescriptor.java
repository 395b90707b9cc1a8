package com.jetbrains.php.testFramework;

import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * How a test framework ties tests to the code they test: which classes are tests, the tests of a class or method, the
 * classes and methods a test tests, and the kinds of test classes it creates.
 */
public interface PhpTestDescriptor {
  @NotNull
  Collection<PhpTestCreateInfo> getTestCreateInfos();

  boolean isTestClassName(@NotNull String className);

  @NotNull
  Collection<PhpClass> findTests(@NotNull PhpClass clazz);

  /**
   * The classes a test tests, found from the test's name. The test class itself is given too.
   */
  @NotNull
  Collection<PhpClass> findClasses(@NotNull PhpClass test, @NotNull String testName);

  @NotNull
  Collection<Method> findTests(@NotNull Method method);

  /**
   * The result is empty when nothing matches, never null.
   */
  @NotNull
  Collection<Method> findMethods(@NotNull Method testMethod);
}
