/*
 * Provides an editable combo box with a browse button for choosing the PHP executable that
 * Composer runs, and checks the chosen path. The constructor fills the drop-down with the
 * project's default PHP path and every existing local interpreter path, then selects the default.
 * The browse dialog opens at that same default path. validatePhpPath and getPhpPath both read the
 * trimmed text through getText. They treat the bare executable name and the localized
 * default-interpreter label as special values; getDefaultPhpPath falls back to that bare name
 * whenever no usable local interpreter is configured.
 */
package com.jetbrains.php.composer;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileTypes.FileTypes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.EditorComboBox;
import com.intellij.ui.TextAccessor;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManager;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Deprecated(forRemoval = true)
public class InterpretersComboWithBrowseButton extends ComponentWithBrowseButton<EditorComboBox> implements TextAccessor {

  /**
   * A null project is accepted; getDefaultPhpPath then yields the bare PHP_EXECUTABLE name.
   */
  public InterpretersComboWithBrowseButton(@Nullable final Project project) {
    super(new EditorComboBox("", project, FileTypes.PLAIN_TEXT), null);
    final FileChooserDescriptor fileDescriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
      .withTitle(PhpBundle.message("framework.composer.path.to.php.executable.titled"))
      .withDescription(PhpBundle.message("framework.composer.specify.php.executable.0", PhpProjectConfigurationFacade.PHP_EXECUTABLE));
    final PhpInterpretersManager interpretersManager = PhpInterpretersManagerImpl.getInstance(project);

    final String initialPhpPath = getDefaultPhpPath(project);
    // A HashSet stores each path once, so an interpreter whose path equals the default is not
    // listed twice. It also means the drop-down order follows hash iteration, not the interpreter
    // order.
    final Set<String> paths = new HashSet<>();
    paths.add(initialPhpPath);

    final LocalFileSystem localFS = LocalFileSystem.getInstance();
    for (PhpInterpreter interpreter : interpretersManager.getInterpreters()) {
      // Remote interpreters are skipped because their executable path does not refer to the local
      // disk.
      if (interpreter.isRemote()) {
        continue;
      }

      final String phpHome = interpreter.getPathToPhpExecutable();
      // Entries with an empty path, or a path the local virtual file system cannot find, are left
      // out of the drop-down.
      if (StringUtil.isEmpty(phpHome) || localFS.findFileByPath(phpHome) == null) {
        continue;
      }

      paths.add(phpHome);
    }
    getCombo().setHistory(ArrayUtilRt.toStringArray(paths));
    // The selected item is always present in the history because initialPhpPath was added to the
    // set before any interpreter paths.
    getCombo().setSelectedItem(initialPhpPath);

    //noinspection ConstantConditions
    addActionListener(new BrowseFolderActionListener<EditorComboBox>(this, null, fileDescriptor, EditorComboBox.COMPONENT_ACCESSOR) {
      @Nullable
      @Override
      protected VirtualFile getInitialFile() {
        // Uses the path captured at construction, not the current text. If that path does not
        // resolve locally, for example the bare name "php", the base listener chooses the start
        // folder.
        final VirtualFile file = LocalFileSystem.getInstance().findFileByPath(initialPhpPath);
        return file != null ? file : super.getInitialFile();
      }
    });
  }

  /**
   * Returns null when the text is acceptable, otherwise a ValidationInfo attached to the combo.
   * The checks run in order: blank text, then the bare executable name, which is accepted without
   * any file check. Next comes the default-interpreter label, which is checked against the project
   * configuration. Any other text must name an existing file that is not a directory, so "   "
   * fails as empty and an existing folder fails as a directory.
   */
  public ValidationInfo validatePhpPath(@NotNull Project project) {
    String path = getText();
    final JComponent field = getCombo();
    if (StringUtil.isEmptyOrSpaces(path)) {
      return new ValidationInfo(PhpBundle.message("framework.composer.empty.path.to.0", PhpProjectConfigurationFacade.PHP_EXECUTABLE), field);
    }
    path = path.trim();


    if (path.equals(PhpProjectConfigurationFacade.PHP_EXECUTABLE)) {
      return null;
    }

    // The label is a localized bundle message, so this matches only text equal to that message in
    // the current UI language.
    if (path.equals(getDefaultProjectInterpreter())) {
      final PhpProjectConfigurationFacade cfg = PhpProjectConfigurationFacade.getInstance(project);
      final PhpInterpreter interpreter = cfg.getInterpreter();
      if (interpreter == null) {
        return new ValidationInfo(PhpBundle.message("framework.composer.default.interpreter.is.not.configured"), field);
      }
      if (interpreter.isRemote()) {
        return new ValidationInfo(PhpBundle.message("framework.composer.default.interpreter.for.this.project.is.remote"), field);
      }
      return null;
    }

    // A relative path here is resolved against the process working directory, as java.io.File
    // does.
    final File file = new File(path);
    if (!file.exists()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.file.0.is.not.found", path), field);
    }

    if (file.isDirectory()) {
      return new ValidationInfo(PhpBundle.message("framework.composer.path.validation.0.is.a.directory", path), field);
    }

    return null;
  }

  /**
   * Falls back to PHP_EXECUTABLE when there is no project, no configured interpreter, a remote
   * interpreter or an empty executable path. Only a configured local interpreter with a non-empty
   * path returns its own path.
   */
  public static @NotNull @NlsSafe String getDefaultPhpPath(Project project) {
    if (project == null) {
      return PhpProjectConfigurationFacade.PHP_EXECUTABLE;
    }
    final PhpProjectConfigurationFacade cfg = PhpProjectConfigurationFacade.getInstance(project);
    final PhpInterpreter interpreter = cfg.getInterpreter();
    if (interpreter == null) {
      return PhpProjectConfigurationFacade.PHP_EXECUTABLE;
    }
    if (interpreter.isRemote()) {
      return PhpProjectConfigurationFacade.PHP_EXECUTABLE;
    }
    final String phpHome = interpreter.getPathToPhpExecutable();
    if (!StringUtil.isEmpty(phpHome)) {
      return phpHome;
    }

    return PhpProjectConfigurationFacade.PHP_EXECUTABLE;
  }

  @Override
  public String getText() {
    return getCombo().getText().trim();
  }

  @Override
  public void setText(final String text) {
    // invokeLaterIfNeeded runs at once on the event dispatch thread and is queued otherwise, so
    // when called from another thread the new text may not be visible yet when this returns.
    UIUtil.invokeLaterIfNeeded(() -> getCombo().setText(text));
  }

  public EditorComboBox getCombo() {
    return getChildComponent();
  }

  /**
   * Has three outcomes that callers must tell apart: "" for blank text, null for the
   * default-interpreter label, and otherwise the trimmed path.
   */
  @Nullable
  public String getPhpPath() {
    final String path = getText();
    if (StringUtil.isEmptyOrSpaces(path)) {
      return "";
    }
    if (path.equals(getDefaultProjectInterpreter())) {
      return null;
    }
    return path;
  }

  private static String getDefaultProjectInterpreter() {
    return PhpBundle.message("framework.composer.default.project.interpreter");
  }
}
