/*
 * Shows a profiler snapshot as an editor with four views: a flat table of per-callable totals, a
 * call tree from the program root, and two local trees with the callees and callers of the
 * selected callable. The constructor builds the Swing layout first, then creates the views, then
 * wires the time-unit and refresh listeners and places the views. Selecting a row in the
 * statistics table or the call tree calls onCallableSelected. After 200 ms with no newer
 * selection, it tells both local trees to rebuild around that callable. The cell renderers read
 * totals from the shared ProfilerModelWrapper and the unit from the time combo box each time they
 * paint.
 */
package com.jetbrains.php.profiler.ui;

import com.intellij.DynamicBundle;
import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.execution.ui.layout.PlaceInGrid;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.UiDataProvider;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.ui.ColoredTableCellRenderer;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.TableSpeedSearch;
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
import com.jetbrains.php.profiler.ProfilerModelWrapper;
import com.jetbrains.php.profiler.ProfilerSnapshotFileEditor;
import com.jetbrains.php.profiler.ProfilerUtil;
import com.jetbrains.php.profiler.model.ProfilerModel;
import com.jetbrains.php.ui.PhpServerComboBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventListener;
import java.util.Map;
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
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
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

/**
 * Acts as its own ProfilerViewFacade. Every nested view and column info gets this editor and calls
 * back into it for the model wrapper, the project and the time unit, so none of them keeps its own
 * copy of these settings.
 */
public class ProfilerView extends ProfilerSnapshotFileEditor implements ProfilerViewFacade {


  /**
   * Reads the combo box on every call instead of caching, so the next lookup uses whichever server
   * is selected at that moment.
   */
  @Override
  public PhpServer getServer() {
    return myServerComboBox.getSelectedServer();
  }

  /**
   * Listener type for myDispatcher, implemented by the callees and callers trees, which replace
   * their whole model when notified. A null callable means no row is selected.
   */
  private interface CallableSelectedListener extends EventListener {
    void onCallableSelected(@Nullable final ProfilerModel.Callable callable);
  }

  /**
   * Speed-search text for tree-table rows. It takes the node at the end of the path and runs the
   * table convertor on its user object, so tree and table views match the same search key. The
   * reference to TABLE_SPEED_SEARCH_CONVERTOR, declared below, is only read inside convert, which
   * runs after class initialisation has set that field.
   */
  private final static Convertor<TreePath, String> TREE_SPEED_SEARCH_CONVERTOR = new Convertor<TreePath, String>() {
    @Override
    public String convert(TreePath o) {
      final DefaultMutableTreeNode node = ((DefaultMutableTreeNode)o.getLastPathComponent());
      // A root whose user object is null falls through to the table convertor's empty-string
      // branch.
      if (node != null) return TABLE_SPEED_SEARCH_CONVERTOR.convert(node.getUserObject());
      return "";
    }
  };

  /**
   * Non-callable values, such as the null object of a program root, yield an empty string instead
   * of throwing.
   */
  private final static Convertor<Object, String> TABLE_SPEED_SEARCH_CONVERTOR = new Convertor<Object, String>() {
    @Override
    public String convert(final Object o) {
      if (o instanceof ProfilerModel.Callable) {
        final ProfilerModel.Callable callable = (ProfilerModel.Callable)o;
        return callable.getSearchKey();
      }
      return "";
    }
  };

  /**
   * Orders callables by getSearchKey with case-sensitive String.compareTo, so a key starting with
   * "Z" sorts before one starting with "a". Both callable columns use it.
   */
  private final static Comparator<ProfilerModel.Callable> TABLE_CALLABLE_SEARCH_KEY_COMPARATOR = (o1, o2) -> {
    final String o1key = o1.getSearchKey();
    final String o2key = o2.getSearchKey();
    return o1key.compareTo(o2key);
  };

  /**
   * Orders by the path from ProfilerUtil.getFilePath. The false argument to StringUtil.compare
   * makes the comparison case-sensitive.
   */
  private final static Comparator<ProfilerModel.Callable> CALLABLE_FILE_PATH_COMPARATOR = (o1, o2) -> {
    return StringUtil.compare(ProfilerUtil.getFilePath(o1), ProfilerUtil.getFilePath(o2), false);
  };

  /**
   * Content ids passed to createContent in buildContents, one per view.
   */
  private final static String SUMMARY_CONTENT = "SummaryContent";
  private final static String EXECUTION_STATISTICS_CONTENT = "ExecutionStatisticsContent";
  private final static String CALL_TREE_CONTENT = "CallTreeContent";
  private final static String CALLEES_TREE_CONTENT = "CalleesContent";
  private final static String CALLERS_TREE_CONTENT = "CallersContent";

  /**
   * These fields are created by $$$setupUI$$$, which the constructor runs before anything else,
   * because create, buildUi and the listener wiring all read them.
   */
  private JPanel myMainPanel;
  private JTabbedPane myGlobalViewsTabbedPane;
  private JTabbedPane myLocalViewsTabbedPane;
  private JPanel myExecutionStatisticsPanel;
  private JPanel myCallTreePanel;
  private JPanel myCalleesPanel;
  private JPanel myCallersPanel;
  private PhpServerComboBox myServerComboBox;
  private ProfilerTimeMeasurementComboBox myProfilerTimeMeasurementComboBox;
  private JButton myRefreshButton;

  /**
   * Debounces selection changes: onCallableSelected cancels the pending request before scheduling
   * the next one.
   */
  private final Alarm myAlarm;
  /**
   * Fans a selected callable out to the callees and callers trees, which are registered in create.
   */
  private final EventDispatcher<CallableSelectedListener> myDispatcher;
  /**
   * Holds the five pinned contents added in buildContents. It is created with this editor as its
   * parent disposable.
   */
  private RunnerLayoutUi myUi;
  private SummaryView mySummaryView;
  private ExecutionStatisticView myExecutionStatisticsView;
  private CallTreeView myCallTreeView;
  private CalleesTreeView myCalleesTreeView;
  private CallersTreeView myCallersTreeView;
  /**
   * Assigned first in create, before any view is built, because every view, column and node
   * reaches the snapshot through getModelWrapper.
   */
  private ProfilerModelWrapper myModelWrapper;

  @NotNull
  @Override
  public ProfilerModelWrapper getModelWrapper() {
    return myModelWrapper;
  }

