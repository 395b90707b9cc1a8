// Stand-in for the platform's OptString: a text field bound to a string option.
package com.intellij.codeInspection.options;

public record OptString(String bindId, String label) implements OptRegularComponent {
}
