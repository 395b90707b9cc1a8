// Stand-in for the platform's ExtendableTextComponent: a text component with extensions (small icon buttons inside the field).
package com.intellij.ui.components.fields;

import javax.swing.Icon;

public interface ExtendableTextComponent {
  void addExtension(Extension extension);

  /** An icon in the field, with its tooltip and what a click does. */
  interface Extension {
    Icon getIcon(boolean hovered);

    String getTooltip();

    Runnable getActionOnClick();

    static Extension create(Icon icon, Icon hoverIcon, String tooltip, Runnable action) {
      return new Extension() {
        @Override
        public Icon getIcon(boolean hovered) {
          return hovered ? hoverIcon : icon;
        }

        @Override
        public String getTooltip() {
          return tooltip;
        }

        @Override
        public Runnable getActionOnClick() {
          return action;
        }
      };
    }
  }
}
