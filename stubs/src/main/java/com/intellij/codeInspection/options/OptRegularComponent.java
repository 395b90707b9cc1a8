// Stand-in for the platform's OptRegularComponent: one control of an inspection's options pane.
package com.intellij.codeInspection.options;

public interface OptRegularComponent {
}
