package com.jetbrains.php.ui;

import com.intellij.openapi.options.UnnamedConfigurable;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

/**
 * The settings of one item of a PHP settings list (an interpreter, a server): its form, its name and help topic, and
 * what it shows at the top right of the details panel (such as a "shared" check box).
 */
public abstract class PhpConfigurableItem implements UnnamedConfigurable {
  public abstract @Nls String getDisplayName();

  /**
   * No help topic by default. Items with a page of their own override this.
   */
  public @Nullable String getHelpTopic() {
    return null;
  }

  /**
   * Null by default, meaning nothing is shown at the top right.
   */
  protected @Nullable JComponent createTopRightComponent() {
    return null;
  }
}
