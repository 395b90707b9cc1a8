/*
 * Describes PHPUnit as a PHP test framework type: its id, display name, icon, help topic, settings
 * factories, test descriptor and the Composer packages that identify it. getInstance looks the
 * registered type up by ID, so ID has to match what getID returns.
 */
package com.jetbrains.php.phpunit;

import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.testFramework.PhpTestDescriptor;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfigurationFactory;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUnitFrameworkType extends PhpTestFrameworkType {
  @NonNls public static final String ID = "PHPUnit";
  @NonNls public static final String HELP_TOPIC = "reference.webide.settings.project.settings.php.phpunit";

  @NotNull
  public static PhpTestFrameworkType getInstance() {
    return getTestFrameworkType(ID);
  }

  @Override
  public @NotNull @Nls String getDisplayName() {
    return PhpBundle.message("php.unit.local.run.display.name");
  }

  @Override
  public @NotNull String getID() {
    return ID;
  }

  @Override
  public @NotNull Icon getIcon() {
    return PhpIcons.PHPUNIT;
  }

  @Override
  public @Nullable String getHelpTopic() {
    return HELP_TOPIC;
  }

  @Override
  public @NotNull List<PhpTestFrameworkConfigurationFactory> getFactories() {
    // The factories come from PhpUnitSettingsLoader as an immutable list, and List.of rejects null
    // elements.
    return List.of(PhpUnitSettingsLoader.getInstances());
  }

  @Override
  public @NotNull PhpTestDescriptor getDescriptor() {
    return PhpUnitTestDescriptor.INSTANCE;
  }

  @Override
  public @NotNull String [] getComposerPackageNames() {
    // A new array is built on each call, so a caller can change it without affecting other
    // callers.
    return new String[]{"phpunit/phpunit", "symfony/phpunit-bridge"};
  }
}
