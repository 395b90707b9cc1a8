// Stand-in for the platform's TemplateInlayUtil: puts a settings button (an inlay) next to the name an in-place
// refactoring edits, opening a popup panel. This host draws no inlays, so the button only keeps its selected state.
package com.intellij.refactoring.rename.inplace;

import com.intellij.codeInsight.template.impl.TemplateState;
import com.intellij.openapi.editor.impl.EditorImpl;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import javax.swing.JComponent;

public final class TemplateInlayUtil {
  private TemplateInlayUtil() {
  }

  public static SelectableInlayPresentation createSettingsPresentation(EditorImpl editor) {
    return new SelectableInlayPresentation() {
      private boolean mySelected;

      @Override
      public boolean isSelected() {
        return mySelected;
      }

      @Override
      public void setSelected(boolean selected) {
        mySelected = selected;
      }
    };
  }

  /** The button as one of the template's elements, selectable with the keyboard like its variables. */
  public static final class SelectableTemplateElement {
    private final SelectableInlayPresentation myPresentation;

    public SelectableTemplateElement(SelectableInlayPresentation presentation) {
      myPresentation = presentation;
    }

    public SelectableInlayPresentation getPresentation() {
      return myPresentation;
    }
  }

  public static void createNavigatableButtonWithPopup(TemplateState templateState, int offset, SelectableInlayPresentation presentation,
                                                      JComponent panel, SelectableTemplateElement templateElement, boolean isPopupAbove,
                                                      Function0<Unit> onShow) {
  }
}
