/*
 * Builds a left-aligned row that shows a title label with an icon. When a description is given, it
 * adds a context-help icon, which links to url in the browser if one is set. It also adds a
 * hyperlink that runs the first action.
 */
package com.jetbrains.php.ui;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.ui.ContextHelpLabel;
import com.intellij.ui.HyperlinkLabel;
import com.jetbrains.php.PhpBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSimpleInfoLabelPanel extends PhpInfoLabelPanel {

  protected PhpSimpleInfoLabelPanel(@NlsContexts.Label @NotNull String title, @NotNull Icon icon) {
    this(title, null, icon);
  }

  protected PhpSimpleInfoLabelPanel(@NlsContexts.Label @NotNull String title, @Nullable String description, @NotNull Icon icon) {
    this(title, description, icon, null, Collections.emptyList());
  }

  public PhpSimpleInfoLabelPanel(@NlsContexts.Label String title, @Nullable String description, Icon icon, @Nullable String url, List<Runnable> actions) {
    super(new BorderLayout());
    // The row is the panel's only child in a BorderLayout; createInfoComponent is public and is
    // called from this constructor.
    add(createInfoComponent(title, description, icon, url, actions));
  }

  @NotNull
  public JComponent createInfoComponent(@NlsContexts.Label @NotNull String title,
                                         @NlsSafe @Nullable String description,
                                         @NotNull Icon icon,
                                         @Nullable String url,
                                         @NotNull List<Runnable> anActions) {
    final JPanel infoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    // The "<html>" prefix makes JLabel render the title as HTML, so any markup in the title is
    // interpreted.
    final JLabel label = new JLabel("<html>" + title);
    label.setIcon(icon);
    infoPanel.add(label);
    if(description != null) {
      final ContextHelpLabel infoLabel = url != null ?
           ContextHelpLabel.createWithLink(title, description, PhpBundle.message("link.label.go.to.documentation"), () -> BrowserUtil.browse(url)) :
           ContextHelpLabel.create(title, description);
      infoPanel.add(infoLabel);
      // Actions appear only when a description is present, and only the first is used; its
      // toString gives the link text.
      if(!anActions.isEmpty()) {
        HyperlinkLabel hyperlinkLabel = new HyperlinkLabel();
        @NlsSafe String text = anActions.get(0).toString();
        hyperlinkLabel.setHyperlinkText(text);
        hyperlinkLabel.addHyperlinkListener(new HyperlinkListener() {
          @Override
          public void hyperlinkUpdate(HyperlinkEvent e) {
            anActions.get(0).run();
            // Greys the link out after its first click.
            hyperlinkLabel.setEnabled(false);
          }
        });
        infoPanel.add(hyperlinkLabel);
      }
    }
    return infoPanel;
  }
}
