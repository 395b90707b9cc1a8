// Stand-in for the platform's DynamicBundle: messages by key from a resource bundle on the class path of the bundle's class.
package com.intellij;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class DynamicBundle {
  private final String pathToBundle;
  private final Class<?> bundleClass;

  protected DynamicBundle(String pathToBundle) {
    this(null, pathToBundle);
  }

  /** A bundle read through [bundleClass]'s class loader. */
  public DynamicBundle(Class<?> bundleClass, String pathToBundle) {
    this.bundleClass = bundleClass;
    this.pathToBundle = pathToBundle;
  }

  /** The message under [key] with its {0}-style parameters filled in; "!key!" when the bundle or the key is missing, as on the platform. */
  public String getMessage(String key, Object... params) {
    ClassLoader loader = (bundleClass != null ? bundleClass : getClass()).getClassLoader();
    String pattern;
    try {
      // This stub always uses Locale.ROOT, unlike the platform, which picks the bundle for the
      // IDE's language.
      pattern = ResourceBundle.getBundle(pathToBundle, java.util.Locale.ROOT, loader).getString(key);
    }
    catch (java.util.MissingResourceException e) {
      return "!" + key + "!";
    }
    return params.length == 0 ? pattern : MessageFormat.format(pattern, params);
  }

  /** The message, looked up when the supplier is called. */
  public java.util.function.Supplier<String> getLazyMessage(String key, Object... params) {
    return () -> getMessage(key, params);
  }

  /** The resource bundle at the path, read through the class's class loader (the forms' text look-ups); as with
   *  getMessage, a text whose bundle or key is missing reads "!key!". */
  public static ResourceBundle getBundle(String pathToBundle, Class<?> bundleClass) {
    ResourceBundle found;
    try {
      found = ResourceBundle.getBundle(pathToBundle, java.util.Locale.ROOT, bundleClass.getClassLoader());
    }
    catch (java.util.MissingResourceException e) {
      found = null;
    }
    ResourceBundle bundle = found;
    return new ResourceBundle() {
      @Override
      protected Object handleGetObject(String key) {
        return bundle != null && bundle.containsKey(key) ? bundle.getObject(key) : "!" + key + "!";
      }

      @Override
      public java.util.Enumeration<String> getKeys() {
        return bundle != null ? bundle.getKeys() : java.util.Collections.emptyEnumeration();
      }
    };
  }
}
