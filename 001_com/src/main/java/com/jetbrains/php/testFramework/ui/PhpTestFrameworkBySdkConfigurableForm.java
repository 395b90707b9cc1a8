package com.jetbrains.php.testFramework.ui;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.testFramework.PhpTestFrameworkBySdkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;

import org.jetbrains.annotations.NotNull;

/**
 * The form of a test framework configuration that belongs to one interpreter: the executable and configuration file
 * paths as the interpreter sees them; the configuration names the interpreter in the form's description.
 */
public class PhpTestFrameworkBySdkConfigurableForm extends PhpTestFrameworkBaseConfigurableForm<PhpTestFrameworkBySdkConfiguration> {
  /**
   * Adds nothing to the base form; the type parameter makes getConfiguration return the
   * by-interpreter configuration without a cast.
   */
  public PhpTestFrameworkBySdkConfigurableForm(@NotNull Project project,
                                               @NotNull PhpTestFrameworkType frameworkType,
                                               @NotNull PhpTestFrameworkBySdkConfiguration configuration) {
    super(project, frameworkType, configuration);
  }
}
