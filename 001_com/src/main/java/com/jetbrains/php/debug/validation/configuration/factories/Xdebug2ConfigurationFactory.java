package com.jetbrains.php.debug.validation.configuration.factories;

import com.jetbrains.php.debug.validation.configuration.Xdebug2Configuration;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.Attributes;

/**
 * Reads an Xdebug 2 configuration from the validation script's "debugger" element: its attributes are named after the
 * xdebug.* ini options (without the prefix); flags are "1" or "On" when set.
 */
public class Xdebug2ConfigurationFactory {
  public @NotNull Xdebug2Configuration parseConfiguration(@NotNull Attributes attributes) {
    // A missing attribute comes through as null; only the flags are turned into booleans.
    return new Xdebug2Configuration(attributes.getValue("version"),
                                    isOn(attributes.getValue("zend_extension")),
                                    attributes.getValue("protocol"),
                                    attributes.getValue("remote_host"),
                                    attributes.getValue("remote_port"),
                                    attributes.getValue("remote_log"),
                                    isOn(attributes.getValue("remote_connect_back")),
                                    isOn(attributes.getValue("remote_enable")),
                                    attributes.getValue("remote_mode"),
                                    isOn(attributes.getValue("remote_autostart")));
  }

  static boolean isOn(String value) {
    // "1" is on, and "on", "yes" and "true" are on in any letter case; null, "0", "Off" and
    // anything else count as off.
    return value != null && ("1".equals(value) || "on".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value));
  }
}
