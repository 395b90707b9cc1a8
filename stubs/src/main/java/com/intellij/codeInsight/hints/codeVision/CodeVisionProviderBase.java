// Stand-in for the platform's CodeVisionProviderBase (extension "com.intellij.codeInsight.daemonBoundCodeVisionProvider"):
// a hint over the declarations of a file that the provider accepts, e.g. how often each is used.
package com.intellij.codeInsight.hints.codeVision;

import com.intellij.codeInsight.codeVision.CodeVisionRelativeOrdering;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.awt.event.MouseEvent;
import java.util.List;

public abstract class CodeVisionProviderBase {
  /** A hint's text, with the count it shows (null where it shows none) and whether the count is exact. */
  public static class CodeVisionInfo {
    private final String myText;
    private final Integer myCount;
    private final boolean myCountIsExact;

    public CodeVisionInfo(String text, Integer count, boolean countIsExact) {
      myText = text;
      myCount = count;
      myCountIsExact = countIsExact;
    }

    public String getText() {
      return myText;
    }

    public Integer getCount() {
      return myCount;
    }

    public boolean getCountIsExact() {
      return myCountIsExact;
    }
  }

  public abstract boolean acceptsFile(PsiFile file);

  public abstract boolean acceptsElement(PsiElement element);

  public abstract String getHint(PsiElement element, PsiFile file);

  public CodeVisionInfo getVisionInfo(PsiElement element, PsiFile file) {
    String hint = getHint(element, file);
    return hint == null ? null : new CodeVisionInfo(hint, null, true);
  }

  public abstract void handleClick(Editor editor, PsiElement element, MouseEvent event);

  public void logClickToFUS(PsiElement element, String hint) {
  }

  public abstract List<CodeVisionRelativeOrdering> getRelativeOrderings();

  public abstract String getId();
}
