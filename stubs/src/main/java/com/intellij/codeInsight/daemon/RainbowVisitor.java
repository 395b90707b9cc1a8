// Stand-in for the platform's RainbowVisitor: semantic ("rainbow") highlighting, a highlight visitor that gives each
// name of a context (a function, say) its own colour: the names take the colours of the palette in the order they
// first appear in their context, each colour a variant of the name's kind's colour key.
package com.intellij.codeInsight.daemon;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.codeInsight.daemon.impl.HighlightInfoType;
import com.intellij.codeInsight.daemon.impl.HighlightVisitor;
import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.HashMap;
import java.util.Map;

public abstract class RainbowVisitor implements HighlightVisitor {
  /** The number of colours of the palette. */
  public static final int RAINBOW_COLORS = 5;

  private final Map<PsiElement, Map<String, Integer>> myColors = new HashMap<>();
  private HighlightInfoHolder myHolder;

  @Override
  public boolean analyze(PsiFile file, boolean updateWholeFile, HighlightInfoHolder holder, Runnable action) {
    myHolder = holder;
    try {
      action.run();
    }
    finally {
      myHolder = null;
      myColors.clear();
    }
    return true;
  }

  @Override
  public abstract HighlightVisitor clone();

  protected void addInfo(HighlightInfo info) {
    myHolder.add(info);
  }

  /** A highlight of the element in the colour the name has in its context. */
  protected HighlightInfo getInfo(PsiElement context, PsiElement rainbowElement, String name, TextAttributesKey colorKey) {
    Map<String, Integer> names = myColors.computeIfAbsent(context, c -> new HashMap<>());
    int color = names.computeIfAbsent(name, n -> names.size()) % RAINBOW_COLORS;
    return HighlightInfo.newHighlightInfo(HighlightInfoType.RAINBOW_ELEMENT).range(rainbowElement)
      .textAttributes(TextAttributesKey.createTextAttributesKey(colorKey.getExternalName() + "_RAINBOW_" + color, colorKey)).create();
  }
}
