/*
 * Builds a dialog from a ClassWithMethodOrFunctionChooserForm and a parameter-index spinner,
 * validates through the form against the project's PHP index, and turns the entries back into a
 * PhpCustomFormatFunction. The editing constructor splits an existing function across the two
 * fields and getSelected joins them again, so the two must stay inverse. A method's class goes
 * into the class field and its name into the method field. A function leaves the class field empty
 * and keeps its namespace in the method field.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpIndex;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Picks a custom format function: a function, or a class and one of its methods, and the index of its format parameter.
 * Opened with a function, the dialog starts from it (to edit it).
 */
public final class PhpCustomFormatFunctionsChooserDialog extends DialogWrapper {
  private final PhpIndex myIndex;
  private final ClassWithMethodOrFunctionChooserForm myForm;
  /**
   * Bounds the index to 0..255 in whole steps, so the Integer cast in getSelected sees a whole
   * number in that range.
   */
  private final JSpinner myParameterIndex = new JSpinner(new SpinnerNumberModel(0, 0, 255, 1));

  public PhpCustomFormatFunctionsChooserDialog(@NotNull Project project, @NotNull String title) {
    this(project, title, null);
  }

  public PhpCustomFormatFunctionsChooserDialog(@NotNull Project project, @NotNull String title, @Nullable PhpCustomFormatFunction function) {
    super(project);
    myIndex = PhpIndex.getInstance(project);
    myForm = new ClassWithMethodOrFunctionChooserForm(project, getDisposable());
    if (function != null) {
      String className = function.getClassName();
      // For \ns\Fmt.format the class field gets \ns\Fmt and the method field gets format. For
      // \ns\myPrintf the class field stays empty and the method field gets \ns\myPrintf.
      myForm.setClassText(className != null ? function.getNamespaceName() + className : "");
      myForm.setMethodText(className != null ? function.getFunctionName() : function.getNamespaceName() + function.getFunctionName());
      myParameterIndex.setValue(function.getFormatParameterIndex());
    }
    // DialogWrapper's init builds the content through createCenterPanel, so myForm and the spinner
    // must be set up before this call.
    init();
    setTitle(title);
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    myForm.setPreferedFormWidth(300);
    panel.add(myForm.getPanel());
    panel.add(new JLabel("Format parameter index:"));
    panel.add(myParameterIndex);
    return panel;
  }

  @Override
  public @NotNull JComponent getPreferredFocusedComponent() {
    return myForm.getClassTextField();
  }

  @Override
  protected @Nullable ValidationInfo doValidate() {
    return myForm.validate(myIndex);
  }

  /**
   * The chosen function: {@code \ns\Class.method} for a method, {@code \ns\function} for a function; null when no name was
   * given.
   */
  public @Nullable PhpCustomFormatFunction getSelected() {
    String classFqn = myForm.getClassFqn().trim();
    String method = myForm.getMethodText().trim();
    // An empty method field yields null even when a class is given.
    if (method.isEmpty()) return null;
    // Class \ns\Fmt with method format gives ns\Fmt.format, and a function typed as \ns\myPrintf
    // gives ns\myPrintf. One backslash is then put back in front, so a single leading backslash in
    // the input is not doubled.
    String fqn = classFqn.isEmpty() ? StringUtil.trimStart(method, "\\") : StringUtil.trimStart(classFqn, "\\") + "." + method;
    return new PhpCustomFormatFunction("\\" + fqn, (Integer)myParameterIndex.getValue());
  }
}
