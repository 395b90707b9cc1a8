/*
 * Describes a PHP test framework registered as an extension, with static lookup of every
 * registered type or of one type by ID. Subclasses supply the display name, ID and icon, and the
 * other hooks default to empty values. Instances are equal by class and ID, and they sort with
 * PHPUnit ahead of all others.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtil;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpTestFrameworkType implements Comparable<PhpTestFrameworkType> {
  static final ExtensionPointName<PhpTestFrameworkType> EP_NAME = ExtensionPointName.create("com.jetbrains.php.testFrameworkType");

  public static PhpTestFrameworkType @NotNull [] getTestFrameworkTypes() {
    return EP_NAME.getExtensions();
  }

  /**
   * Scans the registered extensions in order and returns the first one whose ID matches exactly.
   * An unknown ID throws the checked exception rather than returning null.
   */
  public static @NotNull PhpTestFrameworkType getTestFrameworkType(@NotNull String id) throws PhpInvalidTestFrameworkException {
    for (PhpTestFrameworkType frameworkType : EP_NAME.getExtensions()) {
      if (StringUtil.equals(id, frameworkType.getID())) {
        return frameworkType;
      }
    }

    throw new PhpInvalidTestFrameworkException("Cannot find PHP Test Framework by ID: " + id);
  }

  public abstract @NotNull @Nls String getDisplayName();

  /**
   * Names of test framework composer packages.
   */
  public @NotNull String[] getComposerPackageNames() {
    return ArrayUtil.EMPTY_STRING_ARRAY;
  }

  public abstract @NonNls @NotNull String getID();

  public abstract @NotNull Icon getIcon();

  @SuppressWarnings("unused")
  public void onEnable(@NotNull Project project, boolean enable) {
  }

  public @Nullable String getHelpTopic() {
    return null;
  }

  /**
   * @return integration (GUI) for this test framework
   */
  public @Nullable PhpTestFrameworkFormDecorator getDecorator() {
    return null;
  }

  /**
   * The decorator is fetched once and shared by both factories, so a null decorator reaches both
   * of them. The local factory comes first in the list.
   */
  public @NotNull List<PhpTestFrameworkConfigurationFactory> getFactories() {
    PhpTestFrameworkFormDecorator decorator = getDecorator();
    return List.of(new PhpTestFrameworkLocalFactory(this, decorator),
                   new PhpTestFrameworkBySdkFactory(this, decorator));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PhpTestFrameworkType type = (PhpTestFrameworkType)o;
    return getID().equals(type.getID());
  }

  /**
   * Hashes only the ID, which agrees with equals because equal objects always share an ID.
   */
  @Override
  public int hashCode() {
    return getID().hashCode();
  }

  /**
   * An ID of exactly PHPUnit sorts first: PHPUnit against Behat gives -1, and Behat against
   * PHPUnit gives 1. When both or neither are PHPUnit, display names decide, compared
   * case-sensitively.
   */
  @Override
  public final int compareTo(@NotNull PhpTestFrameworkType type) {
    boolean me = StringUtil.equals(getID(), "PHPUnit");
    boolean other = StringUtil.equals(type.getID(), "PHPUnit");

    if (!me && other) return 1;
    if (me && !other) return -1;

    return StringUtil.compare(getDisplayName(), type.getDisplayName(), false);
  }

  public @NotNull PhpTestDescriptor getDescriptor() {
    return PhpEmptyTestDescriptor.INSTANCE;
  }
}
