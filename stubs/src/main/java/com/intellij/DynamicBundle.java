// Stand-in for the platform's DynamicBundle: messages by key from a resource bundle on the class path of the bundle's class.
package com.intellij;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class DynamicBundle {
  private final String pathToBundle;

  protected DynamicBundle(String pathToBundle) {
    this.pathToBundle = pathToBundle;
  }

  /** The message under [key] with its {0}-style parameters filled in; fails when the bundle has no such key. */
  public String getMessage(String key, Object... params) {
    String pattern = ResourceBundle.getBundle(pathToBundle, java.util.Locale.ROOT, getClass().getClassLoader()).getString(key);
    return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
  }
}
