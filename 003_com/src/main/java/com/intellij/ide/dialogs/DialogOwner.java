package com.intellij.ide.dialogs;

/** What owns a dialog of the account UI: the addresses its links open. */
public interface DialogOwner {
  String linkUrl();

  String alternateLinkUrl();
}
