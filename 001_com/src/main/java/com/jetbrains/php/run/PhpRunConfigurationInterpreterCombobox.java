/*
 * Interpreter combo box for run configuration editors whose list is rebuilt from the interpreter
 * names each time the popup opens and on reset. updateItems drops interpreters that are not
 * project-level when the selected run configuration is shared. setModel then builds the entries:
 * the selected name first, the no-interpreter entry after it, then the remaining names. The
 * selected entry is drawn in error style when its name is unknown, or when it is not project-level
 * for a shared configuration.
 */
package com.jetbrains.php.run;

import com.intellij.execution.RunManager;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.PopupMenuListenerAdapter;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpreterComboBox;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;

import java.util.LinkedList;
import java.util.List;

import javax.swing.event.PopupMenuEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRunConfigurationInterpreterCombobox extends PhpInterpreterComboBox {

  public PhpRunConfigurationInterpreterCombobox(@Nullable final Project project, @Nullable Condition<? super PhpSdkAdditionalData> filter) {
    super(project, filter);

    setNoItemText(PhpBundle.message("framework.composer.interpreters.combo.default.project.interpreter"));
    // Rebuilding on open picks up the current interpreter list and the current sharing state of
    // the selected configuration while keeping the current selection.
    getComboBox().addPopupMenuListener(new PopupMenuListenerAdapter() {
      @Override
      public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
        updateItems(getSelectedItemName());
      }
    });
  }

  @Override
  public void reset(@Nullable final String item) {
    updateItems(item);
  }

  protected void updateItems(@Nullable String selectedItemName) {
    List<PhpInterpreter> phpInterpreters = getItems();
    final RunnerAndConfigurationSettings selectedConfiguration = RunManager.getInstance(myProject).getSelectedConfiguration();
    if (selectedConfiguration != null && selectedConfiguration.isShared()) {
      phpInterpreters = ContainerUtil.filter(phpInterpreters, PhpInterpreter::isProjectLevel);
    }
    setModel(ContainerUtil.map(phpInterpreters, PhpInterpreter::getName), selectedItemName, selectedConfiguration);
  }

  public void setModel(@NotNull List<String> items,
                       @Nullable String selectedItemName,
                       @Nullable RunnerAndConfigurationSettings selectedConfiguration) {
    PhpInterpreter selectedInterpreter = PhpInterpretersManagerImpl.getInstance(myProject).findInterpreter(selectedItemName);
    MyNamedItem selectedItem;
    // When an empty choice is not allowed, the no-interpreter entry is still built but styled as
    // an error, so it shows as a problem if it ends up selected.
    MyNamedItem noItem = isNoItemAllowed() ? new MyRegularNamedItem(null, null) :
                         new MyRegularNamedItem(null, SimpleTextAttributes.ERROR_ATTRIBUTES, null);
    LinkedList<MyNamedItem> myItems = new LinkedList<>();

    if (selectedItemName != null) {
      // A shared configuration pointing at an interpreter that is not project-level, or a name
      // with no matching interpreter, keeps the name but marks it in error style instead of
      // dropping it.
      if (selectedInterpreter != null && selectedConfiguration != null && selectedConfiguration.isShared() && !selectedInterpreter.isProjectLevel()) {
        selectedItem = new MyRegularNamedItem(selectedItemName, SimpleTextAttributes.ERROR_ATTRIBUTES, null);
      }
      else if (selectedInterpreter != null) {
        selectedItem = new MyRegularNamedItem(selectedItemName, selectedInterpreter.getPhpSdkAdditionalData().getDecorator());
      }
      else {
        selectedItem = new MyRegularNamedItem(selectedItemName, SimpleTextAttributes.ERROR_ATTRIBUTES, null);
      }
      // 1. the empty item, placed right after the selected one
      if (isNoItemAllowed()) {
        myItems.add(noItem);
      }
    }
    else {
      selectedItem = noItem;
    }
    // 2. selected item
    myItems.addFirst(selectedItem);
    // 3. others
    for (String item : items) {
      if (!item.equals(selectedItemName)) {
        myItems.add(new MyRegularNamedItem(item, null));
      }
    }

    getComboBox().setModel(new CollectionComboBoxModel<>(myItems, selectedItem));
    getComboBox().setSelectedItem(selectedItem);
  }

}
