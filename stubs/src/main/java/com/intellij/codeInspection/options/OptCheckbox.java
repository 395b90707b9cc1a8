// Stand-in for the platform's OptCheckbox: a check box bound to a boolean option, with controls it enables.
package com.intellij.codeInspection.options;

import java.util.List;

public record OptCheckbox(String bindId, String label, List<OptRegularComponent> children) implements OptRegularComponent {
}
