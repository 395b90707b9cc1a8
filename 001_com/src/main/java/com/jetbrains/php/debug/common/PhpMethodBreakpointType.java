/*
 * Defines a PHP method breakpoint not tied to a source line, created through the add button.
 * addBreakpoint opens a modal chooser. Only on confirmation does it read the class FQN and method
 * text and register a breakpoint with the project's breakpoint manager.
 */
package com.jetbrains.php.debug.common;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.ClassWithMethodOrFunctionChooserForm;
import com.jetbrains.php.debug.PhpDebuggerEditorsProvider;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMethodBreakpointType extends XBreakpointType<XBreakpoint<PhpMethodBreakpointProperties>, PhpMethodBreakpointProperties> {
  public PhpMethodBreakpointType() {
    super("php-method", PhpBundle.message("debug.php.method.breakpoint.title"));
  }

  @Override
  @Nullable
  public XDebuggerEditorsProvider getEditorsProvider(@NotNull XBreakpoint<PhpMethodBreakpointProperties> breakpoint,
                                                     @NotNull Project project) {
    // Every breakpoint of this type gets the same editors provider, created once per type
    // instance.
    return myEditorsProvider;
  }

  private final XDebuggerEditorsProvider myEditorsProvider = new PhpDebuggerEditorsProvider();

  @Override
  @Nullable
  public XBreakpoint<PhpMethodBreakpointProperties> addBreakpoint(final Project project, JComponent parentComponent) {
    final PhpMethodBreakpointDialog dialog = new PhpMethodBreakpointDialog(project);
    // showAndGet blocks until the dialog closes and is true only when it is confirmed. Cancelling
    // adds nothing and returns null.
    if (dialog.showAndGet()) {
      String className = dialog.getClassFQN();
      String methodName = dialog.getMethodName();
      return XDebuggerManager.getInstance(project).getBreakpointManager().addBreakpoint(this,
        new PhpMethodBreakpointProperties(className, methodName));
    }
    return null;
  }

  @Override
  public String getDisplayText(XBreakpoint<PhpMethodBreakpointProperties> breakpoint) {
    return breakpoint.getProperties().getDisplayName();
  }

  @Override
  public @NotNull Icon getEnabledIcon() {
    return AllIcons.Debugger.Db_method_breakpoint;
  }

  @Override
  public @NotNull Icon getDisabledIcon() {
    return AllIcons.Debugger.Db_disabled_method_breakpoint;
  }

  @Override
  public @NotNull Icon getInactiveDependentIcon() {
    return AllIcons.Debugger.Db_method_breakpoint;
  }

  @Override
  public @Nullable PhpMethodBreakpointProperties createProperties() {
    return new PhpMethodBreakpointProperties();
  }

  @Override
  public boolean isAddBreakpointButtonVisible() {
    // Makes the add button visible, and that button leads to addBreakpoint.
    return true;
  }

  /**
   * Modal chooser for a class and a method or function, whose input is checked by the form against
   * the project index.
   */
  private static final class PhpMethodBreakpointDialog extends DialogWrapper {
    private final PhpIndex myIndex;
    private final ClassWithMethodOrFunctionChooserForm myForm;

    private PhpMethodBreakpointDialog(@NotNull Project project) {
      super(project);
      // myForm must be set before init(), because DialogWrapper.init() builds the center panel
      // through createCenterPanel, which reads myForm.
      myForm = new ClassWithMethodOrFunctionChooserForm(project, getDisposable());
      myIndex = PhpIndex.getInstance(project);
      init();
      setTitle(PhpBundle.message("debug.php.method.breakpoint.dialog.title"));
    }

    @Override
    protected @Nullable JComponent createCenterPanel() {
      myForm.setPreferedFormWidth(300);
      return myForm.getPanel();
    }

    @Override
    public @NotNull JComponent getPreferredFocusedComponent() {
      return myForm.getClassTextField();
    }

    @Override
    protected @Nullable ValidationInfo doValidate() {
      // Validation is delegated to the form; a null result means the input is accepted.
      return myForm.validate(myIndex);
    }

    String getClassFQN() {
      return myForm.getClassFqn();
    }

    String getMethodName() {
      return myForm.getMethodText();
    }
  }
}
