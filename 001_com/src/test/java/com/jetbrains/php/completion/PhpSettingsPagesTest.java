/*
 * Checks two PHP settings pages by driving their Swing components. On the auto-import page,
 * choosing ALL in its combo box and applying updates `PhpAutoImportConfiguration`. On the
 * smart-keys page, flipping the first button and applying updates `PhpSmartKeysConfiguration`.
 * `page` starts the application and takes the first extension at the given point. `find` walks the
 * component tree to collect instances of a type.
 */
package com.jetbrains.php.completion;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.testFramework.PluginTestUtil;
import com.jetbrains.php.completion.autoImport.PhpAutoImportConfiguration;
import com.jetbrains.php.completion.smartEnter.PhpSmartKeysConfiguration;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhpSettingsPagesTest {
  private static UnnamedConfigurable page(String point) throws Exception {
    PluginTestUtil.startApplication();
    // Takes the first registered extension, so each test depends on the PHP page being first at
    // its point.
    return ExtensionPointName.<UnnamedConfigurable>create(point).getExtensionList().get(0);
  }

  /**
   * The root is added before its children, so index 0 is the first match in a pre-order,
   * depth-first walk.
   */
  private static <T extends Component> List<T> find(Component root, Class<T> type, List<T> found) {
    if (type.isInstance(root)) found.add(type.cast(root));
    if (root instanceof Container container) for (Component child : container.getComponents()) find(child, type, found);
    return found;
  }

  @Test
  void autoImportPageAppliesThePasteChoice() throws Exception {
    UnnamedConfigurable page = page("com.intellij.autoImportOptionsProvider");
    JComboBox<?> importOnPaste = find(page.createComponent(), JComboBox.class, new ArrayList<>()).get(0);
    // The page reports no changes right after its component is built, so the later true result
    // comes from the combo selection alone.
    assertFalse(page.isModified());
    importOnPaste.setSelectedItem(PhpAutoImportConfiguration.ImportOnPaste.ALL);
    assertTrue(page.isModified());
    page.apply();
    // After `apply`, the stored state holds the value picked in the combo box.
    assertEquals(PhpAutoImportConfiguration.ImportOnPaste.ALL, PhpAutoImportConfiguration.getInstance().getState().getImportOnPaste());
  }

  @Test
  void smartKeysPageAppliesItsFirstOption() throws Exception {
    UnnamedConfigurable page = page("com.intellij.editorSmartKeysConfigurable");
    // Reads the current value and flips it, so the check holds whichever way the setting started.
    boolean before = PhpSmartKeysConfiguration.getInstance().isSmartFunctionParametersCompletion();
    find(page.createComponent(), AbstractButton.class, new ArrayList<>()).get(0).setSelected(!before);
    page.apply();
    assertEquals(!before, PhpSmartKeysConfiguration.getInstance().isSmartFunctionParametersCompletion());
  }
}
