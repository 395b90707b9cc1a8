// Stand-in for the platform's ConfigurableWrapper: the page a contributed settings page's declaration stands for.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.options.ConfigurableEP;
import com.intellij.openapi.options.UnnamedConfigurable;

public final class ConfigurableWrapper {
  private ConfigurableWrapper() {
  }

  public static <T extends UnnamedConfigurable> T wrapConfigurable(ConfigurableEP<T> ep) {
    return ep.createConfigurable();
  }
}
