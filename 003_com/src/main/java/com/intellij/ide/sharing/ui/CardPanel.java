package com.intellij.ide.sharing.ui;

import javax.swing.JPanel;

/** A section of a sharing card: a titled panel around the content a card model gives. */
class CardPanel extends JPanel {
}
