// Stand-in for the platform's RoamingType: whether a settings file is shared across machines (nothing is written here).
package com.intellij.openapi.components;

public enum RoamingType {
  DEFAULT, PER_OS, DISABLED
}
