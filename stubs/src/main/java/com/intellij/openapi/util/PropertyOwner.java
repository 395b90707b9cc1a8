// Stand-in for the platform's PropertyOwner: a switch whose on/off state is kept under a property name of its own.
package com.intellij.openapi.util;

public interface PropertyOwner {
  String getPropertyName();
}
