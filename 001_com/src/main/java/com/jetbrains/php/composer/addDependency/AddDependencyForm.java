package com.jetbrains.php.composer.addDependency;

import com.intellij.DynamicBundle;
import com.intellij.icons.AllIcons;
import com.intellij.ide.IdeCoreBundle;
import com.intellij.openapi.application.ApplicationBundle;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.AncestorListenerAdapter;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.FilterComponent;
import com.intellij.ui.GuiUtils;
import com.intellij.ui.HoverHyperlinkLabel;
import com.intellij.ui.IdeBorderFactory.PlainSmallWithoutIndent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.scale.JBUIScale;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.InstalledPackageData;
import com.jetbrains.php.composer.actions.update.ComposerAvailablePackageVersionsService;
import com.jetbrains.php.composer.actions.update.ComposerUpdateAvailabilityService;
import com.jetbrains.php.composer.execution.ComposerExecution;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddDependencyForm {

  public static final int PACKAGE_VERSION_INDENT = 4;
  private JBList<@NlsSafe String> myPackageNamesList;
  private JComboBox<@NlsSafe String> myVersionComboBox;
  private JPanel myMainPanel;
  private PackageNamesModel myPackageNamesModel;
  private FilterComponent myFilterComponent;
  private JBLabel myFilterLabel;
  private JBLabel myWarningLabel;
  private JPanel myVersionPanel;
  private JBLabel myInstalledVersionLabel;
  private JPanel myAvailablePackagesPanel;
  private JBLabel myAvailableVersionLabel;
  private JBLabel myAvailableVersionValueLabel;
  private JBLabel myLoadingLabel;
  private JBLabel myLoadPackagesErrorLabel;
  private HoverHyperlinkLabel myOutputLinkLabel;
  private final boolean myShowDefaultVersion;
  private HyperlinkListener myHyperlinkListener;
  private final Map<String, ComposerPackage> myPackagesCache = new HashMap<>();
  private final Map<String, InstalledPackageData> myInstalledPackages = new HashMap<>();
  private ComposerUpdateAvailabilityService.CheckForUpdateResult myCheckForUpdateResult = null;
  private final PackageNamesComparator myComparator = new PackageNamesComparator();
  private final Project myProject;
  private final VirtualFile myConfigFile;
  private ProgressIndicator myPackagesLoadingIndicator;
  private ProgressIndicator myDescriptionLoadingIndicator;

  public AddDependencyForm(boolean showSearchLabel,
                           boolean showDefaultVersion,
                           @Nullable final Runnable validationChangesListener,
                           boolean minimize,
                           @Nullable Project project,
                           @Nullable VirtualFile composerJson) {
    myShowDefaultVersion = showDefaultVersion;
    myProject = project;
    myConfigFile = composerJson;
    myVersionComboBox.setEnabled(false);
    myFilterLabel.setLabelFor(myFilterComponent);
    myFilterLabel.setVisible(showSearchLabel);

    if (validationChangesListener != null) {
      myPackageNamesList.addListSelectionListener(new ListSelectionListener() {
        @Override
        public void valueChanged(ListSelectionEvent e) {
          validationChangesListener.run();
        }
      });

      myVersionComboBox.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          validationChangesListener.run();
        }
      });
    }

    myPackageNamesList.setCellRenderer(new ColoredListCellRenderer<String>() {
      @Override
      protected void customizeCellRenderer(@NotNull JList<? extends String> list,
                                           @NlsContexts.Label String value,
                                           int index,
                                           boolean selected,
                                           boolean hasFocus) {
        InstalledPackageData installedPackage = myInstalledPackages.get(value);
        append(value);
        if (installedPackage != null) {
          String availableVersion = getAvailableVersion(value);
          if (availableVersion != null) {
            setIcon(AllIcons.Nodes.UpLevel);
            @NlsSafe String repeat = StringUtil.repeat(" ", PACKAGE_VERSION_INDENT);
            append(repeat);
            append(installedPackage.getVersion(), SimpleTextAttributes.GRAY_ATTRIBUTES);
            append(", ", SimpleTextAttributes.GRAY_ATTRIBUTES);
            append(PhpBundle.message("framework.composer.package.version.available.0", availableVersion), SimpleTextAttributes.GRAY_ATTRIBUTES);
          } else {
            setIcon(AllIcons.Actions.Checked);
          }
        }
      }
    });
    myMainPanel.addAncestorListener(new AncestorListenerAdapter() {
      @Override
      public void ancestorAdded(AncestorEvent event) {
        ProgressManager.getInstance().run(new Task.Backgroundable(null, PhpBundle.message("framework.composer.loading.packages")) {
          @Override
          public void run(@NotNull ProgressIndicator indicator) {
            myPackagesLoadingIndicator = indicator;
            initModelWithReloadedPackages(indicator);
          }
        });
        myMainPanel.removeAncestorListener(this);
      }
    });

    myPackageNamesList.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent event) {
        final String packageName = myPackageNamesList.getSelectedValue();

        myVersionComboBox.setEnabled(packageName != null);
        myVersionComboBox.removeAllItems();

        setWarning(null);

        if (packageName == null) return;

        InstalledPackageData installedData = myInstalledPackages.get(packageName);
        if (installedData != null) {
          applyInstalledPackageDataToUi(installedData);
          return;
        }

        ComposerPackage aPackage = myPackagesCache.get(StringUtil.toLowerCase(packageName));
        if (aPackage != null) {
          applyPackageDataToUiIfCorresponds(aPackage);
          return;
        }

        setLoadingStatus(true);
        if (myDescriptionLoadingIndicator != null) {
          myDescriptionLoadingIndicator.cancel();
        }

        ProgressManager.getInstance().run(
          new Task.Backgroundable(myProject, PhpBundle.message("framework.composer.loading.package.description")) {
            @Override
            public void run(@NotNull ProgressIndicator indicator) {
              myDescriptionLoadingIndicator = indicator;

              ApplicationManager.getApplication().invokeLater(() -> {
                myVersionComboBox.removeAllItems();
                CardLayout layout = (CardLayout)myVersionPanel.getLayout();
                layout.show(myVersionPanel, "install");
              });

              loadPackageDataAndApplyToUi(packageName, indicator);
            }
          });
      }
    });

    myPackageNamesList.setFixedCellWidth(10);
    myPackageNamesList.setFixedCellHeight(JBUIScale.scale(20));

    myWarningLabel.setIcon(UIUtil.getBalloonWarningIcon());
    myWarningLabel.setVisible(false);
    myLoadPackagesErrorLabel.setIcon(UIUtil.getBalloonWarningIcon());

    myOutputLinkLabel.setVisible(false);

    if (minimize) {
      myAvailablePackagesPanel.setBorder(null);
      myPackageNamesList.setVisibleRowCount(6);
    }

    GuiUtils.replaceJSplitPaneWithIDEASplitter(myMainPanel);
  }

  private void loadPackageDataAndApplyToUi(@NotNull String packageName, @NotNull ProgressIndicator indicator) {
    String errorMessage = null;
    ComposerPackage aPackage = null;
    try {
      aPackage = ComposerPackagesUtil.getComposerPackage(packageName, myProject, myConfigFile.getPath(), indicator);
      if (aPackage == null) return;
    }
    catch (IOException e) {
      errorMessage = e.getMessage();
    }

    final ComposerPackage finalAPackage = aPackage;
    final String finalErrorMessage = errorMessage;
    ApplicationManager.getApplication().invokeLater(() -> {
      if (finalAPackage != null) {
        myPackagesCache.put(StringUtil.toLowerCase(finalAPackage.getName()), finalAPackage);
        applyPackageDataToUiIfCorresponds(finalAPackage);
      }
      else {
        setWarning(finalErrorMessage);
        setLoadingStatus(false);
      }
    });
  }

  private void setWarning(@NlsContexts.Label String text) {
    myWarningLabel.setText(text);
    myWarningLabel.setVisible(!StringUtil.isEmpty(text));
  }

  private void applyInstalledPackageDataToUi(@NotNull InstalledPackageData installedData) {
    String packageName = installedData.getName();

    myVersionComboBox.removeAllItems();
    myInstalledVersionLabel.setText(installedData.getVersion());
    String availableVersion = getAvailableVersion(packageName);
    if (availableVersion != null) {
      myAvailableVersionValueLabel.setText(availableVersion);
      myAvailableVersionValueLabel.setVisible(true);
      myAvailableVersionLabel.setVisible(true);
    }
    else {
      myAvailableVersionValueLabel.setVisible(false);
      myAvailableVersionLabel.setVisible(false);
    }

    CardLayout layout = (CardLayout)myVersionPanel.getLayout();
    layout.show(myVersionPanel, "update");

    setWarning(null);
  }

  private void applyPackageDataToUiIfCorresponds(@NotNull ComposerPackage aPackage) {
    String value = myPackageNamesList.getSelectedValue();
    String packageName = aPackage.getName();
    if (!packageName.equalsIgnoreCase(value)) return;

    setLoadingStatus(false);

    myVersionComboBox.removeAllItems();
    List<String> versions = aPackage.getVersions();
    if (myShowDefaultVersion) {
      myVersionComboBox.addItem(getDefaultVersion());
    }
    versions.sort(ComposerPackage.VERSIONS_COMPARATOR);
    for (@Nls String s : versions) {
      myVersionComboBox.addItem(s);
    }

    CardLayout layout = (CardLayout)myVersionPanel.getLayout();
    layout.show(myVersionPanel, "install");
  }

  private void createUIComponents() {
    myFilterComponent = new MyPackageFilter();
    myOutputLinkLabel = new HoverHyperlinkLabel(PhpBundle.message("framework.composer.add.dependency.show.output"));
  }

  private final class MyPackageFilter extends FilterComponent {

    private MyPackageFilter() {
      super("COMPOSER_PACKAGE_FILTER", 5);
    }

    @Override
    public void filter() {
      if (myPackageNamesModel != null) {
        myPackageNamesModel.filter(getFilter());
      }
    }
  }


  private void setLoadingStatus(boolean paintBusy) {
    myPackageNamesList.setPaintBusy(paintBusy);
    if (paintBusy) {
      myPackageNamesList.setEmptyText(ApplicationBundle.message("label.loading.page.please.wait"));
    }
    else {
      myPackageNamesList.setEmptyText(IdeCoreBundle.message("message.nothingToShow"));
    }
  }

  private void checkForUpdate(@NotNull ProgressIndicator indicator) {
    if (myConfigFile == null || myProject == null || myInstalledPackages.isEmpty()) {
      return;
    }
    if (!ComposerDataService.getInstance(myProject).isLoadUpdateAvailability()) {
      return;
    }
    indicator.setText(PhpBundle.message("framework.composer.checking.for.update"));
    ApplicationManager.getApplication().invokeLater(() -> myLoadingLabel.setVisible(true));
    ComposerExecution execution = ComposerDataService.getInstance(myProject).getComposerExecution();
    ComposerUpdateAvailabilityService.CheckForUpdateResult checkForUpdateResult =
      ComposerUpdateAvailabilityService.executeCommand(indicator, execution, myProject, myConfigFile);
    boolean success = checkForUpdateResult.myExecutionResult.isSuccess();
    ComposerAvailablePackageVersionsService packagesVersionsService =
      ComposerAvailablePackageVersionsService.getInstance(myProject, myConfigFile);
    if (success && packagesVersionsService != null) {
      packagesVersionsService.updateAvailableVersions(checkForUpdateResult.myReadyToUpdatePackages);
    }
    myCheckForUpdateResult = checkForUpdateResult;
    ApplicationManager.getApplication().invokeLater(() -> {

      if (!success) {
        showError(PhpBundle.message("framework.composer.failed.check.for.update"), null);
      }
      myLoadingLabel.setVisible(false);
      refreshPackagesList(true);
    });
  }

  private void initModelWithReloadedPackages(@NotNull ProgressIndicator indicator) {
    ApplicationManager.getApplication().invokeLater(() -> setLoadingStatus(true));

    boolean successful = loadPackagesNames(indicator);

    indicator.checkCanceled();
    if (successful) {
      checkForUpdate(indicator);
    }

    ApplicationManager.getApplication().invokeLater(() -> {
      setLoadingStatus(false);
    });
  }

  private boolean loadPackagesNames(@NotNull ProgressIndicator indicator) {
    updatePackageNamesModel(new ArrayList<>(myInstalledPackages.keySet()));

    ShowPackageNamesResult showPackageNamesResult = ComposerPackagesUtil.getPackagesNames(
      myProject, myConfigFile, indicator);
    List<String> packageNames = showPackageNamesResult.getPackageNames();
    if (packageNames != null) {
      updatePackageNamesModel(packageNames);
      return true;
    }
    else {
      ApplicationManager.getApplication().invokeLater(() -> {
        final @NlsSafe String error = showPackageNamesResult.getError();
        showError(error, showPackageNamesResult.getOutput());
      });
    }
    return false;
  }

  private void updatePackageNamesModel(List<String> packageNames) {
    String selectedValue = myPackageNamesList.getSelectedValue();
    packageNames.sort(myComparator);
    myPackageNamesModel = new PackageNamesModel(packageNames);
    ApplicationManager.getApplication().invokeLater(() -> {
      myPackageNamesList.setModel(myPackageNamesModel);
      myPackageNamesList.setSelectedValue(selectedValue, true);
    });
  }

  private void showError(@NlsContexts.Label @Nullable String message, @Nullable String output) {
    if (output != null && message != null) {
      myOutputLinkLabel.setText(PhpBundle.message("framework.composer.add.dependency.show.output"));
      if (myHyperlinkListener != null) myOutputLinkLabel.removeHyperlinkListener(myHyperlinkListener);
      myHyperlinkListener = e -> showOutput(output, message, myProject);
      myOutputLinkLabel.addHyperlinkListener(myHyperlinkListener);
      myOutputLinkLabel.setVisible(true);
    }
    myLoadPackagesErrorLabel.setText(message);
    myLoadPackagesErrorLabel.setVisible(!StringUtil.isEmpty(message));
  }

  protected void showOutput(String output, @NotNull @Nls  String message, Project project) {
    ComposerUtils.createOutputPopup(output, message, "", project)
                 .showInCenterOf(myMainPanel);
  }

  JComboBox getVersionComboBox() {
    return myVersionComboBox;
  }

  public ValidationInfo validate() {
    if (myPackageNamesModel != null && !myWarningLabel.isVisible()) {
      Object value = myPackageNamesList.getSelectedValue();
      if (value == null) {
        return new ValidationInfo(PhpBundle.message("framework.composer.add.dependency.no.package.selected"), myPackageNamesList);
      }
      Object version = myVersionComboBox.getSelectedItem();
      if (!(version instanceof String) && !isSelectedPackageInstalled()) {
        return new ValidationInfo(PhpBundle.message("framework.composer.add.dependency.no.version.selected"), myVersionComboBox);
      }
      return null;
    }
    return new ValidationInfo("");
  }

  @Nullable
  public ComposerPackage getSelectedPackage() {
    String value = myPackageNamesList.getSelectedValue();
    if (value == null) return null;
    return myPackagesCache.get(StringUtil.toLowerCase(value));
  }

  @Nullable
  public String getSelectedPackageName() {
    return myPackageNamesList.getSelectedValue();
  }

  @Nullable
  public String getVersion() {
    Object selectedItem = myVersionComboBox.getSelectedItem();
    if (!(selectedItem instanceof String)) return null;

    if (myShowDefaultVersion && getDefaultVersion().equals(selectedItem)) return null;

    return (String)selectedItem;
  }

  public void removeUpdateAvailableVersion(String packageName) {
    if (myCheckForUpdateResult == null) return;

    myCheckForUpdateResult.myReadyToUpdatePackages.remove(packageName);
  }

  /**
   * Cancels the pending package loading tasks.
   */
  public void dispose() {
    if (myPackagesLoadingIndicator != null) {
      myPackagesLoadingIndicator.cancel();
    }
    if (myDescriptionLoadingIndicator != null) {
      myDescriptionLoadingIndicator.cancel();
    }
  }

  private final class PackageNamesModel extends CollectionListModel<String> {

    private final List<String> myFilteredOut = new ArrayList<>();
    private final List<String> myVisible;

    private PackageNamesModel(List<String> packageNames) {
      super(packageNames);
      myVisible = packageNames;
    }

    private void filter(String filter) {
      Collection<String> toProcess = toProcess();

      toProcess.addAll(myFilteredOut);
      myFilteredOut.clear();
      ArrayList<String> filtered = new ArrayList<>();
      for (String aPackage : toProcess) {
        if (StringUtil.containsIgnoreCase(aPackage, filter)) {
          filtered.add(aPackage);
        }
        else {
          myFilteredOut.add(aPackage);
        }
      }

      filter(filtered);
    }

    private void filter(List<String> filtered) {
      myVisible.clear();
      myPackageNamesList.clearSelection();
      myVisible.addAll(filtered);
      sort();
    }

    void sort() {
      myVisible.sort(myComparator);
      this.fireContentsChanged(this, 0, myVisible.size());
    }

    @Override
    public String getElementAt(int index) {
      return myVisible.get(index);
    }

    private List<String> toProcess() {
      return new ArrayList<>(myVisible);
    }

    @Override
    public int getSize() {
      return myVisible.size();
    }
  }

  public boolean isSelectedPackageInstalled() {
    String value = myPackageNamesList.getSelectedValue();
    if (value == null) return false;
    return myInstalledPackages.containsKey(value);
  }

  public boolean isSelectedPackageUpdateAvailable() {
    String value = myPackageNamesList.getSelectedValue();
    if (value == null) return false;
    if (myCheckForUpdateResult != null && myCheckForUpdateResult.myExecutionResult.isSuccess()) {
      return getAvailableVersion(value) != null;
    }
    return true;
  }

  @Nullable
  public String getSelectedPackageAvailableVersion() {
    final String value = myPackageNamesList.getSelectedValue();
    if (value == null) return null;
    return getAvailableVersion(value);
  }

  @Nullable
  private @NlsSafe String getAvailableVersion(@NlsSafe String packageName) {
    if (myCheckForUpdateResult == null) return null;
    return myCheckForUpdateResult.myReadyToUpdatePackages.get(packageName);
  }

  public void addInstalledPackage(String name, String version) {
    InstalledPackageData installedPackageData = new InstalledPackageData(name, version);
    myInstalledPackages.put(installedPackageData.getName(), installedPackageData);
  }

  public void removeInstalledPackage(String name) {
    myInstalledPackages.remove(name);
  }

  public void refreshPackagesList(boolean scrollToSelection) {
    UIUtil.invokeLaterIfNeeded(() -> {
      myPackageNamesList.updateUI();
      String selectedValue = myPackageNamesList.getSelectedValue();
      myPackageNamesModel.sort();
      myPackageNamesList.clearSelection();
      myPackageNamesList.setSelectedValue(selectedValue, scrollToSelection);
    });
  }

  private class PackageNamesComparator implements Comparator<String> {

    @Override
    public int compare(String o1, String o2) {
      boolean o1IsInstalled = myInstalledPackages.containsKey(o1);
      boolean o2IsInstalled = myInstalledPackages.containsKey(o2);
      if (o1IsInstalled != o2IsInstalled) return o1IsInstalled ? -1 : 1;
      return StringUtil.compare(o1, o2, true);
    }
  }

  @Nls
  public static String getDefaultVersion() {
    return PhpBundle.message("framework.composer.package.default.version");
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
    createUIComponents();
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new BorderLayout(0, 0));
    myMainPanel.setMinimumSize(new Dimension(476, 160));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(panel1, BorderLayout.CENTER);
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(panel2, BorderLayout.NORTH);
    myFilterLabel = new JBLabel();
    this.$$$loadLabelText$$$(myFilterLabel,
                             DynamicBundle.getBundle("messages/PhpBundle", AddDependencyForm.class).getString("composer.label.filter.packages"));
    panel2.add(myFilterLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    panel2.add(myFilterComponent, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(panel3, BorderLayout.CENTER);
    myAvailablePackagesPanel = new JPanel();
    myAvailablePackagesPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myAvailablePackagesPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithoutIndent");
    panel3.add(myAvailablePackagesPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    myAvailablePackagesPanel.setBorder(PlainSmallWithoutIndent.createTitledBorder(null, DynamicBundle
                                                                                    .getBundle("messages/PhpBundle",
                                                                                               AddDependencyForm.class)
                                                                                    .getString(
                                                                                      "framework.composer.add.dependency.available.packages.label"),
                                                                                  TitledBorder.DEFAULT_JUSTIFICATION,
                                                                                  TitledBorder.DEFAULT_POSITION, null,
                                                                                  null));
    final JScrollPane scrollPane1 = new JBScrollPane();
    scrollPane1.setHorizontalScrollBarPolicy(30);
    myAvailablePackagesPanel.add(scrollPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(250, 100), null, null));
    myPackageNamesList = new JBList();
    myPackageNamesList.setSelectionMode(0);
    scrollPane1.setViewportView(myPackageNamesList);
    myVersionPanel = new JPanel();
    myVersionPanel.setLayout(new CardLayout(0, 0));
    panel3.add(myVersionPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel panel4 = new JPanel();
    panel4.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myVersionPanel.add(panel4, "install");
    final JBLabel jBLabel1 = new JBLabel();
    this.$$$loadLabelText$$$(jBLabel1, DynamicBundle.getBundle("messages/PhpBundle", AddDependencyForm.class).getString("framework.composer" +
                                                                                                               ".label.version" +
                                                                                                               ".to.install"));
    panel4.add(jBLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myVersionComboBox = new JComboBox();
    panel4.add(myVersionComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 3, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel panel5 = new JPanel();
    panel5.setLayout(new GridLayoutManager(1, 7, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myVersionPanel.add(panel5, "update");
    final JBLabel jBLabel2 = new JBLabel();
    this.$$$loadLabelText$$$(jBLabel2, DynamicBundle.getBundle("messages/PhpBundle", AddDependencyForm.class).getString("framework" +
                                                                                                               ".composer" +
                                                                                                               ".label" +
                                                                                                               ".installed" +
                                                                                                               ".version"));
    panel5.add(jBLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myInstalledVersionLabel = new JBLabel();
    panel5.add(myInstalledVersionLabel, new GridConstraints(0, 1, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myLoadingLabel = new JBLabel();
    myLoadingLabel.setEnabled(false);
    this.$$$loadLabelText$$$(myLoadingLabel, DynamicBundle.getBundle("messages/PhpBundle", AddDependencyForm.class).getString("framework.composer" +
                                                                                                                      ".checking" +
                                                                                                                      ".for.update"));
    myLoadingLabel.setVisible(false);
    panel5.add(myLoadingLabel, new GridConstraints(0, 6, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myAvailableVersionLabel = new JBLabel();
    this.$$$loadLabelText$$$(myAvailableVersionLabel, DynamicBundle.getBundle("messages/PhpBundle", AddDependencyForm.class)
      .getString("framework.composer.available.version"));
    panel5.add(myAvailableVersionLabel, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    myAvailableVersionValueLabel = new JBLabel();
    panel5.add(myAvailableVersionValueLabel, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel panel6 = new JPanel();
    panel6.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myMainPanel.add(panel6, BorderLayout.SOUTH);
    myWarningLabel = new JBLabel();
    panel6.add(myWarningLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
    myLoadPackagesErrorLabel = new JBLabel();
    myLoadPackagesErrorLabel.setOpaque(true);
    myLoadPackagesErrorLabel.setText("");
    myLoadPackagesErrorLabel.setVisible(false);
    panel6.add(myLoadPackagesErrorLabel, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    panel6.add(myOutputLinkLabel, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null));
  }

  /**
   * @noinspection ALL
   */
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
}
