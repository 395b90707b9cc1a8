package com.intellij.ide.sharing.ui.detail;

/** Handles the action taken on a detail card's list. */
interface ListActionHandler {
  /**
   * The key comes in three parts: char, short and int.
   */
  void handleAction(char high, short middle, int low);
}
