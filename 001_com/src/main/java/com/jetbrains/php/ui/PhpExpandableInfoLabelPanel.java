/*
 * Shows a header line with an icon, optional action links and a "(...)" link, above a collapsible
 * read-only HTML pane that holds extra information. The constructor builds the header through
 * createInfoComponent and fills the pane. It then gives the pane to the expandable component and
 * applies the starting expanded state. Subclasses can change the pane's text and its link handling
 * by overriding prepareAdditionalInfo and installHyperlinkSupport. Text, enabled and expanded
 * calls on the panel are passed on to the expandable component.
 */
package com.jetbrains.php.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.ui.components.AnActionLink;
import com.intellij.util.ui.HTMLEditorKitBuilder;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.NamedColorUtil;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpExpandableInfoLabelPanel extends PhpInfoLabelPanel {

  protected final PhpExpandableInfoComponent myExpandableLabel;

  protected PhpExpandableInfoLabelPanel(@NotNull String title,
                                        @NotNull Icon icon,
                                        @NotNull @Nls String additionalInfo,
                                        boolean adjustWindow,
                                        boolean isExpanded,
                                        List<AnAction> anActionList) {
    super(new BorderLayout());
    // Wraps the title as HTML and adds a "(...)" link, so "Title" becomes "<html>Title <a
    // href="#">(...)</a>".
    String fullTitle = "<html>" + title + " <a href=\"#\">(...)</a>";

    myExpandableLabel = createInfoComponent(fullTitle, icon, adjustWindow, anActionList);
    JTextPane infoArea = new JTextPane();

    // The HTML editor kit is set before setText so that the info text is parsed as markup, not
    // shown as raw tags.
    infoArea.setEditorKit(HTMLEditorKitBuilder.simple());
    installHyperlinkSupport(infoArea);
    infoArea.setText(prepareAdditionalInfo(additionalInfo));
    infoArea.setEditable(false);
    infoArea.setBackground(UIUtil.getPanelBackground().brighter());
    infoArea.setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createLineBorder(NamedColorUtil.getBoundsColor()),
      BorderFactory.createEmptyBorder(3, 3, 3, 3)));
    // The pane is attached before setOn, so the starting state applies to a component that already
    // has its content.
    myExpandableLabel.setContentComponent(infoArea);
    myExpandableLabel.setOn(isExpanded);
  }

  @NotNull
  protected @Nls String prepareAdditionalInfo(@NotNull @Nls String additionalInfo) {
    return additionalInfo;
  }

  protected void installHyperlinkSupport(@NotNull JTextPane infoArea) {
    // By default, links in the pane are handled through Messages hyperlink support.
    Messages.installHyperlinkSupport(infoArea);
  }

  @NotNull
  public PhpExpandableInfoComponent createInfoComponent(@NotNull String title, @NotNull Icon icon, boolean adjustWindow, List<AnAction> anActionList) {
    return PhpExpandableInfoLabel.create(this, title, icon, adjustWindow, anActionList);
  }

  public void setOn(boolean on) { myExpandableLabel.setOn(on); }

  public boolean isExpanded() { return myExpandableLabel.isExpanded(); }

  public void setText(@NlsContexts.Label String title) {
    myExpandableLabel.setText(title);
  }

  public String getText() { return myExpandableLabel.getText(); }

  @Override
  public void setEnabled(boolean enabled) {
    // Only the expandable component is enabled or disabled; the panel's own enabled flag is left
    // as it is, because super is not called.
    myExpandableLabel.setEnabled(enabled);
  }

  /**
   * Concrete header: a JLabel with the icon, and one link below it for each action.
   */
  private static class PhpExpandableInfoLabel extends PhpExpandableInfoComponent<JPanel> {

    public static PhpExpandableInfoLabel create(JPanel panel, String title, Icon icon, boolean adjustWindow, List<AnAction> anActions) {
      PhpExpandableInfoLabel label = new PhpExpandableInfoLabel(panel, adjustWindow, anActions);
      // Creation takes two steps: construct the component, then call init with the title, icon and
      // actions.
      label.init(title, icon, anActions);
      return label;
    }

    PhpExpandableInfoLabel(JPanel panel, boolean adjustWindow, List<AnAction> anActions) {
      super(panel, adjustWindow);
    }

    /**
     * Assigned in createCenterComponent; getLabel, setText and getText read it.
     */
    JLabel myLabel;

    @Override
    protected JPanel createCenterComponent(@NotNull @Nls String text,
                                           @NotNull Icon icon,
                                           List<AnAction> anActions) {
      myLabel = new JLabel(text);
      myLabel.setIcon(icon);
      JPanel jPanel = new JPanel(new GridBagLayout());
      // gridx 0 with gridy RELATIVE puts each added component in a new row below the previous one,
      // spanning three columns and filling the width. Reusing one gc is fine because GridBagLayout
      // copies the constraints on each add.
      GridBagConstraints gc = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 3, 1, 1, 0,
                                                     GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                                     JBInsets.emptyInsets(), 0, 0);
      jPanel.add(myLabel, gc);

      for (final AnAction action : anActions) {
        // Each link is labelled with the text of the action's template presentation.
        jPanel.add(new AnActionLink(action.getTemplatePresentation().getText(), action), gc);
      }

      return jPanel;
    }

    @Override
    protected JLabel getLabel() {
      return myLabel;
    }

    @Override
    public void setText(@NlsContexts.Label String title) {
      // Replaces the whole label text, so the "(...)" link added at construction is lost unless
      // the new title includes it.
      getLabel().setText(title);
    }

    @Override
    public @NlsSafe String getText() {
      return getLabel().getText();
    }
  }
}
