package com.intellij.ide.sharing.ui;

/** Told when the selected item of a licence list changes. */
interface ListActionHandler {
  /**
   * The item key comes in three parts: char, short and int.
   */
  void onItemChanged(char keyHigh, short keyMiddle, int keyLow);
}
