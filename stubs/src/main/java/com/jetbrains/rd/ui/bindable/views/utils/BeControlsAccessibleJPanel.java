// Stand-in for the platform's BeControlsAccessibleJPanel: the Swing panel a control of the UI model is shown in.
package com.jetbrains.rd.ui.bindable.views.utils;

import javax.swing.JPanel;

public class BeControlsAccessibleJPanel extends JPanel {
}
