// Stand-in for the platform's RegExpFile: the PSI file of a regular expression (injected into PHP pattern strings by the host).
package org.intellij.lang.regexp;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.psi.FileViewProvider;

public abstract class RegExpFile extends PsiFileBase {
  protected RegExpFile(FileViewProvider viewProvider) {
    super(viewProvider, RegExpLanguage.INSTANCE);
  }
}
