// Stand-in for the platform's LangDataKeys: the data keys of language actions.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.IdeView;

public final class LangDataKeys {
  private LangDataKeys() {
  }

  public static final DataKey<IdeView> IDE_VIEW = DataKey.create("IDEView");
}
