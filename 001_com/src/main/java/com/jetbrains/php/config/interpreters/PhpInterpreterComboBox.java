/*
 * Shows the project's PHP interpreters in a combo box with a browse button, optionally filtered by
 * their additional data. reset() reads the interpreters through getItems(), sorts them by name,
 * looks up the requested interpreter by name and passes both to setModel(), which builds the entry
 * list. Each entry is a MyNamedItem that draws itself through the shared cell renderer. Every
 * combo action event is re-sent as a ChangeEvent to the registered listeners. The default browse
 * action opens the interpreters settings and, if the user confirms, re-selects the possibly
 * renamed interpreter.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.ComboboxWithBrowseButton;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.EventDispatcher;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInterpreterComboBox extends ComboboxWithBrowseButton {
  /**
   * Orders interpreters alphabetically by name before reset() hands them to setModel().
   */
  private static final Comparator<PhpInterpreter> INTERPRETER_COMPARATOR = Comparator.comparing(PhpInterpreter::getName);
  /**
   * Used for every manager and PhpInfo cache lookup, including those made when entries are built,
   * so setProject() only affects lists built afterwards.
   */
  protected Project myProject;
  /**
   * When null, getItems() returns every configured interpreter unfiltered.
   */
  private final Condition<? super PhpSdkAdditionalData> myAdditionalDataFilter;
  private final EventDispatcher<ChangeListener> myEventDispatcher = EventDispatcher.create(ChangeListener.class);
  /**
   * When a real interpreter is selected, this decides whether the no-item entry is also listed;
   * with nothing selected the no-item entry is always present, because it is the selection.
   */
  private boolean myAllowNoItem = true;
  private @Nls String myNoItemText = PhpBundle.message("no.item");

  public PhpInterpreterComboBox(@Nullable final Project project, @Nullable Condition<? super PhpSdkAdditionalData> additionalDataFilter) {
    this(project, additionalDataFilter, true);
  }

  public PhpInterpreterComboBox(@Nullable final Project project,
                                @Nullable Condition<? super PhpSdkAdditionalData> additionalDataFilter,
                                final boolean withBrowseAction) {
    super(new ComboBox());
    myProject = project;
    myAdditionalDataFilter = additionalDataFilter;

    // Replaces the generic default text from the field initializer, so an empty entry reads as no
    // interpreter.
    setNoItemText(PhpBundle.message("no.interpreter"));

    //noinspection rawtypes
    getComboBox().setRenderer(new ColoredListCellRenderer() {
      @Override
      protected void customizeCellRenderer(@NotNull final JList list, final Object value, final int index, final boolean selected,
                                           final boolean hasFocus) {
        // Only MyNamedItem values draw text; any other value leaves the cell empty.
        if (value instanceof MyNamedItem) {
          ((MyNamedItem)value).render(this);
        }
      }
    });
    getComboBox().addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        fireChanged();
      }
    });
    // Fixes the preferred width at 200 pixels and keeps the natural height.
    setPreferredSize(new Dimension(200, getPreferredSize().height));

    // When this is false the button gets no listener here, so the caller must attach its own
    // behaviour.
    if (withBrowseAction) {
      initDefaultBrowseAction();
    }
  }

  protected void initDefaultBrowseAction() {
    getButton().addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        final String selectedItem = getSelectedItemName();
        // remember the id so the possibly renamed interpreter can be found again after editing
        final String interpreterId = PhpInterpretersManagerImpl.getInstance(myProject).findInterpreterId(selectedItem);
        final PhpInterpretersConfigurable configurable = new PhpInterpretersConfigurable(myProject, getSelectedItemName());
        // Returns true only when the dialog was confirmed, so a cancelled edit leaves the
        // selection and project settings unchanged.
        final boolean isOk = PhpUiUtil.editConfigurable(myProject, configurable);
        if (isOk) {
          final String newInterpreterName =
            PhpInterpretersManagerImpl.getInstance(myProject).findInterpreterName(interpreterId);
          // Moves the project's selected interpreter from the old name to the new one before the
          // list is rebuilt, so a rename does not leave the project pointing at a stale name.
          PhpProjectConfigurationFacade.getInstance(myProject).updateSelectedInterpreterName(selectedItem, newInterpreterName);
          reset(newInterpreterName);
        }
      }
    });
  }

  public void setProject(@Nullable Project project) {
    myProject = project;
  }

  public boolean isNoItemAllowed() {
    return myAllowNoItem;
  }

  public void setNoItemAllowed(boolean allowNoServer) {
    myAllowNoItem = allowNoServer;
  }

  public void setNoItemText(@Nls @NotNull String text) {
    myNoItemText = text;
  }

  @Nls
  public String getNoItemText() {
    return myNoItemText;
  }

  @Nullable
  public String getSelectedItemName() {
    final Object selectedItem = getComboBox().getSelectedItem();
    // Returns null when nothing is selected or when the no-item entry is selected, because that
    // entry has a null name.
    if (!(selectedItem instanceof MyNamedItem)) return null;

    return ((MyNamedItem)selectedItem).getName();
  }

  /**
   * Rebuilds the list from the current interpreters and keeps the current selection by name.
   */
  public void reset() {
    reset(getSelectedItemName());
  }

  public void reset(@Nullable String selectedItemName) {
    final List<PhpInterpreter> items = getItems();
    ContainerUtil.sort(items, INTERPRETER_COMPARATOR);
    final PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(myProject).findInterpreter(selectedItemName);
    // An interpreter that is missing or excluded by the filter becomes a null selection, which
    // shows the no-item entry. Because of this check, a selection passed from here is always in
    // the list.
    setModel(items, items.contains(interpreter) ? interpreter : null);
  }

  @NotNull
  public List<PhpInterpreter> getItems() {
    final List<PhpInterpreter> result =
      PhpInterpretersManagerImpl.getInstance(myProject).getInterpreters();

    // Without a filter, the list returned by the manager is handed back directly.
    if (myAdditionalDataFilter == null) {
      return result;
    }

    List<PhpInterpreter> filteredResult = new ArrayList<>();

    for (PhpInterpreter interpreter : result) {
      PhpSdkAdditionalData data = interpreter.getPhpSdkAdditionalData();

      // The filter is applied to each interpreter's additional data; only interpreters that pass
      // are kept, and their order is preserved.
      if (myAdditionalDataFilter.value(data)) {
        filteredResult.add(interpreter);
      }
    }

    return filteredResult;
  }

  /**
   * Builds the entries with the selection first. Example: items [A, B, C] with B selected and
   * no-item allowed gives [B, no item, A, C]; with no-item not allowed it gives [B, A, C]; with
   * nothing selected it gives [no item, A, B, C].
   */
  public void setModel(@NotNull final List<PhpInterpreter> items, @Nullable PhpInterpreter selectedItem) {
    // Both branches create an entry with a null name, so it always renders the no-item text in
    // regular style.
    final MyNamedItem noItem = isNoItemAllowed() ? new MyRegularNamedItem(null, null) :
                                     new MyRegularNamedItem(null, SimpleTextAttributes.REGULAR_ATTRIBUTES, null);
    final LinkedList<MyNamedItem> myItems = new LinkedList<>();
    final String itemName = selectedItem == null ? null : selectedItem.getName();
    final MyNamedItem selected;
    if (selectedItem != null) {
      final PhpInterpreterDecorator decorator = selectedItem.getPhpSdkAdditionalData().getDecorator();

      if (items.contains(selectedItem)) {
        selected = new MyRegularNamedItem(itemName, decorator);
      }
      else {
        // A selected interpreter that is not among the items is still shown first, but in error
        // colours, so it stands out from the available choices.
        selected = new MyRegularNamedItem(itemName, SimpleTextAttributes.ERROR_ATTRIBUTES, decorator);
      }
      if (isNoItemAllowed()) {
        myItems.add(noItem);
      }
    }
    else {
      selected = noItem;
    }

    // addFirst runs after the optional no-item add, which puts the selection ahead of the no-item
    // entry.
    myItems.addFirst(selected);
    for (PhpInterpreter item : items) {
      final String itemName1 = item.getName();
      // Entries are skipped by name so the selection is not listed twice; when nothing is
      // selected, itemName is null and every item is added.
      if (!itemName1.equals(itemName)) {
        myItems.add(new MyRegularNamedItem(itemName1, item.getPhpSdkAdditionalData().getDecorator()));
      }
    }
    getComboBox().setModel(new CollectionComboBoxModel<>(myItems, selected));
    getComboBox().setSelectedItem(selected);
  }

  public void addChangeListener(@NotNull ChangeListener listener) {
    // Passing this as the parent disposable removes the listener when the combo box is disposed.
    myEventDispatcher.addListener(listener, this);
  }

  private void fireChanged() {
    myEventDispatcher.getMulticaster().stateChanged(new ChangeEvent(this));
  }

  /**
   * Base type of every combo entry; a null name means the no-item entry.
   */
  public static abstract class MyNamedItem {
    protected MyNamedItem() {
    }

    @Nullable
    public abstract String getName();

    public abstract void render(@NotNull final SimpleColoredComponent wrapper);
  }

  /**
   * Non-static because it reads the enclosing box's project for the PhpInfo lookup and its no-item
   * text when rendering.
   */
  public class MyRegularNamedItem extends MyNamedItem {
    private final Icon myIcon;
    @NlsSafe private final String myName;
    private final SimpleTextAttributes myAttributes;
    /**
     * Looked up once, in the constructor, from the PhpInfo cache; stays null for the no-item entry
     * or when the cache has no info for the name.
     */
    @NlsSafe private final String myPhpVersion;

    public MyRegularNamedItem(@Nullable @NlsSafe final String name, @NotNull SimpleTextAttributes attributes,
                              @Nullable PhpInterpreterDecorator decorator) {
      myName = name;
      myAttributes = attributes;

      final PhpInfo phpInfo =
        name == null ? null : PhpInterpretersPhpInfoCacheImpl.getInstance(myProject).getPhpInfo(name);
      myPhpVersion = phpInfo != null ? phpInfo.getVersion() : null;
      myIcon = null;
    }

    public MyRegularNamedItem(@Nullable final String name, @Nullable final PhpInterpreterDecorator decorator) {
      this(name, SimpleTextAttributes.REGULAR_ATTRIBUTES, decorator);
    }

    @Nullable
    public String getName() {
      return myName;
    }

    public void render(@NotNull final SimpleColoredComponent wrapper) {
      final String nameCopy = myName;
      final String versionCopy = myPhpVersion;
      final SimpleTextAttributes attributesCopy = myAttributes;

      if (myIcon != null) {
        wrapper.setIcon(myIcon);
      }
      // A null name draws the current no-item text in this entry's style. Example: name php-local
      // with version 8.2.0 draws "php-local" followed by a grey "(8.2.0)".
      if (nameCopy == null) {
        wrapper.append(getNoItemText(), attributesCopy);
      }
      else if (versionCopy != null) {
        wrapper.append(nameCopy, attributesCopy);
        wrapper.append(" ");
        wrapper.append("(" + versionCopy + ")", SimpleTextAttributes.GRAY_ATTRIBUTES);
      }
      else {
        wrapper.append(nameCopy, myAttributes);
      }
    }
  }
}
