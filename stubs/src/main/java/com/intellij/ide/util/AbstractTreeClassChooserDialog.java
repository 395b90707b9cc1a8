// Stand-in for the platform's AbstractTreeClassChooserDialog: chooses a class (any named element kind) by name. The
// user types a name; the subclass finds the elements of that name (in the project, or in the whole scope when the
// check box is set) and those the filter accepts are listed to choose from. The platform's second tab, a project
// tree whose file nodes the subclass maps to an element (getSelectedFromTreeUserObject), is not built here.
package com.intellij.ide.util;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ui.DocumentAdapter;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

public abstract class AbstractTreeClassChooserDialog<T extends PsiNamedElement> extends DialogWrapper implements TreeChooser<T> {
  private final Project myProject;
  private final GlobalSearchScope myScope;
  private final Class<T> myElementClass;
  private final Filter<T> myFilter;
  private final JTextField myNameField = new JTextField(30);
  private final JCheckBox myIncludeNonProject = new JCheckBox("Include non-project items");
  private final DefaultListModel<T> myFound = new DefaultListModel<>();
  private final JList<T> myList = new JList<>(myFound);
  private T mySelected;

  public AbstractTreeClassChooserDialog(String title, Project project, Class<T> elementClass) {
    this(title, project, GlobalSearchScope.allScope(project), elementClass, null, null);
  }

  public AbstractTreeClassChooserDialog(String title, Project project, GlobalSearchScope scope, Class<T> elementClass,
                                        Filter<T> classFilter, T initialClass) {
    super(project, true);
    myProject = project;
    myScope = scope;
    myElementClass = elementClass;
    myFilter = classFilter;
    mySelected = initialClass;
    setTitle(title);
    myList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    myList.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focused) {
        super.getListCellRendererComponent(list, value, index, selected, focused);
        if (value instanceof PsiNamedElement element) setText(element.getName());
        return this;
      }
    });
    myList.addListSelectionListener(e -> setOKActionEnabled(myList.getSelectedValue() != null));
    myNameField.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(DocumentEvent e) {
        search();
      }
    });
    myIncludeNonProject.addActionListener(e -> search());
    if (initialClass != null) myNameField.setText(initialClass.getName());
    init();
    setOKActionEnabled(false);
  }

  /** The elements of the name (the typed pattern) in the scope; in project files only unless checkBoxState. */
  protected abstract List<T> getClassesByName(String name, boolean checkBoxState, String pattern, GlobalSearchScope searchScope);

  /** The element a node of the project tree stands for, or null (the stand-in has no project tree). */
  protected T getSelectedFromTreeUserObject(DefaultMutableTreeNode node) {
    return null;
  }

  private void search() {
    myFound.clear();
    String name = myNameField.getText().trim();
    if (name.isEmpty()) return;
    // The typed text goes as both name and pattern; the platform calls this once for each name
    // matching the typed pattern.
    for (T element : getClassesByName(name, myIncludeNonProject.isSelected(), name, myScope)) {
      if (myElementClass.isInstance(element) && getFilter().isAccepted(element)) myFound.addElement(element);
    }
    if (!myFound.isEmpty()) myList.setSelectedIndex(0);
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    JPanel top = new JPanel(new BorderLayout());
    top.add(myNameField, BorderLayout.CENTER);
    top.add(myIncludeNonProject, BorderLayout.SOUTH);
    panel.add(top, BorderLayout.NORTH);
    panel.add(new JScrollPane(myList), BorderLayout.CENTER);
    return panel;
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myNameField;
  }

  @Override
  protected void doOKAction() {
    mySelected = myList.getSelectedValue();
    super.doOKAction();
  }

  public Project getProject() {
    return myProject;
  }

  public GlobalSearchScope getScope() {
    return myScope;
  }

  /** The filter the offered elements pass (all pass when none was given). */
  public Filter<T> getFilter() {
    return myFilter != null ? myFilter : element -> true;
  }

  @Override
  public T getSelected() {
    return mySelected;
  }

  @Override
  public void select(T element) {
    mySelected = element;
    if (element != null) myNameField.setText(element.getName());
    myList.setSelectedValue(element, true);
  }

  @Override
  public void showDialog() {
    show();
  }
}
