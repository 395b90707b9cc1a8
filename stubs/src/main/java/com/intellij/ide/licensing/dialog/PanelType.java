// Stand-in for the platform's licence dialog panel kinds; the kinds are named through hidden strings here.
package com.intellij.ide.licensing.dialog;

public enum PanelType {
}
