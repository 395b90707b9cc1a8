/*
 * Builds the Composer project generator's settings panel as one column of labelled fields around a
 * nested execution form, and turns its contents into ComposerProjectSettings on request. Edits to
 * the package and version fields, and changes the execution form reports, all go through
 * fireStateChanged, which validates again and tells every registered listener whether the settings
 * are valid. The package field and the execution form both work against the default project. The
 * static helpers need no form: one fetches a package's versions from Packagist, the other
 * completes package names from the cache.
 */
package com.jetbrains.php.composer;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.platform.WebProjectGenerator;
import com.intellij.util.textCompletion.TextFieldWithCompletion;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.addDependency.ComposerPackage;
import com.intellij.util.textCompletion.TextCompletionProvider;
import com.jetbrains.php.composer.addDependency.ComposerPackagesUtil;
import com.jetbrains.php.composer.json.cache.ComposerPackagesCache;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.GridLayout;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The Composer project generator's form: the package to create the project from (names completed from the packages
 * cache), its version (none: the latest), how Composer is run and the options of {@code composer create-project}; and
 * the package look-ups: the versions Packagist lists for a package.
 */
public class ComposerCreateProjectForm {
  private static final Logger LOG = Logger.getInstance(ComposerCreateProjectForm.class);

  /**
   * Passed to the execution form as the disposable its resources belong to.
   */
  private final Disposable myDisposable = Disposer.newDisposable();
  private final TextFieldWithCompletion myPackageField =
    new TextFieldWithCompletion(ProjectManager.getInstance().getDefaultProject(), createPackageCompletionProvider(), "", true, true, false);
  private final JTextField myVersionField = new JTextField();
  private final JTextField myOptionsField = new JTextField();
  /**
   * Copy-on-write, so a listener added while fireStateChanged loops over the list does not break
   * that loop.
   */
  private final List<WebProjectGenerator.SettingsStateListener> myListeners = new CopyOnWriteArrayList<>();
  /**
   * Its change callback is fireStateChanged, so changes to how Composer runs also validate the
   * whole form again.
   */
  private final ComposerExecutionForm myExecutionForm =
    new ComposerExecutionForm(ProjectManager.getInstance().getDefaultProject(), this::fireStateChanged, true, true, true, myDisposable);
  /**
   * Zero rows and one column: each add below becomes the next row, so the order of the adds is the
   * order on screen.
   */
  private final JPanel myContentPane = new JPanel(new GridLayout(0, 1));

  public ComposerCreateProjectForm() {
    // Fills the execution form from the default project's Composer settings, guessing where none
    // are stored, before any listener is registered.
    myExecutionForm.resetOrGuessDefaults(ComposerDataService.getInstance(ProjectManager.getInstance().getDefaultProject()));
    myContentPane.add(new JLabel(PhpBundle.message("framework.composer.add.dependency.available.packages.label")));
    myContentPane.add(myPackageField);
    myContentPane.add(new JLabel(PhpBundle.message("framework.composer.available.version")));
    myContentPane.add(myVersionField);
    myContentPane.add(myExecutionForm.getMainPanel());
    myContentPane.add(new JLabel(PhpBundle.message("framework.composer.command.options.label")));
    myContentPane.add(myOptionsField);
    // One listener handles all three kinds of document change, so any edit validates the form
    // again.
    DocumentListener listener = new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        fireStateChanged();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        fireStateChanged();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        fireStateChanged();
      }
    };
    ((JTextField)myPackageField.getComponent(0)).getDocument().addDocumentListener(listener);
    // Only the package and version fields are watched. Edits to the options fire nothing, and
    // validate does not read them.
    myVersionField.getDocument().addDocumentListener(listener);
  }

  public @NotNull JComponent getContentPane() {
    return myContentPane;
  }

  public @NotNull ComposerProjectSettings getSettings() {
    // Trimmed; an empty version becomes null, meaning the latest: "  " gives null, " 1.2 " gives
    // "1.2". The package and options are trimmed too, but empty options stay an empty string, not
    // null.
    String version = myVersionField.getText().trim();
    return new ComposerProjectSettings(myExecutionForm.isDownloadPhar(), new ComposerPackage(myPackageField.getText().trim()),
                                       version.isEmpty() ? null : version, myOptionsField.getText().trim(),
                                       myExecutionForm.getExecution());
  }

  /** No package named, or a Composer that cannot run, is a problem; null when the form is valid. */
  public @Nullable ValidationInfo validate() {
    // Empty or spaces-only text counts as no package, and the error points at the package field.
    // The package is checked before the execution, so only the first problem is reported.
    if (StringUtil.isEmptyOrSpaces(myPackageField.getText())) {
      return new ValidationInfo(PhpBundle.message("framework.composer.add.dependency.no.package.selected"), myPackageField);
    }
    return myExecutionForm.validate();
  }

  /**
   * Adding a listener does not call it; a caller that needs the current state must call validate
   * itself.
   */
  public void addSettingsStateListener(@NotNull WebProjectGenerator.SettingsStateListener listener) {
    myListeners.add(listener);
  }

  private void fireStateChanged() {
    // Validity is computed once per change, and every listener gets the same answer.
    boolean valid = validate() == null;
    for (WebProjectGenerator.SettingsStateListener listener : myListeners) {
      listener.stateChanged(valid);
    }
  }

  /**
   * The versions Packagist lists for the package; none when Packagist cannot be reached or does not know it.
   */
  public static @NotNull List<String> getPackageVersions(@NotNull String packageName) {
    try {
      // Only an IOException becomes an empty list, logged at info level with its message.
      return ComposerPackagesUtil.getPackagistPackage(packageName).getVersions();
    }
    catch (IOException e) {
      LOG.info("Cannot get the versions of " + packageName + ": " + e.getMessage());
      return List.of();
    }
  }

  /**
   * Completes the whole text before the caret as a package name, from the names in Composer's packages cache.
   */
  public static @NotNull TextCompletionProvider createPackageCompletionProvider() {
    return new TextCompletionProvider() {
      @Override
      public String getPrefix(String text, int offset) {
        // The prefix is all the text up to the caret, not just the last word, so "vendor/pack" is
        // matched as a whole, slash included.
        return text.substring(0, offset);
      }

      @Override
      public void fillCompletionVariants(CompletionParameters parameters, String prefix, CompletionResultSet result) {
        // The prefix argument is not read here: every cached package name is added as a plain
        // lookup string, on each call.
        for (String name : ComposerPackagesCache.getPackageNames()) {
          result.addElement(LookupElementBuilder.create(name));
        }
      }
    };
  }
}
