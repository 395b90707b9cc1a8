// Stand-in for the platform's PlatformIcons enumeration: the kinds of the platform's own icons.
package com.intellij.ui;

public enum PlatformIcons {
  AbstractClass, Class, FinalMark, Interface, Method, Package, Parameter, Private, Property, Protected, Public, StaticMark, Function, Field
}
