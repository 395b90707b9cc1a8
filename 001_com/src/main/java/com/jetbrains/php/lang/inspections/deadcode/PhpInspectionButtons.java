/*
 * Renders buttons inside PHP inspection option forms, one kind per ButtonKind constant, and each
 * button opens a modal dialog that edits the project's PHP entry-point settings. The code-patterns
 * dialog edits class patterns and rejects invalid input before saving. The suppressed-annotations
 * dialog edits a plain list of annotation strings. On OK, each dialog writes its data back to the
 * project's entry-points manager and restarts the code analyzer so results reflect the change.
 * ButtonKind is stored in the form by its constant name, and inspectionButton builds the form
 * entry for a given kind.
 */
package com.jetbrains.php.lang.inspections.deadcode;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInspection.options.OptCustom;
import com.intellij.codeInspection.ui.CustomComponentExtensionWithSwingRenderer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.ui.AddEditRemovePanel;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.reference.PhpClassPatternsPanel;
import com.jetbrains.php.lang.inspections.reference.PhpEntryPointsManager;
import com.jetbrains.php.lang.inspections.reference.PhpEntryPointsManagerImpl;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpInspectionButtons extends CustomComponentExtensionWithSwingRenderer<PhpInspectionButtons.ButtonKind> {

  public PhpInspectionButtons() {
    // This id is the key by which the options framework finds this renderer for the stored button
    // data.
    super("php.inspection.buttons");
  }

  @Override
  public @NotNull JComponent render(ButtonKind data, @NotNull Project project) {
    // A switch expression over the enum with no default must cover every constant, so adding a
    // ButtonKind constant without a case here fails to compile.
    JButton button = switch (data) {
      case CODE_PATTERNS -> {
        JButton codePatternsButton = new JButton(PhpBundle.message("inspection.unusedd.description.code.patterns.button.label"));
        codePatternsButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            showCodePatternsDialog(project);
          }
        });
        yield codePatternsButton;
      }
      case SUPPRESSED_ANNOTATIONS -> {
        JButton suppressedAnnotationsButton = new JButton(PhpBundle.message("inspection.unused.description.code.suppressed.annotations"));
        suppressedAnnotationsButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            showSuppressedAnnotationsDialog(project);
          }
        });
        yield suppressedAnnotationsButton;
      }
    };
    return button;
  }

  private void showCodePatternsDialog(Project project) {
    // The cast throws ClassCastException if the project instance is not a
    // PhpEntryPointsManagerImpl; the implementation type is what offers getModifiablePatterns and
    // updatePatterns used below.
    var entryPointsManager = (PhpEntryPointsManagerImpl)PhpEntryPointsManager.getProjectInstance(project);
    var panel = new PhpClassPatternsPanel(entryPointsManager.getModifiablePatterns());
    new DialogWrapper(project) {
      {
        // init() runs in the instance initializer because it builds the dialog content through
        // createCenterPanel, which returns the panel captured from the enclosing method.
        init();
        setTitle(PhpBundle.message("dialog.title.configure.code.patterns"));
      }

      @Override
      protected @Nullable JComponent createCenterPanel() {
        return panel;
      }

      @Override
      protected void doOKAction() {
        // A non-null error returns before super.doOKAction, so the dialog stays open and nothing
        // is saved until the patterns are valid.
        var error = panel.getValidationError();
        if (error != null) {
          Messages.showErrorDialog(panel, error);
          return;
        }
        entryPointsManager.updatePatterns(panel.getPatterns());
        // Restarting after the update makes highlighting rerun against the new patterns.
        DaemonCodeAnalyzer.getInstance(project).restart();
        super.doOKAction();
      }
    }.show();
  }

  private void showSuppressedAnnotationsDialog(Project project) {
    var entryPointsManager = (PhpEntryPointsManagerImpl)PhpEntryPointsManager.getProjectInstance(project);
    // The manager's annotations are copied into a new list, so the panel edits only this copy and
    // the manager changes only through updateSuppressedAnnotations on OK.
    List<String> annotationsList = new ArrayList<>(entryPointsManager.getSuppressedAnnotations());
    final var panel = new AddEditRemovePanel<String>(new MySuppressedAnnotationModel(), annotationsList) {
      @Override
      protected @Nullable String addItem() {
        // Returns the typed text, or null when the user cancels the input dialog.
        return Messages.showInputDialog(project, PhpBundle.message("enter.annotation"), PhpBundle.message("suppressed.annotation.title"), null);
      }

      @Override
      protected boolean removeItem(String o) {
        // Returning true lets every removal go ahead without confirmation.
        return true;
      }

      @Override
      protected @Nullable String editItem(String o) {
        // No replacement value is produced here, so entries are changed by removing and adding
        // rather than editing.
        return null;
      }
    };
    new DialogWrapper(project) {
      {
        init();
        setTitle(PhpBundle.message("configure.suppressed.annotations"));
      }

      @Override
      protected @Nullable JComponent createCenterPanel() {
        return panel;
      }

      @Override
      protected void doOKAction() {
        var entryPointsManager = (PhpEntryPointsManagerImpl)PhpEntryPointsManager.getProjectInstance(project);
        // The panel's current rows replace the manager's whole suppressed-annotation set.
        entryPointsManager.updateSuppressedAnnotations(panel.getData());
        DaemonCodeAnalyzer.getInstance(project).restart();
        super.doOKAction();
      }
    }.show();
  }

  /**
   * A one-column table whose cells show each annotation string as it is.
   */
  private static class MySuppressedAnnotationModel extends AddEditRemovePanel.TableModel<String> {
    @Override
    public int getColumnCount() {
      return 1;
    }

    @Override
    public @Nullable String getColumnName(int columnIndex) {
      return PhpBundle.message("column.name.annotation.name");
    }

    @Override
    public Object getField(String o, int columnIndex) {
      return o;
    }
  }

  @Override
  public @NotNull String serializeData(ButtonKind o) {
    // The constant name is what gets stored; renaming a constant makes stored data fail to load.
    return o.name();
  }

  @Override
  public ButtonKind deserializeData(@NotNull String data) {
    // Enum valueOf throws IllegalArgumentException for a name that matches no constant.
    return ButtonKind.valueOf(data);
  }

  enum ButtonKind {
    CODE_PATTERNS,
    SUPPRESSED_ANNOTATIONS
  }

  public static OptCustom inspectionButton(ButtonKind buttonKind) {
    return new PhpInspectionButtons().component(buttonKind);
  }

}
