package com.intellij.ide.sharing.ui;

import javax.swing.JPanel;

/** The component that shows a dialog's options (such as "remember my choice"). */
public abstract class OptionsComponent extends JPanel {
}
