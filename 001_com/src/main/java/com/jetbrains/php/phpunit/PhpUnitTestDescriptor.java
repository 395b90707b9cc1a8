/*
 * Maps PHPUnit test classes and methods to the code they exercise, and back again. Lookups from
 * code to tests combine the suffix-based pairing of the parent descriptor with index entries for
 * covering tests. Lookups from tests to code combine paths read from the covers index with
 * name-based pairing. Method lookups build on class lookups: a method foo is looked up as testFoo
 * in the test classes found for its class, and the reverse strips the test prefix and searches the
 * classes found for the test class. Results go into hash sets, so an element reached by several
 * routes appears once.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpPathInfo;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpUnitCoversIndex;
import com.jetbrains.php.testFramework.PhpSuffixBasedTestDescriptor;
import com.jetbrains.php.testFramework.PhpTestCreateInfo;
import com.jetbrains.php.testFramework.PhpUnit6TestCreateInfo;
import com.jetbrains.php.testFramework.PhpUnitTestCreateInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitTestDescriptor extends PhpSuffixBasedTestDescriptor {

  public static final PhpUnitTestDescriptor INSTANCE = new PhpUnitTestDescriptor();
  /**
   * Name suffix handed to the suffix-based parent through getNameSuffixes.
   */
  public static final List<String> SUFFIXES = new SmartList<>("Test");

  private static final List<PhpTestCreateInfo> TEST_CREATE_INFOS = new SmartList<>(PhpUnit6TestCreateInfo.INSTANCE, PhpUnitTestCreateInfo.INSTANCE);

  private static final String TEST_METHOD_NAME_PREFIX = "test";

  @Override
  @NotNull
  protected Collection<String> getNameSuffixes() {
    return SUFFIXES;
  }

  @Override
  public @NotNull Collection<PhpTestCreateInfo> getTestCreateInfos() {
    return TEST_CREATE_INFOS;
  }

  @Override
  public @NotNull Collection<PhpClass> findTests(@NotNull PhpClass clazz) {
    final Project project = clazz.getProject();
    // Parent results are copied into a set so that index hits that repeat name-based hits are
    // merged.
    final Set<PhpClass> result = new HashSet<>(super.findTests(clazz));
    result.addAll(PhpIndex.getInstance(project).getCoveringTestClasses(project, clazz.getFQN()));
    return result;
  }

  /**
   * Gathers class FQNs from covers paths on the class itself, with no default class, and on every
   * method of its hierarchy. Method-level paths get the default covered class, so a path naming
   * only a method still resolves to a class.
   */
  private static @NotNull Set<String> getCoveredClassesFQN(@NotNull PhpClass testClass) {
    //search for covers annotation in test class
    final String defaultClass = PhpUnitUtil.getDefaultCoveredClassName(testClass);
    final Set<String> result = StreamEx.of(PhpUnitCoversIndex.getCoveredPaths(testClass, null))
      .map(PhpPathInfo::getClassFQN)
      .toSet();
    // The callback returns true so that the walk continues over all methods; PhpDocMethod entries
    // are skipped.
    PhpClassHierarchyUtils.processMethods(testClass, testClass, (method, s, t) -> {
      if (!(method instanceof PhpDocMethod)) {
        PhpUnitCoversIndex.getCoveredPaths(method, defaultClass)
          .forEach(path -> result.add(path.getClassFQN()));
      }
      return true;
    }, true, false);

    return result;
  }

  @Override
  public @NotNull Collection<PhpClass> findClasses(@NotNull PhpClass test, @NotNull String testName) {
    final PhpIndex index = PhpIndex.getInstance(test.getProject());

    // One FQN can resolve to several classes, so the results are flattened into a single set.
    final Set<PhpClass> coveredClasses = StreamEx.of(getCoveredClassesFQN(test))
      .toFlatCollection(index::getClassesByFQN, HashSet<PhpClass>::new);
    final Collection<PhpClass> result = new HashSet<>(super.findClasses(test, testName));
    result.addAll(coveredClasses);
    return result;
  }

  @Override
  public @NotNull Collection<Method> findTests(@NotNull Method method) {
    final Collection<Method> result = new HashSet<>();
    // search for a covering method
    final Project project = method.getProject();
    result.addAll(PhpIndex.getInstance(project).getCoveringTestMethods(project, method));

    addTestMethodsByName(method, result);
    return result;
  }

  /**
   * Example: for method save, testSave is looked up among the own methods of each test class found
   * for its class; inherited methods are not matched. A method with no containing class adds
   * nothing.
   */
  public void addTestMethodsByName(@NotNull Method method, @NotNull Collection<Method> result) {
    final PhpClass containingClass = method.getContainingClass();
    if (containingClass != null) {
      final String testMethodName = TEST_METHOD_NAME_PREFIX + StringUtil.capitalize(method.getName());
      for (PhpClass testClass : findTests(containingClass)) {
        ContainerUtil.addIfNotNull(result, testClass.findOwnMethodByName(testMethodName));
      }
    }
  }

  @Override
  public @NotNull Collection<Method> findMethods(@NotNull Method testMethod) {
    final Set<Method> result = new HashSet<>();
    final PhpIndex index = PhpIndex.getInstance(testMethod.getProject());
    //methods from annotations
    final PhpClass testClass = testMethod.getContainingClass();
    // The default covered class is passed so that covers paths naming only a method resolve
    // against it.
    for (PhpPathInfo pathInfo : PhpUnitCoversIndex.getCoveredPaths(testMethod, PhpUnitUtil.getDefaultCoveredClassName(testClass))) {
      for (PhpClass pathClass : index.getClassesByFQN(pathInfo.getClassFQN())) {
        // Three cases: a path with an access filter selects methods by visibility, a path with a
        // method name selects that own method, and a bare class path selects all of its own
        // methods.
        if (!pathInfo.getAccess().isEmpty()) {
          addMethodsByAccess(result, pathInfo, pathClass);
        }
        else if (StringUtil.isNotEmpty(pathInfo.getMethodName())) {
          ContainerUtil.addIfNotNull(result, pathClass.findOwnMethodByName(pathInfo.getMethodName()));
        }
        else {
          ContainerUtil.addAll(result, pathClass.getOwnMethods());
        }
      }
    }
    // Name-based pairing is added on top of the covers results.
    addMethodsByName(testMethod, testClass, result);
    return result;
  }

  private void addMethodsByName(@NotNull Method testMethod, @Nullable PhpClass testClass, @NotNull Collection<Method> result) {
    //methods by the same name
    if (testClass != null) {
      final String testMethodName = testMethod.getName();
      if (StringUtil.startsWith(testMethodName, TEST_METHOD_NAME_PREFIX)) {
        // Example: testSave becomes Save, then save. The prefix check is case-sensitive, so a
        // method named TestSave is skipped.
        final String targetMethodName = StringUtil.decapitalize(testMethodName.substring(TEST_METHOD_NAME_PREFIX.length()));
        // findClasses also returns classes reached through covers, so the stripped name is
        // searched in those classes as well.
        for (PhpClass targetClass : findClasses(testClass, testClass.getName())) {
          ContainerUtil.addIfNotNull(result, targetClass.findOwnMethodByName(targetMethodName));
        }
      }
    }
  }

  private static void addMethodsByAccess(@NotNull Set<Method> result, @NotNull PhpPathInfo path, @NotNull PhpClass clazz) {
    PhpClassHierarchyUtils.processMethods(clazz, clazz, (method, s, t) -> {
      if (!(method instanceof PhpDocMethod)) {
        // The method's access is compared as a string. The inverse flag flips the match, so public
        // with inverse selects every non-public method.
        final boolean accessMatches = StringUtil.equals(method.getAccess().toString(), path.getAccess());
        if ((path.isInverseAccess() && !accessMatches) || (!path.isInverseAccess() && accessMatches)) {
          result.add(method);
        }
      }
      return true;
    }, true, false);
  }

  @Nullable
  public static String getTargetClassName(@Nullable PhpClass testClass) {
    if (testClass == null) {
      return null;
    }
    final String testName = testClass.getName();
    // Example: UserTest gives User, while a name of four or fewer characters, such as Test itself,
    // gives null. A name that does not end with Test comes back unchanged.
    if (testName.length() <= "Test".length()) {
      return null;
    }
    return StringUtil.trimEnd(testName, "Test");
  }
}
