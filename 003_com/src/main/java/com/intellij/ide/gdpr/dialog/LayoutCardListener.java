package com.intellij.ide.gdpr.dialog;

import java.awt.CardLayout;
import javax.swing.JPanel;

/** Shows, in the panel's card layout, the card the dialog moved to (cards are added under their {@link CardId} names). */
final class LayoutCardListener implements StateListener {
  private final StatisticsConsentPanel owner;
  private final CardLayout layout;
  private final JPanel cards;

  LayoutCardListener(StatisticsConsentPanel owner, CardLayout layout, JPanel cards) {
    this.owner = owner;
    this.layout = layout;
    this.cards = cards;
  }

  @Override
  public void stateChanged(CardId state) {
    // Cards are found by the CardId constant's name(). If a constant is renamed without re-adding
    // its card under the new name, CardLayout finds no match and stays on the current card.
    layout.show(cards, state.name());
  }
}
