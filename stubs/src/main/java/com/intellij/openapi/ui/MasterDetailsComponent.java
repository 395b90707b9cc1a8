// Stand-in for the platform's MasterDetailsComponent: a settings page with a tree of named items (each a
// NamedConfigurable) on the left and the selected item's settings on the right, with add/delete actions as buttons.
package com.intellij.openapi.ui;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public abstract class MasterDetailsComponent implements Configurable {
  protected final MyNode myRoot = new MyNode(new RootConfigurable());
  protected final JTree myTree = new JTree(new DefaultTreeModel(myRoot));
  protected final MasterDetailsState myState = new MasterDetailsState();
  protected JComponent myWholePanel;
  protected boolean myToReInitWholePanel = true;
  private final JPanel myDetails = new JPanel(new BorderLayout());

  /** Redraws the tree (after an item was renamed). */
  protected final Runnable TREE_UPDATER = () -> ((DefaultTreeModel)myTree.getModel()).nodeStructureChanged(myRoot);

  protected void initTree() {
    myTree.setRootVisible(false);
    myTree.setShowsRootHandles(false);
    myTree.addTreeSelectionListener(e -> showSelected());
  }

  protected ArrayList<AnAction> createActions(boolean fromPopup) {
    return new ArrayList<>();
  }

  protected Comparator<MyNode> getNodeComparator() {
    return (n1, n2) -> String.valueOf(n1.getDisplayName()).compareToIgnoreCase(String.valueOf(n2.getDisplayName()));
  }

  protected void addNode(MyNode node, MyNode parent) {
    parent.add(node);
    List<MyNode> children = new ArrayList<>();
    for (int i = 0; i < parent.getChildCount(); i++) children.add((MyNode)parent.getChildAt(i));
    children.sort(getNodeComparator());
    parent.removeAllChildren();
    for (MyNode child : children) parent.add(child);
    ((DefaultTreeModel)myTree.getModel()).nodeStructureChanged(parent);
  }

  protected void selectNodeInTree(Object editableObject) {
    for (int i = 0; i < myRoot.getChildCount(); i++) {
      MyNode node = (MyNode)myRoot.getChildAt(i);
      if (node.getConfigurable() != null && node.getConfigurable().getEditableObject() == editableObject) {
        myTree.setSelectionPath(new TreePath(node.getPath()));
        return;
      }
    }
  }

  private MyNode getSelectedNode() {
    TreePath path = myTree.getSelectionPath();
    return path != null && path.getLastPathComponent() instanceof MyNode node && node != myRoot ? node : null;
  }

  protected Object getSelectedObject() {
    MyNode node = getSelectedNode();
    return node == null || node.getConfigurable() == null ? null : node.getConfigurable().getEditableObject();
  }

  private void showSelected() {
    myDetails.removeAll();
    MyNode node = getSelectedNode();
    if (node != null && node.getConfigurable() != null) myDetails.add(node.getConfigurable().createComponent(), BorderLayout.CENTER);
    myDetails.revalidate();
    myDetails.repaint();
  }

  protected void onItemDeleted(Object item) {
  }

  protected boolean wasObjectStored(Object editableObject) {
    return true;
  }

  /** A condition on the selected nodes that holds when it holds for each of them. */
  protected Predicate<Object[]> forAll(Predicate<Object> condition) {
    return objects -> {
      for (Object o : objects) {
        if (!condition.test(o)) return false;
      }
      return true;
    };
  }

  protected void reInitWholePanelIfNeeded() {
    if (!myToReInitWholePanel) return;
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    for (AnAction action : createActions(false)) {
      JButton button = new JButton(action.getTemplateText());
      // Each action becomes a plain button that runs without an update step, while the platform
      // shows the actions in a toolbar that updates their state.
      button.addActionListener(e -> action.actionPerformed(new AnActionEvent(null)));
      buttons.add(button);
    }
    JPanel master = new JPanel(new BorderLayout());
    master.add(buttons, BorderLayout.NORTH);
    master.add(new JScrollPane(myTree), BorderLayout.CENTER);
    myWholePanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, master, myDetails);
    myToReInitWholePanel = false;
  }

  @Override
  public JComponent createComponent() {
    reInitWholePanelIfNeeded();
    return myWholePanel;
  }

  @Override
  public boolean isModified() {
    // Only the configurables' own changes count here: deleting an item does not mark the page
    // modified in this stub, while the platform also counts deleted items.
    for (NamedConfigurable<?> configurable : configurables()) {
      if (configurable.isModified()) return true;
    }
    return false;
  }

  @Override
  public void apply() throws ConfigurationException {
    for (NamedConfigurable<?> configurable : configurables()) configurable.apply();
  }

  @Override
  public void reset() {
    for (NamedConfigurable<?> configurable : configurables()) configurable.reset();
    ((DefaultTreeModel)myTree.getModel()).nodeStructureChanged(myRoot);
    String last = myState.getLastEditedConfigurable();
    for (int i = 0; i < myRoot.getChildCount(); i++) {
      MyNode node = (MyNode)myRoot.getChildAt(i);
      if (last != null && last.equals(node.getDisplayName())) {
        myTree.setSelectionPath(new TreePath(node.getPath()));
        return;
      }
    }
    if (myRoot.getChildCount() > 0) myTree.setSelectionRow(0);
  }

  @Override
  public void disposeUIResources() {
    for (NamedConfigurable<?> configurable : configurables()) configurable.disposeUIResources();
    myToReInitWholePanel = true;
  }

  private List<NamedConfigurable<?>> configurables() {
    List<NamedConfigurable<?>> result = new ArrayList<>();
    for (Object node : Collections.list(myRoot.depthFirstEnumeration())) {
      if (node instanceof MyNode myNode && myNode != myRoot && myNode.getConfigurable() != null) result.add(myNode.getConfigurable());
    }
    return result;
  }

  /** What the root of the items tree holds: no item. */
  private static final class RootConfigurable extends NamedConfigurable<Object> {
    @Override
    public void setDisplayName(String name) {
    }

    @Override
    public Object getEditableObject() {
      return null;
    }

    @Override
    public String getBannerSlogan() {
      return "";
    }

    @Override
    public JComponent createOptionsPanel() {
      return null;
    }

    @Override
    public String getDisplayName() {
      return "";
    }
  }

  /** The editor's remembered state: the item last edited. */
  public static class MasterDetailsState {
    private String myLastEditedConfigurable;

    public String getLastEditedConfigurable() {
      return myLastEditedConfigurable;
    }

    public void setLastEditedConfigurable(String name) {
      myLastEditedConfigurable = name;
    }
  }

  /** A node of the items tree, holding one item's configurable. */
  public static class MyNode extends DefaultMutableTreeNode {
    public MyNode(NamedConfigurable<?> configurable) {
      super(configurable);
    }

    public NamedConfigurable<?> getConfigurable() {
      return (NamedConfigurable<?>)getUserObject();
    }

    public String getDisplayName() {
      NamedConfigurable<?> configurable = getConfigurable();
      return configurable == null ? "" : configurable.getDisplayName();
    }

    public Icon getIcon(boolean expanded) {
      NamedConfigurable<?> configurable = getConfigurable();
      return configurable == null ? null : configurable.getIcon(expanded);
    }

    public boolean isDisplayInBold() {
      return false;
    }
  }

  /** Removes the selected items (when the condition allows it for all of them). */
  public class MyDeleteAction extends AnAction {
    private final Predicate<Object[]> myCondition;

    public MyDeleteAction(Predicate<Object[]> availableCondition) {
      this(null, availableCondition);
    }

    public MyDeleteAction(MasterDetailsComponent component, Predicate<Object[]> availableCondition) {
      super("Delete");
      myCondition = availableCondition;
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
      TreePath[] paths = myTree.getSelectionPaths();
      if (paths == null) return;
      List<Object> nodes = new ArrayList<>();
      for (TreePath path : paths) nodes.add(path.getLastPathComponent());
      // The condition is only checked when the action runs, and a failing check does nothing,
      // while the platform checks it in update to disable the action.
      if (myCondition != null && !myCondition.test(nodes.toArray())) return;
      for (Object o : nodes) {
        MyNode node = (MyNode)o;
        Object item = node.getConfigurable() == null ? null : node.getConfigurable().getEditableObject();
        node.removeFromParent();
        if (item != null) onItemDeleted(item);
      }
      ((DefaultTreeModel)myTree.getModel()).nodeStructureChanged(myRoot);
      showSelected();
    }
  }
}
