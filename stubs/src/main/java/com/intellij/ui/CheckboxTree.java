// Stand-in for the platform's CheckboxTree: a Swing tree whose nodes carry check boxes.
package com.intellij.ui;

import javax.swing.JTree;

public class CheckboxTree extends JTree {
}
