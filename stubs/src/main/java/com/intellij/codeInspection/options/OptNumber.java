// Stand-in for the platform's OptNumber: a number field bound to an int option, within bounds.
package com.intellij.codeInspection.options;

public record OptNumber(String bindId, String label, int minValue, int maxValue) implements OptRegularComponent {
}
