/*
 * Describes how one test framework generates a test for a PHP class: its display name, file
 * template, icon, default test name, and how the test's namespace and directory are derived from
 * the source class. isConfiguredFolder and canCreateTestFor act as checks on a candidate folder
 * and class. The default methods give a plain fallback: the namespace passes through unchanged,
 * one empty test method is produced per tested method, template properties are filled from the
 * method and class names, and no template postprocessing is done.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Properties;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpTestCreateInfo {
  @NotNull
  @NlsSafe
  String getName();

  @NotNull
  String getTemplateName();

  @Nullable
  Icon getIcon();

  @NotNull
  @NlsSafe
  String getDefaultTestName(@NotNull String className);

  @Nullable
  String getTestNamespace(@NotNull Project project,
                          @NotNull VirtualFile sourceFolder,
                          @NotNull String namespace,
                          @NotNull String toNamespace,
                          @NotNull String sourceClassName);

  @Nullable
  String getTestDirectory(@NotNull Project project,
                          @NotNull SourceFolder testRoot,
                          @NotNull String srcNamespace,
                          @NotNull String sourceClassName);

  boolean isConfiguredFolder(@NotNull Project project, @Nullable VirtualFile directory);

  @NotNull
  default String getNamespaceWithoutPrefix(@NotNull Project project,
                                           @NotNull String namespace,
                                           @NotNull String fromNamespace,
                                           @Nullable VirtualFile file) {
    // The default ignores fromNamespace and file and returns the namespace exactly as given.
    return namespace;
  }

  @NotNull
  default String getTestMethodText(@NotNull Project project, @NotNull String classFqn, @NotNull String methodName) {
    // For methodName "save" this yields "public function testSave(){}".
    return "public function test" + StringUtil.capitalize(methodName) + "(){}";
  }

  @NotNull
  default Properties getDefaultProperties(@NotNull String methodName, @NotNull String classFqn) {
    final Properties properties = new Properties();
    // For methodName "save" and classFqn "\App\User", NAME is "save", CAPITALIZED_NAME is "Save",
    // and TESTED_NAME is whatever PhpLangUtil.toShortName returns for the FQN.
    properties.setProperty("NAME", methodName);
    properties.setProperty("CAPITALIZED_NAME", StringUtil.capitalize(methodName));
    properties.setProperty("TESTED_NAME", PhpLangUtil.toShortName(classFqn));
    return properties;
  }

  boolean canCreateTestFor(@NotNull PhpClass aClass);

  /**
   * Defaults to false, which matches the empty default postprocessTemplateFile below.
   */
  default boolean shouldPostprocessTemplateFile() {
    return false;
  }

  default void postprocessTemplateFile(@NotNull PsiFile file) {
  }
}