  /**
   * The order of steps matters. $$$setupUI$$$ must run before create and buildUi touch the panels
   * and combo boxes. The dispatcher must exist before create registers the local trees on it. The
   * views that create makes are then placed by buildContents and buildUi.
   */
  public ProfilerView(@NotNull final Project project,
                      @NotNull final VirtualFile file,
                      @NotNull final ProfilerModelWrapper modelWrapper) {
    super(project, file);
    $$$setupUI$$$();
    myAlarm = new Alarm();
    myDispatcher = EventDispatcher.create(CallableSelectedListener.class);

    create(project, modelWrapper);

    // Renderers fetch the time unit while painting, so after a unit change the views need a
    // repaint (see repaintViews), not a rebuild.
    myProfilerTimeMeasurementComboBox.addActionListener(new ProfilerViewTimeUnitListener(this));

    // The refresh listener gets the same wrapper, project and file this editor was opened with.
    myRefreshButton.addActionListener(new ProfilerViewRefreshListener(this, modelWrapper, project, file));
    buildContents();
    buildUi();
    installPopups();
  }

  /**
   * Builds the views in dependency order: each view constructor calls getModelWrapper on this
   * facade, so myModelWrapper is set first. The callees and callers trees are added to the
   * dispatcher with this editor as the disposable, so they are removed when the editor is
   * disposed. Only the statistics table and the call tree publish selections; the two local trees
   * only listen.
   */
  public void create(@NotNull final Project project, @NotNull final ProfilerModelWrapper modelWrapper) {
    myModelWrapper = modelWrapper;
    myUi = RunnerLayoutUi.Factory.getInstance(project).create("", "", "", this);
    mySummaryView = new SummaryView();
    myExecutionStatisticsView = new ExecutionStatisticView(this);
    myCallTreeView = new CallTreeView(this);
    myCalleesTreeView = new CalleesTreeView(this);
    myCallersTreeView = new CallersTreeView(this);
    myDispatcher.addListener(myCalleesTreeView, this);
    myDispatcher.addListener(myCallersTreeView, this);
    // Each listener keeps its own table, so getSelectedCallable reads the view where the selection
    // changed.
    myExecutionStatisticsView.getSelectionModel().addListSelectionListener(new MyListSelectionListener(myExecutionStatisticsView));
    myCallTreeView.getSelectionModel().addListSelectionListener(new MyListSelectionListener(myCallTreeView));
  }

  /**
   * Repaints the four data views without rebuilding any model. This is enough for inputs the
   * renderers reread on each paint, such as the time unit.
   */
  final void repaintViews() {
    myExecutionStatisticsView.repaint();
    myCallTreeView.repaint();
    myCalleesTreeView.repaint();
    myCallersTreeView.repaint();
  }

  /**
   * Registers each view as a pinned, non-closeable content of myUi, wrapping each in a new scroll
   * pane. The summary goes to the center at tab index 1. The statistics table and call tree share
   * the left area, and the callees and callers trees share the bottom.
   */
  private void buildContents() {
    final Content summaryContent = myUi.createContent(SUMMARY_CONTENT, mySummaryView, PhpBundle.message("summary"), null, null);
    summaryContent.setCloseable(false);
    summaryContent.setPinned(true);
    myUi.addContent(summaryContent, 1, PlaceInGrid.center, false);

    final Content executionStatisticsContent = myUi.createContent(EXECUTION_STATISTICS_CONTENT, ScrollPaneFactory
      .createScrollPane(myExecutionStatisticsView), PhpBundle.message("execution.statistics"), null, null);
    executionStatisticsContent.setCloseable(false);
    executionStatisticsContent.setPinned(true);
    myUi.addContent(executionStatisticsContent, 0, PlaceInGrid.left, false);

    final Content callTreeContent =
      myUi.createContent(CALL_TREE_CONTENT, ScrollPaneFactory.createScrollPane(myCallTreeView), PhpBundle.message("call.tree"), null,
                         null);
    callTreeContent.setCloseable(false);
    callTreeContent.setPinned(true);
    myUi.addContent(callTreeContent, 0, PlaceInGrid.left, false);

    final Content calleesTreeContent =
      myUi.createContent(CALLEES_TREE_CONTENT, ScrollPaneFactory.createScrollPane(myCalleesTreeView), PhpBundle.message("callees"), null,
                         null);
    calleesTreeContent.setCloseable(false);
    calleesTreeContent.setPinned(true);
    myUi.addContent(calleesTreeContent, 0, PlaceInGrid.bottom, false);

    final Content callersTreeContent =
      myUi.createContent(CALLERS_TREE_CONTENT, ScrollPaneFactory.createScrollPane(myCallersTreeView), PhpBundle.message("callers"), null,
                         null);
    callersTreeContent.setCloseable(false);
    callersTreeContent.setPinned(true);
    myUi.addContent(callersTreeContent, 0, PlaceInGrid.bottom, false);
  }

  /**
   * Loads the project's servers into the combo box, then puts each view, inside its own scroll
   * pane, at the center of the matching designer panel. Those panels sit inside myMainPanel, which
   * getComponent returns.
   */
  private void buildUi() {
    myServerComboBox.reset(getProject());

    myExecutionStatisticsPanel.add(ScrollPaneFactory.createScrollPane(myExecutionStatisticsView), BorderLayout.CENTER);
    myCallTreePanel.add(ScrollPaneFactory.createScrollPane(myCallTreeView), BorderLayout.CENTER);
    myCalleesPanel.add(ScrollPaneFactory.createScrollPane(myCalleesTreeView), BorderLayout.CENTER);
    myCallersPanel.add(ScrollPaneFactory.createScrollPane(myCallersTreeView), BorderLayout.CENTER);
  }

  /**
   * Attaches the ProfilerPopupActions group to each view with its own place string, so an action
   * can tell which view opened the menu. Actions can read PSI_ELEMENT from that view's
   * uiDataSnapshot.
   */
  private void installPopups() {
    PopupHandler.installPopupMenu(myExecutionStatisticsView, "ProfilerPopupActions", "ExecutionStatisticsViewPopup");
    PopupHandler.installPopupMenu(myCallTreeView, "ProfilerPopupActions", "CallTreeViewPopup");
    PopupHandler.installPopupMenu(myCalleesTreeView, "ProfilerPopupActions", "CalleesTreeViewPopup");
    PopupHandler.installPopupMenu(myCallersTreeView, "ProfilerPopupActions", "CallersTreeViewPopup");
  }

  /**
   * Each call cancels any pending notification and schedules a new one 200 ms later, so quickly
   * moving through rows rebuilds the local trees only for the last row. Example: select A at 0 ms
   * and B at 100 ms; A's request is cancelled and B's fires at 300 ms. Each request captures its
   * own callable, and ModalityState.current() ties it to the modality in which the selection
   * happened.
   */
  public void onCallableSelected(@Nullable final ProfilerModel.Callable callable) {
    myAlarm.cancelAllRequests();
    myAlarm.addRequest(new Runnable() {
      @Override
      public void run() {
        myDispatcher.getMulticaster().onCallableSelected(callable);
      }
    }, 200, ModalityState.current());
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return myMainPanel;
  }

  /**
   * The statistics table gets focus when the editor opens, so keys and speed search go straight to
   * it.
   */
  @Override
  public JComponent getPreferredFocusedComponent() {
    return myExecutionStatisticsView;
  }

