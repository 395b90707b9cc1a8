/*
 * Shows a dialog for moving an instance method into the class of a variable or parameter that the
 * user picks from a given list. The constructor stores the method, its containing class and the
 * candidates, then calls init(), which builds a single-selection list, a visibility panel and,
 * only when the method body uses $this, a field naming the parameter that will replace it. Each
 * selection change re-enables OK and turns the visibility panel on or off, depending on whether
 * the selected element's type resolves to a non-interface class. On OK, doAction resolves the
 * target class and runs PhpMoveInstanceMethodProcessor, while show, OK and cancel each report to
 * the usage collector.
 */
package com.jetbrains.php.refactoring.move.member.instance;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.TitledSeparator;
import com.intellij.ui.components.JBList;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ui.JBInsets;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.move.statistics.PhpMoveRefactoringUsageCollector;
import com.jetbrains.php.refactoring.ui.PhpVisibilityPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveInstanceMethodToPredefinedTargetClassDialog extends RefactoringDialog {
  final Method myMethod;
  final PhpClass myClazz;
  /**
   * The list model reads this list directly, so its order is the display order and index 0 is the
   * initial selection.
   */
  final List<? extends PhpNamedElement> myVariables;
  private PhpVisibilityPanel myVisibilityPanel;
  protected JList<PhpNamedElement> myList;
  /**
   * Stays null when the method never references $this, and doAction then passes a null parameter
   * name to the processor.
   */
  private @Nullable EditorTextField myParametersField;
  public static final String HELP_ID = "refactoring.moveInstMethod";

  /**
   * Returned unchanged as the dimension key, so the dialog's saved size is stored under this exact
   * string.
   */
  private static final String DIMENSION_SERVICE_KEY_BASE =
    "#com.jetbrains.php.refactoring.move.member.instance.PhpMoveInstanceMethodDialog#";

  @Override
  protected @Nullable String getDimensionServiceKey() {
    return DIMENSION_SERVICE_KEY_BASE;
  }

  @Override
  protected @Nullable String getHelpId() {
    return HELP_ID;
  }

  /**
   * Used only as the flag passed with every usage-collector event.
   */
  private final boolean myIsInvokedExplicitly;

  public PhpMoveInstanceMethodToPredefinedTargetClassDialog(@NotNull Method method,
                                                            List<? extends PhpNamedElement> variables,
                                                            boolean isInvokedExplicitly) {
    super(method.getProject(), true);
    myMethod = method;
    myClazz = myMethod.getContainingClass();
    myVariables = variables;
    myIsInvokedExplicitly = isInvokedExplicitly;
    setTitle(PhpBundle.message("refactoring.move.instance.method"));
    // init() must come after the fields are assigned, because it builds the center panel, which
    // reads myMethod, myClazz and myVariables.
    init();
  }

  @Override
  protected void doAction() {
    PhpNamedElement targetVariable = myList.getSelectedValue();
    // Read before the selection check; it is null whenever createParametersPanel found no $this
    // and built no field.
    String parameterName = myParametersField != null ? myParametersField.getText(): null;
    if (targetVariable == null) return;//null selection
    // May be null when the variable's type resolves to no indexed class; the processor receives it
    // as is.
    PhpClass targetClass = getTargetClass(myProject, targetVariable);
    String visibility = myVisibilityPanel.getVisibility();
    // The panel starts at "AS_IS" in createVisibilityPanel, so a visibility value is expected
    // here.
    assert visibility != null;
    PhpMoveInstanceMethodProcessor processor =
      new PhpMoveInstanceMethodProcessor(myMethod.getProject(), myMethod, targetVariable, targetClass, visibility, parameterName);
    invokeRefactoring(processor);

    // Fired after invokeRefactoring returns.
    PhpMoveRefactoringUsageCollector.triggerMoveMethodToPredefinedClassFinished(myProject, myIsInvokedExplicitly);
  }

  @Override
  public void doCancelAction() {
    PhpMoveRefactoringUsageCollector.triggerMoveMethodToPredefinedClassCancelled(myProject, myIsInvokedExplicitly);
    super.doCancelAction();
  }

  @Override
  public void show() {
    PhpMoveRefactoringUsageCollector.triggerMoveMethodToPredefinedClassStarted(myProject, myIsInvokedExplicitly);
    super.show();
  }

  /**
   * Drops null entries from the type, takes the first remaining type string in the set's iteration
   * order and returns the first class indexed under that fully qualified name. It returns null if
   * no types remain or no class matches. For example, a nullable type of one class plus null
   * leaves just that class's name to look up. Unlike updateOnChanged, it does not call
   * global(project) on the type first.
   */
  protected static PhpClass getTargetClass(Project project, PhpNamedElement targetVariable) {
    PhpType type = targetVariable.getType().filterNull();
    Set<String> types = type.getTypes();
    if (!types.isEmpty()) {
      String chosenType = types.iterator().next();
      Collection<PhpClass> classesByFQN = PhpIndex.getInstance(project).getClassesByFQN(chosenType);
      if (!classesByFQN.isEmpty()) {
        return classesByFQN.iterator().next();
      }
    }
    return null;
  }

  /**
   * The model wraps myVariables without copying it. Selecting index 0 on an empty list selects
   * nothing, so updateOnChanged then leaves OK disabled.
   */
  protected JList<PhpNamedElement> createTargetVariableChooser() {
    JList<PhpNamedElement> list = new JBList<>(
      new AbstractListModel<>() {
        @Override
        public int getSize() {
          return myVariables.size();
        }

        @Override
        public PhpNamedElement getElementAt(int index) {
          return myVariables.get(index);
        }
      });
    list.setCellRenderer(new MyListCellRenderer());
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // The initial selection is made before the listener is attached, so it fires no update;
    // createCenterPanel calls updateOnChanged once afterwards to sync OK and the visibility panel.
    list.setSelectedIndex(0);
    list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        updateOnChanged(list);
      }
    });
    return list;
  }

  /**
   * Relies on myList, which exists only after init() has run in the constructor; it scrolls the
   * chosen entry into view and returns this so it can be chained onto construction.
   */
  public PhpMoveInstanceMethodToPredefinedTargetClassDialog preselectVariable(PhpNamedElement variable) {
    myList.setSelectedValue(variable, true);
    return this;
  }

  protected void updateOnChanged(JList<PhpNamedElement> list) {
    // OK is enabled exactly when something is selected.
    getOKAction().setEnabled(!list.getSelectionModel().isSelectionEmpty());
    PhpNamedElement selectedValue = list.getSelectedValue();
    if (selectedValue != null) {
      PhpType psiType = selectedValue.getType();
      // Resolves the type globally and drops nulls, then looks up only the first remaining type
      // name.
      Set<String> types = psiType.global(myProject).filterNull().getTypes();
      Collection<PhpClass> classesByFQN = PhpIndex.getInstance(myProject).getClassesByFQN(types.iterator().next());
      PhpClass targetClass;
      if (classesByFQN.isEmpty()) {
        targetClass = null;
      }
      else {
        targetClass = classesByFQN.iterator().next();
      }
      // The third argument also applies the enabled state to all of the panel's children.
      UIUtil.setEnabled(myVisibilityPanel, targetClass != null && !targetClass.isInterface(), true);
    }
  }

  /**
   * Shows each PhpNamedElement as its type's string form, a space and its name, with the element's
   * icon; any other value keeps the default rendering.
   */
  private static class MyListCellRenderer extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      if (value instanceof PhpNamedElement) {
        PhpNamedElement psiVariable = (PhpNamedElement)value;
        String text = psiVariable.getType() + " " + psiVariable.getName();
        setIcon(psiVariable.getIcon(0));
        setText(text);
      }
      return this;
    }
  }

  @Override
  protected @Nullable JComponent createCenterPanel() {
    // Row one holds the separator across both columns. Row two puts the list in column 0,
    // stretching both ways, beside the visibility panel in column 1. The optional $this panel goes
    // under the list.
    JPanel mainPanel = new JPanel(new GridBagLayout());

    TitledSeparator separator = new TitledSeparator();
    mainPanel.add(separator, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                    GridBagConstraints.HORIZONTAL, JBInsets.emptyInsets(), 0, 0));

    myList = createTargetVariableChooser();
    myList.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {

      }
    });
    separator.setText(RefactoringBundle.message("moveInstanceMethod.select.an.instance.parameter"));
    JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(myList);
    mainPanel.add(scrollPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                                                         GridBagConstraints.BOTH, JBInsets.emptyInsets(),
                                                         0, 0));
    // Must exist before the updateOnChanged call below, which enables or disables it.
    myVisibilityPanel = createVisibilityPanel();
    mainPanel.add(myVisibilityPanel, new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 1.0, GridBagConstraints.WEST,
                                                GridBagConstraints.VERTICAL, JBInsets.emptyInsets(), 0, 0));
    JPanel parametersPanel = createParametersPanel();
    if (parametersPanel != null) {
      mainPanel.add(parametersPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                            GridBagConstraints.HORIZONTAL, JBInsets.emptyInsets(), 0,
                                                            0));
    }
    separator.setLabelFor(myList);

    // Brings OK and the visibility panel in line with the preselected first entry.
    updateOnChanged(myList);
    return mainPanel;
  }

  /**
   * Visits the whole method recursively and flags any variable named "this". Without one it
   * returns null and leaves myParametersField null. Otherwise it builds a labelled PHP editor
   * field holding a suggested parameter name: "$" plus the class name with its first letter
   * lowercased, so class UserRepo gives $userRepo.
   */
  private @Nullable JPanel createParametersPanel() {
    Ref<Boolean> toReturn = new Ref<>();
    toReturn.set(false);
    myMethod.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpVariable(Variable variable) {
        if (variable.getName().equals("this")) {
          toReturn.set(true);
        }
        // The super call keeps the visitor descending into the variable's children.
        super.visitPhpVariable(variable);
      }
    });
    if (!toReturn.get()) {
      return null;
    }
    JPanel panel = new JPanel(new VerticalFlowLayout(0, 0, 0, true, true));

    // Falls back to an empty string in the label when the class has no name.
    String text = PhpBundle.message("refactoring.move.instance.method.this.parameter.label", ObjectUtils.notNull(myClazz.getName(), ""));
    panel.add(new TitledSeparator(text, null));

    String suggestedName = "$" + StringUtil.decapitalize(myClazz.getName());
    myParametersField = new EditorTextField(suggestedName, getProject(), PhpFileType.INSTANCE);
    // Pins the minimum size to the preferred size so the layout cannot shrink the field below its
    // content.
    myParametersField.setMinimumSize(new Dimension(myParametersField.getPreferredSize()));
    panel.add(myParametersField);

    panel.setBorder(BorderFactory.createEmptyBorder(5,0,5,0));
    return panel;
  }

  /**
   * Starts at "AS_IS", so doAction always finds a non-null visibility.
   */
  private static PhpVisibilityPanel createVisibilityPanel() {
    PhpVisibilityPanel panel = new PhpVisibilityPanel();
    panel.setVisibility("AS_IS");
    return panel;
  }
}
