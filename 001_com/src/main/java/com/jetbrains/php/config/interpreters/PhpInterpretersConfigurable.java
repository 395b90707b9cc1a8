/*
 * Provides the settings page that lists a project's PHP CLI interpreters in a master-details
 * editor. The list is built from PhpInterpretersManagerImpl, and the edited list is written back
 * through the same manager. The add action finds installed binaries in a non-blocking read action,
 * then shows a chooser popup on the UI thread. The chooser sends each pick to local, remote or
 * file-path creation, and Laravel Herd binaries go through the Herd path types. A per-project
 * PhpInfo cache, keyed by interpreter name, is filled by suggestUniqueName and rebuilt on apply.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.options.UnnamedConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MasterDetailsComponent;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.ui.Namer;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.ListSeparator;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.interpreters.herd.PhpHerdInterpreterPath;
import com.jetbrains.php.config.interpreters.herd.PhpHerdInterpretersManager;
import com.jetbrains.php.config.interpreters.herd.PhpHerdMainInterpreterPath;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.phpInfo.PhpInfoUtil;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.phpunit.PhpUnitSettings;
import com.jetbrains.php.phpunit.PhpUnitSettingsManager;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.ui.PhpNamedCloneableItemsListEditor;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpInterpretersConfigurable extends PhpNamedCloneableItemsListEditor<PhpInterpreter> implements SearchableConfigurable {

  private static final Logger LOG = Logger.getInstance(PhpInterpretersConfigurable.class);
  /**
   * The random UUID suffix keeps this cache key from matching any interpreter name a user types. A
   * PhpInfo stored under it is taken once by getOrCalculatePhpInfo and then cleared.
   */
  public static final String INTERPRETER_INITIALIZATION_NAME = "INTERPRETER_INITIALIZATION_NAME" + UUID.randomUUID();

  /**
   * These three labels are chooser commands. onChosen tells them apart from discovered paths by
   * exact string match, so a path equal to one of them would be treated as that command.
   */
  private static final String ANOTHER_LOCAL = "Other Local...";
  private static final String LOCAL = "Local Path to Interpreter...";
  private static final String REMOTE = "From Docker, Vagrant, VM, WSL, Remote...";
  @NonNls private static final String SUBJ_DISPLAY_NAME = "interpreter";
  private static final String HELP_TOPIC = "reference.settings.php.interpreters";

  @NotNull
  private final Project myProject;

  /**
   * The lambdas tell the base editor how to name, create, clone, load and save interpreters, and
   * how to build one details configurable per item. initialElement names the entry to select
   * first.
   */
  public PhpInterpretersConfigurable(@NotNull Project project, @Nullable String initialElement) {
    super(new Namer<>() {
            @Override
            public String getName(PhpInterpreter item) {
              return item.getName();
            }

            @Override
            public boolean canRename(PhpInterpreter item) {
              return true;
            }

            @Override
            public void setName(PhpInterpreter item, String name) {
              item.setName(name);
            }
          },
          () -> new PhpInterpreter(),
          interpreter -> interpreter.clone(),
          () -> new ArrayList<>(PhpInterpretersManagerImpl.getInstance(project).getInterpreters()),
          items -> PhpInterpretersManagerImpl.getInstance(project).setInterpreters(items),
          item -> new PhpInterpreterConfigurable(project, item),
          new DefaultItemModelHandler(),
          initialElement);
    myProject = project;
    setShowIcons(true);
    setSubjectDisplayName(SUBJ_DISPLAY_NAME);
  }

  @NotNull
  @Override
  public String getId() {
    // The settings id is the help topic string, so both share one value.
    return getHelpTopic();
  }

  @NotNull
  @Override
  public String getHelpTopic() {
    return HELP_TOPIC;
  }

  @Nls
  @Override
  public String getDisplayName() {
    return PhpBundle.message("cli.interpreters.name");
  }

  @Override
  protected AnAction createAddAction() {
    return new AddAction() {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        // Running the binary search off the UI thread keeps the dialog responsive.
        // finishOnUiThread then builds and shows the popup in the default modality.
        ReadAction.nonBlocking(PhpInterpretersConfigurable::getSuggestedSdkPaths)
          .finishOnUiThread(ModalityState.defaultModalityState(), (suggestions) -> {
            if (!suggestions.isEmpty()) {
              PhpInterpreterChooser phpHomeSteps = new PhpInterpreterChooser(suggestions) {
                @SuppressWarnings("removal")
                @Override
                protected void createFromFilePath(@NotNull VirtualFile selectedFile) {
                  PhpInterpreter newInterpreter = createItem();

                  PhpHerdInterpretersManager herdInterpretersManager = PhpHerdInterpretersManager.getInstance();

                  // A Herd binary gets its interpreter from a Herd path object instead of the
                  // blank item from createItem(). The home path and debugger detection below are
                  // skipped for it, and the main Herd binary uses the main-interpreter path type.
                  if (herdInterpretersManager.isLaravelHerdInterpreter(selectedFile)) {
                    newInterpreter = herdInterpretersManager.isMainLaravelHerdInterpreter(selectedFile)
                                     ? new PhpHerdMainInterpreterPath(selectedFile.getName(), selectedFile).createPhpInterpreter(myProject)
                                     : new PhpHerdInterpreterPath(selectedFile.getName(), selectedFile).createPhpInterpreter(myProject);
                    onItemCreated(newInterpreter);

                    return;
                  }

                  newInterpreter.setHomePath(FileUtil.toSystemDependentName(selectedFile.getPath()));
                  // The interpreter is run to read phpinfo with no parent component. If any
                  // debugger is loaded, the first id the set's iterator returns becomes the
                  // default debugger.
                  PhpInfo phpInfo = PhpInfoUtil.getPhpInfo(myProject, newInterpreter, null);
                  if (phpInfo != null) {
                    Set<String> debuggerIds = PhpDebugUtil.getLoadedDebuggerIds(phpInfo);
                    if (!debuggerIds.isEmpty()) {
                      newInterpreter.setDebuggerId(debuggerIds.iterator().next());
                    }
                  }
                  onItemCreated(newInterpreter);
                }

                @Override
                protected void createRemote() {
                  PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
                  // A null manager means remote support is not available, so an error dialog names
                  // the plugins settings menu. A null result from addRemoteSdk adds nothing.
                  if (manager != null) {
                    PhpInterpreter newInterpreter = manager.addRemoteSdk(myProject, () -> createItem());
                    if (newInterpreter != null) {
                      onItemCreated(newInterpreter);
                    }
                  }
                  else {
                    Messages.showErrorDialog(
                      PhpBundle.message("the.remote.hosts.access.plugin.is.missing.please.enable.the.plugin.in.0.plugins",
                                        ShowSettingsUtil.getSettingsMenuName()),
                      PhpBundle.message("add.remote.interpreter"));
                  }
                }

                @Override
                protected void createLocal() {
                  // A plain local entry starts as an empty interpreter that the user fills in the
                  // details panel.
                  onItemCreated(createItem());
                }
              };
              final ListPopup popup = JBPopupFactory.getInstance().createListPopup(phpHomeSteps);
              InputEvent inputEvent = e.getInputEvent();
              // For a mouse click, the popup opens at the click's screen point over the panel. For
              // a keyboard or other event, the popup factory picks the position from the data
              // context.
              if (inputEvent instanceof MouseEvent) {
                popup.showInScreenCoordinates(myWholePanel, ((MouseEvent)inputEvent).getLocationOnScreen());
              }
              else {
                popup.showInBestPositionFor(e.getDataContext());
              }
            }
            else {
              super.actionPerformed(e);
            }
          }).submit(AppExecutorUtil.getAppExecutorService());
      }
    }; // AddAction
  }

  @Override
  protected AnAction createDeleteAction() {
    // Delete is enabled only when every selected node's interpreter passes canDelete. The cast
    // assumes each selected object is a MasterDetailsComponent node.
    return new PhpInterpreterDeleteAction(forAll(o -> canDelete(
      (PhpInterpreter)((MasterDetailsComponent.MyNode)o).getConfigurable().getEditableObject())));
  }

  @NotNull
  @NlsSafe
  @Override
  public String suggestUniqueName(PhpInterpreter newInterpreter) {
    // Takes a PhpInfo (a pending one or a fresh run), builds a base name from it, and makes that
    // name unique through the base class. The info is then cached under the final unique name, the
    // same name onApply later uses as the key.
    PhpInfo phpInfo = getOrCalculatePhpInfo(newInterpreter);
    String uniqueName = suggestUniqueName(suggestName(newInterpreter, phpInfo));
    PhpInterpretersPhpInfoCacheImpl.getInstance(myProject).setPhpInfo(uniqueName, phpInfo);
    return uniqueName;
  }

  @Nullable
  private PhpInfo getOrCalculatePhpInfo(PhpInterpreter newInterpreter) {
    // The pending entry is cleared as soon as it is read, so only one new interpreter can use it.
    // Without one, the interpreter is run with myWholePanel as the parent component.
    PhpInfo phpInfo = PhpInterpretersPhpInfoCacheImpl.getInstance(myProject).getPhpInfo(INTERPRETER_INITIALIZATION_NAME);
    if (phpInfo != null) {
      PhpInterpretersPhpInfoCacheImpl.getInstance(myProject).setPhpInfo(INTERPRETER_INITIALIZATION_NAME, null);
      return phpInfo;
    }
    return PhpInfoUtil.getPhpInfo(myProject, newInterpreter, myWholePanel);
  }

  @NotNull
  @Override
  protected String suggestName(PhpInterpreter item) {
    // Unlike getOrCalculatePhpInfo, this path ignores any pending cached info and passes no parent
    // component.
    final PhpInfo phpInfo = PhpInfoUtil.getPhpInfo(myProject, item, null);
    return suggestName(item, phpInfo);
  }

  @NotNull
  private static String suggestName(@NotNull PhpInterpreter item, @Nullable PhpInfo phpInfo) {
    // The main Herd interpreter's name never depends on phpinfo, so null is passed even when info
    // exists.
    if (PhpHerdInterpretersManager.getInstance().isMainLaravelHerdInterpreter(item)) {
      return item.getPhpSdkAdditionalData().suggestName(null);
    }
    else {
      return item.getPhpSdkAdditionalData().suggestName(phpInfo);
    }
  }

  /**
   * Builds the chooser list in a fixed order: REMOTE first when a remote manager exists, then
   * either LOCAL alone or the classic paths, ANOTHER_LOCAL and the Herd paths. For example, with
   * remote support, binaries /a and /b and one Herd binary /h, the list is [REMOTE, /a, /b, Other
   * Local..., /h]. Only /h carries a group name.
   */
  private static List<PhpInterpreterChooser.PhpInterpreterChooserItem> getSuggestedSdkPaths() {
    List<PhpInterpreterChooser.PhpInterpreterChooserItem> elements = new ArrayList<>();
    if (PhpRemoteInterpreterManager.getInstance() != null) {
      elements.add(new PhpInterpreterChooser.PhpInterpreterChooserItem(REMOTE, null));
    }
    Collection<PhpSdkType.PhpInterpreterPath> sdkHomes = PhpSdkType.findInstalledPhpBinaries();
    if (sdkHomes.isEmpty()) {
      elements.add(new PhpInterpreterChooser.PhpInterpreterChooserItem(LOCAL, null));
    }
    else {
      // Classic PHP interpreters
      elements.addAll(ContainerUtil.mapNotNull(sdkHomes, it ->
        it instanceof PhpHerdInterpreterPath ? null : new PhpInterpreterChooser.PhpInterpreterChooserItem(it.getFile().getPath(), null)));
      // This entry sits between the two mapped groups, so Herd items always come after it and the
      // group header is drawn above the first Herd item.
      elements.add(new PhpInterpreterChooser.PhpInterpreterChooserItem(ANOTHER_LOCAL, null));
      // Laravel Herd interpreters
      elements.addAll(
        ContainerUtil.mapNotNull(sdkHomes, it -> it instanceof PhpHerdInterpreterPath ?
          new PhpInterpreterChooser.PhpInterpreterChooserItem(
            it.getFile().getPath(),
            PhpBundle.message("php.interpreters.configurable.group.name.laravel.herd.interpreters")) :
          null));
    }

    return elements;
  }

  @Override
  @NotNull
  protected PhpInterpreter cloneItem(PhpInterpreter item) {
    // The copy gets a fresh id from PhpInterpreter.getNextId() so it is not tied to the source
    // interpreter's id.
    PhpInterpreter copiedInterpreter = super.cloneItem(item);
    final String id = PhpInterpreter.getNextId();
    copiedInterpreter.setId(id);
    return copiedInterpreter;
  }

  @Override
  protected void validate() throws ConfigurationException {
    // Names are compared with exact, case-sensitive string equality. The first repeated name stops
    // apply with an error that names it, and items with distinct names are not checked further
    // here.
    Set<String> usedNames = new HashSet<>();
    for (PhpInterpreter interpreter : getItems()) {
      String name = interpreter.getName();
      if (usedNames.contains(name)) {
        throw new ConfigurationException(PhpBundle.message("PhpInterpreter.configuration.duplicate.interpreter.name", name));
      }
      usedNames.add(name);
    }
  }

  @Override
  protected void onApply() {
    // The cache is cleared before refilling, so entries for deleted or renamed interpreters are
    // dropped. Each remaining entry is keyed by the configurable's current name and holds its last
    // loaded PhpInfo, which may be null.
    PhpInterpretersPhpInfoCache phpInfoCache = PhpInterpretersPhpInfoCacheImpl.getInstance(myProject);
    phpInfoCache.clear();

    List<UnnamedConfigurable> itemConfigurables = getItemConfigurables();
    for (UnnamedConfigurable configurable : itemConfigurables) {
      if (configurable instanceof PhpInterpreterConfigurable) {
        final PhpInterpreterConfigurable phpInterpreterConfigurable = (PhpInterpreterConfigurable)configurable;
        String name = phpInterpreterConfigurable.getInterpreterName();
        PhpInfo lastPhpInfo = phpInterpreterConfigurable.getLastLoadedPhpInfo();
        phpInfoCache.setPhpInfo(name, lastPhpInfo);
      }
    }
  }

  private abstract static class PhpInterpreterChooser extends BaseListPopupStep<PhpInterpreterChooser.PhpInterpreterChooserItem> {
    /**
     * Index of the item that gets an unlabeled separator above it, or -1 for none.
     */
    private int mySeparator = -1;

    protected PhpInterpreterChooser(@NotNull List<PhpInterpreterChooserItem> suggestions) {
      super(PhpBundle.message("PhpInterpreter.configuration.selection.list.title"), suggestions);
      final List<PhpInterpreterChooserItem> values = getValues();
      // A line is drawn under the remote entry only when REMOTE is first and at least three
      // entries exist. For example, [REMOTE, /a, Other Local...] gets a line above /a, while
      // [REMOTE, Local Path to Interpreter...] gets none.
      if (values.size() > 2 && REMOTE.equals(getValues().get(0).presentableName)) {
        mySeparator = 1;
      }
    }

    @Override
    public ListSeparator getSeparatorAbove(PhpInterpreterChooserItem value) {
      final List<PhpInterpreterChooserItem> values = getValues();
      // A labeled header goes above a grouped item when the previous item has no group or a
      // different one, which marks the start of each group run. The item at index 0 never gets a
      // header.
      if (value.groupName != null) {
        int i = values.indexOf(value);
        if (i > 0) {
          PhpInterpreterChooserItem previous = values.get(i - 1);
          if (previous.groupName == null || !previous.groupName.equals(value.groupName)) {
            return new ListSeparator(value.groupName);
          }
        }
      }

      // indexOf falls back to Object.equals because the item class does not override it, so this
      // matches the exact item instance.
      if (mySeparator != -1 && values.indexOf(value) == mySeparator) {
        return new ListSeparator();
      }

      return super.getSeparatorAbove(value);
    }

    @NotNull
    @Override
    public String getTextFor(PhpInterpreterChooserItem value) {
      return value.presentableName;
    }

    @Override
    public PopupStep<?> onChosen(PhpInterpreterChooserItem selectedValue, boolean finalChoice) {
      // doFinalStep runs the creation after the popup closes, so dialogs opened by the create
      // methods do not overlap it.
      return doFinalStep(() -> {
        if (LOCAL.equals(selectedValue.presentableName) || ANOTHER_LOCAL.equals(selectedValue.presentableName)) {
          createLocal();
        }
        else if (REMOTE.equals(selectedValue.presentableName)) {
          createRemote();
        }
        else {
          // Any other entry's presentable name is a filesystem path. If it cannot be found, a
          // warning is logged and the user gets an empty local interpreter instead.
          VirtualFile selectedFile = LocalFileSystem.getInstance().findFileByPath(selectedValue.presentableName);

          if (selectedFile == null) {
            LOG.warn("Can not find php binary in " + selectedValue.presentableName);
            createLocal();
          }
          else {
            createFromFilePath(selectedFile);
          }
        }
      });
    }

    protected abstract void createLocal();

    protected abstract void createRemote();

    protected abstract void createFromFilePath(@NotNull VirtualFile selectedFile);

    /**
     * Holds one popup row: the shown text, which is either a command label or a binary path, and
     * an optional group name used for the header.
     */
    private static class PhpInterpreterChooserItem {
      @NlsSafe
      @NotNull
      private final String presentableName;
      @Nls
      @Nullable
      private final String groupName;

      private PhpInterpreterChooserItem(@NlsSafe @NotNull String presentableName, @Nls @Nullable String group) {
        this.presentableName = presentableName;
        groupName = group;
      }
    }
  }


  private final class PhpInterpreterDeleteAction extends MyDeleteAction {
    PhpInterpreterDeleteAction(@Nullable Predicate<Object[]> availableCondition) {
      super(PhpInterpretersConfigurable.this, availableCondition);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      // Only remote interpreters that PHPUnit settings still reference need confirmation. Local
      // interpreters, and remote ones with no such settings, go straight to the base delete.
      final PhpInterpreter selectedInterpreter = getSelectedItem();
      Collection<PhpUnitSettings> referencingSettings = PhpUnitSettingsManager.getInstance(myProject)
        .getSettingsByInterpreter(selectedInterpreter);

      if (selectedInterpreter != null && selectedInterpreter.isRemote() && !referencingSettings.isEmpty()) {
        String dialogTitle = PhpBundle.message("PhpInterpreter.php.dependent.configuration.exists.title");
        String configName = "PHPUnit";
        String dialogMessage = PhpBundle.message("PhpInterpreter.php.dependent.configuration.exists", configName);
        // Any answer other than Yes, including closing the dialog, returns without deleting.
        int result = Messages.showYesNoDialog(myProject, dialogMessage, dialogTitle, UIUtil.getQuestionIcon());
        if (Messages.YES == result) {
          super.actionPerformed(e);
        }
        return;
      }

      super.actionPerformed(e);
    }
  }
}
