/*
 * An editable namespace combo box whose list is rebuilt in a fixed order: the initial namespace,
 * then the namespace the user typed (if any), then directory-based suggestions. The constructor
 * installs a renderer, a PHP-aware string editor with namespace completion, and a popup listener.
 * Each time the popup opens, typed text that differs from both stored values becomes the edited
 * entry. The list is then rebuilt and that entry is selected. getSelectedNamespace reads the
 * editor text directly, not the selected list item.
 */
package com.jetbrains.php.roots.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.EditorComboBoxEditor;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.ui.StringComboboxEditor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.lang.PhpFileType;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNamespaceComboBox extends ComboBox {
  private final Project myProject;
  private @NlsSafe String myInitialNamespaceItem;
  /**
   * Stays null until the popup listener captures typed text; updateItems(String, List) keeps it,
   * so a typed value survives suggestion refreshes.
   */
  private @NlsSafe String myEditedNamespace = null;
  private final ArrayList<@NlsSafe String> mySuggestionsByDirectory = new ArrayList<>();
  private PopupMenuListener myTargetNamespaceListener = null;

  public PhpNamespaceComboBox(@NotNull Project project, @NotNull String initNamespace, @NotNull Disposable disposable) {
    this.myProject = project;
    setInitialNamespace(initNamespace, disposable);
  }

  public void updateItems() {
    // No deduplication happens here: a suggestion equal to the initial namespace is listed twice.
    removeAllItems();
    addItem(myInitialNamespaceItem);
    if (myEditedNamespace != null) {
      addItem(myEditedNamespace);
    }
    for (@NlsSafe String item : mySuggestionsByDirectory) {
      addItem(item);
    }
  }

  /**
   * Replaces both the initial item and the whole suggestion list; a null list leaves only the
   * initial and edited entries.
   */
  public void updateItems(@NotNull String selectedItem, @Nullable List<String> newItems) {
    mySuggestionsByDirectory.clear();
    myInitialNamespaceItem = selectedItem;
    if (newItems != null) {
      mySuggestionsByDirectory.addAll(newItems);
    }
    updateItems();
  }

  private void setInitialNamespace(@NotNull String initialNamespace, @NotNull Disposable disposable) {
    setRenderer(SimpleListCellRenderer.create((label, value, index) -> {
      // An empty string means the global namespace and is shown with a localized label; non-String
      // values leave the label untouched.
      if (value instanceof String && StringUtil.isEmpty((String)value)) {
        label.setText(PhpBundle.message("label.global.namespace"));
      }
      else if (value instanceof String) {
        label.setText((String)value);
      }
    }));

    myInitialNamespaceItem = initialNamespace;
    EditorComboBoxEditor comboEditor = new StringComboboxEditor(myProject, PhpFileType.INSTANCE, this);
    comboEditor.setItem(myInitialNamespaceItem);

    myTargetNamespaceListener = new PopupMenuListener() {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        String newItem = (String)comboEditor.getItem();
        // Both checks stop every popup opening from rebuilding the list when nothing new was
        // typed; StringUtil.equals tolerates the null edited value.
        if (!StringUtil.equals(myInitialNamespaceItem, newItem) && !StringUtil.equals(myEditedNamespace, newItem)) {
          myEditedNamespace = newItem;
          updateItems();
          setSelectedItem(myEditedNamespace);
        }
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      }

      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {
      }
    };
    addPopupMenuListener(myTargetNamespaceListener);
    PhpCompletionUtil.installNamespaceCompletion(comboEditor.getEditorComponent(), initialNamespace, disposable);

    // The editor must be installed before selecting, so the selection is shown in the
    // completion-enabled editor.
    setEditor(comboEditor);
    updateItems();
    setSelectedItem(myInitialNamespaceItem);
  }

  public EditorTextField getEditorTextField() {
    return (EditorTextField)getEditor().getEditorComponent();
  }

  public String getSelectedNamespace() {
    // Returns whatever is in the editor, even text never committed to the list.
    return getEditorTextField().getText();
  }

  /**
   * Only detaches the popup listener; after this, typed text is no longer captured into the list.
   */
  public void removeDocumentListeners() {
    if (myTargetNamespaceListener != null) {
      removePopupMenuListener(myTargetNamespaceListener);
    }
  }
}
