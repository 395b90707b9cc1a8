package com.intellij.ide.about.dialog;

import javax.swing.Icon;

/** One link a links panel shows: its text, icon and address. */
final class LinkItem {
  final String text;
  final Icon icon;
  final String url;

  /**
   * Only the text, icon and address are kept; the key is not part of an item's state.
   */
  LinkItem(String text, Icon icon, long key, String url) {
    this.text = text;
    this.icon = icon;
    this.url = url;
  }
}
