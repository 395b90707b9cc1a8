/*
 * Defines the PHP exception breakpoint type, whose properties hold an exception class name that is
 * shown as the breakpoint's text, or a no-name message when null. Adding one opens a modal dialog
 * with a PHP editor field. The field offers class completion filtered to classes whose hierarchy
 * includes a class named Exception, plus three fixed names. When the dialog is confirmed with a
 * non-empty name, the breakpoint is registered through the platform breakpoint manager.
 */
package com.jetbrains.php.debug.common;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.breakpoints.XBreakpoint;
import com.intellij.xdebugger.breakpoints.XBreakpointType;
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.debug.PhpDebuggerEditorsProvider;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpExceptionBreakpointType extends XBreakpointType<XBreakpoint<PhpExceptionBreakpointProperties>, PhpExceptionBreakpointProperties> {
  /**
   * "php-exception" is the type id the platform uses to identify breakpoints of this type.
   */
  private PhpExceptionBreakpointType() {
    //noinspection DialogTitleCapitalization
    super("php-exception", PhpBundle.message("debug.php.exception.breakpoint.title"));
  }

  @Override
  @Nullable
  public XDebuggerEditorsProvider getEditorsProvider(@NotNull XBreakpoint<PhpExceptionBreakpointProperties> breakpoint,
                                                     @NotNull Project project) {
    return myEditorsProvider;
  }

  /**
   * A single editors provider instance is returned for every breakpoint and project.
   */
  private final XDebuggerEditorsProvider myEditorsProvider = new PhpDebuggerEditorsProvider();

  @Override
  public String getDisplayText(XBreakpoint<PhpExceptionBreakpointProperties> breakpoint) {
    String name = breakpoint.getProperties().getExceptionName();
    return StringUtil.notNullize(name, PhpBundle.message("no.name"));
  }

  @Override
  @Nullable
  public PhpExceptionBreakpointProperties createProperties() {
    return new PhpExceptionBreakpointProperties();
  }

  @Override
  public boolean isAddBreakpointButtonVisible() {
    return true;
  }

  /**
   * Always returns null, because a confirmed, non-empty name is added directly through the
   * breakpoint manager. A cancelled dialog or empty text adds nothing.
   */
  @Override
  public XBreakpoint<PhpExceptionBreakpointProperties> addBreakpoint(Project project, JComponent parentComponent) {
    PhpExceptionBreakpointDialog dlg = new PhpExceptionBreakpointDialog(project);
    if (dlg.showAndGet()) {
      final String class_ = dlg.getExceptionName();
      if (StringUtil.isNotEmpty(class_)) {
        XDebuggerManager.getInstance(project).getBreakpointManager().addBreakpoint(this, new PhpExceptionBreakpointProperties(class_));
      }
    }
    return null;
  }

  @NotNull
  @Override
  public Icon getEnabledIcon() {
    return AllIcons.Debugger.Db_exception_breakpoint;
  }

  @NotNull
  @Override
  public Icon getDisabledIcon() {
    return AllIcons.Debugger.Db_disabled_exception_breakpoint;
  }

  @NotNull
  @Override
  public Icon getInactiveDependentIcon() {
    return AllIcons.Debugger.Db_exception_breakpoint;
  }

  private static class PhpExceptionBreakpointDialog extends DialogWrapper {
    /**
     * These names, together with DEPRECATED, are passed as extra arguments to
     * installClassCompletion next to the exception filter.
     */
    private static final String WARNING = "Warning";
    private static final String NOTICE = "Notice";
    private static final String DEPRECATED = "Deprecated";

    private static final String EXCEPTION = "Exception";
    /**
     * Walks the class hierarchy through processSuperClasses and sets the flag on the first class
     * whose name matches Exception by PHP class-name comparison. Returning false from then on
     * stops the walk early.
     */
    private static final Condition<PhpClass> IS_EXCEPTION = c -> {
      final Ref<Boolean> ret = new Ref<>(false);
      PhpClassHierarchyUtils.processSuperClasses(c, true, true, aClass -> {
        if (PhpLangUtil.equalsClassNames(EXCEPTION, aClass.getNameCS())) {
          ret.set(true);
        }
        return !ret.get();
      });

      return ret.get();
    };

    private final Project myProject;
    /**
     * Created in createCenterPanel, which init() triggers, so it is set before the dialog is shown
     * or queried.
     */
    private EditorTextField myExceptionNameField;

    protected PhpExceptionBreakpointDialog(@Nullable Project project) {
      super(project, false);
      myProject = project;
      setTitle(PhpBundle.message("debug.php.exception.breakpoint.dialog.title"));
      // init() runs last because it builds the panel that creates myExceptionNameField.
      init();
    }

    @Override
    @Nullable
    protected JComponent createCenterPanel() {
      // Two cells on one row: the label in column 0 with no extra width, and the field panel in
      // column 1. Only column 1 gets weightx 1.0 and takes extra horizontal space.
      JPanel panelWithLabels = new JPanel(new GridBagLayout());
      GridBagConstraints gbConstraints = new GridBagConstraints();
      gbConstraints.insets = JBUI.insets(4);
      gbConstraints.anchor = GridBagConstraints.WEST;
      gbConstraints.fill = GridBagConstraints.BOTH;
      gbConstraints.gridwidth = 1;
      gbConstraints.gridheight = 1;
      gbConstraints.weightx = 0;
      gbConstraints.weighty = 0;

      gbConstraints.gridx = 0;
      gbConstraints.gridy = 1;
      final JLabel pathLabel = new JLabel(PhpBundle.message("debug.php.exception.breakpoint.exception.name"));
      panelWithLabels.add(pathLabel, gbConstraints);

      final JPanel panelWithEditKey = new JPanel(new BorderLayout());

      // A PHP-typed editor with empty initial text, so completion and highlighting work on the
      // class name.
      myExceptionNameField = new EditorTextField("", myProject, PhpFileType.INSTANCE);
      myExceptionNameField.setPreferredWidth(200);
      PhpCompletionUtil.installClassCompletion(myExceptionNameField, null, getDisposable(),
                                               IS_EXCEPTION, WARNING, NOTICE, DEPRECATED
      );

      // Hint under the field showing the shortcut currently bound to the CodeCompletion action.
      final JBLabel editKeyLabel = new JBLabel(PhpBundle.message("0.completion.shortcut", "class", PhpUiUtil.getShortcutTextByActionName("CodeCompletion")));

      panelWithEditKey.add(myExceptionNameField, BorderLayout.CENTER);

      editKeyLabel.setComponentStyle(UIUtil.ComponentStyle.MINI);
      panelWithEditKey.add(editKeyLabel, BorderLayout.SOUTH);

      gbConstraints.weightx = 1.0;
      gbConstraints.gridx = 1;
      gbConstraints.gridy = 1;
      panelWithLabels.add(panelWithEditKey, gbConstraints);

      return panelWithLabels;
    }

    @Override
    @Nullable
    public JComponent getPreferredFocusedComponent() {
      return myExceptionNameField;
    }

    @Nullable
    public String getExceptionName() {
      // Returns the raw text, possibly empty; addBreakpoint drops empty names.
      return myExceptionNameField.getText();
    }
  }
}
