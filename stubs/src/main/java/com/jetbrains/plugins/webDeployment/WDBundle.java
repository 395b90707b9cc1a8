// Stand-in for the Deployment plug-in's WDBundle: its message bundle, read from messages/WDBundle.properties.
package com.jetbrains.plugins.webDeployment;

import com.intellij.DynamicBundle;

public final class WDBundle {
  private static final DynamicBundle INSTANCE = new DynamicBundle(WDBundle.class, "messages.WDBundle");

  private WDBundle() {
  }

  public static String message(String key, Object... params) {
    return INSTANCE.getMessage(key, params);
  }
}
