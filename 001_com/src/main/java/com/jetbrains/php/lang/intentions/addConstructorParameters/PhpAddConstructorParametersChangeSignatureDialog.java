/*
 * Change signature dialog and processor for adding constructor parameters: the processor gives the
 * constructor the parameter list and visibility it is handed, and only then runs a callback that
 * generates the field assignments. The dialog builds that processor from what the user edited,
 * while the static factory builds the same processor from a list a caller already has, without
 * showing the dialog. In both cases the callback runs inside performRefactoring, after the
 * signature change.
 */
package com.jetbrains.php.lang.intentions.addConstructorParameters;

import com.intellij.openapi.project.Project;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.usageView.UsageInfo;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureDialog;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureProcessor;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The change signature dialog the add-constructor-parameters intention opens on the constructor: once the new
 * parameters are in the signature, the fields are assigned from them (the callback).
 */
public class PhpAddConstructorParametersChangeSignatureDialog extends PhpChangeSignatureDialog {
  /**
   * Runs after the signature change, so the assignments it generates can use the new parameters.
   */
  private final Runnable myGenerateFieldAssignmentsCallback;

  public PhpAddConstructorParametersChangeSignatureDialog(@NotNull Project project,
                                                          @NotNull PhpMethodDescriptor constructor,
                                                          @NotNull Runnable generateFieldAssignmentsCallback) {
    super(project, constructor, null);
    myGenerateFieldAssignmentsCallback = generateFieldAssignmentsCallback;
  }

  @Override
  protected BaseRefactoringProcessor createRefactoringProcessor() {
    // Visibility and parameters are read from the dialog's current state at the time the processor
    // is created.
    return createPhpChangeSignatureProcessor(myProject, myMethod, getVisibility(), getParameters(), myGenerateFieldAssignmentsCallback);
  }

  /** Changes the constructor's parameters to the given ones (name and visibility as given), then runs the callback. */
  public static @NotNull BaseRefactoringProcessor createPhpChangeSignatureProcessor(@NotNull Project project,
                                                                                    @NotNull PhpMethodDescriptor constructor,
                                                                                    @Nullable String visibility,
                                                                                    @NotNull List<PhpParameterInfo> parameters,
                                                                                    @NotNull Runnable generateFieldAssignmentsCallback) {
    // The constructor keeps its own name; only the parameters (converted to the array the
    // processor takes) and the visibility come from the caller.
    return new PhpChangeSignatureProcessor(project, constructor, visibility, constructor.getName(), null,
                                           parameters.toArray(new PhpParameterInfo[0]), null, false, true) {
      @Override
      protected void performRefactoring(UsageInfo[] usages) {
        // super goes first so the new parameters exist before the callback runs; if super throws,
        // the callback is skipped.
        super.performRefactoring(usages);
        generateFieldAssignmentsCallback.run();
      }
    };
  }
}
