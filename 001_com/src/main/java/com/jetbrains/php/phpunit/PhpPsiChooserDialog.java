/*
 * A modal list dialog for picking one PSI element, with subclasses supplying the candidates, the
 * lookup by name and the display names. Callers construct it, then call initialization. That call
 * fills a list sorted by name without regard to case, keeping only elements the filter accepts,
 * preselects an element by name, and only then calls init, so the center panel is already
 * populated. The chosen element is read back with getSelectedElement.
 */
package com.jetbrains.php.phpunit;

import com.intellij.build.events.BuildEventsNls;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.ui.DoubleClickListener;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.ScrollingUtil;
import com.intellij.ui.SortedListModel;
import com.intellij.ui.components.JBList;
import com.intellij.ui.dsl.listCellRenderer.BuilderKt;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Comparator;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpPsiChooserDialog<DialogElement extends PsiElement> extends DialogWrapper {
  /**
   * Declared before myListModel because field initializers run in order and the model needs a
   * non-null comparator; it calls the abstract getElementName, so sorting follows the subclass's
   * names, ignoring case.
   */
  private final Comparator<DialogElement> ELEMENTS_NAME_COMPARATOR = (element1, element2)
    -> getElementName(element1).compareToIgnoreCase(getElementName(element2));
  private final SortedListModel<DialogElement> myListModel = new SortedListModel<>(ELEMENTS_NAME_COMPARATOR);
  private final JList<DialogElement> myList = new JBList<>(myListModel);
  private final JPanel myWholePanel = new JPanel(new BorderLayout());

  public abstract Collection<DialogElement> getList();

  public abstract DialogElement getInstanceByName(final String name);

  public PhpPsiChooserDialog(JComponent parent, @BuildEventsNls.Title String title) {
    super(parent, false);

    setTitle(title);
  }

  @NlsSafe
  protected abstract String getElementName(@NotNull DialogElement el);

  public void initialization(final Condition<DialogElement> filter, @Nullable String initialSelection) {
    createList(getList(), filter);

    myWholePanel.add(ScrollPaneFactory.createScrollPane(myList));
    myList.setCellRenderer(BuilderKt.textListCellRenderer(el -> getElementName(el)));
    myList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // A double-click closes with exit code 0, which DialogWrapper treats as the OK exit code.
    new DoubleClickListener() {
      @Override
      protected boolean onDoubleClick(@NotNull MouseEvent e) {
        close(0);
        return true;
      }
    }.installOn(myList);

    final int indexToSelect = getIndexToSelect(initialSelection);
    if (indexToSelect == -1) {
      myList.clearSelection();
    }
    else {
      ScrollingUtil.selectItem(myList, indexToSelect);
    }

    // init() builds the dialog from createCenterPanel, so the list and panel must be set up before
    // this call.
    init();
    myList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        updateOkAction();
      }
    });
    // Sets the initial state: OK stays disabled when nothing matched initialSelection.
    updateOkAction();
  }

  private void updateOkAction() {
    setOKActionEnabled(myList.getSelectedIndex() != -1);
  }

  /**
   * Returns -1 for an empty or unknown name; otherwise the element's position in the sorted model,
   * which relies on getInstanceByName returning an element equal to one in the list.
   */
  private int getIndexToSelect(@Nullable String name) {
    if (StringUtil.isEmpty(name)) {
      return -1;
    }

    final DialogElement element = getInstanceByName(name);
    if (element == null) {
      return -1;
    }

    return myListModel.indexOf(element);
  }

  private void createList(Collection<DialogElement> elementCollection, Condition<DialogElement> filter) {
    for (DialogElement element : elementCollection) {
      if (filter.value(element)) {
        myListModel.add(element);
      }
    }
  }

  @Override
  protected JComponent createCenterPanel() {
    return myWholePanel;
  }

  public DialogElement getSelectedElement() {
    return myList.getSelectedValue();
  }
}
