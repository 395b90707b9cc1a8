// Stand-in for the platform's PluginException: an error blamed on the plug-in that holds a class.
package com.intellij.diagnostic;

public class PluginException extends RuntimeException {
  public PluginException(String message, Throwable cause) {
    super(message, cause);
  }

  public static PluginException createByClass(String message, Throwable cause, Class<?> pluginClass) {
    // Appends the class name; the platform records the owning plug-in's id instead.
    return new PluginException(message + " [" + pluginClass.getName() + "]", cause);
  }
}
