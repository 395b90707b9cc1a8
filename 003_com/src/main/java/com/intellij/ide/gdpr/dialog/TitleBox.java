package com.intellij.ide.gdpr.dialog;

import com.intellij.ui.components.ActionLink;

/** Listens, through the hidden member look-up, for what decides whether the "show more" link of the title row shows. */
final class TitleBox {
  final StatisticsConsentPanel owner;
  final ActionLink link;

  TitleBox(StatisticsConsentPanel owner, ActionLink link) {
    this.owner = owner;
    this.link = link;
  }
}
