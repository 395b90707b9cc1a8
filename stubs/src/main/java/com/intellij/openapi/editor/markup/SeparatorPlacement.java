// Stand-in for the platform's SeparatorPlacement: whether a line marker's separator is drawn above or below its line.
package com.intellij.openapi.editor.markup;

public enum SeparatorPlacement {
  TOP, BOTTOM
}
