// Stand-in for the platform's JsonDialectUtil: whether an element is in plain JSON (not a JSON dialect such as JSON5).
package com.intellij.json;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public final class JsonDialectUtil {
  private JsonDialectUtil() {
  }

  public static boolean isStandardJson(PsiElement element) {
    PsiFile file = element == null ? null : element.getContainingFile();
    return file != null && file.getLanguage() == JsonLanguage.INSTANCE;
  }
}
