// Stand-in for the platform's JBPopupFactory: makes list popups, chooser popups, component popups and balloons
// (plain Swing popups; see AbstractPopup).
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.ui.popup.list.ListPopupImpl;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.event.HyperlinkListener;
import java.awt.Color;
import java.util.List;

public class JBPopupFactory {
  private static final JBPopupFactory INSTANCE = new JBPopupFactory();

  public static JBPopupFactory getInstance() {
    return INSTANCE;
  }

  public <T> ListPopup createListPopup(ListPopupStep<T> step) {
    return new ListPopupImpl<>(step);
  }

  public enum ActionSelectionAid {NUMBERING, ALPHA_NUMBERING, MNEMONICS, SPEEDSEARCH}

  /** A list popup of the group's actions, each shown by its text; choosing one performs it with the data context. */
  public ListPopup createActionGroupPopup(String title, DefaultActionGroup group,
                                          DataContext dataContext, ActionSelectionAid aid,
                                          boolean showDisabledActions) {
    // The aid and showDisabledActions arguments are ignored here, while the platform numbers or
    // marks items by the aid and can list disabled actions greyed out.
    return createListPopup(new BaseListPopupStep<AnAction>(
      title, List.of(group.getChildActionsOrStubs())) {
      @Override
      public String getTextFor(AnAction action) {
        return action.getTemplateText();
      }

      @Override
      public PopupStep<?> onChosen(AnAction action, boolean finalChoice) {
        return doFinalStep(() -> action.actionPerformed(
          new AnActionEvent(dataContext.getData(CommonDataKeys.PROJECT), dataContext, null)));
      }
    });
  }

  public <T> PopupChooserBuilder<T> createPopupChooserBuilder(List<? extends T> items) {
    return new PopupChooserBuilder<>(items, String::valueOf);
  }

  public ComponentPopupBuilder createComponentPopupBuilder(JComponent content, JComponent preferableFocusComponent) {
    return new ComponentPopupBuilder(content, preferableFocusComponent);
  }

  public BalloonBuilder createHtmlTextBalloonBuilder(String htmlContent, Icon icon, Color fillColor, HyperlinkListener listener) {
    // The hyperlink listener is dropped in this stub, whereas the platform's balloon passes link
    // clicks on to it.
    return new BalloonBuilder(htmlContent, icon, fillColor);
  }

  /** A balloon with the message type's icon and colour. */
  public BalloonBuilder createHtmlTextBalloonBuilder(String htmlContent, MessageType messageType, HyperlinkListener listener) {
    return createHtmlTextBalloonBuilder(htmlContent, messageType.getDefaultIcon(), messageType.getPopupBackground(), listener);
  }
}
