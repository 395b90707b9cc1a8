/*
 * Renders a reference as a list cell: an icon chosen by its keyword, its presentable FQN followed
 * by any alias in parentheses, drawn in the editor's plain font with the list's selection or
 * normal colors. One component is reused for every cell, so each call clears it before appending
 * new text.
 */
package com.jetbrains.php.actions.copyPaste.importReferences;

import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.ui.SimpleColoredComponent;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.PhpLangUtil;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.jetbrains.annotations.NotNull;

class PhpReferenceInfosRenderer extends SimpleColoredComponent implements ListCellRenderer<PhpReferenceInfo> {

  /**
   * Read once from the global editor scheme at construction, so this instance keeps that font for
   * its lifetime.
   */
  private final Font FONT;

  PhpReferenceInfosRenderer() {
    EditorColorsScheme scheme = EditorColorsManager.getInstance().getGlobalScheme();
    FONT = scheme.getFont(EditorFontType.PLAIN);
    // Opaque so the background set in handleSelection is actually painted.
    setOpaque(true);
  }

  @Override
  public Component getListCellRendererComponent(final JList<? extends PhpReferenceInfo> list,
                                                final PhpReferenceInfo value,
                                                final int index,
                                                final boolean isSelected,
                                                final boolean cellHasFocus) {
    // Removes the text fragments left from the previous cell, since the same component draws every
    // row.
    clear();
    setIcon(getIcon(value));

    append(PhpLangUtil.toPresentableFQN(value.getFqn()));
    if (value.getAliasName() != null) {
      append(" (" + value.getAliasName() + ")");
    }

    setFont(FONT);
    handleSelection(list, isSelected);
    return this;
  }

  /**
   * Copies the list's selection colors for a selected cell and its normal colors otherwise.
   */
  protected void handleSelection(final JList<? extends PhpReferenceInfo> list, final boolean isSelected) {
    if (isSelected) {
      setBackground(list.getSelectionBackground());
      setForeground(list.getSelectionForeground());
    }
    else {
      setBackground(list.getBackground());
      setForeground(list.getForeground());
    }
  }

  private static @NotNull Icon getIcon(@NotNull PhpReferenceInfo value) {
    final Icon icon;
    // CONSTANT and FUNCTION get their own icons; any other keyword falls through to the class
    // icon.
    switch (value.getKeyword()) {
      case CONSTANT:
        icon = PhpIcons.CONSTANT;
        break;
      case FUNCTION:
        icon = PhpIcons.FUNCTION;
        break;
      default:
        icon = PhpIcons.CLASS;
        break;
    }
    return icon;
  }
}
