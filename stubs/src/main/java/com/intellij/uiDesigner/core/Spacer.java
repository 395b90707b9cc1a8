// Stand-in for the GUI designer runtime's Spacer: an empty component that takes the free room of a grid cell.
package com.intellij.uiDesigner.core;

import javax.swing.JComponent;

public class Spacer extends JComponent {
}
