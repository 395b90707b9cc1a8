// Stand-in for the platform's IndentHelper: the indent of a node: the width of what stands before it on its line (the
// leading whitespace only, or all of it with includeNonSpace), a tab counted to the next tab stop of the file's options.
package com.intellij.psi.impl.source.codeStyle;

import com.intellij.application.options.CodeStyle;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiFile;

public class IndentHelper {
  private static final IndentHelper INSTANCE = new IndentHelper();

  public static IndentHelper getInstance() {
    return INSTANCE;
  }

  public int getIndent(PsiFile file, ASTNode element, boolean includeNonSpace) {
    String text = file.getText();
    int start = element.getStartOffset();
    int lineStart = text.lastIndexOf('\n', start - 1) + 1;
    int tabSize = CodeStyle.getSettings(file).getIndentOptionsByFile(file.getProject(), file.getVirtualFile(), null, false, null).TAB_SIZE;
    int width = 0;
    for (int i = lineStart; i < start; i++) {
      char c = text.charAt(i);
      if (c == '\t') width = (width / tabSize + 1) * tabSize;
      else if (c == ' ' || includeNonSpace) width++;
      else break;
    }
    return width;
  }
}
