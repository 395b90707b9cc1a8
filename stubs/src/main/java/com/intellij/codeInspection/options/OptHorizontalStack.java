// Stand-in for the platform's OptHorizontalStack: controls laid out in a row.
package com.intellij.codeInspection.options;

import java.util.List;

public record OptHorizontalStack(List<OptRegularComponent> children) implements OptRegularComponent {
}