  /**
   * Renderers call this on every paint, so the values they draw always follow the current combo
   * box choice.
   */
  @NotNull
  @Override
  public ProfilerTimeMeasurementUnit getTimeMeasurementUnit() {
    return myProfilerTimeMeasurementComboBox.getTimeMeasurementUnit();
  }

  /**
   * Static, so every view can resolve its selection through whatever facade it holds. A null
   * callable returns null at once. Otherwise the callable resolves itself using the project and a
   * file locator built from the facade.
   */
  @Nullable
  public static PsiElement findElement(@NotNull final ProfilerViewFacade viewFacade, @Nullable final ProfilerModel.Callable callable) {
    if (callable == null) return null;
    final Project project = viewFacade.getProject();
    return callable.findElement(project, ProfilerUtil.createFileLocator(viewFacade));
  }

  /**
   * Converts the selected view row to a model row, so a sorted table cannot return the wrong
   * entry, then reads model column 0. A Callable is returned as is, and the three node types are
   * unwrapped: call and callee nodes give their callee, caller nodes their caller, which is null
   * at the program root. No selection (-1) or any other value gives null.
   */
  @Nullable
  private static ProfilerModel.Callable getSelectedCallable(@NotNull final JTable table) {
    final int selectedRow = table.getSelectedRow();
    if (selectedRow > -1) {
      Object valueAt = table.getModel().getValueAt(table.convertRowIndexToModel(selectedRow), 0);
      if (valueAt instanceof ProfilerModel.Callable) {
        return (ProfilerModel.Callable)valueAt;
      }
      else if (valueAt instanceof CallTreeNode) {
        return ((CallTreeNode)valueAt).getCallee();
      }
      else if (valueAt instanceof CalleeTreeNode) {
        return ((CalleeTreeNode)valueAt).getCallee();
      }
      else if (valueAt instanceof CallerTreeNode) {
        return ((CallerTreeNode)valueAt).getCaller();
      }
    }
    return null;
  }

  /**
   * First column of both tree table models. Sorts by search key, the same order as the table's
   * callable column.
   */
  private static final class CallableTreeTableColumnInfo extends TreeTableColumnInfo<ProfilerModel.Callable> {
    private CallableTreeTableColumnInfo() {
      super(PhpBundle.message("profiler.column.invocation.callable"));
    }

    @Override
    public Comparator<ProfilerModel.Callable> getAspectComparator() {
      return TABLE_CALLABLE_SEARCH_KEY_COMPARATOR;
    }
  }

  /**
   * Passes the callable through as the cell value. No renderer is returned here, and the column
   * class is Callable, so the table falls back to its default renderer for that class,
   * MyTableCellRenderer.
   */
  private static class CallableTableColumnInfo extends ColumnInfo<ProfilerModel.Callable, ProfilerModel.Callable> {
    CallableTableColumnInfo() {
      super(PhpBundle.message("profiler.column.invocation.callable"));
    }

    @Override
    public ProfilerModel.Callable valueOf(final ProfilerModel.Callable entry) {
      return entry;
    }

    @Override
    public Class getColumnClass() {
      return ProfilerModel.Callable.class;
    }

    @Override
    public Comparator<ProfilerModel.Callable> getComparator() {
      return TABLE_CALLABLE_SEARCH_KEY_COMPARATOR;
    }
  }

  /**
   * Column showing the callable's source file path in gray. Callables that are not a
   * SourceCallable render as empty cells. Sorting uses CALLABLE_FILE_PATH_COMPARATOR.
   */
  private static class ScriptTableColumnInfo extends ColumnInfo<ProfilerModel.Callable, ProfilerModel.Callable> {

    /**
     * One renderer instance shared by every use of this column; it is reconfigured for each cell
     * it paints.
     */
    private static final ColoredTableCellRenderer RENDERER = new ColoredTableCellRenderer() {
      @Override
      protected void customizeCellRenderer(@NotNull final JTable table,
                                           final Object value,
                                           final boolean selected,
                                           final boolean hasFocus,
                                           final int row,
                                           final int column) {
        if (value instanceof ProfilerModel.SourceCallable) {
          final String filePath = ((ProfilerModel.SourceCallable)value).getSourcePosition().getFilePath();
          append(filePath, SimpleTextAttributes.GRAY_ATTRIBUTES);
        }
      }
    };

    ScriptTableColumnInfo() {
      super(PhpBundle.message("profiler.column.script"));
    }

    @Override
    public ProfilerModel.Callable valueOf(final ProfilerModel.Callable entry) {
      return entry;
    }

    @Override
    public Class getColumnClass() {
      return ProfilerModel.Callable.class;
    }

    @Override
    public Comparator<ProfilerModel.Callable> getComparator() {
      return CALLABLE_FILE_PATH_COMPARATOR;
    }

    @Override
    public TableCellRenderer getRenderer(final ProfilerModel.Callable callable) {
      return RENDERER;
    }

    /**
     * Sample text the table measures to size this column: the preferred width fits the shorter
     * string, the maximum width the longer one.
     */
    @Override
    public String getPreferredStringValue() {
      return "ScriptScriptScript";
    }

    @Override
    public String getMaxStringValue() {
      return "ScriptScriptScriptScript";
    }
  }

  /**
   * Time column of the call and callees trees. For a CallTreeNode it shows the time of that call
   * edge against the snapshot total. For a CallerTreeNode with a callable it shows that callable's
   * summed time against the total. A root with no caller stays blank.
   */
  private static final class SummaryTimeTreeTableColumnInfo extends ProfilerTreeNodeColumnInfo<ProfilerModel.Callable> {
    @NotNull private final ProfilerViewFacade myProfilerViewFacade;
    private final ColoredTableCellRenderer myRenderer;
    @NotNull private final SummaryTimeTableColumnInfo myColumnInfo;

    private SummaryTimeTreeTableColumnInfo(@NotNull final ProfilerViewFacade profilerViewFacade) {
      super(PhpBundle.message("profiler.column.time.title"));
      // Used only by getWidth, to reuse the flat table's measurement of the largest time value.
      myColumnInfo = new SummaryTimeTableColumnInfo(profilerViewFacade);
      myProfilerViewFacade = profilerViewFacade;
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(@NotNull final JTable table,
                                             final Object value,
                                             final boolean selected,
                                             final boolean hasFocus,
                                             final int row,
                                             final int column) {
          if (value instanceof CallTreeNode) {
            final ProfilerModel.Call call = ((CallTreeNode)value).getCall();
            final long summaryTime = myProfilerViewFacade.getModelWrapper().getSummaryTime();
            ProfilerUtil.renderRelation(call.getTime(), summaryTime, profilerViewFacade.getTimeMeasurementUnit(), this);
          }
          else if (value instanceof CallerTreeNode) {
            final ProfilerModel.Callable caller = ((CallerTreeNode)value).getCaller();
            if (caller != null) {
              final long callerSummaryTime = myProfilerViewFacade.getModelWrapper().getSummaryTime(caller);
              final long summaryTime = myProfilerViewFacade.getModelWrapper().getSummaryTime();
              ProfilerUtil.renderRelation(callerSummaryTime, summaryTime, profilerViewFacade.getTimeMeasurementUnit(), this);
            }
          }
        }
      };
    }

