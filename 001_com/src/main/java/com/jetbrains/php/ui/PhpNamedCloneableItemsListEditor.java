/*
 * A master-details settings editor that lists named items in a tree and lets the user add, copy,
 * delete, rename and edit each one through its own configurable. reset() loads items from the
 * provider, works on clones kept in myCloneItems, and maps each clone back to its original; each
 * tree node wraps one clone in a MyItemConfigurable. apply() validates the items and applies the
 * per-item configurables. It then compares the clones with the map to report changed, added and
 * deleted items to the model handler, rebuilds the originals as fresh clones and passes them to
 * the consumer. Subclasses adjust behaviour through hooks such as validate, beforeApply, onApply,
 * canDelete, suggestName and isCopyAvailable.
 */
package com.jetbrains.php.ui;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonShortcuts;
import com.intellij.openapi.actionSystem.CustomShortcutSet;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.ui.MasterDetailsComponent;
import com.intellij.openapi.ui.NamedConfigurable;
import com.intellij.openapi.ui.Namer;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.NotNullFactory;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.IconUtil;
import com.intellij.util.PlatformIcons;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.tree.TreeUtil;
import com.jetbrains.php.PhpBundle;

import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpNamedCloneableItemsListEditor<T> extends MasterDetailsComponent {
  private static final String DEFAULT_NAME = "Unnamed";
  private final Namer<? super T> myNamer;
  private final @NotNull NotNullFactory<? extends T> myFactory;
  private final @NotNull Cloner<T> myCloner;
  private final @NotNull ItemModelHandler<? super T> myItemModelHandler;
  private final @NotNull ItemsProvider<? extends T> myProvider;
  private final @NotNull ItemsConsumer<T> myConsumer;
  private final @NotNull ConfigurableFactory<? super T> myConfigurableFactory;
  private final @Nullable String myInitialItemName;
  /**
   * Snapshot of the provider's items taken at reset, replaced after each apply by clones of the
   * working items; isModified compares it position by position with myCloneItems.
   */
  private final @NotNull List<T> myOriginalItems = new ArrayList<>();
  /**
   * Working copies, kept in the same order as the tree nodes: addNewNode appends to both, and
   * onItemDeleted removes from here.
   */
  private final @NotNull List<T> myCloneItems = new ArrayList<>();
  /**
   * Maps each working copy that existed at the last reset or apply to its snapshot item; a working
   * item with no key here is treated as newly added in apply. Lookups rely on T's equals and
   * hashCode.
   */
  private final @NotNull Map<T, T> myCloneOriginalMap = new HashMap<>();
  private @NotNull String mySubjectDisplayName = "item";
  /**
   * Captured in disposeUIResources so the selection can still be read after the tree is gone.
   */
  protected @Nullable T myLastSelectedItem;
  private boolean myShowIcons;

  protected PhpNamedCloneableItemsListEditor(@NotNull Namer<? super T> namer,
                                             @NotNull NotNullFactory<? extends T> factory,
                                             @NotNull Cloner<T> cloner,
                                             @NotNull ItemsProvider<? extends T> provider,
                                             @NotNull ItemsConsumer<T> consumer,
                                             @NotNull ConfigurableFactory<? super T> configurableFactory,
                                             @NotNull ItemModelHandler<? super T> itemModelHandler,
                                             @Nullable String initialItemName) {
    this(namer, factory, cloner, provider, consumer, configurableFactory, itemModelHandler, initialItemName, true);
  }

  /**
   * Passing false for initInConstructor skips initTree, so no cell renderer is installed here; the
   * shorter constructor always passes true.
   */
  protected PhpNamedCloneableItemsListEditor(@NotNull Namer<? super T> namer,
                                             @NotNull NotNullFactory<? extends T> factory,
                                             @NotNull Cloner<T> cloner,
                                             @NotNull ItemsProvider<? extends T> provider,
                                             @NotNull ItemsConsumer<T> consumer,
                                             @NotNull ConfigurableFactory<? super T> configurableFactory,
                                             @NotNull ItemModelHandler<? super T> itemModelHandler,
                                             @Nullable String initialItemName,
                                             boolean initInConstructor) {
    myNamer = namer;
    myFactory = factory;
    myCloner = cloner;
    myProvider = provider;
    myConsumer = consumer;
    myConfigurableFactory = configurableFactory;
    myItemModelHandler = itemModelHandler;
    myInitialItemName = initialItemName;
    myShowIcons = false;
    if (initInConstructor) {
      initTree();
    }
  }

  protected boolean wasObjectStored(Object editableObject) {
    return true;
  }

  public final @NotNull @NlsSafe String getSubjectDisplayName() {
    return mySubjectDisplayName;
  }

  protected final void setSubjectDisplayName(@NotNull @NlsSafe String subjectDisplayName) {
    mySubjectDisplayName = subjectDisplayName;
  }

  /** Returns <tt>null</tt> if item was not found. */
  protected @Nullable T findItemByName(@Nullable String name) {
    if (name != null) {
      for (final T item : myCloneItems) {
        if (Objects.equals(name, myNamer.getName(item))) {
          return item;
        }
      }
    }
    return null;
  }

  /**
   * Returns the live working list rather than a copy, so changing it bypasses the tree.
   */
  public List<T> getItems() {
    return myCloneItems;
  }

  @Override
  protected @NotNull ArrayList<AnAction> createActions(boolean fromPopup) {
    final ArrayList<AnAction> result = new ArrayList<>();
    result.add(createAddAction());
    result.add(createDeleteAction());
    if (isCopyAvailable()) {
      result.add(createCopyAction());
    }
    return result;
  }

  /**
   * forAll enables delete only when canDelete holds for every selected node; the cast assumes each
   * selected node is a MyNode whose editable object is a T.
   */
  protected AnAction createDeleteAction() {
    //noinspection unchecked
    return new MyDeleteAction(this, forAll(o -> canDelete((T)((MyNode)o).getConfigurable().getEditableObject())));
  }

  protected boolean canDelete(final T item) {
    return true;
  }

  protected AnAction createAddAction() {
    return new AddAction();
  }

  protected AnAction createCopyAction() {
    return new CopyAction();
  }

  protected boolean isCopyAvailable() {
    return true;
  }

  /**
   * Adds new node to tree model
   */
  private void addNewNode(final T item) {
    // The node and the list entry are added together so tree order and myCloneItems order stay
    // aligned.
    addNode(new MyNode(new MyItemConfigurable(item)), myRoot);
    myCloneItems.add(item);
  }

  protected void onItemDeleted(final Object item) {
    // Removing the clone here is what makes apply report its mapped original as deleted; remove
    // uses equals and drops the first equal entry.
    myCloneItems.remove(item);
  }

  protected void setDisplayName(final T obj, final @NlsSafe String newName) {
    myNamer.setName(obj, newName);
  }

  protected @Nullable UnnamedConfigurable getItemConfigurable(T item) {
    final Ref<UnnamedConfigurable> result = new Ref<>();
    // Walks the tree from the root and matches by identity, not equals; returning false stops the
    // walk at the first hit, and the result stays null when nothing matches.
    TreeUtil.traverse((TreeNode)myTree.getModel().getRoot(), node -> {
      NamedConfigurable p = (NamedConfigurable)((DefaultMutableTreeNode)node).getUserObject();
      if (p.getEditableObject() == item) {
        result.set(((MyItemConfigurable)p).myConfigurable);
        return false;
      }
      return true;
    });
    return result.get();
  }

  @NotNull
  protected final List<UnnamedConfigurable> getItemConfigurables() {
    final List<UnnamedConfigurable> configurables = new ArrayList<>();
    // Collects the wrapped configurables in traversal order, skipping nodes whose user object is
    // not a MyItemConfigurable.
    TreeUtil.traverse((TreeNode)myTree.getModel().getRoot(), node -> {
      Object userObject = ((DefaultMutableTreeNode)node).getUserObject();
      if (userObject instanceof NamedConfigurable) {
        NamedConfigurable p = (NamedConfigurable)userObject;
        if (p instanceof PhpNamedCloneableItemsListEditor.MyItemConfigurable) {
          configurables.add(((MyItemConfigurable)p).myConfigurable);
        }
      }
      return true;
    });
    return configurables;
  }

  public void setShowIcons(boolean showIcons) {
    myShowIcons = showIcons;
  }

  @Override
  protected void initTree() {
    super.initTree();
    // Bold nodes get both a bold font and bold text attributes; a non-empty description from
    // PhpConfigurableWithDescription is appended in gray after one space.
    myTree.setCellRenderer(new ColoredTreeCellRenderer() {
      @Override
      public void customizeCellRenderer(@NotNull JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {

        if (value instanceof MyNode) {
          MyNode node = (MyNode)value;
          setIcon(node.getIcon(expanded));
          final Font font = UIUtil.getTreeFont();
          if (node.isDisplayInBold()) {
            setFont(font.deriveFont(Font.BOLD));
          }
          else {
            setFont(font.deriveFont(Font.PLAIN));
          }

          append(node.getDisplayName(), node.isDisplayInBold() ? SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES : SimpleTextAttributes.REGULAR_ATTRIBUTES);
          NamedConfigurable configurable = node.getConfigurable();
          if (configurable instanceof PhpNamedCloneableItemsListEditor.MyItemConfigurable) {
            String description = ((MyItemConfigurable)configurable).getNodeDescription();
            if (StringUtil.isNotEmpty(description)) {
              append(" ");
              append(description, SimpleTextAttributes.GRAY_ATTRIBUTES);
            }
          }
        }
      }
    });
  }

  /**
   * Binds one item to the UnnamedConfigurable built by the factory and forwards the modified,
   * apply, reset and dispose calls to it. Renaming is allowed only when the namer's canRename
   * permits it for the item.
   */
  protected class MyItemConfigurable extends NamedConfigurable {
    private final T myItem;
    private final UnnamedConfigurable myConfigurable;

    public MyItemConfigurable(T item) {
      super(myNamer.canRename(item), TREE_UPDATER);
      myItem = item;
      myConfigurable = myConfigurableFactory.createConfigurable(item);
    }

    @Override
    public void setDisplayName(final String name) {
      PhpNamedCloneableItemsListEditor.this.setDisplayName(myItem, name);
    }

    @Override
    public Object getEditableObject() {
      return myItem;
    }

    @Override
    public String getBannerSlogan() {
      return myNamer.getName(myItem);
    }

    @Override
    public JComponent createOptionsPanel() {
      return myConfigurable.createComponent();
    }

    @Override
    public String getDisplayName() {
      // notNullize makes a null name render as an empty string.
      return StringUtil.notNullize(myNamer.getName(myItem));
    }

    @Override
    public Icon getIcon(boolean expanded) {
      // An icon is shown only after setShowIcons(true) and only for configurables that implement
      // Iconable; all other cases get no icon.
      if (myShowIcons && myConfigurable instanceof Iconable) {
        return ((Iconable)myConfigurable).getIcon(0);
      }
      return null;
    }

    @Nullable
    @Nls
    public String getNodeDescription() {
      if (myConfigurable instanceof PhpConfigurableWithDescription) {
        return ((PhpConfigurableWithDescription)myConfigurable).getDescription();
      }
      return null;
    }

    @Override
    protected @Nullable JComponent createTopRightComponent() {
      // Only PhpConfigurableItem configurables supply their own top-right component; others fall
      // back to the default.
      if (myConfigurable instanceof PhpConfigurableItem) {
        return ((PhpConfigurableItem)myConfigurable).createTopRightComponent();
      }
      return super.createTopRightComponent();
    }

    @Override
    public String getHelpTopic() {
      if (myConfigurable instanceof Configurable) {
        return ((Configurable)myConfigurable).getHelpTopic();
      }
      return null;
    }

    @Override
    public boolean isModified() {
      return myConfigurable.isModified();
    }

    @Override
    public void apply() throws ConfigurationException {
      myConfigurable.apply();
    }

    @Override
    public void reset() {
      myConfigurable.reset();
    }

    @Override
    public void disposeUIResources() {
      myConfigurable.disposeUIResources();
    }
  }

  @Override
  public boolean isModified() {
    // A different count means items were added or deleted. Otherwise the names are compared at
    // each index, with null treated as empty, so a rename is detected here. Edits made inside the
    // item panels are left to super.isModified.
    if (myOriginalItems.size() != myCloneItems.size()) {
      return true;
    }
    for (int i = 0; i < myCloneItems.size(); i++) {
      final T o1 = myCloneItems.get(i);
      final T o2 = myOriginalItems.get(i);
      if (!StringUtil.notNullize(myNamer.getName(o1)).equals(StringUtil.notNullize(myNamer.getName(o2)))) {
        return true;
      }
    }
    return super.isModified();
  }

  @Override
  public void reset() {
    // Clears the tree before reloading so nodes from an earlier reset are not duplicated.
    myRoot.removeAllChildren();

    myOriginalItems.clear();
    myOriginalItems.addAll(myProvider.getItems());

    myCloneItems.clear();
    myCloneOriginalMap.clear();

    // Each original gets a new clone that is mapped back to it and shown in the tree, so edits
    // touch only the clone until apply.
    for (final T originalItem : myOriginalItems) {
      final T cloneItem = myCloner.cloneOf(originalItem);
      myCloneOriginalMap.put(cloneItem, originalItem);
      addNewNode(cloneItem);
    }

    // Selects the node named myInitialItemName as the last edited one before super.reset restores
    // the UI state.
    myState.setLastEditedConfigurable(myInitialItemName);
    super.reset();
  }

  @Override
  public final void apply() throws ConfigurationException {
    // validate runs first and can abort before anything is written; beforeApply then runs before
    // the configurables push their edits into the clones.
    validate();

    beforeApply();

    // Applying the configurables before the name check means that names edited inside item panels
    // are the ones that get checked.
    super.apply();

    for (T item : myCloneItems) {
      final String name = myNamer.getName(item);
      // A blank or whitespace-only name aborts with an exception; by then the configurables have
      // already been applied, but the handler and consumer are not called.
      if (StringUtil.isEmptyOrSpaces(name)) {
        throw new ConfigurationException(PhpBundle.message("validation.value.is.not.specified.or.invalid", getSubjectDisplayName() + " name"));
      }
    }

    // Clones that have a key in the map are reported as changed together with their original; any
    // other clone, whether new or copied, is reported as added.
    for (T clonedItem : myCloneItems) {
      if (myCloneOriginalMap.containsKey(clonedItem)) {
        myItemModelHandler.onItemChanged(myCloneOriginalMap.get(clonedItem), clonedItem);
      }
      else {
        myItemModelHandler.onItemAdded(clonedItem);
      }
    }

    // Map keys missing from the working list were deleted in the UI, so their originals are
    // reported as deleted.
    for (T clonedItem : myCloneOriginalMap.keySet()) {
      if (!myCloneItems.contains(clonedItem)) {
        myItemModelHandler.onItemDeleted(myCloneOriginalMap.get(clonedItem));
      }
    }

    myOriginalItems.clear();
    myCloneOriginalMap.clear();

    // Each working clone is mapped to a fresh clone of itself, which becomes the new snapshot;
    // further edits to the working item then leave the snapshot unchanged until the next apply.
    for (T cloneItem : myCloneItems) {
      final T cloneOfCloneItem = myCloner.cloneOf(cloneItem);

      myCloneOriginalMap.put(cloneItem, cloneOfCloneItem);
      myOriginalItems.add(cloneOfCloneItem);
    }

    // The consumer receives the myOriginalItems list object itself, which the next reset or apply
    // clears and refills.
    myConsumer.applyItems(myOriginalItems);

    onApply();
  }

  /**
   * Hook that throws ConfigurationException to stop apply before any change is made.
   */
  protected void validate() throws ConfigurationException {}

  /**
   * Hook that runs last, after the consumer has received the new items.
   */
  protected void onApply() {}

  protected void beforeApply() {}

  /**
   * Unchecked cast: assumes the selected node's editable object is a T.
   */
  protected @Nullable T getSelectedItem() {
    //noinspection unchecked
    return (T)getSelectedObject();
  }

  public final @NotNull T createItem() {
    return myFactory.create();
  }

  protected @NotNull T cloneItem(final T item) {
    return myCloner.cloneOf(item);
  }

  protected @NotNull String suggestName(final T newItem) {
    return DEFAULT_NAME;
  }

  public @NotNull @NlsSafe String suggestUniqueName(final T newItem) {
    return suggestUniqueName(suggestName(newItem));
  }

  /**
   * Uniqueness is checked only against the current working copies, through findItemByName.
   */
  protected @NotNull String suggestUniqueName(final @Nullable String baseName) {
    return suggestUniqueName(baseName, this::findItemByName);
  }

  /** Finds not occupied name by iterating "baseName", "baseName (1)", "baseName (2)"... */
  public static @NotNull <E> String suggestUniqueName(final @Nullable String baseName, final Function<String, E> duplicateFinder) {
    final String base = StringUtil.notNullize(baseName);

    String newName = base;
    int id = 1;
    while (duplicateFinder.apply(newName) != null) {
      newName = base + " (" + id++ + ")";
    }
    return newName;
  }

  protected void onItemCreated(T newItem) {
    // The name is overwritten even for copies, so by default a copied item becomes "Unnamed" or a
    // numbered variant unless suggestName is overridden.
    myNamer.setName(newItem, suggestUniqueName(newItem));
    addNewNode(newItem);
    selectNodeInTree(newItem);
  }

  @Override
  public void disposeUIResources() {
    // The selection is read before super disposes the tree, since it cannot be read afterwards.
    myLastSelectedItem = getSelectedItem();
    super.disposeUIResources();
  }

  public @Nullable String getLastSelectedItemName() {
    return myLastSelectedItem != null ? myNamer.getName(myLastSelectedItem) : null;
  }

  /**
   * Must return a separate instance; apply and reset rely on clones being distinct objects to
   * track which items changed.
   */
  public interface Cloner<T> {
    @NotNull
    T cloneOf(@NotNull final T item);
  }

  public interface ItemsProvider<T> {
    @NotNull
    List<T> getItems();
  }

  public interface ItemsConsumer<T> {
    /**
     * Receives the rebuilt snapshot at the end of every successful apply.
     */
    void applyItems(@NotNull final List<T> items);
  }

  public interface ConfigurableFactory<T> {
    @NotNull
    UnnamedConfigurable createConfigurable(@NotNull final T item);
  }

  /**
   * Notified during apply with changed pairs as (original, clone), added clones, and the originals
   * of deleted items.
   */
  public interface ItemModelHandler<T> {
    void onItemChanged(@NotNull final T oldItem, @NotNull final T newItem);

    void onItemAdded(@NotNull final T item);

    void onItemDeleted(@NotNull final T item);
  }

  /**
   * No-op handler for editors that only need the consumer's final list.
   */
  public static class DefaultItemModelHandler<T> implements ItemModelHandler<T> {
    @Override
    public void onItemChanged(@NotNull final T oldItem, @NotNull final T newItem) {
    }

    @Override
    public void onItemAdded(@NotNull final T item) {
    }

    @Override
    public void onItemDeleted(@NotNull final T item) {
    }
  }

  /**
   * Clones selected item, assigns a unique name, adds cloned item to the view.
   */
  protected class CopyAction extends DumbAwareAction {
    public CopyAction() {
      super(PhpBundle.message("copy"),
            PhpBundle.message("copy"),
            PlatformIcons.COPY_ICON);

      // Ctrl+D triggers the copy only while the tree has focus.
      registerCustomShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK)), myTree);
    }

    @Override
    public void actionPerformed(@NotNull final AnActionEvent event) {
      // Relies on update disabling the action when nothing is selected, so the selected item is
      // assumed to be non-null here.
      onItemCreated(cloneItem(getSelectedItem()));
    }

    @Override
    public void update(@NotNull final AnActionEvent e) {
      e.getPresentation().setEnabled(getSelectedItem() != null);
    }

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
      // The enabled state is computed on a background thread.
      return ActionUpdateThread.BGT;
    }
  }

  public class AddAction extends DumbAwareAction {
    public AddAction() {
      super(PhpBundle.message("add"),
            PhpBundle.message("add"),
            IconUtil.getAddIcon());

      // The Insert shortcut is registered on the tree only.
      registerCustomShortcutSet(CommonShortcuts.getInsert(), myTree);
    }

    @Override
    public void actionPerformed(@NotNull final AnActionEvent event) {
      // The factory's fresh item then goes through the same naming, insertion and selection as a
      // copy.
      onItemCreated(createItem());
    }
  }
}
