/*
 * Base dialog for creating a PHP class file: it collects a class name, namespace, file name and
 * target directory, and exposes them as template data (file path, base directory and template
 * properties). A subclass builds the Swing components and must pass them to init before the dialog
 * is used. init wires document listeners so that edits to the name and namespace fields schedule
 * delayed updates of the file name and directory fields through addUpdateRequest. All such updates
 * share one Alarm, which the disposal hook cancels. doValidate checks the class name, namespace,
 * directory and file path, in that order.
 */
package com.jetbrains.php.actions;

import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.IdeActions;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiManager;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.Alarm;
import com.intellij.util.PathUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.roots.PhpNamespaceCompositeProvider;
import com.jetbrains.php.roots.ui.PhpNamespaceComboBox;
import com.jetbrains.php.roots.ui.PhpPsrDirectoryComboBox;
import com.jetbrains.php.templates.PhpCreateFileFromTemplateDataProvider;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpBaseNewClassDialog extends DialogWrapper implements PhpCreateFileFromTemplateDataProvider {
  private JPanel myMainPanel;
  private EditorTextField myNameTextField;
  @Nullable private PhpNamespaceComboBox myNamespaceCombobox;
  @Nullable private EditorTextField myFileNameTextField;
  private PhpPsrDirectoryComboBox myDirectoryCombobox;
  @Nullable protected DocumentListener myNameFieldListener;
  @NotNull protected final Project myProject;
  @Nullable protected final PsiDirectory myDirectory;
  /**
   * One Alarm serves every update request, so scheduling a new request cancels any request still
   * pending, whichever field it came from.
   */
  private final Alarm myAlarm = new Alarm();
  /**
   * Set by the disposal hook and checked by queued invokeLater tasks, so a task that runs after
   * the dialog closes schedules nothing.
   */
  private boolean myDisposed;
  /**
   * These three flags are written only by the listeners added in initChangeDetectors, so they stay
   * false unless a subclass calls that method.
   */
  public boolean myFileNameTextChangedUnderFocus;
  public boolean myNamespaceTextChangedUnderFocus;
  public boolean myDirectoryTextChangedUnderFocus;

  protected PhpBaseNewClassDialog(@NotNull Project project, @Nullable PsiDirectory directory) {
    super(project);
    myProject = project;
    myDirectory = directory;

    // Registered on the dialog's disposable, so pending delayed runnables are dropped when the
    // dialog closes instead of writing into its fields.
    Disposer.register(getDisposable(), new Disposable() {
      @Override
      public void dispose() {
        myAlarm.cancelAllRequests();
        myDisposed = true;
      }
    });
  }

  /**
   * Must run before the dialog is shown: createCenterPanel, getName and getFilePath all
   * dereference the fields assigned here.
   */
  protected final void init(@NotNull JPanel mainPanel,
                            @NotNull EditorTextField nameTextField,
                            @Nullable PhpNamespaceComboBox namespaceCombobox,
                            @NotNull JBLabel namespaceCompletionHintLabel,
                            @Nullable EditorTextField fileNameTextField,
                            @NotNull PhpPsrDirectoryComboBox directoryCombobox,
                            @NotNull JBLabel directoryCompletionHintLabel) {
    myMainPanel = mainPanel;
    myNameTextField = nameTextField;

    myNamespaceCombobox = namespaceCombobox;
    if (myNamespaceCombobox != null) {
      myNamespaceCombobox.setEditable(true);
    }

    myFileNameTextField = fileNameTextField;

    myDirectoryCombobox = directoryCombobox;

    // Namespace suggestions are filled in first, so the getNamespace call on the next line already
    // reads the suggested namespace when the directory combo is initialized.
    if (myDirectory != null) {
      updateNamespacesSuggestions(PhpNamespaceCompositeProvider.INSTANCE.suggestNamespaces(myDirectory));
      myDirectoryCombobox.init(myDirectory.getVirtualFile(), getNamespace());
    }
    else {
      // With no starting directory, the directory combo starts from the project base directory
      // with an empty namespace.
      myDirectoryCombobox.init(myProject.getBaseDir(), "");
    }

    // The directory combo becomes editable only once it has gained focus.
    myDirectoryCombobox.getComboBox().addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        myDirectoryCombobox.getComboBox().setEditable(true);
      }
    });

    directoryCompletionHintLabel.setText(
      PhpBundle.message("0.completion.shortcut", "path", PhpUiUtil.getShortcutTextByActionName(IdeActions.ACTION_CODE_COMPLETION))
    );

    String shortcutText = PhpUiUtil.getShortcutTextByActionName(IdeActions.ACTION_CODE_COMPLETION);
    namespaceCompletionHintLabel.setText(PhpBundle.message("0.completion.shortcut", "namespace", shortcutText));

    // The file name listener needs auto-update and the file name field; the namespace listener
    // needs only the namespace combo box.
    if (isFileNameAutoUpdate() && myFileNameTextField != null) {
      // Each change to the name schedules a copy of the trimmed name into the file name field
      // after 10 ms. Because the alarm is shared, a name edit also cancels a directory update
      // still pending from a namespace edit, and the reverse.
      myNameFieldListener = new DocumentListener() {
        @Override
        public void documentChanged(@NotNull DocumentEvent e) {
          addUpdateRequest(
            () -> myFileNameTextField.setText(PhpBaseNewClassDialog.this.getName()),
            10
          );
        }
      };
      myNameTextField.getDocument().addDocumentListener(myNameFieldListener);
    }

    if (myNamespaceCombobox != null) {
      myNamespaceCombobox.getEditorTextField().addDocumentListener(new DocumentListener() {
        @Override
        public void documentChanged(@NotNull DocumentEvent event) {
          // Refreshes the directory choices from the current namespace, debounced the same way as
          // the file name copy.
          addUpdateRequest(
            () -> myDirectoryCombobox.updateDirectories(getNamespace()),
            10
          );
        }
      });
    }
  }

  // Remembers which fields the user edited by hand while they had focus
  protected void initChangeDetectors() {
    if (myFileNameTextField != null) {
      myFileNameTextField.addDocumentListener(new DocumentListener() {
        public void documentChanged(@NotNull DocumentEvent event) {
          // Text set while another component has focus, such as the automatic copy from the name
          // field, does not set the flag.
          if (!myFileNameTextField.isFocusOwner()) return;

          myFileNameTextChangedUnderFocus = true;
        }
      });
    }

    if (myNamespaceCombobox != null) {
      EditorTextField namespaceEditorTextField = myNamespaceCombobox.getEditorTextField();

      namespaceEditorTextField.addDocumentListener(new DocumentListener() {
        public void documentChanged(@NotNull DocumentEvent event) {
          if (!namespaceEditorTextField.isFocusOwner()) return;

          myNamespaceTextChangedUnderFocus = true;
        }
      });
    }

    // Only a JTextField editor exposes a Swing document here; if the combo uses any other editor
    // component, no directory detector is added.
    Component directoryEditorTextField = myDirectoryCombobox.getComboBox().getEditor().getEditorComponent();
    if (directoryEditorTextField instanceof JTextField) {
      ((JTextField)directoryEditorTextField).getDocument().addDocumentListener(new DocumentAdapter() {
        @Override
        protected void textChanged(@NotNull javax.swing.event.DocumentEvent e) {
          if (!directoryEditorTextField.isFocusOwner()) return;

          myDirectoryTextChangedUnderFocus = true;
        }
      });
    }
  }

  protected void updateNamespacesSuggestions(@NotNull List<String> namespaces) {
    if (myNamespaceCombobox == null) return;
    // Example: ["App\\Models", "App"] gives the main suggestion "App\\Models" and the extras
    // ["App"]. A one-element list gives null extras, and an empty list gives "" and null. The
    // extras list is a subList view of the argument.
    String mainSuggestion = namespaces.isEmpty() ? "" : namespaces.get(0);
    List<String> suggestions = namespaces.size() > 1 ? namespaces.subList(1, namespaces.size()) : null;
    myNamespaceCombobox.updateItems(mainSuggestion, suggestions);
  }

  @NotNull
  protected Project getProject() {
    return myProject;
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return myMainPanel;
  }

  @Nullable
  public JComponent getPreferredFocusedComponent() {
    return myNameTextField;
  }

  @NotNull
  public String getFileName() {
    // Returns the trimmed text, or an empty string when the dialog has no file name field.
    return getFileNameText().trim();
  }

  public String getFileNameText() {
    return myFileNameTextField != null ? myFileNameTextField.getText() : "";
  }

  @NotNull
  protected String getName() {
    return myNameTextField.getText().trim();
  }

  @NotNull
  protected String getNamespace() {
    // Trims the selected namespace and passes it through PhpLangUtil.toName. Returns an empty
    // string when there is no namespace combo.
    return myNamespaceCombobox != null ? PhpLangUtil.toName(myNamespaceCombobox.getSelectedNamespace().trim()) : "";
  }

  @NotNull
  public String getExtension() {
    return "php";
  }

  /**
   * A subclass returning false turns off the name-to-file-name copy. init then adds no name
   * listener, and dispose has nothing to remove.
   */
  protected boolean isFileNameAutoUpdate() {
    return true;
  }

  @NotNull
  @Override
  public PsiDirectory getBaseDirectory() {
   return getDirectory();
  }

  @NotNull
  @Override
  public final String getFilePath() {
    // The file name keeps its form when PhpNameUtil reports the chosen extension. Otherwise
    // getFullFileName combines it with that extension.
    String chosenExtension = getExtension();
    String filename = PathUtil.toSystemIndependentName(getFileName());

    String extension = PhpNameUtil.getExtension(filename);
    String fullFileName = chosenExtension.equals(extension) ? filename : PhpNameUtil.getFullFileName(filename, chosenExtension);

    String relativePath = myDirectoryCombobox.getRelativePath();
    // Example: relative path "src/Models" and file name "User.php" give "src/Models/User.php". The
    // trailing "/" trim applies only when a relative path is joined.
    return StringUtil.isEmpty(relativePath) ? fullFileName : relativePath + "/" + StringUtil.trimEnd(fullFileName, "/");
  }

  @Nullable
  protected PsiDirectory getDirectory() {
    // Returns null when the combo yields no existing parent or PsiManager finds no directory for
    // it.
    VirtualFile directory = myDirectoryCombobox.getExistingParent();
    if (directory != null) {
      PsiDirectory psiDirectory = PsiManager.getInstance(myProject).findDirectory(directory);
      if (psiDirectory != null) {
        return psiDirectory;
      }
    }
    return null;
  }

  @NotNull
  @Override
  public Properties getProperties(@NotNull PsiDirectory directory) {
    // Starts from the template manager's default properties. NAMESPACE is added only when it is
    // non-empty, so templates see it as absent for the global namespace.
    Properties properties = FileTemplateManager.getInstance(myProject).getDefaultProperties();
    properties.setProperty("NAME", getName());
    String namespace = getNamespace();
    if (StringUtil.isNotEmpty(namespace)) {
      properties.setProperty("NAMESPACE", namespace);
    }
    return properties;
  }

  @Override
  protected ValidationInfo doValidate() {
    // The first failure wins and null means the input is valid. The directory error is not
    // attached to any component.
    ValidationInfo classValidation = validateClass(myProject, getName(), getNamespace(), myNameTextField, myNamespaceCombobox);
    if (classValidation != null) return classValidation;

    PsiDirectory directory = getDirectory();
    if (directory == null) return new ValidationInfo(PhpBundle.message("validation.value.is.not.specified.or.invalid", "directory"));

    // The file path is checked against the resolved directory, and any error is attached to the
    // file name field, which may be null.
    String errorMessage = PhpNewBaseAction.isValidFilePath(getFilePath(), directory);
    if (errorMessage != null) {
      return new ValidationInfo(errorMessage, myFileNameTextField);
    }

    return null;
  }

  @Nullable
  protected static ValidationInfo validateClass(@NotNull Project project,
                                                @NotNull String name,
                                                @Nullable String namespace,
                                                @Nullable JComponent nameField,
                                                @Nullable JComponent namespaceField) {
    if (!PhpNameUtil.isValidClassName(name)) return new ValidationInfo(PhpBundle.message("validation.class.not.valid.name", name), nameField);

    // The namespace is checked only when non-empty, against the project's current PHP language
    // level.
    if (StringUtil.isNotEmpty(namespace) && !PhpNameUtil.isValidNamespaceFullName(namespace, PhpLanguageLevel.current(project))) {
      return new ValidationInfo(PhpBundle.message("validation.namespace.not.valid.name", namespace), namespaceField);
    }

    return null;
  }

  protected void addUpdateRequest(@NotNull Runnable runnable) {
    // Uses a default delay of 100 ms.
    addUpdateRequest(runnable, 100);
  }

  protected void addUpdateRequest(@NotNull final Runnable runnable, final int delay) {
    // invokeLater with ModalityState.any lets the request run on the event thread while this modal
    // dialog is showing.
    ApplicationManager.getApplication().invokeLater(() -> {
      if (myDisposed) return;
      // Cancelling before adding debounces the updates: of requests arriving in quick succession,
      // only the last one runs.
      myAlarm.cancelAllRequests();
      myAlarm.addRequest(runnable, delay);
    }, ModalityState.any());
  }

  @Override
  protected void dispose() {
    // Removes the name listener before super.dispose. The listener exists only if both conditions
    // held in init, and the null check covers the case where it was never added.
    if (isFileNameAutoUpdate() && myNameFieldListener != null) {
      myNameTextField.getDocument().removeDocumentListener(myNameFieldListener);
    }

    super.dispose();
  }
}
