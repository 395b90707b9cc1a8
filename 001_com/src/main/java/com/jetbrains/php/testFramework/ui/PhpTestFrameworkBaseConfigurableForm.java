/*
 * Builds the Swing panel lazily on the first createComponent call; until then the getters read the
 * configuration, and isModified, apply and reset do nothing. Once the panel exists, reset copies
 * the configuration into the fields, and apply copies the trimmed, nullized field text back. Every
 * edit to either path field is passed to the registered listeners through document listeners. The
 * browse button's action also passes the executable path to onFileChosen. A toolbar action has to
 * be set before the panel is built, or no Reload button is added.
 */
package com.jetbrains.php.testFramework.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkType;
import com.jetbrains.php.testFramework.PhpTestFrameworkVersionCache;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The form of a test framework configuration: the path of the framework's executable and the configuration file it
 * runs with. Listeners are told when the paths change; a framework's decorator builds its own parts on this form.
 */
public class PhpTestFrameworkBaseConfigurableForm<C extends PhpTestFrameworkConfiguration> implements PhpTestFrameworkConfigurableForm<C> {
  /** Told when the executable path changes: chosen in the file chooser, or edited. */
  public interface PhpFilePathUpdateListener {
    /**
     * Called from the executable field's action listener, with the field's text at that moment.
     */
    void onFileChosen(@NotNull String path);

    /**
     * Called on every document insert, removal or attribute change, so it also fires when reset or
     * setPathToExecutable set the text. A Swing setText replaces the content as a removal followed
     * by an insertion, so listeners can see the empty text first.
     */
    void onFileUpdated(@NotNull String path);
  }

  private final Project myProject;
  private final PhpTestFrameworkType myFrameworkType;
  private final C myConfiguration;
  /**
   * Copy-on-write lists, so a listener added during a notification does not break the loop; each
   * loop sees a snapshot.
   */
  private final List<PhpFilePathUpdateListener> myExecutionPathListeners = new CopyOnWriteArrayList<>();
  private final List<Consumer<String>> myConfigurationPathListeners = new CopyOnWriteArrayList<>();
  /**
   * Stays null until createComponent runs; every method tests it to tell whether the fields exist.
   */
  private JPanel myPanel;
  private TextFieldWithBrowseButton myExecutableField;
  private JCheckBox myUseConfigurationFile;
  private TextFieldWithBrowseButton myConfigurationFileField;
  private AnAction myToolbarAction;

  public PhpTestFrameworkBaseConfigurableForm(@NotNull Project project, @NotNull PhpTestFrameworkType frameworkType, @NotNull C configuration) {
    myProject = project;
    myFrameworkType = frameworkType;
    myConfiguration = configuration;
  }

  @Override
  public @NotNull C getConfiguration() {
    return myConfiguration;
  }

  @Override
  public @NotNull Project getProject() {
    return myProject;
  }

  @Override
  public @Nullable String getLastDetectedVersion() {
    // Reads the cached version only; nothing is run here to detect it.
    return PhpTestFrameworkVersionCache.getCache(myProject, myConfiguration);
  }

  @Override
  public @Nullable String getExecutablePath() {
    // Field text "  " gives null here, as an unset configuration path does.
    return myPanel == null ? myConfiguration.getExecutablePath() : StringUtil.nullize(myExecutableField.getText().trim());
  }

  public @NotNull String getPathToExecutable() {
    return StringUtil.notNullize(getExecutablePath());
  }

  /**
   * Builds the panel first so the field exists. createComponent's reset then runs before this text
   * is set, so the new path stays in the field and reaches the configuration only through apply.
   */
  public void setPathToExecutable(@NotNull String path) {
    createComponent();
    myExecutableField.setText(path);
  }

  public void addExecutionPathListener(@NotNull PhpFilePathUpdateListener listener) {
    myExecutionPathListeners.add(listener);
  }

  public void addConfigurationPathListener(@NotNull Consumer<String> listener) {
    myConfigurationPathListeners.add(listener);
  }

  /** The action shown beside the executable path (such as reloading the framework's version). */
  public void setActionsToolbar(@NotNull AnAction action) {
    myToolbarAction = action;
  }

