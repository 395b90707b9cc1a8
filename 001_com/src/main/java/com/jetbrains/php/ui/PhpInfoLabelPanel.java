/*
 * Abstract base for info-label panels. Its static factories all end by building a
 * PhpSimpleInfoLabelPanel. The factory that takes a validation message uses the message's text,
 * the icon of its type, the extra information, the documentation URL and the quick fixes. The
 * four-argument factory passes an empty action list.
 */
package com.jetbrains.php.ui;

import com.intellij.openapi.util.NlsContexts;
import com.jetbrains.php.config.PhpInfoValidationMessage;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpInfoLabelPanel extends JPanel {

  /**
   * Protected, so that only subclasses choose the BorderLayout they use.
   */
  protected PhpInfoLabelPanel(BorderLayout layout) {
    super(layout);
  }

  public static PhpInfoLabelPanel create(@NotNull PhpInfoValidationMessage message) {
    Icon icon = message.getType().getIcon();
    String details = message.getAdditionalInformation();
    // The message's quick fixes become the panel's list of actions.
    return create(message.getText(), icon, details, message.getDocURL(), message.getQuickfixes());
  }


  public static PhpInfoLabelPanel create(@NlsContexts.Label @NotNull String title,
                                         @NotNull Icon icon,
                                         @Nullable @Nls String additionalInfo,
                                         @Nullable String url) {
    // An empty list means the panel shows no action links.
    return create(title, icon, additionalInfo, url, Collections.emptyList());
  }

  public static PhpInfoLabelPanel create(@NlsContexts.Label @NotNull String title,
                                         @NotNull Icon icon,
                                         @Nullable @Nls String additionalInfo,
                                         @Nullable String url,
                                         List<Runnable> anActions) {

    // The subclass constructor takes additionalInfo before icon, so the order differs from this
    // method's parameters.
    return new PhpSimpleInfoLabelPanel(title, additionalInfo, icon, url, anActions);
  }

}
