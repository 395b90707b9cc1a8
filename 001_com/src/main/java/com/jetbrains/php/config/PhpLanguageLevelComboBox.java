/*
 * Offers a combo box that lists every PHP language level in reverse of the enum's declaration
 * order. Each level is rendered as its presentable name followed by its short description in gray
 * parentheses. The level setter and getter both work through the model's selected item.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ArrayUtil;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;

import org.jetbrains.annotations.NotNull;

public class PhpLanguageLevelComboBox extends ComboBox {
  public PhpLanguageLevelComboBox() {
    setRenderer(new ColoredListCellRenderer() {
      @Override
      protected void customizeCellRenderer(@NotNull JList list, Object value, int index, boolean selected, boolean hasFocus) {
        // Values that are not language levels, such as null, get no text, so the cell stays empty.
        if (value instanceof PhpLanguageLevel) {
          PhpLanguageLevel languageLevel = (PhpLanguageLevel)value;
          append(languageLevel.getPresentableName());
          append(" ");
          append("(" + languageLevel.getShortDescription() + ")", SimpleTextAttributes.GRAY_ATTRIBUTES);
        }
      }
    });
    setModel(new DefaultComboBoxModel(ArrayUtil.reverseArray(PhpLanguageLevel.values())));
  }

  public void setLanguageLevel(@NotNull PhpLanguageLevel languageLevel) {
    getModel().setSelectedItem(languageLevel);
  }

  @NotNull
  public PhpLanguageLevel getLanguageLevel() {
    return (PhpLanguageLevel)getModel().getSelectedItem();
  }
}
