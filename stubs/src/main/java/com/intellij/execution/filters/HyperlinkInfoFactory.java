// Stand-in for the platform's HyperlinkInfoFactory: makes console links; a link to several elements goes to the first
// that can be navigated to (the platform asks which one in a popup).
package com.intellij.execution.filters;

import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class HyperlinkInfoFactory {
  private static final HyperlinkInfoFactory INSTANCE = new HyperlinkInfoFactory();

  public static @NotNull HyperlinkInfoFactory getInstance() {
    return INSTANCE;
  }

  public @NotNull HyperlinkInfo createMultiplePsiElementHyperlinkInfo(@NotNull Collection<? extends PsiElement> elements) {
    return project -> {
      for (PsiElement element : elements) {
        if (element instanceof Navigatable navigatable && navigatable.canNavigate()) {
          navigatable.navigate(true);
          return;
        }
      }
    };
  }
}