    @Override
    public TableCellRenderer getRenderer(@NotNull final ProfilerTreeNode<ProfilerModel.Callable> treeNode) {
      return myRenderer;
    }

    @Override
    public int getWidth(final JTable table) {
      return myColumnInfo.getWidth(table);
    }
  }

  /**
   * Invocation-count column of the call and callees trees. Only call-edge rows are painted: the
   * edge's count against the snapshot total. Root rows stay empty whether or not they hold a
   * callable.
   */
  private static final class SummaryInvocationCountTreeTableColumnInfo extends ProfilerTreeNodeColumnInfo<ProfilerModel.Callable> {
    @NotNull private final ProfilerViewFacade myProfilerViewFacade;
    private final ColoredTableCellRenderer myRenderer;
    @NotNull private final SummaryInvocationCountTableColumnInfo myColumnInfo;

    private SummaryInvocationCountTreeTableColumnInfo(@NotNull final ProfilerViewFacade profilerViewFacade) {
      super(PhpBundle.message("profiler.column.invocation.count.title"));
      myProfilerViewFacade = profilerViewFacade;
      myColumnInfo = new SummaryInvocationCountTableColumnInfo(profilerViewFacade.getModelWrapper());
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(@NotNull final JTable table,
                                             final Object value,
                                             final boolean selected,
                                             final boolean hasFocus,
                                             final int row,
                                             final int column) {
          if (value instanceof CallTreeNode) {
            final ProfilerModel.Call call = ((CallTreeNode)value).getCall();
            final long summaryInvocationCount = myProfilerViewFacade.getModelWrapper().getSummaryInvocationCount();
            ProfilerUtil.renderRelation(call.getInvocationCount(), summaryInvocationCount, this);
          }
        }
      };
    }

    @Override
    public TableCellRenderer getRenderer(@NotNull final ProfilerTreeNode<ProfilerModel.Callable> treeNode) {
      return myRenderer;
    }

    @Override
    public int getWidth(final JTable table) {
      return myColumnInfo.getWidth(table);
    }
  }

  /**
   * Summed-time column of the flat table. Each cell is the callable's total time drawn as a
   * relation to the snapshot's total time, in the unit currently chosen.
   */
  private static class SummaryTimeTableColumnInfo extends ColumnInfo<ProfilerModel.Callable, ProfilerModel.Callable> {
    @NotNull private final ProfilerModelWrapper myModel;
    @NotNull private final Comparator<ProfilerModel.Callable> myComparator;
    @NotNull private final ColoredTableCellRenderer myRenderer;

    SummaryTimeTableColumnInfo(@NotNull final ProfilerViewFacade viewFacade) {
      super(PhpBundle.message("profiler.column.time.title"));
      final ProfilerModelWrapper model = viewFacade.getModelWrapper();
      myModel = model;
      // Reduces the long difference to its sign, so the result is always -1, 0 or 1. Example:
      // totals 1500 and 900 give 600, signum 1.0, result 1, so the first sorts after the second.
      myComparator = (o1, o2) -> (int)Math.signum(model.getSummaryTime(o1) - model.getSummaryTime(o2));
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(@NotNull final JTable table,
                                             final Object value,
                                             final boolean selected,
                                             final boolean hasFocus,
                                             final int row,
                                             final int column) {
          if (value instanceof ProfilerModel.Callable) {
            ProfilerUtil.renderRelation(model.getSummaryTime((ProfilerModel.Callable)value), model.getSummaryTime(),
                                        viewFacade.getTimeMeasurementUnit(), this);
          }
        }
      };
    }

    @Override
    public ProfilerModel.Callable valueOf(final ProfilerModel.Callable callable) {
      return callable;
    }

    @Override
    public Comparator<ProfilerModel.Callable> getComparator() {
      return myComparator;
    }

    @Override
    public TableCellRenderer getRenderer(final ProfilerModel.Callable callable) {
      return myRenderer;
    }

    /**
     * Measures the widest expected cell by rendering the callable with the largest summed time,
     * unselected, at row 0 column 0, and returning its preferred width. The renderer component is
     * a SimpleColoredComponent, hence the cast. updateColumnSizes compares this with the header
     * width and adds padding.
     */
    @Override
    public int getWidth(final JTable table) {
      final ProfilerModel.Callable maxSummaryTime = myModel.getMaxSummaryTime();
      final SimpleColoredComponent component =
        (SimpleColoredComponent)myRenderer.getTableCellRendererComponent(table, maxSummaryTime, false, false, 0, 0);
      return (int)component.getPreferredSize().getWidth();
    }
  }

  /**
   * Own-time column of the flat table: each callable's getSummaryOwnTime, drawn against the
   * snapshot's total time in the current unit.
   */
  private static class SummaryOwnTimeTableColumnInfo extends ColumnInfo<ProfilerModel.Callable, ProfilerModel.Callable> {
    @NotNull private final ProfilerModelWrapper myModel;
    @NotNull private final ColoredTableCellRenderer myRenderer;

    SummaryOwnTimeTableColumnInfo(@NotNull final ProfilerViewFacade viewFacade) {
      super(PhpBundle.message("profiler.column.own.time.title"));
      final ProfilerModelWrapper model = viewFacade.getModelWrapper();
      myModel = model;
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(@NotNull final JTable table,
                                             final Object value,
                                             final boolean selected,
                                             final boolean hasFocus,
                                             final int row,
                                             final int column) {
          if (value instanceof ProfilerModel.Callable) {
            ProfilerUtil.renderRelation(model.getSummaryOwnTime((ProfilerModel.Callable)value), model.getSummaryTime(),
                                        viewFacade.getTimeMeasurementUnit(), this);
          }
        }
      };
    }

    @Override
    public ProfilerModel.Callable valueOf(final ProfilerModel.Callable callable) {
      return callable;
    }

    @Override
    public Comparator<ProfilerModel.Callable> getComparator() {
      // comparingLong compares the values directly without subtracting. A new comparator is built
      // on every call.
      return Comparator.comparingLong(myModel::getSummaryOwnTime);
    }

    @Override
    public TableCellRenderer getRenderer(final ProfilerModel.Callable callable) {
      return myRenderer;
    }

    @Override
    public int getWidth(final JTable table) {
      // Same width measurement as the time column, but uses the callable with the largest own
      // time.
      final ProfilerModel.Callable maxSummaryOwnTime = myModel.getMaxSummaryOwnTime();
      final SimpleColoredComponent component =
        (SimpleColoredComponent)myRenderer.getTableCellRendererComponent(table, maxSummaryOwnTime, false, false, 0, 0);
      return (int)component.getPreferredSize().getWidth();
    }
  }

  /**
   * Invocation-count column of the flat table: each callable's summed count against the snapshot's
   * total count, with no time unit involved.
   */
  private static class SummaryInvocationCountTableColumnInfo extends ColumnInfo<ProfilerModel.Callable, ProfilerModel.Callable> {
    @NotNull private final ProfilerModelWrapper myModel;
    @NotNull private final ColoredTableCellRenderer myRenderer;

    SummaryInvocationCountTableColumnInfo(@NotNull final ProfilerModelWrapper model) {
      super(PhpBundle.message("profiler.column.invocation.count.title"));
      myModel = model;
      myRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(@NotNull final JTable table,
                                             final Object value,
                                             final boolean selected,
                                             final boolean hasFocus,
                                             final int row,
                                             final int column) {
          if (value instanceof ProfilerModel.Callable) {
            final long time = myModel.getSummaryInvocationCount((ProfilerModel.Callable)value);
            ProfilerUtil.renderRelation(time, myModel.getSummaryInvocationCount(), this);
          }
        }
      };
    }

    @Override
    public ProfilerModel.Callable valueOf(final ProfilerModel.Callable callable) {
      return callable;
    }

    @Override
    public Comparator<ProfilerModel.Callable> getComparator() {
      // Subtracts the counts and casts the result to int. Example: 7 and 3 give 4, so the callable
      // with 7 calls sorts after the one with 3.
      return (o1, o2) -> (int)(myModel.getSummaryInvocationCount(o1) - myModel.getSummaryInvocationCount(o2));
    }

    @Override
    public TableCellRenderer getRenderer(final ProfilerModel.Callable callable) {
      return myRenderer;
    }

    @Override
    public int getWidth(final JTable table) {
      // Sizes the column by rendering the callable with the highest summed count.
      final ProfilerModel.Callable maxSummaryInvocationCount = myModel.getMaxSummaryInvocationCount();
      final SimpleColoredComponent component =
        (SimpleColoredComponent)myRenderer.getTableCellRendererComponent(table, maxSummaryInvocationCount, false, false, 0, 0);
      return (int)component.getPreferredSize().getWidth();
    }
  }

  /**
   * Declares no members; buildContents places it in myUi as the summary content.
   */
  public static class SummaryView extends JComponent {

  }

  /**
   * Flat, sortable table with one row per callable and four columns: callable, summed time, own
   * time and invocation count. The rows are a new ArrayList built from the model's callables, so
   * sorting the table does not reorder the model's collection.
   */
  public static class ExecutionStatisticView extends TableView<ProfilerModel.Callable> implements UiDataProvider {
    @NotNull ProfilerViewFacade myProfilerViewFacade;

    public ExecutionStatisticView(@NotNull final ProfilerViewFacade profilerViewFacade) {
      // The final 0 makes column 0, the callable column, the initially sorted column.
      super(
        new ListTableModel(new ColumnInfo[]{new CallableTableColumnInfo(), new SummaryTimeTableColumnInfo(profilerViewFacade),
          new SummaryOwnTimeTableColumnInfo(profilerViewFacade), new SummaryInvocationCountTableColumnInfo(profilerViewFacade.getModelWrapper())},
                                                                                                           new ArrayList<>(profilerViewFacade.getModelWrapper().getModel().getCallables()),
                                                                                                           0));
      myProfilerViewFacade = profilerViewFacade;
      // Single selection matches getSelectedCallable, which only reads one row.
      getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      setDefaultRenderer(ProfilerModel.Callable.class, new MyTableCellRenderer());
      // Speed search matches typed text against each callable's search key.
      TableSpeedSearch.installOn(this, TABLE_SPEED_SEARCH_CONVERTOR);
    }

    /**
     * The selected callable is read right away, but the PSI lookup is passed to lazy, so it runs
     * only if an action asks for PSI_ELEMENT.
     */
    @Override
    public void uiDataSnapshot(@NotNull final DataSink sink) {
      final ProfilerModel.Callable callable = getSelectedCallable(this);
      sink.lazy(CommonDataKeys.PSI_ELEMENT, () -> ProfilerView.findElement(myProfilerViewFacade, callable));
    }

    /**
     * For each column, takes the larger of the header's preferred width and the width the column
     * info measures, adds 20 pixels, and sets that as both maximum and preferred width. Example:
     * content 80 px and header 95 px give 115 px. A column info width of -1 leaves the column
     * unchanged. Without a header renderer the header counts as 0 wide.
     */
    public void updateColumnSizes() {
      final JTableHeader header = getTableHeader();
      final TableCellRenderer defaultRenderer = header == null ? null : header.getDefaultRenderer();
      final ColumnInfo[] columns = getListTableModel().getColumnInfos();
      for (int i = 0; i < columns.length; i++) {
        TableColumn column = getColumnModel().getColumn(i);
        Component headerComponent =
          defaultRenderer == null ? null : defaultRenderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, 0, 0);

        Dimension headerSize = headerComponent == null ? new Dimension(0, 0) : headerComponent.getPreferredSize();

        final ColumnInfo columnInfo = columns[i];
        final int width = columnInfo.getWidth(this);
        if (width > -1) {
          final int actualWidth = Math.max(width, headerSize.width) + 20;
          column.setMaxWidth(actualWidth);
          column.setPreferredWidth(actualWidth);
        }
      }
    }
  }

  /**
   * Tree table of the whole call graph. The public constructor roots it at a CallerTreeNode with
   * no caller, which MyTreeCellRenderer labels with the all.scripts message and whose children are
   * the callees the model returns for null. Each row below the root is one call edge with its own
   * time and count. CalleesTreeView reuses all of this with a different root.
   */
  public static class CallTreeView extends ProfilerTreeTableView implements UiDataProvider {

    @NotNull private final ColoredTableCellRenderer myColoredTableCellRenderer;

    @NotNull protected final ProfilerViewFacade myProfilerViewFacade;

    public CallTreeView(@NotNull final ProfilerViewFacade profilerViewFacade) {
      this(new CalleesTreeTableModel(profilerViewFacade, new CallerTreeNode(profilerViewFacade.getModelWrapper())), profilerViewFacade);
    }

    protected CallTreeView(@NotNull final CalleesTreeTableModel treeTableModel,
                           @NotNull final ProfilerViewFacade profilerViewFacade) {
      super(treeTableModel);
      myProfilerViewFacade = profilerViewFacade;
      // Chooses what to draw from the model column index, not the view column, so moving columns
      // does not change the result: 1 is the file path, 2 the invocation count against the total,
      // 3 the time against the total. Call edges use the edge's own figures. A caller root uses
      // the caller's summed figures, and a null caller gets no count.
      myColoredTableCellRenderer = new ColoredTableCellRenderer() {
        @Override
        protected void customizeCellRenderer(@NotNull final JTable table,
                                             final Object value,
                                             final boolean selected,
                                             final boolean hasFocus,
                                             final int row,
                                             final int column) {
          final int modelColumn = table.convertColumnIndexToModel(column);
          if (value instanceof CallTreeNode) {
            final CallTreeNode callTreeNode = (CallTreeNode)value;
            final ProfilerModel.Call call = callTreeNode.getCall();
            final ProfilerModel.Callable callee = callTreeNode.getCallee();
            switch (modelColumn) {
              case 1:
                if (callee instanceof ProfilerModel.SourceCallable) {
                  final String filePath = ((ProfilerModel.SourceCallable)callee).getSourcePosition().getFilePath();
                  append(filePath, SimpleTextAttributes.GRAY_ATTRIBUTES);
                }
                break;
              case 2: {
                final long summaryInvocationCount = myProfilerViewFacade.getModelWrapper().getSummaryInvocationCount();
                ProfilerUtil.renderRelation(call.getInvocationCount(), summaryInvocationCount, this);
                break;
              }
              case 3: {
                final long summaryTime = myProfilerViewFacade.getModelWrapper().getSummaryTime();
                ProfilerUtil.renderRelation(call.getTime(), summaryTime, profilerViewFacade.getTimeMeasurementUnit(), this);
                break;
              }
            }
          }
          else if (value instanceof CallerTreeNode) {
            final CallerTreeNode callerTreeNode = (CallerTreeNode)value;
            final ProfilerModel.Callable caller = callerTreeNode.getCaller();
            switch (modelColumn) {
              case 1:
                if (caller instanceof ProfilerModel.SourceCallable) {
                  final String filePath = ((ProfilerModel.SourceCallable)caller).getSourcePosition().getFilePath();
                  append(filePath, SimpleTextAttributes.GRAY_ATTRIBUTES);
                }
                break;
              case 2:
                if (caller != null) {
                  final long callerSummaryInvocationCount = myProfilerViewFacade.getModelWrapper().getSummaryInvocationCount(caller);
                  final long summaryInvocationCount = myProfilerViewFacade.getModelWrapper().getSummaryInvocationCount();
                  ProfilerUtil.renderRelation(callerSummaryInvocationCount, summaryInvocationCount, this);
                }
                break;
              case 3: {
                final long callerSummaryTime = myProfilerViewFacade.getModelWrapper().getSummaryTime(caller);
                final long summaryTime = myProfilerViewFacade.getModelWrapper().getSummaryTime();
                ProfilerUtil.renderRelation(callerSummaryTime, summaryTime, profilerViewFacade.getTimeMeasurementUnit(), this);
                break;
              }
            }
          }
        }
      };
      // Applies the tree settings to the initial model, then enables speed search over the rows.
      onModelUpdated();
      TreeTableSpeedSearch.installOn(this, TREE_SPEED_SEARCH_CONVERTOR);
    }

    /**
     * Shows the root row, either the program root or the selected callable, without root handles.
     * Installs a new MyTreeCellRenderer and forces single selection. Every setModel call in this
     * file is followed by this method, so each new tree gets the same settings.
     */
    @Override
    protected void onModelUpdated() {
      getTree().setShowsRootHandles(false);
      getTree().setRootVisible(true);
      setTreeCellRenderer(new MyTreeCellRenderer());
      setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    /**
     * Same pattern as the statistics table: the selected row is read eagerly and resolved to PSI
     * only on demand.
     */
    @Override
    public void uiDataSnapshot(@NotNull final DataSink sink) {
      final ProfilerModel.Callable callable = getSelectedCallable(this);
      sink.lazy(CommonDataKeys.PSI_ELEMENT, () -> ProfilerView.findElement(myProfilerViewFacade, callable));
    }
  }

  /**
   * Call tree rerooted at the selected callable. It inherits the columns, renderer, speed search
   * and data provider from CallTreeView and only swaps its model when notified. Until the first
   * notification it shows the whole program, like its parent.
   */
  public static class CalleesTreeView extends CallTreeView implements CallableSelectedListener {
    public CalleesTreeView(@NotNull final ProfilerViewFacade profilerViewFacade) {
      super(profilerViewFacade);
    }

    @Override
    public void onCallableSelected(@Nullable final ProfilerModel.Callable callable) {
      // A null callable brings back the whole-program root, because a CallerTreeNode with no
      // caller lists the model's callees for null. The previous model and its expanded rows are
      // discarded.
      setModel(new CalleesTreeTableModel(myProfilerViewFacade, new CallerTreeNode(myProfilerViewFacade.getModelWrapper(), callable)));
      onModelUpdated();
    }
  }

  /**
   * Three columns: callable, time and invocation count. Used by both the call tree and the callees
   * tree.
   */
  private static final class CalleesTreeTableModel extends ProfilerTreeTableModel {
    @NotNull ProfilerModelWrapper myModel;

    private CalleesTreeTableModel(@NotNull final ProfilerViewFacade profilerViewFacade, TreeNode root) {
      super(root, new ColumnInfo[]{new CallableTreeTableColumnInfo(), new SummaryTimeTreeTableColumnInfo(profilerViewFacade),
        new SummaryInvocationCountTreeTableColumnInfo(profilerViewFacade)});
      myModel = profilerViewFacade.getModelWrapper();
    }
  }

  /**
   * Tree of who calls the selected callable. The root is a CalleeTreeNode for that callable, and
   * each level lists the callers of the node above. It starts with a null callee, which has no
   * children, so it stays empty until a selection arrives.
   */
  public static class CallersTreeView extends ProfilerTreeTableView implements CallableSelectedListener, UiDataProvider {
    @NotNull final ProfilerViewFacade myProfilerViewFacade;

    public CallersTreeView(@NotNull final ProfilerViewFacade profilerViewFacade) {
      super(new CallersTreeTableModel(new CalleeTreeNode(profilerViewFacade.getModelWrapper(), null)));
      myProfilerViewFacade = profilerViewFacade;
      TreeTableSpeedSearch.installOn(this, TREE_SPEED_SEARCH_CONVERTOR);
    }

    @Override
    protected void onModelUpdated() {
      getTree().setShowsRootHandles(false);
      getTree().setRootVisible(true);
      setTreeCellRenderer(new MyTreeCellRenderer());
      setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    @Override
    public void onCallableSelected(@Nullable final ProfilerModel.Callable callable) {
      // Replaces the model with one rooted at the new callable; the old tree and its expansion
      // state are dropped.
      setModel(new CallersTreeTableModel(new CalleeTreeNode(myProfilerViewFacade.getModelWrapper(), callable)));
      onModelUpdated();
    }

    /**
     * Resolves the selected caller or root callable to PSI only when an action asks for it.
     */
    @Override
    public void uiDataSnapshot(@NotNull final DataSink sink) {
      final ProfilerModel.Callable callable = getSelectedCallable(this);
      sink.lazy(CommonDataKeys.PSI_ELEMENT, () -> ProfilerView.findElement(myProfilerViewFacade, callable));
    }
  }

  /**
   * Only the callable column: CalleeTreeNode rows hold no Call from which per-edge figures could
   * be drawn.
   */
  private static final class CallersTreeTableModel extends ProfilerTreeTableModel {
    private CallersTreeTableModel(TreeNode root) {
      super(root, new ColumnInfo[]{new CallableTreeTableColumnInfo()});
    }
  }

  /**
   * One call edge: the callee, plus the Call holding time and invocation count for calls from the
   * parent row to this callee.
   */
  private static final class CallTreeNode extends ProfilerSimpleLazyNode<ProfilerModel.Callable> {
    @NotNull private final ProfilerModelWrapper myModel;
    @NotNull private final ProfilerModel.Call myCall;

    CallTreeNode(@NotNull final ProfilerModelWrapper model,
                 @NotNull final ProfilerModel.Callable callee,
                 @NotNull final ProfilerModel.Call call) {
      super(callee);
      myCall = call;
      myModel = model;
    }

    @Override
    protected void appendChildren(@NotNull final Collection<MutableTreeNode> children) {
      // Children are the callee's own callees from the model, each paired with the Call for that
      // edge, so expanding a row walks down the call graph.
      final Map<? extends ProfilerModel.Callable, ? extends ProfilerModel.Call> callees = myModel.getModel().getCallees(getObject());
      for (final Map.Entry<? extends ProfilerModel.Callable, ? extends ProfilerModel.Call> entry : callees.entrySet()) {
        children.add(new CallTreeNode(myModel, entry.getKey(), entry.getValue()));
      }
    }

    @NotNull
    public ProfilerModel.Callable getCallee() {
      return getObject();
    }

    @NotNull
    public ProfilerModel.Call getCall() {
      return myCall;
    }

    /**
     * Returns the callee, so MyTreeCellRenderer and TREE_SPEED_SEARCH_CONVERTOR, which both read
     * the user object, see a Callable.
     */
    @Override
    public Object getUserObject() {
      return getCallee();
    }
  }

  /**
   * Root node for the call and callees trees. It holds an optional callable and lists that
   * callable's callees as CallTreeNode children.
   */
  private static final class CallerTreeNode extends ProfilerSimpleLazyNode<ProfilerModel.Callable> {
    @NotNull private final ProfilerModelWrapper myModel;

    CallerTreeNode(@NotNull final ProfilerModelWrapper model) {
      this(model, null);
    }

    CallerTreeNode(@NotNull final ProfilerModelWrapper model, @Nullable final ProfilerModel.Callable caller) {
      super(caller);
      myModel = model;
    }

    @Override
    protected void appendChildren(@NotNull Collection<MutableTreeNode> children) {
      // With no caller this asks the model for the callees of null, which gives the top level of
      // the whole-program tree.
      final Map<? extends ProfilerModel.Callable, ? extends ProfilerModel.Call> callees = myModel.getModel().getCallees(getCaller());
      for (Map.Entry<? extends ProfilerModel.Callable, ? extends ProfilerModel.Call> entry : callees.entrySet()) {
        children.add(new CallTreeNode(myModel, entry.getKey(), entry.getValue()));
      }
    }

    @Nullable
    public ProfilerModel.Callable getCaller() {
      return getObject();
    }

    /**
     * Returns null at the program root, which makes MyTreeCellRenderer show the all.scripts label.
     */
    @Nullable
    @Override
    public Object getUserObject() {
      return getCaller();
    }
  }

  /**
   * Node of the callers tree. Its children are the callers of its callable, each again a
   * CalleeTreeNode, so expanding a row walks up the call graph.
   */
  private static final class CalleeTreeNode extends ProfilerSimpleLazyNode<ProfilerModel.Callable> {
    @NotNull private final ProfilerModelWrapper myModel;

    CalleeTreeNode(@NotNull final ProfilerModelWrapper model, @Nullable final ProfilerModel.Callable callee) {
      super(callee);
      myModel = model;
    }

    @Override
    protected void appendChildren(@NotNull Collection<MutableTreeNode> children) {
      // A null callable, as in the initial callers tree, gets no children.
      final ProfilerModel.Callable callee = getCallee();
      if (callee != null) {
        Set<? extends ProfilerModel.Callable> callers = myModel.getModel().getCallers(callee);
        for (ProfilerModel.Callable caller : callers) {
          children.add(new CalleeTreeNode(myModel, caller));
        }
      }
    }

    @Nullable
    public ProfilerModel.Callable getCallee() {
      return getObject();
    }

    @Nullable
    @Override
    public Object getUserObject() {
      return getCallee();
    }
  }

  /**
   * Lets each callable draw its own presentation into this colored component. Non-callable values
   * leave the cell blank.
   */
  private static final class MyTableCellRenderer extends ColoredTableCellRenderer {
    @Override
    protected void customizeCellRenderer(@NotNull final JTable table,
                                         final Object value,
                                         final boolean selected,
                                         final boolean hasFocus,
                                         final int row,
                                         final int column) {
      if (value instanceof ProfilerModel.Callable) {
        ((ProfilerModel.Callable)value).computePresentation(this);
      }
    }
  }

  /**
   * Renderer for the tree column. A node whose user object is a Callable draws its own
   * presentation. Any other user object, such as the null at a program root, shows the all.scripts
   * label. Values that are not DefaultMutableTreeNode draw nothing.
   */
  private static final class MyTreeCellRenderer extends ColoredTreeCellRenderer {
    @Override
    public void customizeCellRenderer(@NotNull final JTree tree,
                                      final Object value,
                                      final boolean selected,
                                      final boolean expanded,
                                      final boolean leaf,
                                      final int row,
                                      final boolean hasFocus) {
      if (value instanceof DefaultMutableTreeNode) {
        final Object userObject = ((DefaultMutableTreeNode)value).getUserObject();
        if (userObject instanceof ProfilerModel.Callable) {
          ((ProfilerModel.Callable)userObject).computePresentation(this);
        }
        else {
          append(PhpBundle.message("all.scripts"), SimpleTextAttributes.REGULAR_ATTRIBUTES);
        }
      }
    }
  }

  /**
   * Inner class, so it can call onCallableSelected on the enclosing editor for the table it was
   * created with.
   */
  private final class MyListSelectionListener implements ListSelectionListener {
    @NotNull private final JTable myTable;

    private MyListSelectionListener(@NotNull final JTable table) {
      myTable = table;
    }

    @Override
    public void valueChanged(final ListSelectionEvent e) {
      // Skips intermediate events while a selection gesture is still in progress. Only the final
      // event passes on whatever getSelectedCallable finds, possibly null.
      if (!e.getValueIsAdjusting()) {
        ProfilerView.this.onCallableSelected(ProfilerView.getSelectedCallable(myTable));
      }
    }
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    // Row 0 of myMainPanel holds the toolbar and row 1 the split pane with the view tabs.
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
    final JSplitPane splitPane1 = new JSplitPane();
    splitPane1.setContinuousLayout(true);
    splitPane1.setDoubleBuffered(true);
    splitPane1.setOneTouchExpandable(false);
    // Orientation 0 is JSplitPane.VERTICAL_SPLIT: global views on top, local views below. A resize
    // weight of 0.5 shares extra height equally between them.
    splitPane1.setOrientation(0);
    splitPane1.setResizeWeight(0.5);
    // The split pane fills row 1, can grow and shrink in both directions, and requests a minimum
    // of 200 by 200 pixels.
    myMainPanel.add(splitPane1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW |
                                                    GridConstraints.SIZEPOLICY_WANT_GROW, null,
                                                    new Dimension(200, 200), null, 0, false));
    splitPane1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION,
                                                          TitledBorder.DEFAULT_POSITION, null, null));
    // Top tabs: execution statistics and call tree. Their panels use BorderLayout so buildUi can
    // add each view at the center.
    myGlobalViewsTabbedPane = new JBTabbedPane();
    splitPane1.setLeftComponent(myGlobalViewsTabbedPane);
    myExecutionStatisticsPanel = new JPanel();
    myExecutionStatisticsPanel.setLayout(new BorderLayout(0, 0));
    myGlobalViewsTabbedPane.addTab(DynamicBundle.getBundle("messages/PhpBundle", ProfilerView.class)
                                     .getString("profiler.view.execution.statistics.title"),
                                   null, myExecutionStatisticsPanel, null);
    myCallTreePanel = new JPanel();
    myCallTreePanel.setLayout(new BorderLayout(0, 0));
    myGlobalViewsTabbedPane.addTab(DynamicBundle.getBundle("messages/PhpBundle", ProfilerView.class)
                                     .getString("profiler.view.call.tree.title"), null,
                                   myCallTreePanel, null);
    // Bottom tabs: callees and callers, filled by buildUi in the same way.
    myLocalViewsTabbedPane = new JBTabbedPane();
    splitPane1.setRightComponent(myLocalViewsTabbedPane);
    myCalleesPanel = new JPanel();
    myCalleesPanel.setLayout(new BorderLayout(0, 0));
    myLocalViewsTabbedPane.addTab(DynamicBundle.getBundle("messages/PhpBundle", ProfilerView.class)
                                    .getString("profiler.view.callees.title"), null,
                                  myCalleesPanel, null);
    myCallersPanel = new JPanel();
    myCallersPanel.setLayout(new BorderLayout(0, 0));
    myLocalViewsTabbedPane.addTab(DynamicBundle.getBundle("messages/PhpBundle", ProfilerView.class)
                                    .getString("profiler.view.callers.title"), null,
                                  myCallersPanel, null);
    final JPanel panel1 = new JPanel();
    // Toolbar grid of four columns: the server group, the time-unit group, the refresh button, and
    // a spacer. Insets put 10 pixels above and to the left.
    panel1.setLayout(new GridLayoutManager(1, 4, new Insets(10, 10, 0, 0), -1, -1));
    myMainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0,
                                                false));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    myServerComboBox = new PhpServerComboBox();
    panel2.add(myServerComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                                                     GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                     GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null,
                                                     null, 0, false));
    final JLabel label1 = new JLabel();
    // The text goes through $$$loadLabelText$$$, which strips the ampersand marker and sets the
    // label's mnemonic.
    this.$$$loadLabelText$$$(label1,
                             DynamicBundle.getBundle("messages/PhpBundle", ProfilerView.class).getString("RunConfigurationEditor.server"));
    panel2.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                           GridConstraints.SIZEPOLICY_FIXED,
                                           GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final Spacer spacer1 = new Spacer();
    // The spacer in the last column wants to grow, so it absorbs spare width and keeps the three
    // groups packed at the left.
    panel1.add(spacer1, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                            GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW,
                                            GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0,
                                            false));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final JLabel label2 = new JLabel();
    this.$$$loadLabelText$$$(label2,
                             DynamicBundle.getBundle("messages/PhpBundle", ProfilerView.class).getString("profiler.label.time"));
    panel3.add(label2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                                           GridConstraints.SIZEPOLICY_FIXED,
                                           GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    myProfilerTimeMeasurementComboBox = new ProfilerTimeMeasurementComboBox();
    panel3.add(myProfilerTimeMeasurementComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                      GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                                      null, null, null, 0, false));
    final JPanel panel4 = new JPanel();
    panel4.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel4, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                           GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    myRefreshButton = new JButton();
    this.$$$loadButtonText$$$(myRefreshButton,
                              DynamicBundle.getBundle("messages/PhpBundle", ProfilerView.class).getString("profiler.button.refresh"));
    panel4.add(myRefreshButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                                                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                                    GridConstraints.SIZEPOLICY_FIXED, null, null,
                                                    null, 0, false));
    // Links the label to the combo box, so pressing the label's mnemonic moves focus to the server
    // selector.
    label1.setLabelFor(myServerComboBox);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // Returns the same panel as getComponent.
    return myMainPanel;
  }

  /**
   * @noinspection ALL
   */
  private void $$$loadLabelText$$$(JLabel component, String text) {
    // Turns an ampersand-marked string into plain text plus a mnemonic. Each '&' is dropped, and
    // the first character after an unescaped '&' becomes the mnemonic, at its index in the cleaned
    // text. Example: "Save &As" gives text "Save As", mnemonic 'A', index 5. Later markers only
    // lose their '&'.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        // Moves past the marker. The character after it is appended below in either case.
        i++;
        // A trailing '&' with nothing after it is dropped, and the loop ends.
        if (i == text.length()) break;
        // "&&" fails the second test, so it leaves a literal '&' in the text and sets no mnemonic.
        // Example: "A&&B" gives "A&B".
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    // Labels without a marker keep their default mnemonic settings.
    if (haveMnemonic) {
      component.setDisplayedMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  /**
   * @noinspection ALL
   */
  private void $$$loadButtonText$$$(AbstractButton component, String text) {
    // Same parsing as $$$loadLabelText$$$. A button takes its mnemonic through setMnemonic, which
    // also makes it the button's activation key.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        // A trailing '&' is dropped without setting a mnemonic.
        if (i == text.length()) break;
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    // Only a parsed marker changes the button's mnemonic; plain text leaves it untouched.
    if (haveMnemonic) {
      component.setMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
