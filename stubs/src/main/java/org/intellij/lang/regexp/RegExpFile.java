// Stand-in for the platform's RegExpFile: the PSI file of a regular expression (injected into PHP pattern strings by the host).
package org.intellij.lang.regexp;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.lang.Language;
import com.intellij.psi.FileViewProvider;

public class RegExpFile extends PsiFileBase {
  /** A file of the regular-expression language or one of its dialects. */
  public RegExpFile(FileViewProvider viewProvider, Language language) {
    super(viewProvider, language);
  }
}
