// Stand-in for the platform's StatusBarWidgetFactory: makes a widget of the status bar; registered under
// com.intellij.statusBarWidgetFactory.
package com.intellij.openapi.wm;

public interface StatusBarWidgetFactory {
}
