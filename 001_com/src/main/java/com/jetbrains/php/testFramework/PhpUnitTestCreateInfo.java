package com.jetbrains.php.testFramework;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import com.jetbrains.php.roots.PhpDirectoryByPsrProvider;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates PHPUnit tests before version 6: a class {@code FooTest} extending {@code PHPUnit_Framework_TestCase}, in the
 * test source folder's namespace (the folder's prefix and the tested class's namespace), in the folder that namespace
 * maps to.
 */
public class PhpUnitTestCreateInfo implements PhpTestCreateInfo {
  /**
   * Shared instance; the constructor is protected, so only subclasses make others.
   */
  public static final PhpUnitTestCreateInfo INSTANCE = new PhpUnitTestCreateInfo();

  protected PhpUnitTestCreateInfo() {
  }

  @Override
  public @NotNull @NlsSafe String getName() {
    return "PHPUnit";
  }

  @Override
  public @NotNull String getTemplateName() {
    return "PHPUnit Test";
  }

  @Override
  public @Nullable Icon getIcon() {
    return PhpIcons.PHPUNIT;
  }

  @Override
  public @NotNull @NlsSafe String getDefaultTestName(@NotNull String className) {
    // "Foo" gives "FooTest".
    return className + "Test";
  }

  /** The namespace the test source folder gives the tested class's namespace is the test's. */
  @Override
  public @Nullable String getTestNamespace(@NotNull Project project,
                                           @NotNull VirtualFile sourceFolder,
                                           @NotNull String namespace,
                                           @NotNull String toNamespace,
                                           @NotNull String sourceClassName) {
    // toNamespace and sourceClassName are ignored: the test takes the namespace passed in
    // unchanged.
    return namespace;
  }

  /** The folder of the test root the namespace maps to by the root's namespace prefix; null when it lies outside. */
  @Override
  public @Nullable String getTestDirectory(@NotNull Project project,
                                           @NotNull SourceFolder testRoot,
                                           @NotNull String srcNamespace,
                                           @NotNull String sourceClassName) {
    // The folder prefix is read from the test root, so the same namespace can map to different
    // folders under different roots.
    return PhpDirectoryByPsrProvider.suggestDirectory(PhpDirectoryByPsrProvider.getFolderPrefix(testRoot), testRoot.getFile(),
                                                      srcNamespace);
  }

  /** PHPUnit lays claim to no test folder: its tests may go in any. */
  @Override
  public boolean isConfiguredFolder(@NotNull Project project, @Nullable VirtualFile directory) {
    return false;
  }

  @Override
  public boolean canCreateTestFor(@NotNull PhpClass aClass) {
    // A class PHPUnit already counts as a test gets no test of its own, so tests are not offered
    // for tests.
    return !PhpUnitUtil.isTestClass(aClass);
  }
}
