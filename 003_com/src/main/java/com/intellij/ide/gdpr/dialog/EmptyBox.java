package com.intellij.ide.gdpr.dialog;

import com.intellij.ui.components.JBBox;

/** A box laid out along the axis given, empty until items are added. */
final class EmptyBox extends JBBox {
  EmptyBox(int axis) {
    super(axis);
  }
}