  @Override
  public JComponent createComponent() {
    // Later calls return the same panel without rebuilding it or resetting the fields.
    if (myPanel != null) return myPanel;
    myPanel = new JPanel();
    myPanel.setLayout(new BoxLayout(myPanel, BoxLayout.Y_AXIS));
    myExecutableField = new TextFieldWithBrowseButton();
    myExecutableField.addBrowseFolderListener(myProject, FileChooserDescriptorFactory.createSingleFileOrFolderDescriptor());
    myExecutableField.getTextField().getDocument().addDocumentListener(onChange(() -> {
      String path = myExecutableField.getText();
      for (PhpFilePathUpdateListener listener : myExecutionPathListeners) listener.onFileUpdated(path);
    }));
    myExecutableField.addActionListener(e -> {
      String path = myExecutableField.getText();
      for (PhpFilePathUpdateListener listener : myExecutionPathListeners) listener.onFileChosen(path);
    });
    myUseConfigurationFile = new JCheckBox(myFrameworkType.getDisplayName() + " configuration file");
    myConfigurationFileField = new TextFieldWithBrowseButton();
    myConfigurationFileField.addBrowseFolderListener(myProject, FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor());
    myConfigurationFileField.getTextField().getDocument().addDocumentListener(onChange(() -> {
      String path = myConfigurationFileField.getText();
      for (Consumer<String> listener : myConfigurationPathListeners) listener.accept(path);
    }));
    // Only a user click fires this listener; a programmatic setSelected does not, which is why
    // reset sets the enabled state itself.
    myUseConfigurationFile.addActionListener(e -> myConfigurationFileField.setEnabled(myUseConfigurationFile.isSelected()));
    myPanel.add(new JLabel(myFrameworkType.getDisplayName()));
    myPanel.add(myExecutableField);
    if (myToolbarAction != null) {
      JButton button = new JButton("Reload");
      button.addActionListener(e -> myToolbarAction.actionPerformed(new AnActionEvent(myProject)));
      myPanel.add(button);
    }
    myPanel.add(myUseConfigurationFile);
    myPanel.add(myConfigurationFileField);
    // Filling the fields fires both kinds of path listener through the document listeners.
    reset();
    return myPanel;
  }

  /**
   * Runs one action for all three kinds of document event.
   */
  private static DocumentListener onChange(Runnable action) {
    return new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        action.run();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        action.run();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        action.run();
      }
    };
  }

  @Override
  public boolean isModified() {
    if (myPanel == null) return false;
    // Both sides are nullized and the field is trimmed. A field holding "  " against a
    // configuration path of null gives null on both sides, so that case is not a change.
    return !StringUtil.equals(StringUtil.nullize(myExecutableField.getText().trim()), StringUtil.nullize(myConfiguration.getExecutablePath())) ||
           myUseConfigurationFile.isSelected() != myConfiguration.isUseConfigurationFile() ||
           !StringUtil.equals(StringUtil.nullize(myConfigurationFileField.getText().trim()),
                              StringUtil.nullize(myConfiguration.getConfigurationFilePath()));
  }

  @Override
  public void apply() throws ConfigurationException {
    if (myPanel == null) return;
    // Normalized the same way as in isModified, so that a field of spaces is stored as null.
    myConfiguration.setExecutablePath(StringUtil.nullize(myExecutableField.getText().trim()));
    myConfiguration.setUseConfigurationFile(myUseConfigurationFile.isSelected());
    myConfiguration.setConfigurationFilePath(StringUtil.nullize(myConfigurationFileField.getText().trim()));
  }

  @Override
  public void reset() {
    if (myPanel == null) return;
    // A null configuration path shows as an empty field.
    myExecutableField.setText(StringUtil.notNullize(myConfiguration.getExecutablePath()));
    myUseConfigurationFile.setSelected(myConfiguration.isUseConfigurationFile());
    myConfigurationFileField.setText(StringUtil.notNullize(myConfiguration.getConfigurationFilePath()));
    // Sets the enabled state directly, since setSelected above does not fire the checkbox's action
    // listener.
    myConfigurationFileField.setEnabled(myConfiguration.isUseConfigurationFile());
  }
}
