// Stand-in for the platform's CompositeConfigurable: a settings page made of child pages, created once; it is modified
// when a child is, and applies and resets them all.
package com.intellij.openapi.options;

import java.util.List;

public abstract class CompositeConfigurable<T extends UnnamedConfigurable> implements Configurable {
  private List<T> myConfigurables;

  protected abstract List<T> createConfigurables();

  public List<T> getConfigurables() {
    if (myConfigurables == null) myConfigurables = createConfigurables();
    return myConfigurables;
  }

  @Override
  public boolean isModified() {
    for (T configurable : getConfigurables()) {
      if (configurable.isModified()) return true;
    }
    return false;
  }

  @Override
  public void apply() throws ConfigurationException {
    for (T configurable : getConfigurables()) configurable.apply();
  }

  @Override
  public void reset() {
    for (T configurable : getConfigurables()) configurable.reset();
  }

  @Override
  public void disposeUIResources() {
    if (myConfigurables != null) myConfigurables.forEach(UnnamedConfigurable::disposeUIResources);
    myConfigurables = null;
  }
}
