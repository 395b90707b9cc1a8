// Stand-in for the platform's OptTabSet: tabs of an options pane.
package com.intellij.codeInspection.options;

import java.util.List;

public record OptTabSet(List<OptTab> tabs) implements OptRegularComponent {
}
