/*
 * A shared descriptor that reports nothing at all. It offers no test kinds to create, treats no
 * name as a test class, and answers every lookup with an empty list. Callers can therefore use it
 * wherever a descriptor is required.
 */
package com.jetbrains.php.testFramework;

import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.List;

/**
 * The descriptor of a test framework that ties no tests to code.
 */
public final class PhpEmptyTestDescriptor implements PhpTestDescriptor {
  /**
   * The constructor is private, so this is the only instance.
   */
  public static final PhpEmptyTestDescriptor INSTANCE = new PhpEmptyTestDescriptor();

  private PhpEmptyTestDescriptor() {
  }

  @Override
  public @NotNull Collection<PhpTestCreateInfo> getTestCreateInfos() {
    // List.of() is immutable: a caller that tries to add to the result gets
    // UnsupportedOperationException.
    return List.of();
  }

  @Override
  public boolean isTestClassName(@NotNull String className) {
    return false;
  }

  @Override
  public @NotNull Collection<PhpClass> findTests(@NotNull PhpClass clazz) {
    return List.of();
  }

  @Override
  public @NotNull Collection<PhpClass> findClasses(@NotNull PhpClass test, @NotNull String testName) {
    return List.of();
  }

  @Override
  public @NotNull Collection<Method> findTests(@NotNull Method method) {
    return List.of();
  }

  @Override
  public @NotNull Collection<Method> findMethods(@NotNull Method testMethod) {
    return List.of();
  }
}
