/*
 * Builds the panel that shows which PHP configuration file an interpreter reports, plus any
 * additional ini files, from a PhpInfo. createConfigurationFileInfo chooses the main path, message
 * and icon, and create picks the panel type: a plain label panel when no open action is given, a
 * simple panel when there are no additional files, or an expandable panel otherwise. The two
 * nested panels build their info component while the superclass is being constructed, and only
 * then bind the action and path to it. In the expandable panel, each additional file becomes a
 * link that runs the action with that path.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.ui.PhpExpandableInfoComponent;
import com.jetbrains.php.ui.PhpExpandableInfoLabelPanel;
import com.jetbrains.php.ui.PhpInfoLabelPanel;
import com.jetbrains.php.ui.PhpSimpleInfoLabelPanel;

import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpConfigurationFilePanelGenerator {
  @Nullable
  public static PhpInfoLabelPanel createConfigurationFileInfo(@Nullable PhpInfo phpInfo,
                                                              @Nullable PhpConfigurationFileAction openInEditorAction,
                                                              @Nullable PhpConfigurationFileAction fixConfigurationFileAction) {
    // With no PhpInfo there is nothing to show, so callers must accept a null panel.
    if (phpInfo == null) {
      return null;
    }

    String configurationFile = phpInfo.getConfigurationFile();
    String additionalPhpIni = phpInfo.getAdditionalPhpIni();

    // When no main file is reported, the first additional file takes its place. For example,
    // "/a.ini, /b.ini, /c.ini" gives the main file "/a.ini" and the rest " /b.ini, /c.ini", joined
    // back with commas.
    if (StringUtil.isEmptyOrSpaces(configurationFile) && !StringUtil.isEmpty(additionalPhpIni)) {
      final List<String> files = StringUtil.split(additionalPhpIni, ",");
      if (!files.isEmpty()) {
        configurationFile = files.get(0).trim();
        // A single entry leaves no additional files, so the simpler panel variants are chosen
        // below.
        additionalPhpIni = files.size() == 1 ? null : StringUtil.join(files.subList(1, files.size()), ",");
      }
    }

    // Still empty here means there was no usable path at all. The warning panel gets a null action
    // and null extra info, so any additional files are not shown.
    if (StringUtil.isEmptyOrSpaces(configurationFile)) {
      final String configurationFileMsg = PhpBundle.message("PhpInterpreterConfigurable.configuration.file.path.not.found");
      Icon icon = UIUtil.getBalloonWarningIcon();
      return create(configurationFileMsg, icon, configurationFile, null, null);
    }

    final String configurationFileMsg = PhpBundle.message("PhpInterpreterConfigurable.configuration.file.path", configurationFile);
    Icon icon = UIUtil.getBalloonInformationIcon();
    // If openInEditorAction is null, create falls back to a plain label panel with the additional
    // files as HTML text.
    return create(configurationFileMsg, icon, configurationFile, additionalPhpIni, openInEditorAction);
  }

  private static PhpInfoLabelPanel create(@NotNull @NlsContexts.Label String title,
                                          @NotNull Icon icon,
                                          @NotNull String pathToFile,
                                          @Nullable @Nls String additionalInfo,
                                          @Nullable PhpConfigurationFileAction action) {
    // Without an action there are no links, so the additional files are only reformatted for
    // display.
    if (action == null) {
      if (StringUtil.isNotEmpty(additionalInfo)) {
        String htmlOpen = "<html><body>";
        String br = HtmlChunk.br().toString();

        // Each ", " becomes "," plus a line-break chunk, so "a.ini, b.ini" shows as "a.ini," and
        // "b.ini" on separate lines of an HTML body.
        additionalInfo = htmlOpen + (StringUtil.replace(additionalInfo.trim(), ", ", "," + br)) + "</body></html>";
      }

      return PhpInfoLabelPanel.create(title, icon, additionalInfo, null);
    }

    if (StringUtil.isEmpty(additionalInfo)) {
      return new PhpSimpleConfigurationFilePanel(title, icon, pathToFile, action);
    }

    return new PhpExpandableConfigurationFilePanel(title, icon, pathToFile, additionalInfo, action, false);
  }

  private static class PhpSimpleConfigurationFilePanel extends PhpSimpleInfoLabelPanel {
    /**
     * No initializer on purpose: the value assigned by createInfoComponent during super() must not
     * be reset after the superclass constructor returns.
     */
    private PhpConfigurationFileInfoComponent myConfigurationFileInfo;

    @SuppressWarnings("SameParameterValue")
    protected PhpSimpleConfigurationFilePanel(@NotNull @NlsContexts.Label String title,
                                              @NotNull Icon icon,
                                              @NotNull String pathToFile,
                                              @NotNull PhpConfigurationFileAction action) {
      super(title, icon);

      // myConfigurationFileInfo is only assigned in createInfoComponent, so that method must
      // already have run inside super(); otherwise this call fails on null.
      myConfigurationFileInfo.init(action, pathToFile);
    }

    @Override
    @NotNull
    public JComponent createInfoComponent(@NotNull String title,
                                          @Nullable String description,
                                          @NotNull Icon icon,
                                          @Nullable String url,
                                          @NotNull List<Runnable> anActions) {
      myConfigurationFileInfo = new PhpConfigurationFileInfoComponent(title, icon);
      return myConfigurationFileInfo;
    }
  }

  private static class PhpExpandableConfigurationFilePanel extends PhpExpandableInfoLabelPanel {
    private PhpConfigurationFileInfoComponent myConfigurationFileInfo;
    private final PhpConfigurationFileAction myAction;

    @SuppressWarnings("SameParameterValue")
    protected PhpExpandableConfigurationFilePanel(@NotNull String title,
                                                  @NotNull Icon icon,
                                                  @NotNull String pathToFile,
                                                  @NotNull @Nls String additionalInfo,
                                                  @NotNull PhpConfigurationFileAction action,
                                                  boolean adjustWindow) {
      super(title, icon, additionalInfo, adjustWindow, false, Collections.emptyList());

      // As in the simple panel, this relies on createInfoComponent having set
      // myConfigurationFileInfo during super().
      myConfigurationFileInfo.init(action, pathToFile);
      myAction = action;
    }

    @Override
    @NotNull
    @Nls
    protected String prepareAdditionalInfo(@NotNull @Nls String additionalInfo) {
      // Each comma-separated entry is trimmed and used as both the link text and its target, with
      // a comma and a line break before every entry after the first. For example, "/a.ini, /b.ini"
      // gives links to "/a.ini" and "/b.ini" on two lines.
      if (StringUtil.isNotEmpty(additionalInfo)) {
        final List<@NlsSafe String> iniFiles = StringUtil.split(additionalInfo, ",");
        HtmlBuilder htmlBuilder = new HtmlBuilder();

        // The first entry is trimmed like the others, so no leading spaces stay in its text or
        // its link target.
        htmlBuilder.appendLink(iniFiles.get(0).trim(), iniFiles.get(0).trim());
        for (int i = 1; i < iniFiles.size(); i++) {
          final String file = iniFiles.get(i).trim();
          htmlBuilder.append(",").br().appendLink(file, file);
        }
        return htmlBuilder.toString();
      }

      return additionalInfo;
    }

    @Override
    protected void installHyperlinkSupport(@NotNull JTextPane infoArea) {
      infoArea.addHyperlinkListener(new HyperlinkListener() {
        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
          if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            // For HTML links, the event description is the href, which prepareAdditionalInfo set
            // to the file path. myAction is read at click time, so it is assigned even if the
            // listener was installed during super().
            myAction.run(e.getDescription());
          }
        }
      });
    }

    @NotNull
    @Override
    public PhpExpandableInfoComponent createInfoComponent(@NotNull @NlsContexts.Label String title,
                                                          @NotNull Icon icon,
                                                          boolean adjustWindow,
                                                          List<AnAction> anActionList) {
      // The same instance becomes the wrapper's center component and the field that the
      // constructor later initialises with the action and path.
      myConfigurationFileInfo = new PhpConfigurationFileInfoComponent(title, icon);

      PhpExpandableInfoComponent<PhpConfigurationFileInfoComponent> component =
        new PhpExpandableInfoComponent<PhpConfigurationFileInfoComponent>(this, adjustWindow) {
        @Override
        protected PhpConfigurationFileInfoComponent createCenterComponent(@NotNull String text,
                                                                          @NotNull Icon icon,
                                                                          List<AnAction> anActionList) {
          return myConfigurationFileInfo;
        }

        @Override
        protected JLabel getLabel() {
          // The label and text accessors are routed to myComponent, so title updates reach the
          // configuration file component.
          return myComponent.getLabel();
        }

        @Override
        public void setText(@NlsContexts.Label String title) {
          myComponent.setText(title);
        }

        @Override
        public @NlsSafe String getText() {
          return myComponent.getText();
        }
      };

      component.init(title, icon);

      return component;
    }
  }
}
