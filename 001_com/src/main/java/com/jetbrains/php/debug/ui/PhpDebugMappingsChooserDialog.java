package com.jetbrains.php.debug.ui;

import com.intellij.DynamicBundle;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.tree.AsyncTreeModel;
import com.intellij.ui.tree.StructureTreeModel;
import com.intellij.ui.tree.TreeVisitor;
import com.intellij.ui.treeStructure.SimpleNode;
import com.intellij.ui.treeStructure.SimpleTree;
import com.intellij.ui.treeStructure.SimpleTreeStructure;
import com.intellij.ui.treeStructure.WeightBasedComparator;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.NullableConsumer;
import com.intellij.util.PathMappingSettings.PathMapping;
import com.intellij.util.PathUtil;
import com.intellij.util.ui.JBUI;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.debug.template.PhpTemplateLanguagePathMapper;
import com.jetbrains.php.util.PhpStringUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDebugMappingsChooserDialog extends PhpIncomingRemoteConnectionDialog {

  private static final String HELP_ID = "php.debugging.incoming.connection";
  private final StructureTreeModel<MyTreeStructure> myModel;
  private JPanel myMainPanel;
  private JBRadioButton myDeploymentRadio;
  private JBRadioButton myManualRadio;
  private JPanel myManualConfigPanel;
  private SimpleTree myTree;
  private JPanel myDeploymentConfigPanel;
  private JPanel myConfigurationTypePanel;
  @Nullable private PhpMappingsFromDeploymentDetectorForm myDeploymentMappingsForm;
  private SimpleNode myLastSelectedNode;
  private ActionListener myChangeTypeListener;
  private final String myDebuggerId;

  public PhpDebugMappingsChooserDialog(@NotNull String clientName,
                                       @NotNull List<Project> allProjects,
                                       @NotNull List<Project> projectsWithPathMappings,
                                       @NotNull String remoteFilePath,
                                       @NotNull String serverName,
                                       int serverPort,
                                       @NotNull String debuggerId,
                                       @NotNull String requestUri,
                                       boolean withDeployment) {
    super(clientName, remoteFilePath, serverName, serverPort, requestUri);
    assert !allProjects.isEmpty();
    myDebuggerId = debuggerId;

    myMainPanel.setBorder(IdeBorderFactory.createTitledBorder(PhpBundle.message("debug.server.select.file.mapping")));

    if (!withDeployment) {
      myManualRadio.setSelected(true);
      myDeploymentConfigPanel.setVisible(false);
      myConfigurationTypePanel.setVisible(false);
    }
    else {
      myDeploymentMappingsForm = createMappingsFromDeploymentForm(remoteFilePath, allProjects, projectsWithPathMappings);

      final Border emptyBorder = JBUI.Borders.empty(5, 5, 10, 10);
      final CompoundBorder border = new CompoundBorder(IdeBorderFactory.createRoundedBorder(), emptyBorder);
      myDeploymentConfigPanel.setBorder(border);

      myDeploymentConfigPanel.add(myDeploymentMappingsForm.getComponent(), BorderLayout.CENTER);
    }

    final Project[] projectsArray = allProjects.toArray(new Project[0]);
    myModel = new StructureTreeModel<>(new MyTreeStructure(projectsArray), new WeightBasedComparator(true), getDisposable());
    myTree.setModel(new AsyncTreeModel(myModel, getDisposable()));
    init();
  }

  @NotNull
  private PhpMappingsFromDeploymentDetectorForm createMappingsFromDeploymentForm(@NotNull String remoteFilePath,
                                                                                 @NotNull List<Project> allProjects,
                                                                                 @NotNull List<Project> projectsWithPathMappings) {
    final NullableConsumer<VirtualFile> fileProcessor = file -> setOKActionEnabled(file != null);
    if (projectsWithPathMappings.isEmpty()) {
      myManualRadio.setSelected(true);
      return new PhpMappingsFromDeploymentImporterForm(remoteFilePath, allProjects, fileProcessor);
    }
    else {
      myDeploymentRadio.setSelected(true);
      return new PhpMappingsFromDeploymentDetectorForm(remoteFilePath, projectsWithPathMappings, fileProcessor);
    }
  }

  @Override
  protected void init() {
    super.init();
    myTree.setMinSizeInRows(10);
    myTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

    // select the file with the best matched path
    final Ref<Integer> maxWeight = new Ref<>(Integer.MIN_VALUE);
    ((TreeVisitor.Acceptor)myTree.getModel()).accept(new TreeVisitor() {
      @NotNull
      @Override
      public Action visit(@NotNull TreePath path) {
        final Object node = ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject();
        if (node instanceof MyFileNode) {
          visit(((MyFileNode)node));
        }
        return Action.CONTINUE;
      }

      public void visit(@NotNull MyFileNode node) {
        final int weight = node.getWeight();
        if (weight > maxWeight.get()) {
          myModel.select(node, myTree, treePath -> {
          });

          maxWeight.set(weight);
        }
      }
    });

    myChangeTypeListener = new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        radioSelected();
      }
    };

    myDeploymentRadio.addActionListener(myChangeTypeListener);
    myManualRadio.addActionListener(myChangeTypeListener);
    radioSelected();
  }


  @Override
  protected void dispose() {
    super.dispose();

    if (myDeploymentMappingsForm != null) {
      myDeploymentMappingsForm.disposeUI();
    }

    myDeploymentRadio.removeActionListener(myChangeTypeListener);
    myManualRadio.removeActionListener(myChangeTypeListener);
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return myMainPanel;
  }

  private void radioSelected() {
    myManualConfigPanel.setVisible(myManualRadio.isSelected());
    myDeploymentConfigPanel.setVisible(myDeploymentRadio.isSelected());

    setOKActionEnabled(!myDeploymentRadio.isSelected() || myDeploymentMappingsForm != null && myDeploymentMappingsForm.isValid());
  }

  @NotNull
  @Override
  public Project getSelectedProject() {
    if (myDeploymentRadio.isSelected() && myDeploymentMappingsForm != null) {
      @NotNull final Project project = myDeploymentMappingsForm.getSelectedProject();
      return project;
    }
    else {
      assert myLastSelectedNode != null;

      if (myLastSelectedNode instanceof MyProjectRootNode) {
        return ((MyProjectRootNode)myLastSelectedNode).getNodeProject();
      }
      else if (myLastSelectedNode instanceof MyFileNode) {
        return ((MyFileNode)myLastSelectedNode).getFileProject();
      }
      else {
        assert false;
        return null;
      }
    }
  }

  @Override
  protected boolean isSelected() {
    return myDeploymentRadio.isSelected() && myDeploymentMappingsForm != null || myLastSelectedNode != null;
  }

  @Nullable
  public VirtualFile getSelectedFile() {
    if (myDeploymentRadio.isSelected() && myDeploymentMappingsForm != null) {
      return myDeploymentMappingsForm.getSelectedFile();
    }
    else {
      assert myLastSelectedNode != null;
      if (myLastSelectedNode instanceof MyFileNode) {
        return ((MyFileNode)myLastSelectedNode).getFile();
      }
    }
    return null;
  }

  @NotNull
  public PhpServer createServer(@NotNull final Project project) {
    final List<PathMapping> mappings = getPathMappings(project);
    final PhpServer server = new PhpServer(myServerName, myServerName, myServerPort, myDebuggerId, false);
    if (mappings != null) {
      server.setUsePathMappings(true);
      server.setMappings(mappings);
    }

    return server;
  }

  @Nullable
  protected List<PathMapping> getPathMappings(@NotNull Project project) {
    if (myDeploymentRadio.isSelected() && myDeploymentMappingsForm != null) {
      return myDeploymentMappingsForm.getPathMappings();
    }
    else {
      VirtualFile selectedFile = getSelectedFile();
      if (selectedFile == null) {
        return null;
      }

      final String localFilePath = selectedFile.getPath();
      final String[] localCanonicalFilePath = PhpPathMapper.getPath(localFilePath);
      final String[] remoteCanonicalFilePath = PhpPathMapper.getPath(myRemoteFilePath);

      if (PhpStringUtil.isEquals(localCanonicalFilePath, remoteCanonicalFilePath, false)) {
        return null;
      }

      String localRoot = PathUtil.getParentPath(localFilePath);
      String remoteRoot = PathUtil.getParentPath(myRemoteFilePath);

      final VirtualFile commonTemplatesAncestor =
        VfsUtil.getCommonAncestor(PhpTemplateLanguagePathMapper.getTemplatesMappingPaths(project));
      if (commonTemplatesAncestor != null &&
          VfsUtilCore.isUnder(commonTemplatesAncestor, Collections.singleton(project.getBaseDir()))) {
        while (!VfsUtilCore.isUnder(commonTemplatesAncestor.getPath(), Collections.singleton(localRoot))) {
          localRoot = PathUtil.getParentPath(localRoot);
          remoteRoot = PathUtil.getParentPath(remoteRoot);
        }
      }

      return Collections.singletonList(new PathMapping(localRoot, remoteRoot));
    }
  }

  @Nullable
  @Override
  protected String getHelpId() {
    return HELP_ID;
  }

  public final class MyProjectRootNode extends SimpleNode {
    private final Project myNodeProject;
    private SimpleNode[] myChildren;

    private MyProjectRootNode(SimpleNode parent, Project project) {
      super(parent);
      myNodeProject = project;
    }

    @Override
    public SimpleNode @NotNull [] getChildren() {
      if (myChildren == null) {
        final Collection<VirtualFile> candidates = ReadAction.compute(() ->
             FilenameIndex.getVirtualFilesByName(PathUtil.getFileName(myRemoteFilePath),
                                                 GlobalSearchScope.allScope(myNodeProject)));

        final Collection<MyFileNode> children = new ArrayList<>();
        for (VirtualFile file : candidates) {
          children.add(new MyFileNode(this, file));
        }

        myChildren = children.toArray(new MyFileNode[0]);
      }
      return myChildren;
    }

    public Project getNodeProject() {
      return myNodeProject;
    }

    @NotNull
    @Override
    public Object[] getEqualityObjects() {
      return new Object[]{myNodeProject};
    }

    @Override
    protected void update(@NotNull PresentationData presentation) {
      super.update(presentation);

      presentation.setIcon(PhpIcons.PROJECT_ICON);
      presentation.setPresentableText(myNodeProject.getName());
    }

    @Override
    public void handleSelection(SimpleTree tree) {
      myLastSelectedNode = this;
      turnOffAction.setEnabled(turnOffAction.isEnabled());
      myOKAction.setEnabled(isSelected());
    }
  }

  public final class MyFileNode extends SimpleNode {
    private final VirtualFile myFile;
    private final Project myFileProject;

    private MyFileNode(MyProjectRootNode parent, VirtualFile file) {
      super(parent);
      myFileProject = parent.getNodeProject();
      myFile = file;
    }

    @Override
    public SimpleNode @NotNull [] getChildren() {
      return NO_CHILDREN;
    }

    @Override
    protected void update(@NotNull PresentationData presentation) {
      super.update(presentation);

      presentation.setIcon(icons.PhpIcons.PhpIcon);

      VirtualFile myProjectBaseDir = myFileProject.getBaseDir();
      assert myProjectBaseDir != null;
      presentation.setPresentableText(myFile.getPresentableUrl());
    }

    public VirtualFile getFile() {
      return myFile;
    }

    public Project getFileProject() {
      return myFileProject;
    }

    @Override
    public int getWeight() {
      return super.getWeight() + PhpPathMapper.intersectFromEnd(myRemoteFilePath, myFile.getPath(), false).length;
    }

    @Override
    public void handleDoubleClickOrEnter(SimpleTree tree, InputEvent inputEvent) {
      doOKAction();
    }

    public void handleSelection(SimpleTree tree) {
      myLastSelectedNode = this;
      turnOffAction.setEnabled(turnOffAction.isEnabled());
    }

    @NotNull
    @Override
    public Object[] getEqualityObjects() {
      return new Object[]{myFile};
    }
  }

  private final class MyTreeStructure extends SimpleTreeStructure {
    private final Project[] myProjects;
    private MyRootNode myRootNode;

    private MyTreeStructure(Project[] projects) {
      myProjects = projects;
    }

    @NotNull
    @Override
    public Object getRootElement() {
      if (myRootNode == null) {
        myRootNode = new MyRootNode(myProjects);
      }
      return myRootNode;
    }
  }

  private final class MyRootNode extends SimpleNode {
    private final MyProjectRootNode[] myChildren;

    private MyRootNode(Project[] projects) {
      final List<MyProjectRootNode> children = new ArrayList<>();
      for (Project project : projects) {
        children.add(new MyProjectRootNode(this, project));
      }
      myChildren = children.toArray(new MyProjectRootNode[0]);
    }

    @Override
    public SimpleNode @NotNull [] getChildren() {
      return myChildren;
    }
  }

  {
// GUI initializer generated by IntelliJ IDEA GUI Designer
// >>> IMPORTANT!! <<<
// DO NOT EDIT OR ADD ANY CODE HERE!
    $$$setupUI$$$();
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myConfigurationTypePanel = new JPanel();
    myConfigurationTypePanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.add(myConfigurationTypePanel,
                    new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    myDeploymentRadio = new JBRadioButton();
    myDeploymentRadio.setSelected(true);
    this.$$$loadButtonText$$$(myDeploymentRadio, DynamicBundle.getBundle("messages/PhpBundle", PhpDebugMappingsChooserDialog.class).getString("debug.server.import.from.deployment.radio"));
    myConfigurationTypePanel.add(myDeploymentRadio,
                                 new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    myManualRadio = new JBRadioButton();
    this.$$$loadButtonText$$$(myManualRadio, DynamicBundle.getBundle("messages/PhpBundle", PhpDebugMappingsChooserDialog.class).getString("debug.server.manually.select.file.or.project"));
    myConfigurationTypePanel.add(myManualRadio,
                                 new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final Spacer spacer1 = new Spacer();
    myConfigurationTypePanel.add(spacer1,
                                 new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    myManualConfigPanel = new JPanel();
    myManualConfigPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.add(myManualConfigPanel,
                    new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    myManualConfigPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION,
                                                                   TitledBorder.DEFAULT_POSITION, null, null));
    final JBLabel jBLabel1 = new JBLabel();
    this.$$$loadLabelText$$$(jBLabel1, DynamicBundle.getBundle("messages/PhpBundle", PhpDebugMappingsChooserDialog.class).getString("debug.server.manually.select.file.message"));
    myManualConfigPanel.add(jBLabel1,
                            new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JScrollPane scrollPane1 = new JBScrollPane();
    myManualConfigPanel.add(scrollPane1,
                            new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(550, 300), null));
    myTree = new SimpleTree();
    myTree.setRootVisible(false);
    scrollPane1.setViewportView(myTree);
    myDeploymentConfigPanel = new JPanel();
    myDeploymentConfigPanel.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(myDeploymentConfigPanel,
                    new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(550, 300), null));
    final Spacer spacer2 = new Spacer();
    myDeploymentConfigPanel.add(spacer2, BorderLayout.CENTER);
    final ButtonGroup buttonGroup1;
    buttonGroup1 = new ButtonGroup();
    buttonGroup1.add(myDeploymentRadio);
    buttonGroup1.add(myManualRadio);
  }

  /**
   * @noinspection ALL
   */
  @Override
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  /**
   * @noinspection ALL
   */
  private void $$$loadLabelText$$$(JLabel component, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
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
    if (haveMnemonic) {
      component.setDisplayedMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  /** @noinspection ALL */
  private void $$$loadButtonText$$$(AbstractButton component, String text) {
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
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
    if (haveMnemonic) {
      component.setMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

}
