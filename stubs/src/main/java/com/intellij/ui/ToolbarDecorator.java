// Stand-in for the platform's ToolbarDecorator: a table or list in a scroll pane under a row of buttons (add, remove,
// edit, move up and down, extra actions). Buttons not given an action do the default: add appends the producer's
// element, remove removes the selection, up and down move the selected row; disabled ones are left out.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.util.ui.ElementProducer;
import com.intellij.util.ui.ListTableModel;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class ToolbarDecorator {
  private final JComponent myComponent;
  private final ElementProducer<?> myProducer;
  private AnActionButtonRunnable myAddAction;
  private AnActionButtonRunnable myEditAction;
  private AnActionButtonRunnable myRemoveAction;
  private AnActionButtonRunnable myUpAction;
  private AnActionButtonRunnable myDownAction;
  private AnActionButtonUpdater myEditActionUpdater;
  private AnActionButtonUpdater myRemoveActionUpdater;
  private boolean myAddEnabled = true;
  private boolean myRemoveEnabled = true;
  private boolean myUpDownEnabled = true;
  private Icon myAddIcon;
  private String myAddActionName = "Add";
  private final List<AnAction> myExtraActions = new ArrayList<>();

  private ToolbarDecorator(JComponent component, ElementProducer<?> producer) {
    myComponent = component;
    myProducer = producer;
    myRemoveAction = button -> removeSelection();
    myUpAction = button -> moveSelection(-1);
    myDownAction = button -> moveSelection(1);
  }

  public static ToolbarDecorator createDecorator(JTable table) {
    return createDecorator(table, null);
  }

  public static ToolbarDecorator createDecorator(JTable table, ElementProducer<?> producer) {
    return new ToolbarDecorator(table, producer);
  }

  public static <T> ToolbarDecorator createDecorator(JList<T> list) {
    return new ToolbarDecorator(list, null);
  }

  public ToolbarDecorator setAddAction(AnActionButtonRunnable action) {
    myAddAction = action;
    return this;
  }

  public ToolbarDecorator setEditAction(AnActionButtonRunnable action) {
    myEditAction = action;
    return this;
  }

  public ToolbarDecorator setRemoveAction(AnActionButtonRunnable action) {
    myRemoveAction = action;
    return this;
  }

  public ToolbarDecorator setMoveUpAction(AnActionButtonRunnable action) {
    myUpAction = action;
    return this;
  }

  public ToolbarDecorator setMoveDownAction(AnActionButtonRunnable action) {
    myDownAction = action;
    return this;
  }

  public ToolbarDecorator setEditActionUpdater(AnActionButtonUpdater updater) {
    myEditActionUpdater = updater;
    return this;
  }

  public ToolbarDecorator setRemoveActionUpdater(AnActionButtonUpdater updater) {
    myRemoveActionUpdater = updater;
    return this;
  }

  public ToolbarDecorator setAddIcon(Icon icon) {
    myAddIcon = icon;
    return this;
  }

  public ToolbarDecorator setAddActionName(String name) {
    myAddActionName = name;
    return this;
  }

  public ToolbarDecorator disableAddAction() {
    myAddEnabled = false;
    return this;
  }

  public ToolbarDecorator disableRemoveAction() {
    myRemoveEnabled = false;
    return this;
  }

  public ToolbarDecorator disableUpDownActions() {
    myUpDownEnabled = false;
    return this;
  }

  public ToolbarDecorator addExtraActions(AnAction... actions) {
    myExtraActions.addAll(List.of(actions));
    return this;
  }

  public JPanel createPanel() {
    JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
    List<Runnable> updaters = new ArrayList<>();
    BooleanSupplier hasSelection = this::hasSelection;
    AnActionButtonRunnable add = myAddAction != null ? myAddAction : myProducer != null ? button -> addProduced() : null;
    if (myAddEnabled && add != null) addButton(toolbar, updaters, myAddActionName, myAddIcon, add, null, () -> true);
    if (myRemoveEnabled && myRemoveAction != null) {
      addButton(toolbar, updaters, "Remove", null, myRemoveAction, myRemoveActionUpdater, hasSelection);
    }
    if (myEditAction != null) addButton(toolbar, updaters, "Edit", null, myEditAction, myEditActionUpdater, hasSelection);
    if (myUpDownEnabled && myUpAction != null) addButton(toolbar, updaters, "Up", null, myUpAction, null, hasSelection);
    if (myUpDownEnabled && myDownAction != null) addButton(toolbar, updaters, "Down", null, myDownAction, null, hasSelection);
    for (AnAction action : myExtraActions) {
      JButton button = new JButton(action.getTemplateText());
      button.addActionListener(e -> action.actionPerformed(new AnActionEvent(null)));
      toolbar.add(button);
      updaters.add(() -> {
        AnActionEvent event = new AnActionEvent(null);
        action.update(event);
        button.setEnabled(event.getPresentation().isEnabled());
      });
    }
    Runnable update = () -> updaters.forEach(Runnable::run);
    if (myComponent instanceof JTable table) table.getSelectionModel().addListSelectionListener(e -> update.run());
    if (myComponent instanceof JList<?> list) list.addListSelectionListener(e -> update.run());
    update.run();
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(toolbar, BorderLayout.NORTH);
    panel.add(new JScrollPane(myComponent), BorderLayout.CENTER);
    return panel;
  }

  private void addButton(JPanel toolbar, List<Runnable> updaters, String text, Icon icon, AnActionButtonRunnable runnable,
                         AnActionButtonUpdater updater, BooleanSupplier enabled) {
    AnActionButton action = new AnActionButton(text, icon, runnable);
    action.setContextComponent(myComponent);
    // Buttons show their text unless an icon is given, where the platform's toolbar shows each
    // action as an icon button.
    JButton button = icon != null ? new JButton(icon) : new JButton(text);
    button.setToolTipText(text);
    button.addActionListener(e -> {
      action.actionPerformed(new AnActionEvent(null));
      updaters.forEach(Runnable::run);
    });
    toolbar.add(button);
    updaters.add(() -> button.setEnabled(enabled.getAsBoolean() && (updater == null || updater.isEnabled(new AnActionEvent(null)))));
  }

  private boolean hasSelection() {
    if (myComponent instanceof JTable table) return table.getSelectedRow() >= 0;
    return myComponent instanceof JList<?> list && list.getSelectedIndex() >= 0;
  }

  @SuppressWarnings("unchecked")
  private void addProduced() {
    if (myComponent instanceof JTable table && table.getModel() instanceof ListTableModel<?> model && myProducer.canCreateElement()) {
      TableUtil.stopEditing(table);
      ((ListTableModel<Object>)model).addRow(myProducer.createElement());
      int row = model.getRowCount() - 1;
      table.getSelectionModel().setSelectionInterval(row, row);
    }
  }

  private void removeSelection() {
    if (myComponent instanceof JTable table) {
      TableUtil.removeSelectedItems(table);
    }
    else if (myComponent instanceof JList<?> list && list.getModel() instanceof DefaultListModel<?> model) {
      int[] indices = list.getSelectedIndices();
      for (int i = indices.length - 1; i >= 0; i--) model.remove(indices[i]);
    }
  }

  @SuppressWarnings("unchecked")
  private void moveSelection(int delta) {
    if (myComponent instanceof JTable table && table.getModel() instanceof ListTableModel<?> model) {
      int row = table.getSelectedRow();
      int target = row + delta;
      if (row < 0 || target < 0 || target >= model.getRowCount()) return;
      TableUtil.stopEditing(table);
      model.exchangeRows(row, target);
      table.getSelectionModel().setSelectionInterval(target, target);
    }
    else if (myComponent instanceof JList<?> list && list.getModel() instanceof DefaultListModel<?> model) {
      int index = list.getSelectedIndex();
      int target = index + delta;
      if (index < 0 || target < 0 || target >= model.getSize()) return;
      DefaultListModel<Object> objects = (DefaultListModel<Object>)model;
      Object moved = objects.remove(index);
      objects.add(target, moved);
      list.setSelectedIndex(target);
    }
  }
}
