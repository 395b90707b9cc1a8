package com.jetbrains.php.composer.execution;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import org.jdom.Element;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import java.util.List;

/**
 * A kind of Composer execution: its name in the settings, the form that edits it, and reading it back from the
 * element it was saved as.
 */
public interface ComposerExecutionProvider {
  /**
   * Every kind of execution is a provider registered under this extension point. getProviders
   * lists them all.
   */
  ExtensionPointName<ComposerExecutionProvider> EP_NAME = ExtensionPointName.create("com.jetbrains.php.composerExecutionProvider");

  static @NotNull List<ComposerExecutionProvider> getProviders() {
    return EP_NAME.getExtensionList();
  }

  @Nls
  @NotNull
  String getPresentableName();

  /**
   * This picks the provider, and so the form, that edits a given execution.
   */
  boolean isMyExecution(@NotNull ComposerExecution execution);

  @NotNull
  Form createForm(@NotNull Project project, @NotNull Disposable disposable);

  /** The execution saved as the element, or null if it is not one of this kind. */
  @Nullable
  ComposerExecution loadExecution(@NotNull Element element);

  /** Edits one kind of execution. */
  interface Form {
    @NotNull
    JComponent getComponent();

    /**
     * Tells whether the form's fields differ from the given execution.
     */
    boolean isModified(@NotNull ComposerExecution execution);

    /** Shows the execution; false if it is not of this form's kind (the form shows its defaults). */
    boolean reset(@NotNull ComposerExecution execution);

    void apply();

    @NotNull
    ComposerExecution getExecution();

    /**
     * Returns null when the form is valid.
     */
    @Nullable
    ValidationInfo validate();
  }
}
