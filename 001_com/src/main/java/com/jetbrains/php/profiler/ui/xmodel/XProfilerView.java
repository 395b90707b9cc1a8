/*
 * Shows a profiler snapshot model (XModel) as an editor with four views: a flat execution
 * statistics table of callables, a call tree, and callee and caller trees that follow the current
 * selection. The constructor builds the Swing layout first, then the views bound to the model,
 * then the listeners, the RunnerLayoutUi contents and the tab panels. Selecting a row in the
 * statistics table or the call tree goes through MyListSelectionListener to onCallSelected or
 * onCallableSelected. Those wait 200 ms on a shared Alarm, then multicast the selection to the
 * callees and callers views, which each rebuild their tree model rooted at the selected callable.
 * The column infos render each value relative to snapshot totals through ProfilerUtil and supply
 * the comparators that the row sorters use.
 */
package com.jetbrains.php.profiler.ui.xmodel;

import com.intellij.DynamicBundle;
import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.execution.ui.layout.PlaceInGrid;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.UiDataProvider;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.ui.ColoredTableCellRenderer;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.TableViewSpeedSearch;
import com.intellij.ui.TreeTableSpeedSearch;
import com.intellij.ui.components.JBTabbedPane;
import com.intellij.ui.content.Content;
import com.intellij.ui.table.TableView;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Alarm;
import com.intellij.util.EventDispatcher;
import com.intellij.util.containers.Convertor;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.profiler.ProfilerSnapshotFileEditor;
import com.jetbrains.php.profiler.ProfilerUtil;
import com.jetbrains.php.profiler.ui.ProfilerSimpleLazyNode;
import com.jetbrains.php.profiler.ui.ProfilerTimeMeasurementComboBox;
import com.jetbrains.php.profiler.ui.ProfilerTimeMeasurementUnit;
import com.jetbrains.php.profiler.ui.ProfilerTreeNode;
import com.jetbrains.php.profiler.ui.ProfilerTreeNodeColumnInfo;
import com.jetbrains.php.profiler.ui.ProfilerTreeTableModel;
import com.jetbrains.php.profiler.ui.ProfilerTreeTableView;
import com.jetbrains.php.profiler.ui.TreeTableColumnInfo;
import com.jetbrains.php.profiler.ui.xmodel.callTree.TreeTableRowSorter;
import com.jetbrains.php.profiler.ui.xmodel.presenter.ProfilerNodePresenter;
import com.jetbrains.php.profiler.xdebug.model2.XCall;
import com.jetbrains.php.profiler.xdebug.model2.XCallable;
import com.jetbrains.php.profiler.xdebug.model2.XModel;
import com.jetbrains.php.ui.PhpServerComboBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventListener;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XProfilerView extends ProfilerSnapshotFileEditor
  implements XProfilerViewFacade {
  /**
   * Root component returned by getComponent; built in setupUi, which holds a toolbar row above a
   * vertical split of the two tab panes.
   */
  private JPanel myMainPanel;
  /**
   * Upper half of the split, holding the execution statistics and call tree tabs, whose views
   * drive the selection.
   */
  private JTabbedPane myGlobalViewsTabbedPane;
  /**
   * Lower half of the split, holding the callees and callers tabs, which react to a selection made
   * in the upper views.
   */
  private JTabbedPane myLocalViewsTabbedPane;
  private JPanel myExecutionStatisticsPanel;
  private JPanel myCallTreePanel;
  private JPanel myCalleesPanel;
  private JPanel myCallersPanel;
  private PhpServerComboBox myServerComboBox;
  private ProfilerTimeMeasurementComboBox myProfilerTimeMeasurementComboBox;
  private JButton myRefreshButton;
  /**
   * Shared debouncer for selection events: each new selection cancels whatever request is still
   * pending, whether it came from a call or a callable.
   */
  private final Alarm myAlarm;
  /**
   * Multicasts selections to the callees and callers views, which are registered in create with
   * this editor as their parent disposable.
   */
  private final EventDispatcher<CallSelectedListener> myDispatcher;
  /**
   * Layout holding the four views as pinned contents; created in create with this editor as its
   * parent.
   */
  private RunnerLayoutUi myUi;
  private ExecutionStatisticView myExecutionStatisticsView;
  private CallTreeView myCallTreeView;
  private CalleesTreeView myCalleesTreeView;
  private CallersTreeView myCallersTreeView;
  /**
   * Set at the start of create, before any view is built, because every view constructor reads the
   * model back through getModel.
   */
  private XModel myModel;
  /**
   * Speed-search text for a tree row, taken from the user object of the last node on the path. It
   * reads the table convertor declared below only when convert runs, so that static field is
   * initialized by then. The cast assumes every tree node is a DefaultMutableTreeNode.
   */
  private static final Convertor<TreePath, String> TREE_SPEED_SEARCH_CONVERTOR =
    new Convertor<TreePath, String>() {
      @Override
      public String convert(TreePath o) {
        final DefaultMutableTreeNode node = (DefaultMutableTreeNode)o.getLastPathComponent();
        if (node != null) {
          return TABLE_SPEED_SEARCH_CONVERTOR.convert(node.getUserObject());
        } else {
          return "";
        }
      }
    };
  /**
   * Maps an XCallable or XCall to its presenter search key; any other value, null included, gives
   * an empty string and so never matches a typed prefix.
   */
  private static final Convertor<Object, String> TABLE_SPEED_SEARCH_CONVERTOR = o -> {
    if (o instanceof XCallable) {
      return ProfilerNodePresenter.getSearchKey((XCallable)o);
    } else if (o instanceof XCall) {
      return ProfilerNodePresenter.getSearchKey((XCall)o);
    } else {
      return "";
    }
  };
  /**
   * Orders callables by search key with String.compareTo, which is case-sensitive. The flat
   * callable column and both tree callable columns share it, so sorting by name agrees across
   * views.
   */
  private static final Comparator<XCallable> TABLE_CALLABLE_SEARCH_KEY_COMPARATOR = (o1, o2) -> {
    String o1key = ProfilerNodePresenter.getSearchKey(o1);
    String o2key = ProfilerNodePresenter.getSearchKey(o2);
    return o1key.compareTo(o2key);
  };
  /**
   * Content ids under which the four views are registered in myUi.
   */
  private static final String EXECUTION_STATISTICS_CONTENT = "ExecutionStatisticsContent";
  private static final String CALL_TREE_CONTENT = "CallTreeContent";
  private static final String CALLEES_TREE_CONTENT = "CalleesContent";
  private static final String CALLERS_TREE_CONTENT = "CallersContent";

  /**
   * The order matters: setupUi creates the combo boxes, button and panels that later steps use.
   * The Alarm and dispatcher must exist before create registers listeners on them. buildContents
   * and buildUi need the views that create builds.
   */
  public XProfilerView(@NotNull Project project, @NotNull VirtualFile file, @NotNull XModel model) {
    super(project, file);
    setupUi();
    myAlarm = new Alarm();
    myDispatcher = EventDispatcher.create(CallSelectedListener.class);
    create(project, model);

    // Both listeners get this editor as facade; the refresh listener also keeps the model, project
    // and file it was opened with.
    myProfilerTimeMeasurementComboBox.addActionListener(new XProfilerViewTimeUnitListener(this));
    myRefreshButton.addActionListener(new XProfilerViewRefreshListener(this, model, project, file));

    buildContents();
    buildUi();

    installPopups();
  }

  /**
   * Assigns the model before building any view, because each view constructor reads the model
   * through this facade. Only the callees and callers views subscribe to the dispatcher; the
   * statistics table and call tree are the sources of selection events.
   */
  public void create(@NotNull Project project, @NotNull XModel model) {
    myModel = model;
    myUi = RunnerLayoutUi.Factory.getInstance(project).create("", "", "", this);
    myExecutionStatisticsView = new ExecutionStatisticView(this);
    myCallTreeView = new CallTreeView(this);
    myCalleesTreeView = new CalleesTreeView(this);
    myCallersTreeView = new CallersTreeView(this);
    myDispatcher.addListener(myCalleesTreeView, this);
    myDispatcher.addListener(myCallersTreeView, this);
    // Each listener keeps its own table, so a selection is read from the view where it happened.
    myExecutionStatisticsView.getSelectionModel().addListSelectionListener(new MyListSelectionListener(myExecutionStatisticsView));
    myCallTreeView.getSelectionModel().addListSelectionListener(new MyListSelectionListener(myCallTreeView));
  }

  /**
   * The time renderers ask the facade for the time unit on every paint, so repainting all four
   * views is enough to show values in a newly chosen unit.
   */
  final void repaintViews() {
    myExecutionStatisticsView.repaint();
    myCallTreeView.repaint();
    myCalleesTreeView.repaint();
    myCallersTreeView.repaint();
  }

  /**
   * Registers each view, wrapped in a scroll pane, as a pinned content that cannot be closed.
   * Statistics and call tree go in the left grid cell, callees and callers in the bottom cell.
   */
  private void buildContents() {
    Content content = myUi.createContent(
      EXECUTION_STATISTICS_CONTENT, ScrollPaneFactory.createScrollPane(myExecutionStatisticsView),
      PhpBundle.message("execution.statistics"), null, null);
    content.setCloseable(false);
    content.setPinned(true);
    myUi.addContent(content, 0, PlaceInGrid.left, false);
    content = myUi.createContent(
      CALL_TREE_CONTENT, ScrollPaneFactory.createScrollPane(myCallTreeView),
      PhpBundle.message("call.tree"), null, null);
    content.setCloseable(false);
    content.setPinned(true);
    myUi.addContent(content, 0, PlaceInGrid.left, false);
    content = myUi.createContent(
      CALLEES_TREE_CONTENT, ScrollPaneFactory.createScrollPane(myCalleesTreeView),
      PhpBundle.message("callees"), null, null);
    content.setCloseable(false);
    content.setPinned(true);
    myUi.addContent(content, 0, PlaceInGrid.bottom, false);
    content = myUi.createContent(
      CALLERS_TREE_CONTENT, ScrollPaneFactory.createScrollPane(myCallersTreeView),
      PhpBundle.message("callers"), null, null);
    content.setCloseable(false);
    content.setPinned(true);
    myUi.addContent(content, 0, PlaceInGrid.bottom, false);
  }

  /**
   * Fills the server combo for this project and puts each view in a new scroll pane in the centre
   * of its tab panel.
   */
  private void buildUi() {
    myServerComboBox.reset(getProject());
    myExecutionStatisticsPanel.add(ScrollPaneFactory.createScrollPane(myExecutionStatisticsView), BorderLayout.CENTER);
    myCallTreePanel.add(ScrollPaneFactory.createScrollPane(myCallTreeView), BorderLayout.CENTER);
    myCalleesPanel.add(ScrollPaneFactory.createScrollPane(myCalleesTreeView), BorderLayout.CENTER);
    myCallersPanel.add(ScrollPaneFactory.createScrollPane(myCallersTreeView), BorderLayout.CENTER);
  }

  /**
   * Every view gets the same popup action group; the place name tells the actions which view
   * raised the popup.
   */
  private void installPopups() {
    PopupHandler
      .installPopupMenu(myExecutionStatisticsView, "ProfilerPopupActions", "ExecutionStatisticsViewPopup");
    PopupHandler.installPopupMenu(myCallTreeView, "ProfilerPopupActions", "CallTreeViewPopup");
    PopupHandler.installPopupMenu(myCalleesTreeView, "ProfilerPopupActions", "CalleesTreeViewPopup");
    PopupHandler.installPopupMenu(myCallersTreeView, "ProfilerPopupActions", "CallersTreeViewPopup");
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return myMainPanel;
  }

  @Nullable
  @Override
  public JComponent getPreferredFocusedComponent() {
    // The statistics table takes focus first, so keyboard speed search works on it as soon as the
    // editor opens.
    return myExecutionStatisticsView;
  }

  @NotNull
  @Override
  public XModel getModel() {
    return myModel;
  }

  @Override
  public PhpServer getServer() {
    return myServerComboBox.getSelectedServer();
  }

  @NotNull
  @Override
  public ProfilerTimeMeasurementUnit getTimeMeasurementUnit() {
    return myProfilerTimeMeasurementComboBox.getTimeMeasurementUnit();
  }

  /**
   * Null call gives null; otherwise the call is resolved through its callable by the overload
   * below.
   */
  @Nullable
  public static PsiElement findElement(@NotNull final XProfilerViewFacade viewFacade, final @Nullable XCall call) {
    if (call == null) {
      return null;
    }
    return findElement(viewFacade, call.getCallable());
  }

  /**
   * Null callable gives null. Otherwise the presenter resolves the callable to a PSI element,
   * using a file locator built from this facade.
   */
  public static PsiElement findElement(@NotNull final XProfilerViewFacade viewFacade, final @Nullable XCallable call) {
    if (call == null) {
      return null;
    }
    final Project project = viewFacade.getProject();
    return ProfilerNodePresenter.findElement(
      project, ProfilerUtil.createFileLocator(viewFacade), call
    );
  }

  /**
   * Reads column 0 of the model row behind the selected view row. convertRowIndexToModel is needed
   * because sorting reorders the view. Example: with view row 2 shown as model row 7, model row 7
   * is read. No selection (-1), a value that is not an XCallable, or an out-of-range index (for
   * example a selection left over from a replaced model) all give null.
   */
  private static XCallable getSelectedCallable(JTable table) {
    final int row = table.getSelectedRow();
    if (row > -1) {
      try {
        Object value = table.getModel().getValueAt(table.convertRowIndexToModel(row), 0);
        if (!(value instanceof XCallable)) {
          return null;
        }
        return (XCallable)value;
      }
      catch (IndexOutOfBoundsException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Same lookup as getSelectedCallable but for XCall values; the same three cases give null.
   */
  private static @Nullable XCall getSelectedCall(@NotNull JTable table) {
    final int row = table.getSelectedRow();
    if (row > -1) {
      try {
        Object value = table.getModel().getValueAt(table.convertRowIndexToModel(row), 0);
        if (!(value instanceof XCall)) {
          return null;
        }
        return (XCall)value;
      }
      catch (IndexOutOfBoundsException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Delivers the call after 200 ms of quiet. Example: selections at 0 ms and 150 ms cancel the
   * first request, and only the second reaches the listeners, at 350 ms. ModalityState.current()
   * lets the request run under the modality in effect when it was scheduled.
   */
  public void onCallSelected(@NotNull XCall call) {
    myAlarm.cancelAllRequests();
    myAlarm.addRequest(() -> {
      myDispatcher.getMulticaster().onCallSelected(call);
    }, 200, ModalityState.current());
  }

  /**
   * Shares the Alarm with onCallSelected, so a callable selection also cancels a pending call
   * selection; the latest request always wins.
   */
  public void onCallableSelected(@NotNull XCallable call) {
    myAlarm.cancelAllRequests();
    myAlarm.addRequest(() -> {
      myDispatcher.getMulticaster().onCallableSelected(call);
    }, 200, ModalityState.current());
  }

  /**
   * Builds the whole component tree by hand on GridLayoutManager: row 0 is the toolbar, row 1 a
   * split pane with the two tab panes. Tab titles and labels come straight from the PhpBundle
   * resource bundle.
   */
  private void setupUi() {
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JSplitPane splitPane1 = new JSplitPane();
    splitPane1.setContinuousLayout(true);
    splitPane1.setDoubleBuffered(true);
    splitPane1.setOneTouchExpandable(false);
    // Orientation 0 is JSplitPane.VERTICAL_SPLIT, so the "left" component set below is the top
    // half and the "right" one the bottom half.
    splitPane1.setOrientation(0);
    // Weight 0.5 splits extra height evenly when the editor is resized.
    splitPane1.setResizeWeight(0.5);
    myMainPanel.add(splitPane1,
                    new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                        GridConstraints.SIZEPOLICY_WANT_GROW, null,
                                        new Dimension(200, 200), null, 0, false));
    splitPane1.setBorder(
      BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null,
                                       TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
                                       null));
    myGlobalViewsTabbedPane = new JBTabbedPane();
    splitPane1.setLeftComponent(myGlobalViewsTabbedPane);
    myExecutionStatisticsPanel = new JPanel();
    myExecutionStatisticsPanel.setLayout(new BorderLayout(0, 0));
    myGlobalViewsTabbedPane.addTab(DynamicBundle.getBundle("messages/PhpBundle", XProfilerView.class)
                                     .getString("profiler.view.execution.statistics.title"),
                                   null, myExecutionStatisticsPanel, null);
    myCallTreePanel = new JPanel();
    myCallTreePanel.setLayout(new BorderLayout(0, 0));
    myGlobalViewsTabbedPane.addTab(DynamicBundle.getBundle("messages/PhpBundle", XProfilerView.class)
                                     .getString("profiler.view.call.tree.title"),
                                   null, myCallTreePanel, null);
    myLocalViewsTabbedPane = new JBTabbedPane();
    splitPane1.setRightComponent(myLocalViewsTabbedPane);
    myCalleesPanel = new JPanel();
    myCalleesPanel.setLayout(new BorderLayout(0, 0));
    myLocalViewsTabbedPane.addTab(DynamicBundle.getBundle("messages/PhpBundle", XProfilerView.class)
                                    .getString("profiler.view.callees.title"),
                                  null, myCalleesPanel, null);
    myCallersPanel = new JPanel();
    myCallersPanel.setLayout(new BorderLayout(0, 0));
    myLocalViewsTabbedPane.addTab(DynamicBundle.getBundle("messages/PhpBundle", XProfilerView.class)
                                    .getString("profiler.view.callers.title"),
                                  null, myCallersPanel, null);
    final JPanel panel1 = new JPanel();
    // Four toolbar columns: 0 server, 1 time unit, 2 refresh button, 3 a spacer that takes the
    // spare width so the controls stay packed on the left.
    panel1.setLayout(new GridLayoutManager(1, 4, new Insets(10, 10, 0, 0), -1, -1, false, false));
    myMainPanel.add(panel1,
                    new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                        GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null,
                                        null, 0, false));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(panel2,
               new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                   GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                   GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null,
                                   0, false));
    myServerComboBox = new PhpServerComboBox();
    panel2.add(myServerComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                                                     GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                                     GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null,
                                                     null, null, 0, false));
    final JLabel label1 = new JLabel();
    // Bundle strings may carry an '&' mnemonic marker, which loadLabelText strips and turns into a
    // mnemonic.
    loadLabelText(label1, DynamicBundle.getBundle("messages/PhpBundle", XProfilerView.class)
      .getString("RunConfigurationEditor.server"));
    panel2.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                           GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                                           false));
    final Spacer spacer1 = new Spacer();
    panel1.add(spacer1,
               new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                   GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0,
                                   false));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(panel3,
               new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                   GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                   GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null,
                                   0, false));
    final JLabel label2 = new JLabel();
    loadLabelText(label2, DynamicBundle.getBundle("messages/PhpBundle", XProfilerView.class).getString("profiler.label.time"));
    panel3.add(label2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                           GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
                                           false));
    myProfilerTimeMeasurementComboBox = new ProfilerTimeMeasurementComboBox();
    panel3.add(myProfilerTimeMeasurementComboBox,
               new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                                   GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                   GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0,
                                   false));
    final JPanel panel4 = new JPanel();
    panel4.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(panel4,
               new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                   GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK,
                                   GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null,
                                   0, false));
    myRefreshButton = new JButton();
    loadButtonText(myRefreshButton, DynamicBundle.getBundle("messages/PhpBundle", XProfilerView.class)
      .getString("profiler.button.refresh"));
    panel4.add(myRefreshButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                    GridConstraints.SIZEPOLICY_FIXED, null,
                                                    null, null, 0, false));
    // Links the label to the combo, so the label's mnemonic moves focus to the server combo.
    label1.setLabelFor(myServerComboBox);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  /**
   * Removes '&' markers from str and uses the first marked character as the label's mnemonic. "&&"
   * gives a literal '&', and a trailing lone '&' is dropped. Example: "&Server:" shows "Server:"
   * with mnemonic 'S' at index 0. "A&&B" shows "A&B" with no mnemonic. Later markers only lose
   * their '&'.
   */
  private void loadLabelText(final JLabel litera, String str) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < str.length(); i++) {
      if (str.charAt(i) == '&') {
        i++;
        // A lone '&' at the end has no character to mark, so it is dropped and the loop ends.
        if (i == str.length()) { break; }
        if (!haveMnemonic && str.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = str.charAt(i);
          // The index is taken before the character is appended, so it points at the mnemonic's
          // position in the stripped text.
          mnemonicIndex = result.length();
        }
      }
      result.append(str.charAt(i));
    }
    litera.setText(result.toString());
    if (haveMnemonic) {
      litera.setDisplayedMnemonic(mnemonic);
      litera.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  /**
   * Same parsing as loadLabelText for a button, using setMnemonic so the key triggers the button.
   * Example: "&Refresh" shows "Refresh" with mnemonic 'R' at index 0.
   */
  private void loadButtonText(final AbstractButton button, String str) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < str.length(); i++) {
      if (str.charAt(i) == '&') {
        i++;
        if (i == str.length()) { break; }
        if (!haveMnemonic && str.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = str.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(str.charAt(i));
    }
    button.setText(result.toString());
    if (haveMnemonic) {
      button.setMnemonic(mnemonic);
      button.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  /**
   * Contract that lets the dispatcher multicast both kinds of selection to the callees and callers
   * views.
   */
  private interface CallSelectedListener extends EventListener {
    void onCallSelected(@NotNull XCall call);

    void onCallableSelected(@NotNull XCallable call);
  }

  /**
   * Flat sortable table with one row per callable in the model storage. The callables are copied
   * into a new list when the view is created. Selection is single-row, and the initial sort key is
   * column 1, cumulative time, descending, so the costliest callables come first.
   */
  public static class ExecutionStatisticView extends TableView<XCallable> implements UiDataProvider {
    @NotNull
    final XProfilerViewFacade myProfilerViewFacade;

    public ExecutionStatisticView(@NotNull XProfilerViewFacade profilerViewFacade) {
      super(new ListTableModel<>(createColumns(profilerViewFacade),
                                 new ArrayList<>(profilerViewFacade.getModel().myXModelStorage.myCallables.getValues()), 0));
      myProfilerViewFacade = profilerViewFacade;
      getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      getRowSorter().setSortKeys(List.of(new RowSorter.SortKey(1, SortOrder.DESCENDING)));
      // Cells whose column class is XCallable, the callable column, are painted by the presenter
      // through MyTableCellRenderer.
      setDefaultRenderer(XCallable.class, new MyTableCellRenderer());
      // Typing over the table matches the same presenter search key that the name column sorts by.
      final TableViewSpeedSearch<XCallable> search = new TableViewSpeedSearch<XCallable>(this, null) {
        @Override
        protected @Nullable String getItemText(@NotNull XCallable element) {
          return ProfilerNodePresenter.getSearchKey(element);
        }
      };
      search.setupListeners();
    }

    /**
     * Base order is callable, cumulative time, own time, invocation count. With memory data, each
     * memory column is inserted at size - 1 so count stays last. Trace: size 4 puts cumulative
     * memory at index 3; size 5 then puts own memory at index 4, giving callable, time, own time,
     * memory, own memory, count.
     */
    private static ColumnInfo @NotNull [] createColumns(@NotNull XProfilerViewFacade profilerViewFacade) {
      final List<ColumnInfo> columns = new ArrayList<ColumnInfo>(Arrays.asList(new ColumnInfo[]{
        new CallableTableColumnInfo(),
        new SummaryCumulativeTimeTableColumnInfo(profilerViewFacade),
        new SummaryOwnTimeTableColumnInfo(profilerViewFacade),
        new SummaryInvocationCountTableColumnInfo(profilerViewFacade.getModel())
      }));
      if (profilerViewFacade.getModel().myXModelStorage.isWithMemory()) {
        columns.add(columns.size() - 1, new SummaryCumulativeMemoryTableColumnInfo(profilerViewFacade));
        columns.add(columns.size() - 1, new SummaryOwnMemoryTableColumnInfo(profilerViewFacade));
      }
      return columns.toArray(ColumnInfo.EMPTY_ARRAY);
    }

    /**
     * The selection is captured when the snapshot is taken; resolving it to PSI is deferred until
     * something asks for PSI_ELEMENT.
     */
    @Override
    public void uiDataSnapshot(@NotNull DataSink sink) {
      final XCallable selection = getSelectedObject();
      sink.lazy(
        CommonDataKeys.PSI_ELEMENT,
        () -> findElement(myProfilerViewFacade, selection)
      );
    }

    /**
     * Fits each column whose info reports a width of -1 or more. The width is the larger of the
     * content width and the header's preferred width, plus 20 px padding, used as both maximum and
     * preferred width. Example: content 80 and header 95 give 115. Columns whose info reports a
     * negative width keep their current sizing.
     */
    public void updateColumnSizes() {
      JTableHeader header = getTableHeader();
      TableCellRenderer headerRenderer = header == null ? null : header.getDefaultRenderer();
      ColumnInfo[] columns = getListTableModel().getColumnInfos();

      for (int i = 0; i < columns.length; i++) {
        // Assumes view column i is still the column at info index i.
        TableColumn column = this.getColumnModel().getColumn(i);
        Component component =
          headerRenderer == null ? null : headerRenderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, 0, 0);
        Dimension headerSize = component == null ? new Dimension(0, 0) : component.getPreferredSize();

        ColumnInfo columnInfo = columns[i];
        int width = columnInfo.getWidth(this);
        if (width > -1) {
          width = Math.max(width, headerSize.width) + 20;
          column.setMaxWidth(width);
          column.setPreferredWidth(width);
        }
      }
    }
  }

  /**
   * Name column: the value is the callable itself, and its column class routes painting to the
   * table's XCallable default renderer.
   */
  private static class CallableTableColumnInfo extends ColumnInfo<XCallable, XCallable> {
    CallableTableColumnInfo() {
      super(PhpBundle.message("profiler.column.invocation.callable"));
    }

    @Override
    public XCallable valueOf(XCallable entry) {
      return entry;
    }

    @Override
    public Class getColumnClass() {
      return XCallable.class;
    }

    @Override
    public Comparator<XCallable> getComparator() {
      return TABLE_CALLABLE_SEARCH_KEY_COMPARATOR;
    }
  }

  /**
   * Invocation count shown relative to the snapshot's total number of calls; the value is the
   * callable and the renderer looks the count up.
   */
  private static class SummaryInvocationCountTableColumnInfo extends ColumnInfo<XCallable, XCallable> {
    @NotNull
    private final XModel myModel;
    @NotNull
    private final ColoredTableCellRenderer myRenderer;

    SummaryInvocationCountTableColumnInfo(@NotNull XModel model) {
      super(PhpBundle.message("profiler.column.invocation.count.title"));
      myModel = model;
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(@NotNull JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
          if (value instanceof XCallable) {
            long time = myModel.getInvocationCount((XCallable)value);
            ProfilerUtil.renderRelation(
              time,
              myModel.myXModelStatistics.getSnapshotSummaryData().getNumberOfCalls(),
              this
            );
          }
        }
      };
    }

    @Override
    public XCallable valueOf(XCallable entry) {
      return entry;
    }

    @Override
    public Comparator<XCallable> getComparator() {
      // Compares the difference of the two invocation counts, narrowed to int.
      return (o1, o2) -> (int)(myModel.getInvocationCount(o1) - myModel.getInvocationCount(o2));
    }

    @Override
    public TableCellRenderer getRenderer(XCallable callable) {
      return myRenderer;
    }

    /**
     * Sizes the column by rendering the callable that the model reports as having the largest
     * invocation count.
     */
    @Override
    public int getWidth(JTable table) {
      final XCallable maxSummaryInvocationCount = myModel.getMaxSummaryInvocationCount();
      final SimpleColoredComponent c =
        (SimpleColoredComponent)myRenderer.getTableCellRendererComponent(table, maxSummaryInvocationCount, false, false, 0, 0);
      return (int)c.getPreferredSize().getWidth();
    }
  }

  /**
   * Own time relative to the snapshot's summary time, in the unit currently chosen in the combo.
   * The renderer also handles an XCall value by using that call's own time.
   */
  private static class SummaryOwnTimeTableColumnInfo extends ColumnInfo<XCallable, XCallable> {
    @NotNull
    private final XModel myModel;
    @NotNull
    private final ColoredTableCellRenderer myRenderer;

    SummaryOwnTimeTableColumnInfo(@NotNull XProfilerViewFacade viewFacade) {
      super(PhpBundle.message("profiler.column.own.time.title"));
      final XModel model = viewFacade.getModel();
      myModel = model;
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(@NotNull JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
          if (value instanceof XCallable) {
            ProfilerUtil.renderRelation(
              model.getOwnTime((XCallable)value),
              model.myXModelStatistics.getSnapshotSummaryData().getSummaryTime(),
              viewFacade.getTimeMeasurementUnit(), this
            );
          } else if (value instanceof XCall) {
            ProfilerUtil.renderRelation(
              ((XCall)value).getOwnTime(),
              model.myXModelStatistics.getSnapshotSummaryData().getSummaryTime(),
              viewFacade.getTimeMeasurementUnit(), this
            );
          }
        }
      };
    }

    @Override
    public XCallable valueOf(XCallable entry) {
      return entry;
    }

    @Override
    public Comparator<XCallable> getComparator() {
      // Sorts by the model's own time for each callable.
      return Comparator.comparingLong(o -> myModel.getOwnTime(o));
    }

    @Override
    public TableCellRenderer getRenderer(XCallable callable) {
      return myRenderer;
    }

    /**
     * Sizes the column by rendering the callable that the model reports as having the largest own
     * time.
     */
    @Override
    public int getWidth(JTable table) {
      final XCallable maxSummaryOwnTime = myModel.getMaxOwnTime();
      final SimpleColoredComponent c = (SimpleColoredComponent)myRenderer.getTableCellRendererComponent(table, maxSummaryOwnTime, false, false, 0, 0);
      return (int)c.getPreferredSize().getWidth();
    }
  }

  /**
   * Cumulative time relative to the model's total cumulative time, in the chosen unit. The
   * renderer reads the per-callable value from the statistics map, while the comparator asks the
   * model.
   */
  private static class SummaryCumulativeTimeTableColumnInfo extends ColumnInfo<XCallable, XCallable> {
    @NotNull
    private final XModel myModel;
    @NotNull
    private final Comparator<XCallable> myComparator;
    @NotNull
    private final ColoredTableCellRenderer myRenderer;

    SummaryCumulativeTimeTableColumnInfo(@NotNull XProfilerViewFacade viewFacade) {
      super(PhpBundle.message("profiler.column.time.title"));
      myModel = viewFacade.getModel();
      // Math.signum reduces the long difference to -1, 0 or 1 before the int cast. Example: 500 vs
      // 200 gives signum(300) = 1, so the first sorts after the second.
      myComparator = (o1, o2) -> (int)Math.signum(myModel.getCumulativeTime(o1) - myModel.getCumulativeTime(o2));
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(@NotNull JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
          if (value instanceof XCallable) {
            ProfilerUtil.renderRelation(
              myModel.myXModelStatistics.getStatisticsMap().get((XCallable)value).getCumulativeTime(),
              myModel.getCumulativeTime(),
              viewFacade.getTimeMeasurementUnit(), this
            );
          }
        }
      };
    }

    @Override
    public XCallable valueOf(XCallable callable) {
      return callable;
    }

    @NotNull
    @Override
    public Comparator<XCallable> getComparator() {
      return myComparator;
    }

    @Override
    public TableCellRenderer getRenderer(XCallable callable) {
      return myRenderer;
    }

    /**
     * Sizes the column by rendering the callable that the model reports as having the largest
     * cumulative time.
     */
    @Override
    public int getWidth(JTable table) {
      final XCallable maxSummaryTime = myModel.getMaxSummaryCumulativeTime();
      final SimpleColoredComponent c = (SimpleColoredComponent)myRenderer.getTableCellRendererComponent(table, maxSummaryTime, false, false, 0, 0);
      return (int)c.getPreferredSize().getWidth();
    }
  }

  /**
   * Cumulative memory per callable, read from the statistics map and rendered as an absolute
   * amount, not as a share of a total.
   */
  private static class SummaryCumulativeMemoryTableColumnInfo extends ColumnInfo<XCallable, XCallable> {
    @NotNull
    private final XModel myModel;
    @NotNull
    private final Comparator<XCallable> myComparator;
    @NotNull
    private final ColoredTableCellRenderer myRenderer;

    SummaryCumulativeMemoryTableColumnInfo(@NotNull XProfilerViewFacade viewFacade) {
      super(PhpBundle.message("profiler.column.memory.title"));
      myModel = viewFacade.getModel();
      myComparator = Comparator.comparingLong(myModel::getCumulativeMemory);
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(@NotNull JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
          if (value instanceof XCallable) {
            ProfilerUtil.renderMemoryData(
              myModel.myXModelStatistics.getStatisticsMap().get((XCallable)value).getCumulativeMemory(),
              this
            );
          }
        }
      };
    }

    @Override
    public XCallable valueOf(XCallable callable) {
      return callable;
    }

    @NotNull
    @Override
    public Comparator<XCallable> getComparator() {
      return myComparator;
    }

    @Override
    public TableCellRenderer getRenderer(XCallable callable) {
      return myRenderer;
    }

    @Override
    public int getWidth(JTable table) {
      final XCallable maxSummaryCumulativeMemory = myModel.getMaxSummaryCumulativeMemory();
      final SimpleColoredComponent c =
        (SimpleColoredComponent)myRenderer.getTableCellRendererComponent(table, maxSummaryCumulativeMemory, false, false, 0, 0);
      return (int)c.getPreferredSize().getWidth();
    }
  }

  /**
   * Own memory per callable, read from the statistics map and rendered as an absolute amount;
   * added only when the storage has memory data.
   */
  private static class SummaryOwnMemoryTableColumnInfo extends ColumnInfo<XCallable, XCallable> {
    @NotNull
    private final XModel myModel;
    @NotNull
    private final Comparator<XCallable> myComparator;
    @NotNull
    private final ColoredTableCellRenderer myRenderer;

    SummaryOwnMemoryTableColumnInfo(@NotNull XProfilerViewFacade viewFacade) {
      super(PhpBundle.message("profiler.column.own.memory.title"));
      myModel = viewFacade.getModel();
      myComparator = Comparator.comparingLong(myModel::getOwnMemory);
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(@NotNull JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
          if (value instanceof XCallable) {
            ProfilerUtil.renderMemoryData(
              myModel.myXModelStatistics.getStatisticsMap().get((XCallable)value).getOwnMemory(),
              this
            );
          }
        }
      };
    }

    @Override
    public XCallable valueOf(XCallable callable) {
      return callable;
    }

    @NotNull
    @Override
    public Comparator<XCallable> getComparator() {
      return myComparator;
    }

    @Override
    public TableCellRenderer getRenderer(XCallable callable) {
      return myRenderer;
    }

    /**
     * Sizes the column by rendering the callable returned by getMaxSummaryCumulativeMemory.
     */
    @Override
    public int getWidth(JTable table) {
      final XCallable maxSummaryMemory = myModel.getMaxSummaryCumulativeMemory();
      final SimpleColoredComponent c =
        (SimpleColoredComponent)myRenderer.getTableCellRendererComponent(table, maxSummaryMemory, false, false, 0, 0);
      return (int)c.getPreferredSize().getWidth();
    }
  }

  /**
   * Tree table whose sorting comes from its column infos. The automatic row sorter is turned off
   * and a TreeTableRowSorter gets the comparator of each column that has one; columns without one
   * keep the sorter's default ordering.
   */
  public static class XProfilerTreeTableView extends ProfilerTreeTableView {
    public XProfilerTreeTableView(@NotNull XProfilerTreeTableModel treeTableModel) {
      super(treeTableModel);
      setAutoCreateRowSorter(false);
      final TreeTableRowSorter rowSorter = new TreeTableRowSorter(this);
      for (int i = 0; i < getSortableTreeTableModel().getColumnCount(); i++) {
        final Comparator comparator = getSortableTreeTableModel().getComparator(i);
        if (comparator != null) {
          rowSorter.setComparator(i, comparator);
        }
      }
      setRowSorter(rowSorter);
    }

    public XProfilerTreeTableModel getSortableTreeTableModel() {
      return (XProfilerTreeTableModel)getTableModel();
    }

    /**
     * Reloads through the sortable model this view was created with.
     */
    public void reload() {
      getSortableTreeTableModel().reload();
    }
  }

  /**
   * Call tree of the whole snapshot under one synthetic root call.
   */
  public static class CallTreeView extends XProfilerTreeTableView implements UiDataProvider {
    @NotNull
    protected final XProfilerViewFacade myProfilerViewFacade;

    public CallTreeView(@NotNull XProfilerViewFacade profilerViewFacade) {
      this(new CallTreeTableModel(profilerViewFacade,
                                  new CallTreeNode(createAllScriptsNodeWithAllTreeRoots(profilerViewFacade), profilerViewFacade)),
           profilerViewFacade);
    }

    /**
     * The root is a call of CALLABLE_ROOT whose children are all the storage's tree roots and
     * whose cumulative time is the model total. That makes the root's time column read 100% and
     * places every top-level script under one expandable node.
     */
    private static XCall createAllScriptsNodeWithAllTreeRoots(@NotNull XProfilerViewFacade profilerViewFacade) {
      return new XCall.Builder()
        .setFunction(XCallable.CALLABLE_ROOT)
        .addChildren(profilerViewFacade.getModel().myXModelStorage.getTreeRoots())
        .setCumulativeTime(profilerViewFacade.getModel().getCumulativeTime())
        .build(profilerViewFacade.getModel().myXModelStorage);
    }

    protected CallTreeView(@NotNull CallTreeTableModel treeTableModel, @NotNull XProfilerViewFacade profilerViewFacade) {
      super(treeTableModel);
      myProfilerViewFacade = profilerViewFacade;
      onModelUpdated();
      // Speed search matches each call's search key through the tree convertor.
      TreeTableSpeedSearch.installOn(this, TREE_SPEED_SEARCH_CONVERTOR);
    }

    @Override
    public void uiDataSnapshot(@NotNull DataSink sink) {
      // The selection is read now and resolved to PSI only when PSI_ELEMENT is requested.
      final XCall call = getSelectedCall(this);
      sink.lazy(
        CommonDataKeys.PSI_ELEMENT,
        () -> findElement(myProfilerViewFacade, call)
      );
    }
  }

  /**
   * Hands each column's comparator to the row sorter; a column info without a comparator gives
   * null here.
   */
  public static class XProfilerTreeTableModel extends ProfilerTreeTableModel {
    public XProfilerTreeTableModel(@NotNull TreeNode root, ColumnInfo[] info) {
      super(root, info);
    }

    @Nullable
    @Override
    protected Comparator getComparator(int column) {
      return getColumnInfos()[column].getComparator();
    }
  }

  /**
   * Columns: call name, cumulative time and invocation count. The comparators read the node's
   * XCall, and a node without a call sorts as Long.MIN_VALUE, so it comes first in ascending
   * order.
   */
  private final static class CallTreeTableModel extends XProfilerTreeTableModel {
    private CallTreeTableModel(@NotNull XProfilerViewFacade profilerViewFacade, TreeNode root) {
      super(root, new ColumnInfo[]{
        new CallTreeTableColumnInfo(),
        new SummaryTimeTreeTableColumnInfo<XCall>(profilerViewFacade, Comparator.comparingLong(o -> {
          final XCall call = o.getObject();
          return call != null ? call.getCumulativeTime() : Long.MIN_VALUE;
        })),
        new SummaryInvocationCountTreeTableColumnInfo<XCall>(profilerViewFacade, Comparator.comparingLong(o -> {
          final XCall call = o.getObject();
          return call != null ? call.getInvocationCount() : Long.MIN_VALUE;
        }))
      });
    }
  }

  /**
   * Columns: callable name, and the model-wide cumulative time and invocation count of each node's
   * callable, so sorting matches the numbers shown.
   */
  private final static class CalleesTreeTableModel extends XProfilerTreeTableModel {
    private CalleesTreeTableModel(@NotNull XProfilerViewFacade profilerViewFacade, TreeNode root) {
      super(root, new ColumnInfo[]{
        new CallableTreeTableColumnInfo(),
        new SummaryTimeTreeTableColumnInfo<XCallable>(profilerViewFacade, Comparator.comparingLong(o -> {
          return profilerViewFacade.getModel().getCumulativeTime(o.getObject());
        })),
        new SummaryInvocationCountTreeTableColumnInfo<XCallable>(profilerViewFacade, Comparator.comparingLong(o -> {
          return profilerViewFacade.getModel().getInvocationCount(o.getObject());
        }))
      });
    }
  }

  /**
   * Sorts calls by the search key of their callables, so calls of the same function sort together.
   */
  private final static class CallTreeTableColumnInfo extends TreeTableColumnInfo<XCall> {
    private CallTreeTableColumnInfo() {
      super(PhpBundle.message("profiler.column.invocation.callable"));
    }

    @Override
    public Comparator<XCall> getAspectComparator() {
      return (e1, e2) -> TABLE_CALLABLE_SEARCH_KEY_COMPARATOR.compare(e1.getCallable(), e2.getCallable());
    }
  }

  /**
   * Sorts callables by search key, the same ordering as the flat name column.
   */
  private final static class CallableTreeTableColumnInfo extends TreeTableColumnInfo<XCallable> {
    private CallableTreeTableColumnInfo() {
      super(PhpBundle.message("profiler.column.invocation.callable"));
    }

    @Override
    public Comparator<XCallable> getAspectComparator() {
      return TABLE_CALLABLE_SEARCH_KEY_COMPARATOR;
    }
  }

  /**
   * Invocation count column for trees. A call node shows its own count, except the synthetic root,
   * which shows the total number of calls (100%). A callee node shows its callable's model-wide
   * count and stays blank when it has no callable. The width is borrowed from the flat column so
   * the tree and table columns size alike.
   */
  private static final class SummaryInvocationCountTreeTableColumnInfo<E> extends ProfilerTreeNodeColumnInfo<E> {
    @NotNull
    private final XProfilerViewFacade myProfilerViewFacade;
    private final ColoredTableCellRenderer myRenderer;
    @NotNull
    private final SummaryInvocationCountTableColumnInfo myColumnInfo;
    private final Comparator<ProfilerTreeNode<E>> myComparator;

    private SummaryInvocationCountTreeTableColumnInfo(@NotNull XProfilerViewFacade profilerViewFacade,
                                                      Comparator<ProfilerTreeNode<E>> comparator) {
      super(PhpBundle.message("profiler.column.invocation.count.title"));
      myProfilerViewFacade = profilerViewFacade;
      myColumnInfo = new SummaryInvocationCountTableColumnInfo(profilerViewFacade.getModel());
      myComparator = comparator;
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(@NotNull JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
          if (value instanceof CallTreeNode) {
            final XCall call = ((CallTreeNode)value).getCall();
            final long summaryInvocationCount = myProfilerViewFacade.getModel().myXModelStatistics.getSnapshotSummaryData().getNumberOfCalls();
            ProfilerUtil.renderRelation(
              call.getCallable() == XCallable.CALLABLE_ROOT ? summaryInvocationCount : call.getInvocationCount(),
              summaryInvocationCount,
              this
            );
          }
          // CallTreeNode and CalleeTreeNode are unrelated final classes, so at most one of the two
          // branches runs for a given value.
          if (value instanceof CalleeTreeNode) {
            final XCallable call = ((CalleeTreeNode)value).getCaller();
            if (call != null) {
              final long summaryInvocationCount = myProfilerViewFacade.getModel().myXModelStatistics.getSnapshotSummaryData().getNumberOfCalls();
              ProfilerUtil.renderRelation(
                myProfilerViewFacade.getModel().getInvocationCount(call),
                summaryInvocationCount,
                this
              );
            }
          }
        }
      };
    }

    @Nullable
    @Override
    public Comparator<ProfilerTreeNode<E>> getComparator() {
      return myComparator;
    }

    @Override
    public TableCellRenderer getRenderer(@NotNull ProfilerTreeNode<E> treeNode) {
      return myRenderer;
    }

    @Override
    public int getWidth(JTable table) {
      return myColumnInfo.getWidth(table);
    }
  }

  /**
   * Time column for trees. A call node shows the call's cumulative time against the model total,
   * so the synthetic root reads 100%. A callee node shows its callable's model-wide cumulative
   * time against the same total. The width is borrowed from the flat cumulative time column.
   */
  private static final class SummaryTimeTreeTableColumnInfo<E> extends ProfilerTreeNodeColumnInfo<E> {
    @NotNull
    private final XProfilerViewFacade myProfilerViewFacade;
    private final ColoredTableCellRenderer myRenderer;
    private final Comparator<ProfilerTreeNode<E>> myComparator;
    @NotNull
    private final SummaryCumulativeTimeTableColumnInfo myColumnInfo;

    private SummaryTimeTreeTableColumnInfo(@NotNull XProfilerViewFacade profilerViewFacade,
                                           Comparator<ProfilerTreeNode<E>> comparator) {
      super(PhpBundle.message("profiler.column.time.title"));
      myColumnInfo = new SummaryCumulativeTimeTableColumnInfo(profilerViewFacade);
      myProfilerViewFacade = profilerViewFacade;
      myComparator = comparator;
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(@NotNull JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
          if (value instanceof CallTreeNode) {
            final XCall call = ((CallTreeNode)value).getCall();
            final long summaryTime = myProfilerViewFacade.getModel().getCumulativeTime();
            ProfilerUtil.renderRelation(
              call.getCumulativeTime(),
              summaryTime,
              profilerViewFacade.getTimeMeasurementUnit(),
              this
            );
          }
          else if (value instanceof CalleeTreeNode) {
            final XCallable caller = ((CalleeTreeNode)value).getCaller();
            if (caller != null) {
              final long callerSummaryTime = myProfilerViewFacade.getModel().getCumulativeTime(caller);
              final long summaryTime = myProfilerViewFacade.getModel().getCumulativeTime();
              ProfilerUtil.renderRelation(
                callerSummaryTime,
                summaryTime,
                profilerViewFacade.getTimeMeasurementUnit(),
                this
              );
            }
          }
        }
      };
    }

    @Override
    public TableCellRenderer getRenderer(@NotNull ProfilerTreeNode<E> treeNode) {
      return myRenderer;
    }

    @Override
    public int getWidth(JTable table) {
      return myColumnInfo.getWidth(table);
    }

    @Nullable
    @Override
    public Comparator<ProfilerTreeNode<E>> getComparator() {
      return myComparator;
    }
  }

  /**
   * Callee tree that starts at CALLABLE_ROOT and is rebuilt around each callable selected in the
   * upper views.
   */
  public static class CalleesTreeView extends ProfilerTreeTableView implements UiDataProvider, CallSelectedListener {
    @NotNull
    protected final XProfilerViewFacade myProfilerViewFacade;

    public CalleesTreeView(@NotNull XProfilerViewFacade profilerViewFacade) {
      this(
        new CalleesTreeTableModel(profilerViewFacade, new CalleeTreeNode(XCallable.CALLABLE_ROOT, profilerViewFacade)),
        profilerViewFacade
      );
    }

    protected CalleesTreeView(@NotNull CalleesTreeTableModel treeTableModel, @NotNull XProfilerViewFacade profilerViewFacade) {
      super(treeTableModel);
      myProfilerViewFacade = profilerViewFacade;
      onModelUpdated();
      // Speed search matches each callable's search key through the tree convertor.
      TreeTableSpeedSearch.installOn(this, TREE_SPEED_SEARCH_CONVERTOR);
    }

    @Override
    public void uiDataSnapshot(@NotNull DataSink sink) {
      final XCall call = getSelectedCall(this);
      sink.lazy(
        CommonDataKeys.PSI_ELEMENT,
        () -> findElement(myProfilerViewFacade, call)
      );
    }

    /**
     * Only the callable matters here, so the call is reduced to its callable. onModelUpdated then
     * runs again after the rebuild.
     */
    @Override
    public void onCallSelected(@NotNull XCall call) {
      onCallableSelected(call.getCallable());
      onModelUpdated();
    }

    /**
     * Replaces the whole model rather than changing the old tree; the new root is the selected
     * callable, and its callees appear as children.
     */
    @Override
    public void onCallableSelected(@NotNull XCallable callable) {
      setModel(new CalleesTreeTableModel(myProfilerViewFacade, new CalleeTreeNode(callable, myProfilerViewFacade)));
      onModelUpdated();
    }
  }

  /**
   * Caller tree with a single name column, rooted first at CALLABLE_ROOT and rebuilt for each
   * callable selected in the upper views.
   */
  public static class CallersTreeView extends ProfilerTreeTableView implements CallSelectedListener, UiDataProvider {
    @NotNull
    final XModel myModel;
    final XProfilerViewFacade myProfilerViewFacade;

    public CallersTreeView(@NotNull final XProfilerViewFacade facade) {
      super(new CallersTreeTableModel(new CallerTreeNode(XCallable.CALLABLE_ROOT, facade.getModel())));
      myModel = facade.getModel();
      myProfilerViewFacade = facade;
      onModelUpdated();
      TreeTableSpeedSearch.installOn(this, TREE_SPEED_SEARCH_CONVERTOR);
    }

    /**
     * Reduces the selected call to its callable and rebuilds the callers tree for it.
     */
    @Override
    public void onCallSelected(@NotNull XCall call) {
      onCallableSelected(call.getCallable());
    }

    @Override
    public void onCallableSelected(@NotNull XCallable callable) {
      setModel(new CallersTreeTableModel(new CallerTreeNode(callable, myModel)));
      onModelUpdated();
    }

    @Override
    public void uiDataSnapshot(@NotNull DataSink sink) {
      final XCallable callable = getSelectedCallable(this);
      sink.lazy(
        CommonDataKeys.PSI_ELEMENT,
        () -> findElement(myProfilerViewFacade, callable)
      );
    }

    /**
     * Shadows the outer helper for this view. It reads column 0 of the model row behind the
     * selected view row and returns null when no row is selected or the value is not an XCallable.
     */
    private static XCallable getSelectedCallable(@NotNull JTable table) {
      final int row = table.getSelectedRow();
      if (row > -1) {
        final Object value = table.getModel().getValueAt(table.convertRowIndexToModel(row), 0);
        if (value instanceof XCallable) {
          return (XCallable)value;
        }
      }
      return null;
    }
  }

  /**
   * Only the name column, so the callers view has no time or count columns to sort.
   */
  private final static class CallersTreeTableModel extends XProfilerTreeTableModel {
    private CallersTreeTableModel(CallerTreeNode root) {
      super(root, new ColumnInfo[]{
        new CallableTreeTableColumnInfo()
      });
    }
  }

  /**
   * Lets the presenter fill in a callable's text and style; any other value is left empty.
   */
  private final static class MyTableCellRenderer extends ColoredTableCellRenderer {
    @Override
    protected void customizeCellRenderer(@NotNull JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
      if (value instanceof XCallable) {
        ProfilerNodePresenter.computePresentation(this, (XCallable)value);
      }
    }
  }

  /**
   * Tree node for one call. Children are built in appendChildren, one level at a time, from the
   * call's children in the model. The user object is the call itself, so speed search and the
   * call-typed lookups see an XCall.
   */
  private static final class CallTreeNode extends ProfilerSimpleLazyNode<XCall> {
    @NotNull
    private final XCall myCall;
    private final XProfilerViewFacade myFacade;

    CallTreeNode(@NotNull XCall call, XProfilerViewFacade facade) {
      super(call);
      myCall = call;
      myFacade = facade;
    }

    @Override
    protected void appendChildren(@NotNull Collection<MutableTreeNode> children) {
      for (final XCall c : myCall.getChildren(myFacade.getModel())) {
        children.add(new CallTreeNode(c, myFacade));
      }
    }

    @Override
    public Object getUserObject() {
      return myCall;
    }

    @NotNull
    public XCall getCall() {
      return myCall;
    }
  }

  /**
   * Tree node for a callable in the callee tree. Children are the model's callees of that
   * callable, each wrapped in a new node of the same kind; a null callable gets no children.
   */
  private static final class CalleeTreeNode extends ProfilerSimpleLazyNode<XCallable> {
    private final XProfilerViewFacade myFacade;

    CalleeTreeNode(@Nullable XCallable caller, XProfilerViewFacade facade) {
      super(caller);
      myFacade = facade;
    }

    @Override
    protected void appendChildren(@NotNull Collection<MutableTreeNode> children) {
      final XCallable caller = getCaller();
      if (caller != null) {
        // A callable that calls itself lists itself as a callee, so the tree can repeat it at each
        // level as nodes are expanded.
        final Set<XCallable> set = myFacade.getModel().getCallees(caller);
        for (final XCallable c : set) {
          children.add(new CalleeTreeNode(c, myFacade));
        }
      }
    }

    @Nullable
    @Override
    public Object getUserObject() {
      return getCaller();
    }

    @Nullable
    public XCallable getCaller() {
      return getObject();
    }

  }

  /**
   * Tree node for a callable in the caller tree. Children are the model's callers of that
   * callable, each wrapped in a new node of the same kind.
   */
  private static final class CallerTreeNode extends ProfilerSimpleLazyNode<XCallable> {
    XModel myModel;

    CallerTreeNode(@Nullable XCallable callee, XModel model) {
      super(callee);
      myModel = model;
    }

    @Override
    protected void appendChildren(@NotNull Collection<MutableTreeNode> children) {
      final XCallable callee = getCallee();
      final Set<XCallable> set = myModel.getCallers(callee);
      for (final XCallable c : set) {
        children.add(new CallerTreeNode(c, myModel));
      }
    }

    @Nullable
    @Override
    public Object getUserObject() {
      return getCallee();
    }

    @Nullable
    public XCallable getCallee() {
      return getObject();
    }
  }

  /**
   * Turns a finished row selection in one upper view into a debounced selection event. Each value
   * type is forwarded to its own handler.
   */
  private final class MyListSelectionListener implements ListSelectionListener {
    @NotNull
    private final JTable myTable;

    private MyListSelectionListener(@NotNull final JTable table) {
      myTable = table;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
      // Skips the events fired while a selection is still changing, for example during a drag, so
      // only the final row is sent.
      if (!e.getValueIsAdjusting()) {
        final XCall call = getSelectedCall(myTable);
        if (call != null) {
          onCallSelected(call);
        }
        // Both lookups run on every event, and the shared Alarm keeps whichever request is
        // scheduled last.
        final XCallable callable = getSelectedCallable(myTable);
        if (callable != null) {
          onCallableSelected(callable);
        }
      }
    }
  }
}
