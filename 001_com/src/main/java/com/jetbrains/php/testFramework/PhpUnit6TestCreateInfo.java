package com.jetbrains.php.testFramework;

import com.intellij.openapi.util.NlsSafe;

import org.jetbrains.annotations.NotNull;

/**
 * Creates PHPUnit tests from version 6 on: the test class extends the namespaced {@code PHPUnit\Framework\TestCase}.
 */
public final class PhpUnit6TestCreateInfo extends PhpUnitTestCreateInfo {
  /**
   * A stateless singleton. The private constructor keeps it the only instance.
   */
  public static final PhpUnit6TestCreateInfo INSTANCE = new PhpUnit6TestCreateInfo();

  private PhpUnit6TestCreateInfo() {
  }

  @Override
  public @NotNull @NlsSafe String getName() {
    return "PHPUnit 6";
  }

  @Override
  public @NotNull String getTemplateName() {
    // The file template the test class is made from.
    return "PHPUnit 6 Test";
  }
}
