/*
 * Shows which test framework configurations a config file contains, and keeps that list in step
 * with the saved settings. The form's configuration path listener calls updateConfigurations. That
 * method analyzes the canonical file path in a non-blocking read action off the UI thread and
 * hands the result to the subclass on the UI thread. It then calls updateText, which redraws the
 * header label and the text pane through the subclass's printConfigurationsInfo. reset, apply and
 * isModified compare or copy the UI list against the settings list. myInitPath and myCurrentPath
 * decide which saved configurations apply replaces.
 */
package com.jetbrains.php.testFramework.ui;

import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.PathUtil;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

// T - type of configuration
public abstract class PhpTestFrameworkConfigurationInfoComponent<T> implements PhpTestAdditionalInfoComponent {
  private static final @NotNull Logger LOG = Logger.getInstance(PhpTestFrameworkConfigurationInfoComponent.class);

  protected final @NotNull Project myProject;

  private final @NotNull JTextPane myTextPane;
  private final @NotNull JPanel myComponent;
  private final @NotNull JBLabel myLabel;

  /**
   * Path of initial (on load) configuration path
   */
  protected @Nullable String myInitPath;
  /**
   * Path of current configuration path
   */
  protected @Nullable String myCurrentPath;


  /**
   * When form is null no path listener is registered, so updateConfigurations runs only when other
   * code calls it.
   */
  public PhpTestFrameworkConfigurationInfoComponent(@NotNull Project project,
                                                    @Nullable PhpTestFrameworkBaseConfigurableForm<?> form) {
    myProject = project;
    myComponent = new JPanel(new BorderLayout());
    myLabel = new JBLabel();
    myComponent.add(myLabel, BorderLayout.NORTH);

    myTextPane = new JTextPane();
    myTextPane.setEditable(false);
    myTextPane.setBackground(UIUtil.getPanelBackground());

    JBScrollPane scrollPane = new JBScrollPane(myTextPane);
    scrollPane.setBorder(JBUI.Borders.emptyTop(5));
    myComponent.add(scrollPane, BorderLayout.WEST);

    myInitPath = null;
    myCurrentPath = null;

    if (form != null) {
      form.addConfigurationPathListener(this::updateConfigurations);
    }
  }

  @Override
  public @NotNull JComponent getComponent() {
    return myComponent;
  }

  private void updateText(@NotNull String newPath) {
    // myInitPath keeps the first path shown and changes again only in apply, so apply knows which
    // file's configurations were loaded from settings.
    myInitPath = myInitPath == null ? newPath : myInitPath;
    myCurrentPath = newPath;

    // clear
    myLabel.setText("");
    myLabel.setIcon(null);
    myTextPane.setText("");

    StyledDocument doc = myTextPane.getStyledDocument();
    Style style = doc.addStyle("italicPhpTestFrameworkConfigurationInfoComponentStyle", null);
    StyleConstants.setItalic(style, true);

    // Worked example: "/p/tests/phpunit.xml" gives "/p/tests". An empty path falls back to the
    // project base path, or to an empty string when the project has none.
    String directoryPath = StringUtil.isNotEmpty(newPath)
                           ? PathUtil.getParentPath(newPath)
                           : StringUtil.notNullize(myProject.getBasePath());

    try {
      printConfigurationsHeader();
      printConfigurationsInfo(doc, style, directoryPath);
    } catch (BadLocationException e) {
      // A bad text offset is logged rather than thrown, so the panel still refreshes with whatever
      // was printed.
      LOG.error(e);
    }

    myComponent.updateUI();
  }

  private void printConfigurationsHeader() {
    // In the non-empty path case, updateText runs right after the analysis is submitted, so this
    // check sees the configurations held before that analysis completes.
    if (getConfigurations().isEmpty()) return;

    myLabel.setText(getConfigurationsHeaderText());
    myLabel.setIcon(UIUtil.getBalloonInformationIcon());
  }

  protected abstract @NotNull @Nls String getConfigurationsHeaderText();

  protected abstract void printConfigurationsInfo(@NotNull StyledDocument doc, @NotNull Style style, @NotNull String directoryPath)
    throws BadLocationException;

  /**
   * Analyzes the config file and returns the configurations found in it
   *
   * @param configurationPath path (absolute) to the config file
   * @return list of configurations
   */
  public abstract List<T> analyzeConfigurationFile(@NotNull String configurationPath);

  public void updateConfigurations(@NotNull String newPath) {
    String canonicalNewPath = FileUtil.toCanonicalPath(newPath);
    if (StringUtil.isNotEmpty(canonicalNewPath)) {
      // coalesceBy(this) lets a newer submission for this component replace a pending one, so only
      // the latest path's result reaches the UI. The UI callback calls setConfigurations only when
      // the analyzed list differs from the current one.
      ReadAction
        .nonBlocking(() -> analyzeConfigurationFile(canonicalNewPath))
        .finishOnUiThread(ModalityState.defaultModalityState(), newConfigurations -> {
          if (!getConfigurations().equals(newConfigurations)) {
            setConfigurations(newConfigurations);
          }
        })
        .coalesceBy(this)
        .submit(AppExecutorUtil.getAppExecutorService());
    } else {
      // An empty path skips file analysis and applies the defaults synchronously.
      setConfigurations(getDefaultConfigurations());
    }

    updateText(canonicalNewPath);
  }

  public abstract @NotNull List<T> getDefaultConfigurations();
  /**
   * getConfigurations is the list currently edited in the UI, while getConfigurationsFromSettings
   * is the saved list. reset, apply and isModified move or compare between the two.
   */
  public abstract @NotNull List<T> getConfigurations();
  public abstract @NotNull List<T> getConfigurationsFromSettings();
  public abstract void setConfigurations(@NotNull List<T> configurations);
  public abstract void setConfigurationsToSettings(@NotNull List<T> configurations);

  protected abstract String getConfigurationPath(@NotNull T configuration);

  @Override
  public void reset(@NotNull PhpTestFrameworkConfiguration state) {
    setConfigurations(getConfigurationsFromSettings());
  }

  @Override
  public void apply(@NotNull PhpTestFrameworkConfiguration state) {
    List<T> newConfigurations = new ArrayList<>(getConfigurations());

    // With the flag on, settings can hold configurations from several composer projects. Saved
    // configurations whose composer config matches the one of myInitPath are dropped, because the
    // current list replaces them. All other saved configurations are appended after the current
    // ones. Example: if the initial file lies under /a and settings hold entries from /a and /b,
    // the result is the current list plus the /b entries. With no initial path or no composer
    // config, every saved entry is kept.
    if (Registry.is("php.multiple.testframework.configs.per.interpreter")) {
      List<T> otherConfigs = getConfigurationsFromSettings();

      ComposerConfigManager composerConfigManager = ComposerConfigManager.getInstance(myProject);
      String composerConfigPath = myInitPath != null ? composerConfigManager.getConfigPath(myInitPath) : null;
      if (composerConfigPath != null) {
        otherConfigs = ContainerUtil.filter(
          otherConfigs,
          config -> !(composerConfigPath.equals(composerConfigManager.getConfigPath(getConfigurationPath(config))))
        );
      }
      newConfigurations.addAll(otherConfigs);

      // The next apply then filters by the file that was just saved.
      myInitPath = myCurrentPath;
    }

    // With the flag off, the current list simply replaces the saved one.
    setConfigurationsToSettings(newConfigurations);
  }

  @Override
  public boolean isModified(@NotNull PhpTestFrameworkConfiguration state) {
    // This uses List.equals, so a different order also counts as modified.
    return !getConfigurations().equals(getConfigurationsFromSettings());
  }
}
