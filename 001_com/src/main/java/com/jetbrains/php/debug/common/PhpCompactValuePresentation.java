/*
 * Renders a debugger value in compact form. Arrays and objects with children show as a braced,
 * comma-joined list of at most ten child strings, plus a count of the children left out. Other PHP
 * values show their presentable text. The inherited value-and-type rendering is added on every
 * path except an object with no children.
 */
package com.jetbrains.php.debug.common;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.xdebugger.frame.presentation.XRegularValuePresentation;
import com.intellij.xdebugger.impl.evaluate.XValueCompactPresentation;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCompactValuePresentation extends XRegularValuePresentation implements XValueCompactPresentation {
  /**
   * Caps how many child strings are requested for the inline list, so a large array costs no more
   * than ten entries.
   */
  private static final int MAX_ELEMENTS_COUNT = 10;

  public PhpCompactValuePresentation(@NotNull String value, @Nullable String type) {
    super(value, type);
  }

  @Override
  public void renderValue(@NotNull XValueTextRenderer renderer, @Nullable XValueNodeImpl node) {
    // Only PHP values get the compact form; for a null node or any other container, only the base
    // rendering runs.
    if (node != null && node.getValueContainer() instanceof PhpNavigatableValue value) {
      if (value.isArray() || value.isObject()) {
        List<String> values = value.getChildren(MAX_ELEMENTS_COUNT);
        if (!values.isEmpty()) {
          int childrenCount = value.getChildrenCount();
          String more = "";
          // Counts the children that were not fetched: with 10 strings returned and 25 children,
          // the suffix is ", + 15 more".
          if (values.size() < childrenCount) {
            more = ", + " + (childrenCount - values.size()) + " more";
          }
          renderer.renderValue("{" + StringUtil.join(values, ", ") + more + "}");
        }
        else if (value.isObject()) {
          // An empty object returns here, so its presentable text is not followed by the base
          // rendering.
          renderer.renderValue(value.getPresentableValue());
          return;
        }
      }
      else {
        renderer.renderValue(value.getPresentableValue());
      }
    }
    renderValue(renderer);
  }
}
