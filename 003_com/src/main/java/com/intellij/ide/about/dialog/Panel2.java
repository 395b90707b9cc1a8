package com.intellij.ide.about.dialog;

/** A panel of the account dialog that refreshes what it shows. */
public interface Panel2 {
  void refresh(long key);
}
