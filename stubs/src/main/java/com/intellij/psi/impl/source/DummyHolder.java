// Stand-in for the platform's DummyHolder: a file that holds elements made from text outside any real file; its context
// is the element they stand for.
package com.intellij.psi.impl.source;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.lang.Language;
import com.intellij.psi.FileViewProvider;

public abstract class DummyHolder extends PsiFileBase {
  protected DummyHolder(FileViewProvider viewProvider, Language language) {
    super(viewProvider, language);
  }
}
