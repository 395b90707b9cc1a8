/*
 * Drives the popup that lists framework configuration factories when a configuration is being
 * added. Each factory is shown by its presentable name, and a separator is drawn above any factory
 * whose name is in the given set. Choosing an entry closes the popup and passes that factory to
 * the owning add action, which creates the new configuration.
 */
package com.jetbrains.php.testFramework;

import com.intellij.openapi.ui.popup.ListSeparator;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class PhpTestFrameworkFactoryPopupStep extends BaseListPopupStep<PhpTestFrameworkConfigurationFactory> {
  final Set separatorsAbove;
  final PhpTestFrameworksConfigurable.AddFrameworkConfigurationAction owner;

  PhpTestFrameworkFactoryPopupStep(PhpTestFrameworksConfigurable.AddFrameworkConfigurationAction owner,
                                   String title,
                                   List<PhpTestFrameworkConfigurationFactory> values,
                                   Set separatorsAbove) {
    super(title, values);
    this.owner = owner;
    this.separatorsAbove = separatorsAbove;
  }

  @Override
  public ListSeparator getSeparatorAbove(PhpTestFrameworkConfigurationFactory value) {
    // Separators are matched by presentable name rather than by factory, so every factory sharing
    // a listed name gets a separator.
    if (separatorsAbove.contains(value.getPresentableName())) {
      return new ListSeparator();
    }

    return null;
  }

  @Override
  public @NotNull String getTextFor(PhpTestFrameworkConfigurationFactory value) {
    return value.getPresentableName();
  }

  @Override
  public PopupStep<?> onChosen(PhpTestFrameworkConfigurationFactory selectedValue, boolean finalChoice) {
    return doFinalStep(() -> owner.addConfiguration(selectedValue));
  }
}
