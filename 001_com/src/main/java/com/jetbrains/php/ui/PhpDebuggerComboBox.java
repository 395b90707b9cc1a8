/*
 * A combo box that chooses between two debuggers. Each item is a pair of a localized display name
 * and a debugger id. The renderer shows the name, and callers read and write the selection by id.
 */
package com.jetbrains.php.ui;

import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.SimpleListCellRenderer;
import com.jetbrains.php.PhpBundle;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpDebuggerComboBox extends ComboBox<Pair<String, String>> {

  final Pair<@Nls String, String> xdebugItem = Pair.create(PhpBundle.message("debug.xdebug"), "php.debugger.XDebug");
  final Pair<@Nls String, String> zendDebuggerItem = Pair.create(PhpBundle.message("debug.zend.debugger"), "php.debugger.ZendDebugger");

  public PhpDebuggerComboBox() {
    // Shows only the first element of the pair, the localized name.
    setRenderer(SimpleListCellRenderer.create("", (pair) -> pair.getFirst()));
    // The items are copied into an ArrayList so the model has its own list. Xdebug is selected at
    // the start.
    setModel(
      new CollectionComboBoxModel<>(
        new ArrayList<>(
          Arrays.asList(
            xdebugItem,
            zendDebuggerItem
          )
        ),
        xdebugItem
      )
    );

    // Fixes the width at 150 and keeps the height the combo box computes for itself.
    setPreferredSize(new Dimension(150, getPreferredSize().height));
  }

  public void setSelectedDebuggerId(@NotNull String debuggerId) {
    // Any id other than the Xdebug one, even an empty or unknown string, selects the Zend Debugger
    // item.
    if ("php.debugger.XDebug".equals(debuggerId)) {
      setSelectedItem(xdebugItem);
    }
    else {
      setSelectedItem(zendDebuggerItem);
    }
  }

  @SuppressWarnings("unchecked")
  public String getSelectedDebuggerId() {
    Object selectedItem = getSelectedItem();

    // With no selection the Xdebug id is returned, the same item the model selects at the start.
    if (selectedItem == null) {
      return xdebugItem.getSecond();
    }

    // The cast is unchecked because getSelectedItem returns Object; the model holds only these
    // pairs.
    return ((Pair<String, String>)selectedItem).getSecond();
  }

}
