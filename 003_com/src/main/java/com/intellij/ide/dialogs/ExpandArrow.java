package com.intellij.ide.dialogs;

import javax.swing.JLabel;

/** The arrow beside a {@link SubscriptionTipsPanel}'s details link; made through the hidden member look-up. */
final class ExpandArrow extends JLabel {
}
