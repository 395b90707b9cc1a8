// Stand-in for the platform's LineMarkerInfo: one gutter marker of an element: its range, icon, tooltip and click
// handler, and the renderer that shows it.
package com.intellij.codeInsight.daemon;

import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;

import javax.swing.Icon;

public class LineMarkerInfo<T extends PsiElement> {
  private final T myElement;
  private final TextRange myRange;
  private final Icon myIcon;
  private final Function<? super T, String> myTooltipProvider;
  private final GutterIconNavigationHandler<T> myNavigationHandler;
  private final GutterIconRenderer.Alignment myAlignment;
  /** Where the marker draws a separator line across the editor, or null for none. */
  public com.intellij.openapi.editor.markup.SeparatorPlacement separatorPlacement;

  public LineMarkerInfo(T element, TextRange range, Icon icon, Function<? super T, String> tooltipProvider,
                        GutterIconNavigationHandler<T> navHandler, GutterIconRenderer.Alignment alignment) {
    myElement = element;
    myRange = range;
    myIcon = icon;
    myTooltipProvider = tooltipProvider;
    myNavigationHandler = navHandler;
    myAlignment = alignment;
  }

  public T getElement() {
    return myElement;
  }

  public TextRange getRange() {
    return myRange;
  }

  public Icon getIcon() {
    return myIcon;
  }

  public String getLineMarkerTooltip() {
    // In this stub the tooltip provider is called for any non-null element, while the platform
    // gives null for an element that is no longer valid.
    return myTooltipProvider == null || myElement == null ? null : myTooltipProvider.fun(myElement);
  }

  public GutterIconNavigationHandler<T> getNavigationHandler() {
    return myNavigationHandler;
  }

  public GutterIconRenderer.Alignment getAlignment() {
    return myAlignment;
  }

  public GutterIconRenderer createGutterRenderer() {
    return myIcon == null ? null : new LineMarkerGutterIconRenderer<>(this);
  }

  /** Shows a marker's icon and tooltip. */
  public static class LineMarkerGutterIconRenderer<T extends PsiElement> extends GutterIconRenderer {
    private final LineMarkerInfo<T> myInfo;

    public LineMarkerGutterIconRenderer(LineMarkerInfo<T> info) {
      myInfo = info;
    }

    public LineMarkerInfo<T> getLineMarkerInfo() {
      return myInfo;
    }

    @Override
    public Icon getIcon() {
      return myInfo.getIcon();
    }

    @Override
    public String getTooltipText() {
      return myInfo.getLineMarkerTooltip();
    }

    @Override
    public Alignment getAlignment() {
      return myInfo.getAlignment();
    }
  }
}
