// Stand-in for the platform's MemberChooser: a dialog that lists class members (grouped under their containers when
// asked) for a person to pick, with a toolbar of view actions and option controls below the list.
package com.intellij.ide.util;

import com.intellij.codeInsight.generation.ClassMember;
import com.intellij.codeInsight.generation.MemberChooserObject;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Shows the members in a flat list, with each container's entry placed before its members, whereas
 * the platform's MemberChooser shows them as a tree of containers and members.
 */
public class MemberChooser<T extends ClassMember> extends DialogWrapper {
  protected T[] myElements;
  protected HashSet<T> mySelectedElements = new HashSet<>();
  protected JComponent[] myOptionControls;
  private final boolean myAllowEmptySelection;
  private final boolean myAllowMultiSelection;
  private final DefaultListModel<Object> myListModel = new DefaultListModel<>();
  private final JList<Object> myList = new JList<>(myListModel);
  private final JCheckBox myCopyJavadocCheckbox = new JCheckBox("Copy JavaDoc");
  private boolean myShowClasses = true;

  public MemberChooser(T[] elements, boolean allowEmptySelection, boolean allowMultiSelection, Project project) {
    this(allowEmptySelection, allowMultiSelection, project, false, null, null);
    resetElements(elements);
    init();
  }

  protected MemberChooser(boolean allowEmptySelection, boolean allowMultiSelection, Project project, boolean isInsertOverrideVisible,
                          JComponent headerPanel, JComponent[] optionControls) {
    // This stub ignores the project, the header panel and isInsertOverrideVisible, whereas the
    // platform's MemberChooser parents the dialog to the project and shows the header panel above
    // the members.
    super(true);
    myAllowEmptySelection = allowEmptySelection;
    myAllowMultiSelection = allowMultiSelection;
    myOptionControls = optionControls;
    myList.setSelectionMode(allowMultiSelection ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
  }

  /** Lists these elements instead, keeping the selection of those still listed. */
  public void resetElements(T[] elements) {
    myElements = elements;
    mySelectedElements.retainAll(Arrays.asList(elements));
    rebuildList();
  }

  public void selectElements(ClassMember[] elements) {
    mySelectedElements.clear();
    for (ClassMember element : elements) {
      for (T own : myElements) {
        if (own.equals(element)) mySelectedElements.add(own);
      }
    }
    rebuildList();
  }

  /** The elements picked, or null when the dialog was cancelled. */
  public List<T> getSelectedElements() {
    if (getExitCode() != OK_EXIT_CODE) return null;
    readSelection();
    List<T> selected = new ArrayList<>();
    for (T element : myElements) {
      if (mySelectedElements.contains(element)) selected.add(element);
    }
    return selected;
  }

  public JComponent[] getOptionControls() {
    return myOptionControls;
  }

  public void setCopyJavadocVisible(boolean visible) {
    myCopyJavadocCheckbox.setVisible(visible);
  }

  public void setShowClasses(boolean showClasses) {
    myShowClasses = showClasses;
    rebuildList();
  }

  /** The view actions of the toolbar above the list. */
  protected void fillToolbarActions(DefaultActionGroup group) {
    group.add(getShowContainersAction());
  }

  protected ShowContainersAction getShowContainersAction() {
    return new ShowContainersAction();
  }

  @Override
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    // The action group is filled and then discarded, so no toolbar appears here, unlike the
    // platform's MemberChooser, which shows these actions above the members.
    fillToolbarActions(new DefaultActionGroup());
    panel.add(new JScrollPane(myList), BorderLayout.CENTER);
    JPanel options = new JPanel();
    options.setLayout(new BoxLayout(options, BoxLayout.Y_AXIS));
    options.add(myCopyJavadocCheckbox);
    if (myOptionControls != null) {
      for (JComponent control : myOptionControls) options.add(control);
    }
    panel.add(options, BorderLayout.SOUTH);
    return panel;
  }

  @Override
  protected void doOKAction() {
    readSelection();
    if (!myAllowEmptySelection && mySelectedElements.isEmpty()) return;
    super.doOKAction();
  }

  /** The list: each container's entry, when containers are shown, then its members. */
  private void rebuildList() {
    myListModel.clear();
    MemberChooserObject lastContainer = null;
    List<Integer> selected = new ArrayList<>();
    for (T element : myElements) {
      MemberChooserObject container = element.getParentNodeDelegate();
      if (myShowClasses && container != null && !container.equals(lastContainer)) {
        myListModel.addElement(container);
        lastContainer = container;
      }
      if (mySelectedElements.contains(element)) selected.add(myListModel.size());
      myListModel.addElement(element);
    }
    myList.setSelectedIndices(selected.stream().mapToInt(Integer::intValue).toArray());
  }

  @SuppressWarnings("unchecked")
  private void readSelection() {
    if (myListModel.isEmpty()) return;
    mySelectedElements.clear();
    for (Object value : myList.getSelectedValuesList()) {
      for (T element : myElements) {
        if (element == value) mySelectedElements.add(element);
      }
    }
  }

  /** Shows or hides the containers' entries in the list. */
  protected class ShowContainersAction extends ToggleAction {
    @Override
    public boolean isSelected(AnActionEvent e) {
      return myShowClasses;
    }

    @Override
    public void setSelected(AnActionEvent e, boolean state) {
      setShowClasses(state);
    }
  }
}
