// Stand-in for the platform's OptCustom: a control of an options pane that a registered custom component draws
// from its data.
package com.intellij.codeInspection.options;

public record OptCustom(String componentId, String data) implements OptRegularComponent {
}
