// Stand-in for the platform's ListPopup: a popup that lists the values of its step.
package com.intellij.openapi.ui.popup;

public interface ListPopup extends JBPopup {
}
