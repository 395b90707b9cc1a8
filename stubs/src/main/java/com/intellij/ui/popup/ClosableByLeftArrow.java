// Stand-in for the platform's ClosableByLeftArrow: marks a popup step that the left arrow key closes.
package com.intellij.ui.popup;

public interface ClosableByLeftArrow {
}
